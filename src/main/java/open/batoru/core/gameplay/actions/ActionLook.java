/*
 * Moves a card into its owner's look zone as a transient action, asking the server for card data
 * first when no card index is set. On a pass where data has arrived but the card is still unknown,
 * dispatch records a null result and completes. Otherwise it builds a move event to the LOOKED
 * location and lets override rules take over. Failing that, it processes triggered abilities and
 * animates the move. The action completes only in the animation's finish callback, after
 * resetLookedCardIndex optionally hides the card's identity again. onDataReceived fills in the
 * card by index or by zone position.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.TransientCardGameAction;
import open.batoru.core.gameplay.control.ControlTemporaryCardRules;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.events.EventMove;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.events.LogEventMove;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionLook extends TransientCardGameAction {

    // used to locate the card if card index was null
    private Zone.ZonePosition zonePosition = Zone.ZonePosition.TOP;
    /**
     * When true, the finished move animation calls resetLookedCardIndex. Only the two-argument
     * constructor can set it to false.
     */
    private boolean shouldResetCardIndex = true;

    public ActionLook(CardIndex cardIndex) {
        super(cardIndex);
    }

    /**
     * No card index is passed here, so the card is found by this position once packet data
     * arrives.
     */
    public ActionLook(Zone.ZonePosition zonePosition) {
        this.zonePosition = zonePosition;
    }

    public ActionLook(CardIndex cardIndex, boolean shouldResetCardIndex) {
        this(cardIndex);
        this.shouldResetCardIndex = shouldResetCardIndex;
    }

    @Override
    protected void dispatch() {
        // just in case the target card doesn't exist or for requesting of card index data
        if (getCardIndex() == null) {
            // On a later pass with data received and still no card index, a single null entry is
            // added, so callers still get one result.
            if (!isDataReceived()) {
                requestData();
            } else {
                getDataTable().add(null);
                setAsCompleted();
            }
            return;
        }
        // if card exists, proceed
        CardIndex cardIndex = getCardIndex();
        EventMove event = new EventMove(getCardIndex(), getSourceCardIndex(), getSourceAbility(), getSourceCost(), GameConst.CardLocation.LOOKED);
        event.setAtOnce(this);
        setLogEvent(new LogEventMove(event, TargetFilter.TargetHint.LOOK));
        // if there's any override action, run it
        if (cardIndex.getIndexedInstance() != null && (applyActiveOverrideActions(cardIndex.getCurrentOwnerSafe(), event) || ControlTemporaryCardRules.applyLocationOverrideOnLeaveField(cardIndex, this))) {
            return;
        }
        // update life cloth tracker
        if (cardIndex.getLocation() == GameConst.CardLocation.LIFE_CLOTH) {
            UI.getTabGame().getFieldSceneOverlay().getGameLog().getLifeClothTracker(cardIndex.getCurrentOwnerSafe()).moveNext(cardIndex.getImageSet(), false, getLogEvent());
        }
        // Card data is recorded before abilities are processed, so abilities that wait on this
        // event can read it.
        addCardIndexData();
        Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(event);
        // animation - move card to look zone
        AnimationCardMove aniMove = new AnimationCardMove(cardIndex.getSourceCard3D(), UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(cardIndex.getCurrentOwnerSafe()).getLookZone());
        // animation part 2 - flip opponent's non-public card face down
        if (cardIndex.getIndexedInstance() != null && !CardIndex.isOwnCard(cardIndex) && cardIndex.getPreviousLocation() != null && !GameConst.CardLocation.isPublic(cardIndex.getLocation())) {
            // An opponent's card with a previous location and a non-public current location is
            // turned 180 degrees on the z axis, showing it face down.
            aniMove.setRotationOffset(new Vector3D(0, 0, 180));
        } else if (cardIndex.getIndexedInstance() == null && CardIndex.isOwnCard(cardIndex)) {
            // An own card with no indexed instance is shown as private. The flag passed is false
            // only for the LRIG deck.
            cardIndex.getSourceCard3D().showAsPrivate(cardIndex.getLocation() != GameConst.CardLocation.DECK_LRIG);
        }
        // transition finished
        aniMove.setOnAnimationFinished(() -> {
            // Completion waits for the animation, so the next action does not start while the card
            // is still moving.
            if (shouldResetCardIndex) {
                resetLookedCardIndex(cardIndex, getSourceAbility());
            }
            setAsCompleted();
        });
        // animation part 3 - if card is looked at from trash (only when the owner is not the choosing player), add extra revealing animation
        if (cardIndex.getLocation() == GameConst.CardLocation.TRASH && !PlayerControl.isChoosingPlayer(cardIndex.getCurrentOwnerSafe())) {
            // From the trash, when the owner is not the choosing player, the card first moves to
            // the reveal zone. It then moves to the look zone after a 300 delay. Both animations
            // run in one sequence with a tracker sized for two.
            AnimationTracker tracker = new AnimationTracker(2);
            TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);
            AnimationCardMove aniReveal = new AnimationCardMove(cardIndex.getSourceCard3D(), UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(cardIndex.getCurrentOwnerSafe()).getRevealZone());
            aniReveal.setAnimationTracker(tracker);
            seqAni.getAnimationList().add(aniReveal);
            aniMove.setDelay(300);
            seqAni.getAnimationList().add(aniMove);
            seqAni.play();
        } else {
            aniMove.play();
        }
    }

    /**
     * Decides how a looked card is hidden again afterwards. In a non-neutral game, the index is
     * cleared only for an opponent's card that its own owner's ability looked at, or that came
     * from a public location. sourceAbility is read only in that branch. In a neutral game, cards
     * that came from the main deck are left alone.
     */
    public static void resetLookedCardIndex(CardIndex cardIndex, Ability sourceAbility) {
        if (cardIndex.getIndexedInstance() != null) {
            // if mode is not from neutral perspective
            if (!Game.getCurrentGame().isNeutralPerspectiveGame()) {
                // only for opponent's cards looked at by their own ability or coming from a public location
                if (!CardIndex.isOwnCard(cardIndex) && (cardIndex.getCurrentOwnerSafe() == sourceAbility.getAbilityOwner() || GameConst.CardLocation.isPublic(cardIndex.getOldLocation()))) {
                    cardIndex.getSourceCard3D().clearCardIndex();
                }
            } else if (cardIndex.getPreviousLocation() != GameConst.CardLocation.DECK_MAIN) {
                // not processed if card came from main deck
                boolean wasMainDeckCard = Card3D.isMainDeckCard(cardIndex.getSourceCard3D());
                // Cards from the LRIG deck or the revealed area lose only their image set. Other
                // cards have their whole index cleared.
                if (cardIndex.getPreviousLocation() == GameConst.CardLocation.DECK_LRIG || cardIndex.getPreviousLocation() == GameConst.CardLocation.REVEALED) {
                    cardIndex.clearImageSet();
                } else {
                    cardIndex.getSourceCard3D().clearCardIndex();
                }
                cardIndex.getSourceCard3D().updateImageSet();
                cardIndex.getSourceCard3D().showAsPrivate(wasMainDeckCard);
            }
        } else {
            // A card without an indexed instance is just shown as private, as in dispatch.
            cardIndex.getSourceCard3D().showAsPrivate(cardIndex.getLocation() != GameConst.CardLocation.DECK_LRIG);
        }
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // if card is valid
        if (getCardIndex() != null) {
            // A known card gets the data from packet argument 1 assigned to its 3D card.
            CardIndex.assignCardFromShortPacketData(pp.getDataArgument(1), getCardIndex().getSourceCard3D());
        } else {
            // if not, look it up by position
            CardIndex.getCardFromPacketData(pp.getDataArgument(1), zonePosition).ifPresent(card3D -> setCardIndex(card3D.getCardIndex()));
        }
    }
}

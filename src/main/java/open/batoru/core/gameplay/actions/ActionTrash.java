/*
 * Moves a card to the trash, or to the LRIG trash when it is not a main-deck card. It raises trash
 * and move events, plus a discard event when the card leaves the hand. If no card is set, dispatch
 * first obtains it from the network. It then rejects the move when the card is already in a trash
 * or a player or card rule check blocks it. Unless the action is silent or the card is flagged
 * KILL_ME, events are processed and override actions may take over the move. Otherwise the card's
 * data is added and the action completes when every tracked animation finishes.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.TransientCardGameAction;
import open.batoru.core.gameplay.control.ControlTemporaryCardRules;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.events.EventDiscard;
import open.batoru.data.ability.events.EventMove;
import open.batoru.data.ability.events.EventTrash;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.AnimationFlashKey;
import open.batoru.game.animations.AnimationMagicBox;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.events.LogEventMove;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionTrash extends TransientCardGameAction {

    /**
     * When true, no events are raised, and override actions and the life cloth tracker are
     * skipped; only the data entry and the animations remain.
     */
    public boolean isSilent;

    public ActionTrash(CardIndex cardIndex) {
        super(cardIndex);
    }

    public ActionTrash() {
    }

    @Override
    protected void dispatch() {
        // Without a card, the first pass requests data and returns. If the card is still missing
        // after the data arrived, the action fails with a null result.
        if (getCardIndex() == null || getCardIndex().getIndexedInstance() == null) {
            if (!isDataReceived())
                requestData();
            else {
                getDataTable().add(null);
                setAsCompleted();
            }
            return;
        }

        // Decides both the destination (TRASH or TRASH_LRIG) and which trash zone the card
        // animates to.
        boolean isMainDeckCard = Card3D.isMainDeckCard(getCardIndex().getSourceCard3D());

        // A card already in either trash is rejected. The player-level move check always runs, but
        // the card's own CAN_BE_AFFECTED and CAN_BE_MOVED checks apply only when a source ability
        // is doing the trashing.
        if (getCardIndex().getLocation() == GameConst.CardLocation.TRASH || getCardIndex().getLocation() == GameConst.CardLocation.TRASH_LRIG ||
                Game.getCurrentGame().getGameRules().getPlayerRuleChecks(getCardIndex().getCurrentOwnerSafe())
                        .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_CARD_BE_MOVED)
                        .check(getCardIndex().getCurrentOwnerSafe(), this, getCardIndex().getLocation(),
                                (isMainDeckCard ? GameConst.CardLocation.TRASH : GameConst.CardLocation.TRASH_LRIG)) == RuleCheck.RuleCheckState.BLOCK ||
                (getSourceAbility() != null &&
                        (
                                getCardIndex().getIndexedInstance().getRCRegistry()
                                        .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED)
                                        .check(getCardIndex(), this) == RuleCheck.RuleCheckState.BLOCK ||
                                        getCardIndex().getIndexedInstance().getRCRegistry()
                                                .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED)
                                                .check(getCardIndex(), this, (isMainDeckCard ? GameConst.CardLocation.TRASH : GameConst.CardLocation.TRASH_LRIG))
                                                == RuleCheck.RuleCheckState.BLOCK
                        ))) {
            getDataTable().add(null);
            setAsCompleted();
            return;
        }

        // A card leaving the hand is logged as a discard and also fires EventDiscard.
        boolean isPseudoDiscard = getCardIndex().getLocation() == GameConst.CardLocation.HAND;

        EventMove eventMove = new EventMove(getCardIndex(), getSourceCardIndex(), getSourceAbility(), getSourceCost(),
                (isMainDeckCard ? GameConst.CardLocation.TRASH : GameConst.CardLocation.TRASH_LRIG));
        setLogEvent(new LogEventMove(eventMove, !isPseudoDiscard ? AbilityConst.ActionHint.TRASH : AbilityConst.ActionHint.DISCARD),
                getSourceCardIndex() == null);

        if (!isSilent && !getCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.KILL_ME)) {
            // Two events normally, three for a hand card. Example: trashing from the hand gives
            // EventTrash, EventMove and EventDiscard.
            GameEvent[] listEvents = new GameEvent[!isPseudoDiscard ? 2 : 3];

            listEvents[0] = new EventTrash(getCardIndex(), getSourceCardIndex(), getSourceAbility(), getSourceCost());
            listEvents[1] = eventMove;

            // XXX: When this action fails, should we still apply the discard event?
            if (isPseudoDiscard) {
                listEvents[2] = new EventDiscard(getCardIndex(), getSourceCardIndex(), getSourceAbility(), getSourceCost());
            }

            // Marks every event as belonging to this action's at-once group.
            for (GameEvent event : listEvents) event.setAtOnce(this);

            // For cards not in the hand, an active override or a location override on leaving the
            // field can redirect the card. The action then returns without adding data, animating
            // or completing here.
            if (!isPseudoDiscard) {
                if (applyActiveOverrideActions(getCardIndex().getCurrentOwnerSafe(), listEvents) ||
                        ControlTemporaryCardRules.applyLocationOverrideOnLeaveField(getCardIndex(), this)) {
                    // if the card has an active override playability action, it probably means that the card is moved to another zone.
                    return;
                }
            }

            // A card leaving the life cloth advances that owner's life cloth tracker in the game
            // log.
            if (getCardIndex().getLocation() == GameConst.CardLocation.LIFE_CLOTH)
                UI.getTabGame().getFieldSceneOverlay().getGameLog().getLifeClothTracker(getCardIndex().getCurrentOwnerSafe())
                        .moveNext(getCardIndex().getImageSet(), false, getLogEvent());

            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(listEvents);
            // When this is the last at-once action, waiting effects resolve only once the action
            // has completed and rule processing has then finished.
            if (isLastAtOnce())
                setOnActionCompleted(() -> Game.getCurrentGame().getGameRules().getRuleProcessor()
                        .setOnRuleProcessingFinished(() -> Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects()));
        }

        addCardIndexData();

        // The magic box path applies only when the card sits under a magic box zone and the source
        // card has the same current owner.
        boolean isMagicBox = getCardIndex().getUnderType() == GameConst.CardUnderType.ZONE_MAGIC_BOX &&
                getSourceCardIndex() != null && getCardIndex().getCurrentOwnerSafe() == getSourceCardIndex().getCurrentOwnerSafe();

        // Two tracked animations (a reveal, then the trash move) are used for a main-deck card
        // coming from the LRIG area, the hand or the owner's magic box; otherwise there is only
        // the move. Example: a main-deck card trashed from the hand gives a max count of 2.
        AnimationTracker tracker = new AnimationTracker(((getCardIndex().getLocation() == GameConst.CardLocation.LRIG || getCardIndex().getLocation() == GameConst.CardLocation.HAND || isMagicBox) && isMainDeckCard) ? 2 : 1);
        tracker.setOnTrackerAllFinished(this::setAsCompleted);

        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);

        // The trash zone belongs to the card's original owner, found from its id, not to its
        // current owner.
        AnimationCardMove aniMove = new AnimationCardMove(getCardIndex().getSourceCard3D(),
                UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(CardIndex.getOriginalOwner(getCardIndex().getId()))
                        .getTrashZone(isMainDeckCard ? Deck.DeckType.MAIN : Deck.DeckType.LRIG));

        if (tracker.getMaxCount() > 1) {
            AnimationCardMove aniReveal = new AnimationCardMove(getCardIndex().getSourceCard3D(),
                    UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getCardIndex().getCurrentOwnerSafe())
                            .getRevealZone());

            aniReveal.setAnimationTracker(tracker);
            seqAni.getAnimationList().add(aniReveal);

            // The magic box animation starts together with the reveal move.
            if (isMagicBox)
                aniReveal.setOnAnimationStarted(() -> AnimationMagicBox.playAnimations(getCardIndex(), getCardIndex().getZoneByLocation(), false));
        }

        // The trash move is delayed by 300 after a reveal. For ability-driven moves it is also
        // delayed when the card came out of a trash and is not revealed, or sits in the check zone
        // after coming from the main deck.
        if (tracker.getMaxCount() > 1 || getSourceAbility() != null &&
                (((getCardIndex().getPreviousLocation() == GameConst.CardLocation.TRASH || getCardIndex().getPreviousLocation() == GameConst.CardLocation.TRASH_LRIG)
                        && getCardIndex().getLocation() != GameConst.CardLocation.REVEALED) ||
                        (getCardIndex().getLocation() == GameConst.CardLocation.CHECK_ZONE && getCardIndex().getPreviousLocation() == GameConst.CardLocation.DECK_MAIN)
                ))
            aniMove.setDelay(300);

        aniMove.setAnimationTracker(tracker);
        seqAni.getAnimationList().add(aniMove);

        // Key cards also play a flash that is not tracked, so it does not hold back completion.
        if (getCardIndex().getCardReference().getType() == CardConst.CardType.KEY) {
            AnimationFlashKey aniFlash = new AnimationFlashKey(getCardIndex(), false);
            aniFlash.play();
        }

        seqAni.play();
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        if (getCardIndex() != null) {
            CardIndex.assignCardFromShortPacketData(pp.getDataArgument(1),
                    getCardIndex().getSourceCard3D());
        } else {
            CardIndex.getCardFromPacketData(pp.getDataArgument(1))
                    .ifPresent(card3D -> setCardIndex(card3D.getCardIndex()));
        }
    }
}

/*
 * Discards a list of cards from play to the trash, asking for the card list when it is missing or
 * unresolved. dispatch keeps each card that passes the move rule checks, raises the move, discard
 * and trash events for it, and queues its animations. One tracker counts those animations, and
 * when all have finished it resolves waiting effects or records failure and completes the action.
 * Blocked cards release their hand hover lock and take their animations off the tracker's count.
 */
package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardGameAction;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.DataTable;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.events.EventDiscard;
import open.batoru.data.ability.events.EventMove;
import open.batoru.data.ability.events.EventTrash;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.GameField;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.events.LogEventMove;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionDiscard extends CardGameAction {

    /**
     * Filled by a constructor or by onDataReceived; it may still hold cards that later fail the
     * rule checks.
     */
    private final List<CardIndex> listCards = new ArrayList<>();

    public ActionDiscard(DataTable<CardIndex> data) {
        for (int i = 0; i < data.size(); i++) {
            listCards.add(data.get(i));
        }
    }

    public ActionDiscard(CardIndex cardIndex) {
        listCards.add(cardIndex);
    }

    public ActionDiscard() { }

    @Override
    protected void dispatch() {
        // A child action starts from an empty data table, so the table only holds what this run
        // accepts.
        if (isChildAction()) {
            getDataTable().clear();
        }

        // Before data arrives, an empty list or one with an unresolved card is cleared and
        // requested again. After data has arrived, an empty list ends the action with a single
        // null entry.
        if (listCards.isEmpty() || (!isDataReceived() && listCards.stream().anyMatch(card -> card.getIndexedInstance() == null))) {
            if (!isDataReceived()) {
                listCards.clear();
                requestData();
            }
            else {
                getDataTable().add(null);
                setAsCompleted();
            }
            return;
        }

        // Each card gets two animations, one to the reveal zone and one to the trash, so 3 cards
        // start the tracker at 6.
        AnimationTracker tracker = new AnimationTracker(listCards.size() * 2);
        tracker.setOnTrackerAllFinished(() -> {
            if (isSuccessful()) {
                Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
            }
            else {
                getDataTable().add(null);
            }
            setAsCompleted();
        });

        GameField field = UI.getTabGame().getFieldScene().getGameField();
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);

        // A card is accepted only if three things hold: its owner's player rule check allows HAND
        // to TRASH, its instance is resolved, and its own CAN_BE_MOVED check allows TRASH. A BLOCK
        // from either check keeps the card where it is.
        for (CardIndex cardIndex : listCards) {
            if (Game.getCurrentGame().getGameRules().getPlayerRuleChecks(cardIndex.getCurrentOwnerSafe()).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_CARD_BE_MOVED).check(cardIndex.getCurrentOwnerSafe(), this, GameConst.CardLocation.HAND, GameConst.CardLocation.TRASH) != RuleCheck.RuleCheckState.BLOCK &&
                cardIndex.getIndexedInstance() != null && cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED).check(cardIndex, this, GameConst.CardLocation.TRASH) != RuleCheck.RuleCheckState.BLOCK) {
                addCardIndexData(cardIndex);
                continue;
            }
            // Card stays where it is: release its hand hover lock and drop its two animations
            if (cardIndex.getLocation() == GameConst.CardLocation.HAND) {
                if (!CardIndex.isOwnCard(cardIndex) && cardIndex.getIndexedInstance() != null) {
                    cardIndex.clearImageSet();
                }
                field.getPlayerFieldByRole(cardIndex.getCurrentOwnerSafe()).getHand().setHoverAnimationLock(cardIndex.getSourceCard3D(), false);
            }
            // With 3 cards and one of them blocked, the tracker's count drops from 6 to 4.
            tracker.setMaxCount(tracker.getMaxCount() - 2);
        }

        // Constant abilities are refreshed only when at least one card was accepted, and before
        // any event is raised.
        if (!getDataTable().isEmpty()) {
            Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();
        }

        GameEvent[] listEvents;
        // Each accepted card raises its three events together, marked with its position among all
        // entries, and a null entry ends the loop. Events are processed before any animation
        // plays.
        for (int i = 0; i < getDataTable().size(); i++) {
            CardIndex cardIndex = getDataTable().get(i);
            if (cardIndex == null) {
                break;
            }
            listEvents = new GameEvent[]{
                    new EventMove(cardIndex, getSourceCardIndex(), getSourceAbility(), getSourceCost(), GameConst.CardLocation.TRASH),
                    new EventDiscard(cardIndex, getSourceCardIndex(), getSourceAbility(), getSourceCost()),
                    new EventTrash(cardIndex, getSourceCardIndex(), getSourceAbility(), getSourceCost())};
            for (GameEvent event : listEvents) {
                event.setAtOnce(i, getDataTable().size());
            }
            // The log entry is built from the discard event.
            setLogEvent(new LogEventMove(listEvents[1], GameConst.CardLocation.TRASH, AbilityConst.ActionHint.DISCARD));
            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(listEvents);

            // A card that is not yet revealed first moves to its owner's reveal zone. A revealed
            // card skips that step and takes one off the tracker, so 4 becomes 3.
            if (cardIndex.getLocation() != GameConst.CardLocation.REVEALED) {
                AnimationCardMove aniReveal = new AnimationCardMove(cardIndex.getSourceCard3D(), field.getPlayerFieldByRole(cardIndex.getCurrentOwnerSafe()).getRevealZone());
                aniReveal.setAnimationTracker(tracker);
                seqAni.getAnimationList().add(aniReveal);
            }
            else {
                tracker.setMaxCount(tracker.getMaxCount() - 1);
            }

            AnimationCardMove aniMove = new AnimationCardMove(cardIndex.getSourceCard3D(), field.getPlayerFieldByRole(Card3D.getCurrentOwner(cardIndex.getSourceCard3D())).getTrashZone(Deck.DeckType.MAIN));
            if (cardIndex.getLocation() != GameConst.CardLocation.REVEALED) {
                // The delay of 300 is added only after a reveal step.
                aniMove.setDelay(300);
            }
            aniMove.setOnAnimationStarted(() -> UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex));
            aniMove.setAnimationTracker(tracker);
            seqAni.getAnimationList().add(aniMove);
        }

        // The animations play one after another, and the tracker's callback then finishes the
        // action.
        seqAni.play();
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // Argument 0 is skipped, each later argument names one card, and arguments that resolve to
        // no card are dropped.
        for (int i = 1; i < pp.getDataArgsNum(); i++) {
            CardIndex.getCardFromPacketData(pp.getDataArgument(i)).ifPresent(card3D -> listCards.add(card3D.getCardIndex()));
        }
    }
}

/*
 * Collects the replacement actions an override handler queues for one OverrideResult. Each add
 * method picks a manual action when PlayerControl says the role chooses, and another action type
 * otherwise. It ties the action to the source ability, highlights the player's field on dispatch
 * and clears it on completion. All methods end in addAction, which tags the action with the result
 * and marks it non-overridable. With NON_MANDATORY set, slot 0 holds a yes/no choice, and
 * getAction and getTotalAddedActions skip it so handlers count their own actions from 0.
 */
package open.batoru.core.gameplay.actions.override;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionDiscard;
import open.batoru.core.gameplay.actions.ActionEnerPay;
import open.batoru.core.gameplay.actions.ActionManualChoice;
import open.batoru.core.gameplay.actions.ActionManualDiscard;
import open.batoru.core.gameplay.actions.ActionManualEnerPay;
import open.batoru.core.gameplay.actions.ActionManualSearchDeck;
import open.batoru.core.gameplay.actions.ActionManualTargetCard;
import open.batoru.core.gameplay.actions.ActionMillDeck;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceInteger;
import open.batoru.core.gameplay.actions.ActionRequestInfoDeck;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.FieldData;
import open.batoru.game.GameField;
import open.batoru.game.Zone;
import open.batoru.game.animations.AnimationBorderIcon;

public class OverrideActionList {
    /**
     * Bit values combined with OR; MANDATORY is zero, meaning no bits are set.
     */
    public static class OverrideFlag {
        public static final int MANDATORY = 0x00;
        public static final int NON_MANDATORY = 0x01;
        public static final int DONT_BLOCK = 0x02;
        public static final int PRESERVE_SOURCES = 0x04;
        public static final int PRE_OVERRIDE = 0x08;
    }

    private final OverrideResult sourceOverrideResult;
    private final int overrideFlags;
    private final Ability sourceAbilityRC;

    /**
     * Kept in insertion order; with NON_MANDATORY set, index 0 is the choice action.
     */
    private final List<GameAction<?>> listActions = new ArrayList<>();

    public OverrideActionList(OverrideResult sourceOverrideResult, Ability sourceAbilityRC, int overrideFlags) {
        this.sourceOverrideResult = sourceOverrideResult;
        this.sourceAbilityRC = sourceAbilityRC;
        this.overrideFlags = overrideFlags;
    }

    public GameEvent getSourceEvent() { return this.sourceOverrideResult.getCurrentOverrideAction().getSourceEvent(); }

    /**
     * Every add method ends here, so each queued action carries this result and the
     * non-overridable mark.
     */
    public void addAction(GameAction<?> action) {
        action.setSourceOverrideResult(sourceOverrideResult);
        action.setAsNonOverridableAction();
        listActions.add(action);
    }

    public GameAction<?> getAction(int arrayId) {
        // Skips the choice slot when present. With NON_MANDATORY, getAction(0) returns the list's
        // second entry.
        return getAction(arrayId, (overrideFlags & OverrideFlag.NON_MANDATORY) != 0 ? 1 : 0);
    }

    public GameAction<?> getAction(int arrayId, int offset) {
        // The lower test reduces to arrayId >= 0; out-of-range ids give null. For example, with
        // size 3 and offset 1, ids 0 and 1 return entries, and id 2 returns null.
        return arrayId + offset >= offset && arrayId + offset < listActions.size() ?
                listActions.get(arrayId + offset) : null;
    }

    public int getTotalAddedActions() {
        // For example, three actions including the choice give 2.
        return getTotalActions() - ((overrideFlags & OverrideFlag.NON_MANDATORY) != 0 ? 1 : 0);
    }

    public int getTotalActions() {
        return listActions.size();
    }

    public int getOverrideFlags() { return overrideFlags; }

    public boolean shouldPreserveSources() {
        return (overrideFlags & OverrideFlag.PRESERVE_SOURCES) != 0;
    }

    public final void addNonMandatoryAction(GameAction<?> action) {
        action.treatAsNonMandatoryAction();
        addAction(action);
    }

    /**
     * The overloads without a role target the ability owner, so they need sourceAbilityRC set.
     */
    public final GameAction<CardIndex> addTargetAction(TargetFilter filter) {
        return addTargetAction(sourceAbilityRC.getAbilityOwner(), filter);
    }

    public final GameAction<CardIndex> addTargetAction(Game.GamePlayerRole rolePlayer, TargetFilter filter) {
        return addTargetAction(rolePlayer, 1, 1,
                AbilityConst.ChoiceLogic.DEFAULT, filter, null);
    }

    /**
     * minPicks serves as both minimum and maximum, giving exactly that many picks.
     */
    public final GameAction<CardIndex> addTargetAction(int minPicks, TargetFilter filter) {
        return addTargetAction(sourceAbilityRC.getAbilityOwner(), minPicks, minPicks,
                AbilityConst.ChoiceLogic.DEFAULT, filter, null);
    }

    public final GameAction<CardIndex> addTargetAction(int minPicks, int maxPicks, TargetFilter filter) {
        return addTargetAction(sourceAbilityRC.getAbilityOwner(), minPicks, maxPicks,
                AbilityConst.ChoiceLogic.DEFAULT, filter, null);
    }

    public final GameAction<CardIndex> addTargetAction(Game.GamePlayerRole rolePlayer, int minPicks, int maxPicks,
                                                       AbilityConst.ChoiceLogic choiceLogic, TargetFilter filter, ConditionHandler<CardIndex> condition) {
        GameAction<CardIndex> action;
        filter.setSourceAbility(sourceAbilityRC);
        filter.setTargetRole(rolePlayer);

        // A choosing player whose filter hints at TRASH, TRASH_LRIG or DECK_LRIG gets a deck
        // search on the first of those found, in that order. Other hints give manual card
        // targeting. A non-choosing role gets ActionPlayerChoiceCard.
        if (PlayerControl.isChoosingPlayer(rolePlayer)) {
            if (filter.getHintLocationsData().contains(GameConst.CardLocation.TRASH)
                    || filter.getHintLocationsData().contains(GameConst.CardLocation.TRASH_LRIG)
                    || filter.getHintLocationsData().contains(GameConst.CardLocation.DECK_LRIG)) {
                GameConst.CardLocation location;
                if (filter.getHintLocationsData().contains(GameConst.CardLocation.TRASH)) { location = GameConst.CardLocation.TRASH; }
                else if (filter.getHintLocationsData().contains(GameConst.CardLocation.TRASH_LRIG)) { location = GameConst.CardLocation.TRASH_LRIG; }
                else if (filter.getHintLocationsData().contains(GameConst.CardLocation.DECK_LRIG)) { location = GameConst.CardLocation.DECK_LRIG; }
                else { throw new IllegalArgumentException(); }

                action = new ActionManualSearchDeck(minPicks, maxPicks, filter, null, rolePlayer, location);
            } else {
                action = new ActionManualTargetCard(minPicks, maxPicks, filter, null, AbilityConst.ChoiceLogic.DEFAULT);
            }
        } else {
            action = new ActionPlayerChoiceCard(filter);
        }

        action.setOnActionDispatched(() -> GameField.highlightPlayerField(rolePlayer));
        action.setOnActionCompleted(() -> GameField.highlightPlayerField(null));
        addAction(action);
        return action;
    }

    public final GameAction<CardIndex> addDiscardAction(int minPicks) {
        return addDiscardAction(sourceAbilityRC.getAbilityOwner(), minPicks, minPicks,
                AbilityConst.ChoiceLogic.DEFAULT, null, null);
    }

    /**
     * The filter is optional. When present, it is narrowed to the hand and hinted as a discard.
     */
    public final GameAction<CardIndex> addDiscardAction(Game.GamePlayerRole rolePlayer, int minPicks, int maxPicks,
                                                        AbilityConst.ChoiceLogic choiceLogic, TargetFilter filter, ConditionHandler<CardIndex> condition) {
        GameAction<CardIndex> action;
        if (filter != null) {
            filter.setSourceAbility(sourceAbilityRC);
            filter = filter.fromHand();
            filter.setTargetHint(TargetFilter.TargetHint.DISCARD);
        }

        if (PlayerControl.isChoosingPlayer(rolePlayer)) {
            action = new ActionManualDiscard(minPicks, maxPicks, choiceLogic, filter, condition);
        } else {
            // The non-choosing side gets a plain ActionDiscard built with no picks, filter or
            // condition.
            action = new ActionDiscard();
        }

        action.setOnActionDispatched(() -> GameField.highlightPlayerField(rolePlayer));
        action.setOnActionCompleted(() -> GameField.highlightPlayerField(null));
        addAction(action);
        return action;
    }

    public final GameAction<ActionEnerPay.PaidEnerData> addEnerPayAction(String costString) {
        return addEnerPayAction(sourceAbilityRC.getAbilityOwner(), costString);
    }

    public final GameAction<ActionEnerPay.PaidEnerData> addEnerPayAction(Game.GamePlayerRole rolePlayer, String costString) {
        GameAction<ActionEnerPay.PaidEnerData> action;
        // Parses the cost string into an ener cost treated as an effect, attributed to the ability
        // and payable by rolePlayer.
        EnerCost cost = new EnerCost(costString);
        cost.treatAsEffect();
        cost.setSourceAbility(sourceAbilityRC);
        cost.setPayerRole(rolePlayer);

        if (PlayerControl.isChoosingPlayer(rolePlayer)) {
            // The manual payment is told whether the payer is the ability's owner.
            action = new ActionManualEnerPay(rolePlayer == sourceAbilityRC.getAbilityOwner());
        } else {
            action = new ActionEnerPay();
        }

        action.setSourceAbility(sourceAbilityRC);
        action.setSourceCost(cost);
        action.setOnActionDispatched(() -> GameField.highlightPlayerField(rolePlayer));
        action.setOnActionCompleted(() -> GameField.highlightPlayerField(null));
        addAction(action);
        return action;
    }

    /**
     * Queues two actions, deck info and then mill, so getTotalAddedActions grows by 2. On
     * completion, the info action's data table is handed to the mill action. Only the mill action
     * is returned.
     */
    public final GameAction<CardIndex> addMillAction(Game.GamePlayerRole rolePlayer, int numToMill, Deck.DeckPosition position) {
        ActionRequestInfoDeck actionDeckInfo = new ActionRequestInfoDeck(rolePlayer, numToMill, position);
        ActionMillDeck actionMill = new ActionMillDeck(rolePlayer, position);
        actionDeckInfo.setOnActionCompleted(() -> actionMill.setDataDeckInfo(actionDeckInfo.getDataTable()));

        addAction(actionDeckInfo);
        addAction(actionMill);
        return actionMill;
    }

    /**
     * Queues the yes or no choice offered to the ability owner, which prepareOverrideActionList
     * puts in slot 0.
     */
    void addNonMandatoryChoiceAction() {
        Game.GamePlayerRole rolePlayer = sourceAbilityRC.getAbilityOwner();
        // Animations started on dispatch are kept here so completion can stop them all.
        List<AnimationBorderIcon> listAniBorder = new ArrayList<>();

        GameAction<Integer> action;
        if (PlayerControl.isChoosingPlayer(rolePlayer)) {
            action = new ActionManualChoice(sourceAbilityRC);
        } else {
            action = new ActionPlayerChoiceInteger();
        }

        action.setOnActionDispatched(() -> {
            GameField.highlightPlayerField(rolePlayer);

            // For a choosing player under CALLER scope, when the caller is another card, that
            // card's zone gets a lime-green GUARD border.
            if (PlayerControl.isChoosingPlayer(rolePlayer)
                    && sourceOverrideResult.getCurrentOverrideAction().getOverrideScope() == OverrideAction.OverrideScope.CALLER
                    && getSourceEvent().getCallerCardIndex() != sourceAbilityRC.getSourceCardIndex()) {
                AnimationBorderIcon aniBorder = new AnimationBorderIcon(
                        getSourceEvent().getCallerCardIndex().getSourceCard3D().getOwnerZone(), TargetFilter.TargetHint.GUARD);
                aniBorder.colorize(Color.LIMEGREEN);
                aniBorder.play();
                listAniBorder.add(aniBorder);
            }

            Zone zone = sourceAbilityRC.getSourceCardIndex().getZoneByLocation();
            // When the ability's card has no zone, the ACTIVATE border goes on the owner's
            // LIFE_CLOTH zone.
            if (zone == null) { zone = FieldData.getZoneByLocation(sourceAbilityRC.getAbilityOwner(), GameConst.CardLocation.LIFE_CLOTH); }
            AnimationBorderIcon aniBorder = new AnimationBorderIcon(zone, TargetFilter.TargetHint.ACTIVATE);
            aniBorder.play();
            listAniBorder.add(aniBorder);
        });

        action.setOnActionCompleted(() -> {
            GameField.highlightPlayerField(null);
            AnimationBorderIcon.stopAll(listAniBorder);
            listAniBorder.clear();

            // Any answer other than 1 clears the data table, so only a value of 1 stays as the
            // result.
            if (action.getDataTable().get() != 1) { action.getDataTable().clear(); }
        });

        addAction(action);
    }
}

/*
 * Cost that sends cards to the trash. The cards are named by a filter with counts, a fixed card, a
 * zone location, or the source card itself. With a filter, each candidate must also pass
 * handlerRuleCheck, which asks both the player rules and the card's own rule registry whether it
 * may move to the trash. pay then queues one linked ActionTrash per chosen card.
 * canBePaidWithResult and getPaidNumWithResult refine the plain checks by leaving out craft cards
 * and counting only cards that reached a trash.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.CardIndexSnapshot;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionManualSearchDeck;
import open.batoru.core.gameplay.actions.ActionManualTargetCard;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.actions.ActionTrash;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.CardFunctionalConditionalHandler;
import open.batoru.game.FieldData;
import open.batoru.game._3d.Card3D;

public class TrashCost extends AbilityCost {
    /**
     * Both checks must return OK. The destination is TRASH for main deck cards and TRASH_LRIG for
     * others, worked out per card. The player rule also receives the card's current location. The
     * cost's source card and ability are read when the check runs, not when the lambda is created.
     */
    private final CardFunctionalConditionalHandler handlerRuleCheck = (CardIndex cardIndex) ->
            Game.getCurrentGame().getGameRules().getPlayerRuleChecks(cardIndex.getCurrentOwnerSafe())
                    .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_CARD_BE_MOVED)
                    .check(cardIndex.getCurrentOwnerSafe(), getSourceCardIndex(), getSourceAbility(),
                            new Object[]{cardIndex.getLocation(), Card3D.isMainDeckCard(cardIndex.getSourceCard3D()) ?
                                    GameConst.CardLocation.TRASH : GameConst.CardLocation.TRASH_LRIG}) == RuleCheck.RuleCheckState.OK
                    && cardIndex.getIndexedInstance().getRCRegistry()
                    .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED)
                    .check(cardIndex, getSourceCardIndex(), getSourceAbility(), this,
                            Card3D.isMainDeckCard(cardIndex.getSourceCard3D()) ?
                                    GameConst.CardLocation.TRASH : GameConst.CardLocation.TRASH_LRIG) == RuleCheck.RuleCheckState.OK;
    /**
     * Set only by the location constructor. When it is non-null, canBePaid looks at that zone's
     * card count, and pay issues an ActionTrash with no card.
     */
    private GameConst.CardLocation location;
    /**
     * Card to trash when there is neither a filter nor a location; when null, the source card is
     * used instead.
     */
    private CardIndex matchCardIndex;

    public TrashCost() {
        super();
    }

    /**
     * No filter is set here, so the rule-check filter is not added.
     */
    public TrashCost(CardIndex cardIndex) {
        this.matchCardIndex = cardIndex;
    }

    public TrashCost(GameConst.CardLocation location) {
        // The null filter keeps the filter branch off. The location is assigned after delegation
        // because the main constructor does not take it.
        this(1, 1, AbilityConst.ChoiceLogic.DEFAULT, null, null);
        this.location = location;
    }

    public TrashCost(TargetFilter filter) {
        this(1, 1, filter, null);
    }

    public TrashCost(int countMin, TargetFilter filter) {
        this(countMin, countMin, filter, null);
    }

    public TrashCost(int countMin, int countMax, TargetFilter filter) {
        this(countMin, countMax, filter, null);
    }

    public TrashCost(int countMin, TargetFilter filter, ConditionHandler<CardIndex> condition) {
        this(countMin, countMin, filter, condition);
    }

    public TrashCost(int countMin, int countMax, AbilityConst.ChoiceLogic choiceLogic, TargetFilter filter) {
        this(countMin, countMax, choiceLogic, filter, null);
    }

    public TrashCost(int countMin, int countMax, TargetFilter filter, ConditionHandler<CardIndex> condition) {
        this(countMin, countMax, AbilityConst.ChoiceLogic.DEFAULT, filter, condition);
    }

    public TrashCost(int countMin, int countMax,
                     AbilityConst.ChoiceLogic choiceLogic, TargetFilter filter, ConditionHandler<CardIndex> condition) {
        super(countMin, countMax, filter, condition);
        setChoiceLogic(choiceLogic);
        // The rule check is attached only when there is a filter; filterless forms rely on the
        // location checks in canBePaid instead.
        if (filter != null) {
            addCustomFilterCheck(handlerRuleCheck);
        }
    }

    /**
     * The count comes from an external dynamic value. With a filter, the choice logic is forced to
     * DONT_TARGET.
     */
    public TrashCost(ModifiableVariable.ExternalValue<Integer> externalDynamicValue, TargetFilter filter) {
        super(externalDynamicValue, filter);
        if (filter != null) {
            setChoiceLogic(AbilityConst.ChoiceLogic.DONT_TARGET);
            addCustomFilterCheck(handlerRuleCheck);
        }
    }

    @Override
    public boolean canBePaid() {
        if (getFilter() != null) {
            // Filtered costs compare valid targets against the minimum count.
            return getFilter().getValidTargetsCount() >= getCostMinCount();
        } else {
            // Location precedence: an explicit location first, then matchCardIndex, then the
            // source card.
            GameConst.CardLocation sourceLocation = location == null ? (matchCardIndex == null ?
                    getSourceCardIndex() : matchCardIndex).getLocation() : location;
            if (sourceLocation != GameConst.CardLocation.TRASH
                    && sourceLocation != GameConst.CardLocation.TRASH_LRIG) {
                // A location-based cost needs at least one card in the payer's zone at that
                // location. A card-based cost only needs the card to be outside the trash.
                // Anything already in TRASH or TRASH_LRIG fails.
                return location == null || FieldData.getZoneByLocation(getPayerRole(), location).getTotalCards() > 0;
            }
            return false;
        }
    }

    @Override
    public boolean canBePaidWithResult() {
        // Craft cards in the filter's exported data are subtracted from the valid count. For
        // example, 3 valid targets with 1 craft card and a minimum of 3 gives 3 - 1 = 2 < 3, so
        // this returns false even though canBePaid holds.
        return canBePaid() && (getFilter() == null || getFilter().getValidTargetsCount()
                - getFilter().getExportedData(true).stream().filter(c -> ((CardIndex) c).getCardReference().isCraft()).count()
                >= getCostMinCount());
    }

    @Override
    public int getPaidNumWithResult() {
        // Counts only paid snapshots whose card now sits in TRASH or TRASH_LRIG. For example, 3
        // paid cards with 1 moved elsewhere gives 3 - 1 = 2.
        return getPaidCostData().size() - (int) getPaidCostData().stream().filter(c ->
                ((CardIndexSnapshot) c).getSourceCardIndex().getLocation() != GameConst.CardLocation.TRASH
                        && ((CardIndexSnapshot) c).getSourceCardIndex().getLocation() != GameConst.CardLocation.TRASH_LRIG).count();
    }

    @Override
    protected void pay() {
        if (getFilter() != null) {
            GameAction<CardIndex> action;
            if (PlayerControl.isChoosingPlayer(getPayerRole())) {
                int minCount = getCostMinCount();
                // A zero minimum is raised to the maximum when the forced-mandatory check passes
                // or a base cost precedes this one. For example, 0..2 becomes 2..2, so the cost
                // must be paid in full.
                if (minCount == 0) {
                    if (checkForcedMandatoryState(true) || isPrecededByBaseCost()) {
                        minCount = getCostMaxCount();
                    }
                }
                // A filter hinting at the LRIG deck opens the deck search view; every other
                // location uses direct targeting with the stored choice logic.
                if (!getFilter().getHintLocationsData().contains(GameConst.CardLocation.DECK_LRIG)) {
                    action = new ActionManualTargetCard(minCount, getCostMaxCount(), getFilter(), getCondition(), getChoiceLogic());
                } else {
                    action = new ActionManualSearchDeck(minCount, getCostMaxCount(), getFilter(), getCondition(),
                            getPayerRole(), GameConst.CardLocation.DECK_LRIG);
                }
            } else {
                action = new ActionPlayerChoiceCard(getFilter());
            }
            addAction(action);
            // A null choice table means nothing was picked, so nothing is trashed.
            if (action.getDataTable().get() != null) {
                ActionTrash prevAction = null;
                for (int i = 0; i < action.getDataTable().size(); i++) {
                    ActionTrash actionTrash = new ActionTrash(action.getDataTable().get(i));
                    // Each trash is linked to the previous one with index i and the total count,
                    // so the moves form one group.
                    actionTrash.setAtOnce(prevAction, i, action.getDataTable().size());
                    prevAction = actionTrash;
                    addAction(actionTrash);
                }
            }
        } else {
            // A location-based cost builds ActionTrash with no card. Otherwise the fixed card, or
            // else the source card, is trashed.
            GameAction<CardIndex> action = location == null ? new ActionTrash(matchCardIndex == null ?
                    getSourceCardIndex() : matchCardIndex) : new ActionTrash();
            addAction(action);
        }
    }

    @Override
    public TargetFilter.TargetHint getDefaultTargetHintType() {
        return TargetFilter.TargetHint.TRASH;
    }
}

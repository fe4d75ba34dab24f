package open.batoru.data.ability.cost;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionDiscard;
import open.batoru.core.gameplay.actions.ActionManualDiscard;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.AbilityConst;
import open.batoru.ui.UI;

/**
 * Cost paid by discarding cards from hand, or by discarding the source card itself when it is a
 * self cost.
 */
public class DiscardCost extends AbilityCost
{
    /**
     * Only the manual discard path in pay() reads this flag. It sets auto-confirm on the action
     * the choosing player uses.
     */
    private boolean forceAutoConfirm;

    public DiscardCost()
    {
        super();
    }

    /**
     * Pay discard cost of an exact card count.
     * @param countMin Fixed count of required cards.
     */
    public DiscardCost(int countMin)
    {
        super(countMin, countMin, null, null);
    }

    /**
     * Pay discard cost.
     * @param countMin Minimum required quantity to pay.
     * @param countMax Maximum quantity to pay in single play.
     */
    public DiscardCost(int countMin, int countMax)
    {
        super(countMin, countMax, null, null);
    }

    /**
     * Pay discard cost.
     * @param countMin Minimum required quantity to pay.
     * @param countMax Maximum quantity to pay in single play.
     * @param choiceLogic Choice logic to use to automatically select cards.
     */
    public DiscardCost(int countMin, int countMax, AbilityConst.ChoiceLogic choiceLogic)
    {
        super(countMin, countMax, null, null);
        setChoiceLogic(choiceLogic);
    }

    /**
     * Pay discard cost of a single card from hand.
     * @param filter Target filter to determine valid card to discard.
     */
    public DiscardCost(TargetFilter filter)
    {
        // The filter is narrowed with fromHand(), so only cards in hand count as valid discards.
        super(1, 1, filter.fromHand(), null);
    }

    /**
     * Pay discard cost.
     * @param countMin Minimum required quantity to pay.
     * @param filter Target filter to determine valid card to discard.
     */
    public DiscardCost(int countMin, TargetFilter filter)
    {
        super(countMin, countMin, filter.fromHand(), null);
    }

    /**
     * Pay discard cost.
     * @param countMin Minimum required quantity to pay.
     * @param countMax Maximum quantity to pay in single play.
     * @param filter Target filter to determine valid card to discard.
     */
    public DiscardCost(int countMin, int countMax, TargetFilter filter)
    {
        super(countMin, countMax, filter.fromHand(), null);
    }

    /**
     * Pay dynamic discard cost.
     * @param externalDynamicValue A dynamic value used to determine the count.
     */
    public DiscardCost(ModifiableVariable.ExternalValue<Integer> externalDynamicValue)
    {
        super(externalDynamicValue, null);
    }

    /**
     * Returns this so the call can be chained onto a constructor.
     */
    public DiscardCost forceAutoConfirm(boolean set)
    {
        forceAutoConfirm = set;
        return this;
    }

    @Override
    public boolean canBePaid()
    {
        // A non-self cost returns true only when the hand size reaches the minimum. The filtered
        // count below is stored separately and does not change the returned value.
        if(!isSelfCost())
        {
            if(getFilter() != null)
            {
                // The filtered count is only computed when the payer is the current game's own
                // role and the game is not neutral-perspective.
                if(getPayerRole() == Game.getCurrentGame().getPlayerRole())
                {
                    if(!Game.getCurrentGame().isNeutralPerspectiveGame())
                    {
                        // Own hand is known, so count the cards that may actually be moved to the trash
                        long count = getFilter().getExportedData().stream().filter(c ->
                        {
                            CardIndex cardIndex = (CardIndex)c;
                            return Game.getCurrentGame().getGameRules().getPlayerRuleChecks(cardIndex.getCurrentOwnerSafe())
                                    .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_CARD_BE_MOVED)
                                            .check(cardIndex.getCurrentOwnerSafe(), getSourceCardIndex(), getSourceAbility(),
                                                GameConst.CardLocation.HAND, GameConst.CardLocation.TRASH) == RuleCheck.RuleCheckState.OK &&

                                    cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED).check(
                                            cardIndex, getSourceCardIndex(), getSourceAbility(), this, GameConst.CardLocation.TRASH) == RuleCheck.RuleCheckState.OK;
                        }).count();
                        // The result is recorded through setCanBePaidPrivately. It does not affect
                        // the hand-size result returned below.
                        setCanBePaidPrivately(count >= getCostMinCount());
                    }
                }
            }

            // Otherwise just check that the hand holds enough cards
            return UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getPayerRole()).getHand()
                    .getTotalCards() >= getCostMinCount();
        }
        else
        {
            // A self cost with no source card counts as payable. Otherwise the source card must
            // currently be in hand.
            return getSourceCardIndex() == null ||
                    getSourceCardIndex().getLocation() == GameConst.CardLocation.HAND;
        }
    }

    @Override
    protected void pay()
    {
        GameAction<CardIndex> action;
        if(!isSelfCost() && PlayerControl.isChoosingPlayer(getPayerRole()))
        {
            int minCount = getCostMinCount();
            // A zero minimum is raised to the maximum when the cost is forced mandatory or follows
            // a base cost. For example, 0..2 becomes 2..2.
            if (minCount == 0 && (checkForcedMandatoryState(true) || isPrecededByBaseCost()))
                minCount = getCostMaxCount();
            action = new ActionManualDiscard(minCount, getCostMaxCount(), getChoiceLogic(), getFilter(), getCondition());
            ((ActionManualDiscard)action).setAutoConfirm(forceAutoConfirm);
        }
        else if(isSelfCost() && getSourceCardIndex() != null)
        {
            action = new ActionDiscard(getSourceCardIndex());
        }
        else
        {
            // Used for the non-choosing side, and for a self cost that has no source card.
            action = new ActionDiscard();
        }

        addAction(action);
    }

    @Override
    public boolean isVisuallySignificant()
    {
        // Shown when at least one card may be discarded, or when the count is dynamic.
        return getCostMaxCount() > 0 || hasDynamicCost();
    }

    @Override
    public TargetFilter.TargetHint getDefaultTargetHintType()
    {
        // The filter's own hint wins unless the filter is null or its hint is GENERIC. In those
        // cases DISCARD is used.
        return getFilter() != null && getFilter().getHintTargetType() != TargetFilter.TargetHint.GENERIC ?
                getFilter().getHintTargetType() : TargetFilter.TargetHint.DISCARD;
    }
}

/*
 * Models an ener cost as a string of color short labels and decides whether the payer's ener zone,
 * plus cards a rule check lets act as ener, can cover it. canBePaid collects the current cost
 * string and any alternative strings from the DATA_COSTS_ENER_ALT_PAY check, and accepts if any of
 * them is empty or is fully matched by checkCanBePaidLoop. That loop assigns cards to colors
 * greedily, asking canPayColor about each pairing, which in turn asks a card rule check and a
 * player rule check that sees every card assigned so far. pay does not repeat the check; it only
 * queues a manual, automatic or empty payment action. canPayCost builds a throwaway effect cost to
 * answer the same question for any ability.
 */
package open.batoru.data.ability.cost;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.actions.ActionEmpty;
import open.batoru.core.gameplay.actions.ActionEnerPay;
import open.batoru.core.gameplay.actions.ActionManualEnerPay;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.rulechecks.CardRuleCheckData;
import open.batoru.core.gameplay.rulechecks.DataTableRuleCheck;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataColor;
import open.batoru.data.DataTable;
import open.batoru.data.ModifiableString;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ConstantEffect;
import open.batoru.data.ability.stock.StockAbilityMultiEner;
import open.batoru.game.ZoneEner;
import open.batoru.game._3d.Card3D;
import open.batoru.ui.UI;

/**
 * Energy cost data. Player can choose what ener cards to pay the cost with, and cards
 * provided by rule checks may substitute for ener.
 */
public class EnerCost extends AbilityCost
{
    /**
     * The string is modifiable, so checks and payment read getValue when they run instead of
     * keeping the constructor argument.
     */
    private final ModifiableString modCost;

    /**
     * Constructor.
     * @param costString Cost string for required energy. Each character is a CardColor short label.
     */
    public EnerCost(String costString)
    {
        // The min and max counts of 1 and the missing filter do not size this cost; the amount to
        // pay comes only from the string.
        super(1, 1, null, null);
        this.modCost = new ModifiableString(costString);
    }

    /**
     * Returns the live object rather than its value, so a caller's change is seen by later
     * canBePaid and pay calls.
     */
    public ModifiableString getCostString()
    {
        return modCost;
    }

    @Override
    public boolean canBePaid()
    {
        String originalCostString = modCost.getValue();

        // With nothing to pay, the alternative-cost rule check is never consulted.
        if(originalCostString.isEmpty())
            return true;

        // We check if ene payment is somehow changed
        DataTableRuleCheck<String> ruleCheckDataAltPayCosts =
                (DataTableRuleCheck<String>)Game.getCurrentGame().getGameRules().getPlayerRuleChecks(getPayerRole())
                        .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.DATA_COSTS_ENER_ALT_PAY);

        DataTable<String> dataAvailablePayCostStrings =
                ruleCheckDataAltPayCosts.check(getPayerRole(), getSourceCardIndex(), getSourceAbility(), this);
        // The current cost is appended to the table of alternatives, so the single anyMatch below
        // covers the normal cost and every alternative.
        dataAvailablePayCostStrings.add(originalCostString);

        // Each candidate gets two greedy passes over the ener zone in opposite orders; because a
        // card is kept by the first color it fits, one order can fail where the other succeeds.
        return dataAvailablePayCostStrings.stream().anyMatch(costString ->
                // An empty alternative cost is always payable
                costString.isEmpty() ||
                checkCanBePaidLoop(costString, false) ||
                checkCanBePaidLoop(costString, true));
    }

    /**
     * Walks the payable cards once in a fixed order; each card takes the first remaining cost
     * character it can pay, and succeeds only when no characters are left.
     */
    private boolean checkCanBePaidLoop(String costString, boolean reversed)
    {
        StringBuilder remainingCost = new StringBuilder(costString);

        // The zone is read from the UI field scene, so this needs the game tab's field for the
        // payer to exist.
        ZoneEner zoneEner = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getPayerRole()).getEnerZone();

        /* Create a list and add all possible cards that can be used. */
        List<CardIndex> listPayable = new ArrayList<>();
        for(int i = 0; i < zoneEner.getTotalCards(); i++)
        {
            // With reversed set, index i counts from the top of the zone instead of the bottom,
            // giving the second pass its opposite order.
            Card3D card3D = reversed ? zoneEner.getTopCard(i) : zoneEner.getBottomCard(i);
            // Unless the cost is treated as an effect, the source card is left out, so it cannot
            // pay for its own ability.
            if(!isEffect() && card3D.getCardIndex() == getSourceCardIndex())
                continue;

            listPayable.add(card3D.getCardIndex());
        }

        /* For pay cost we need to also process the DATA_CARDS_ENER_SUBSTITUTE - cards that act as ener */
        DataTableRuleCheck<CardIndex> ruleCheckDataEnerSubstitute =
                (DataTableRuleCheck<CardIndex>)Game.getCurrentGame().getGameRules().getPlayerRuleChecks(getPayerRole())
                        .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.DATA_CARDS_ENER_SUBSTITUTE);
        // Substitute cards are appended after the zone cards, so the greedy walk only reaches them
        // once every ener card has been tried.
        DataTable<CardIndex> dataCardsEnerSubstitute =
                ruleCheckDataEnerSubstitute.check(getPayerRole(), getSourceCardIndex(), getSourceAbility());

        List<Ability> substituteMultiEnerAbilities = null;

        for (int i = 0; i < dataCardsEnerSubstitute.size(); i++)
        {
            CardIndex cardIndex = dataCardsEnerSubstitute.get(i);

            for(Ability ability : cardIndex.getIndexedInstance().getAbilityList())
            {
                if(ability.getSourceStockAbility() instanceof StockAbilityMultiEner)
                {
                    // The multi-ener ability is made to ignore location and under flags and then
                    // updated, so it can apply while the card sits outside the ener zone during
                    // this check.
                    ability.getFlags().addTemporaryValue(Ability.AbilityFlag.IGNORE_LOCATION | Ability.AbilityFlag.IGNORE_UNDER_FLAGS);
                    if(substituteMultiEnerAbilities == null)
                        substituteMultiEnerAbilities = new ArrayList<>();
                    // Recorded so the temporary flags can be cleared once the walk ends.
                    substituteMultiEnerAbilities.add(ability);
                    ((ConstantEffect)ability).update();
                }
            }
            listPayable.add(cardIndex);
        }

        // When set, the filter maps a cost color to the colors allowed to pay it; null, here or
        // for a given color, means a color is paid only by itself.
        ColorPayFilter colorPayFilter = (getSourceCardIndex().getIndexedInstance() != null) ?
                getSourceCardIndex().getIndexedInstance().getCostColorPayFilter() : null;

        // Shared with canPayColor so the CAN_PAY_ENER player check judges the whole payment built
        // so far, not a single card.
        List<CardIndex> listCurrentPayable = new ArrayList<>();

        for(CardIndex cardIndex : listPayable)
        {
            // How many cost characters this one card settles when it matches.
            int countPayEner = cardIndex.getIndexedInstance().getRCRegistry().getRuleValue(
                    CardRuleCheckRegistry.CardRuleValueType.PAY_ENER_COUNT).getValue();

            for(int i = 0; i < remainingCost.length(); i++)
            {
                char shortLabel = remainingCost.charAt(i);

                CardConst.CardColor color = CardConst.CardColor.getColorByShortLabel(shortLabel);
                CardDataColor filteredData = colorPayFilter == null ? null : colorPayFilter.getData(color);
                boolean match = false;

                // No pay filter for this color, check the color itself
                if(filteredData == null)
                {
                    if(canPayColor(cardIndex, color, costString, listCurrentPayable))
                        match = true;
                }
                else
                {
                    // Any of the filtered colors may pay for this one
                    match = filteredData.getValue().stream().anyMatch(c -> canPayColor(cardIndex, c, costString, listCurrentPayable));
                }

                if(match)
                {
                    // Example: cost "WWR", a card with PAY_ENER_COUNT 2 that can pay W matches at
                    // index 0, leaving "WR"; the loop below then finds W again at index 0 and
                    // deletes it, leaving "R".
                    remainingCost.deleteCharAt(i);

                    // Then remove x more chars if the pay cost count is higher than required for cost
                    if(countPayEner > 1)
                    {
                        for(int ii = 1; ii < countPayEner; ii++)
                        {
                            // Extra characters must carry the same label as the one matched and
                            // are searched from the start; when none remain the surplus count goes
                            // unused.
                            int indexColor = remainingCost.indexOf(String.valueOf(shortLabel));
                            if(indexColor == -1)
                                break;

                            remainingCost.deleteCharAt(indexColor);

                            // There is a need to get back one if the char removed is before the current i, which also means
                            // current index will have negative value
                            if(indexColor <= i)
                                i--;
                        }
                    }
                    i--;
                    // A card pays at most one match, so the walk moves on to the next card.
                    break;
                }
            }
        }

        // Clears the temporary flags added above to the multi-ener abilities of substitute cards.
        if(substituteMultiEnerAbilities != null)
            for (Ability ability : substituteMultiEnerAbilities)
                ability.getFlags().clearTemporaryValues();

        return remainingCost.isEmpty();
    }

    /**
     * Returns false if the card's CAN_PAY_COLOR check blocks it; otherwise the card is added to
     * the shared list before the CAN_PAY_ENER player check, and is taken out again only if that
     * check blocks, so on success it stays for later checks.
     */
    private boolean canPayColor(CardIndex cardIndex, CardConst.CardColor color, String costString, List<CardIndex> listCurrentPayable)
    {
        if(cardIndex.getIndexedInstance().getRCRegistry()
                .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_PAY_COLOR).
                        check(new CardRuleCheckData(cardIndex, getSourceCardIndex(), getSourceAbility(), this, color)) ==
                                        RuleCheck.RuleCheckState.BLOCK)
        {
            return false;
        }

        listCurrentPayable.add(cardIndex);

        if(Game.getCurrentGame().getGameRules().getPlayerRuleChecks(getPayerRole())
                .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_PAY_ENER)
                .check(getPayerRole(), getSourceCardIndex(), getSourceAbility(),
                        costString, listCurrentPayable) == RuleCheck.RuleCheckState.BLOCK)
        {
            listCurrentPayable.remove(cardIndex);
            return false;
        }

        return true;
    }

    @Override
    protected void pay()
    {
        GameAction<ActionEnerPay.PaidEnerData> action;
        if(modCost.getValue().isEmpty())
        {
            action = new ActionEmpty<>();
            // An empty cost still records one paid entry with both fields null, so paid data and
            // the action's table are never empty.
            ActionEnerPay.PaidEnerData emptyData = new ActionEnerPay.PaidEnerData(null, null);
            action.getDataTable().add(emptyData);
            addPaidData(emptyData);
        }
        else
        {
            if(PlayerControl.isChoosingPlayer(getPayerRole()))
            {
                // Example: if checkForcedMandatoryState(false) is false and the cost is not an
                // effect, autoConfirm is true; being preceded by a base cost makes it true
                // regardless.
                boolean autoConfirm = (!checkForcedMandatoryState(false) && (checkForcedMandatoryState(true) || !isEffect())) ||
                        isPrecededByBaseCost();

                action = new ActionManualEnerPay(autoConfirm);
            }
            else
                action = new ActionEnerPay();
        }
        addAction(action);
    }

    @Override
    public boolean isVisuallySignificant()
    {
        // An empty cost string is not shown as a cost.
        return !modCost.getValue().isEmpty();
    }

    public static boolean canPayCost(Ability sourceAbility, String costString)
    {
        // Returns false at once when there is no ability to attach the probe cost to.
        if(sourceAbility == null)
            return false;

        EnerCost cost = new EnerCost(costString);
        // Marking it as an effect keeps the source card eligible to pay in checkCanBePaidLoop.
        cost.treatAsEffect();
        cost.setSourceAbility(sourceAbility);
        // The ability's owner becomes the payer, so that player's zone and rule checks are used.
        cost.setPayerRole(sourceAbility.getAbilityOwner());

        return cost.canBePaid();
    }

    /**
     * Used through the source card's getCostColorPayFilter to widen which colors may pay a given
     * cost color.
     */
    @FunctionalInterface
    public interface ColorPayFilter
    {
        CardDataColor getData(CardConst.CardColor color);
    }
}

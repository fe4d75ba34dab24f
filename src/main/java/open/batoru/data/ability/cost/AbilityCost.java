/*
 * Base for an ability's cost. Subclasses decide whether the cost can be paid and pay it by queuing
 * game actions through addAction, which tags each action with this cost's source and marks the
 * cost failed if any action fails. internalPay drives a payment: it short-circuits a dynamic cost
 * that resolves to zero, clears the paid data unless payment succeeded, and reports completion to
 * the owning cost list. Paid items are recorded both here and in the list's shared table. One
 * static callback action is shared by every cost and attached to each queued action.
 */
package open.batoru.data.ability.cost;

import open.batoru.Log;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.CardIndexSnapshot;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.actions.ActionEmpty;
import open.batoru.core.gameplay.actions.ActionPayCost;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.DataTable;
import open.batoru.data.ModifiableInteger;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.CardFunctionalConditionalHandler;

public abstract class AbilityCost implements Disposable
{
    public interface Payable
    {}

    public static class EmptyPayable implements Payable {} // For special cases when it is necessary to track whether a cost was paid.

    /**
     * Reset at the start of each internalPay; once set, addAction drops further actions and isPaid
     * reports false.
     */
    private boolean isFailed;

    private Ability sourceAbility;
    private CardIndex sourceCardIndex;
    private AbilityCostList sourceCostList;

    private boolean isEffect;
    /**
     * Null means no forced state, and checkForcedMandatoryState then returns false for both true
     * and false.
     */
    private Boolean forcedMandatoryState;
    private boolean isSelfCost;
    private boolean isAddedCost;
    /**
     * Set by AbilityORCost on each non-null alternative it wraps.
     */
    public boolean isPartOfORCost;

    private Game.GamePlayerRole rolePayer;

    /**
     * Paid items for this cost, mirrored into the owning cost list's table by addPaidData.
     */
    private final DataTable<Payable> dataPaid = new DataTable<>();

    private TargetFilter filter;
    private ConditionHandler<CardIndex> condition;

    /**
     * Stored only; nothing in this class reads it except the getter.
     */
    private Boolean canBePaidPrivately;

    private final ModifiableInteger countMin;
    private final ModifiableInteger countMax;

    private AbilityConst.ChoiceLogic choiceLogic = AbilityConst.ChoiceLogic.DEFAULT;

    /**
     * Static, so one callback is shared by every cost instance; addAction attaches whatever value
     * is set when the action is queued.
     */
    private static ActionPayCost callbackAction;

//region Initialization

    public AbilityCost(int countMin, int countMax, TargetFilter filter, ConditionHandler<CardIndex> condition)
    {
        this.countMin = new ModifiableInteger(countMin);
        this.countMax = new ModifiableInteger(countMax);
        // The filter is stored after own(), and a null filter stays null, which the setters below
        // guard against.
        this.filter = filter != null ? filter.own() : null;
        this.condition = condition;
    }

    /**
     * Both bounds start at 0 and take the same external value, so min and max follow it together;
     * hasDynamicCost tests only the minimum for this.
     */
    public AbilityCost(ModifiableVariable.ExternalValue<Integer> externalDynamicValue, TargetFilter filter)
    {
        this(0, 0, filter, null);
        countMin.addExternalValue(externalDynamicValue);
        countMax.addExternalValue(externalDynamicValue);
    }

    public AbilityCost()
    {
        this(1, 1, null, null);
        // A self cost with a count of 1 and no filter; isVisuallySignificant hides it unless its
        // amount is dynamic.
        isSelfCost = true;
    }

    final void addCustomFilterCheck(CardFunctionalConditionalHandler handler)
    {
        // Requires a filter to be set, and replaces it with the custom-narrowed one.
        filter = filter.custom(handler);
    }

//endregion Initialization

    public final void setChoiceLogic(AbilityConst.ChoiceLogic choiceLogic)
    {
        this.choiceLogic = choiceLogic;
    }

    public final AbilityConst.ChoiceLogic getChoiceLogic()
    {
        return choiceLogic;
    }

    public static void setCallbackAction(ActionPayCost action)
    {
        callbackAction = action;
        Log.printMessage(">>>CB: SET!!! " + (callbackAction != null ? callbackAction.getClass().getSimpleName() : null));
    }

    public static ActionPayCost getCallbackAction()
    {
        return callbackAction;
    }

    protected final void addAction(GameAction<?> action)
    {
        // Once an earlier action of this payment has failed, later ones are dropped so a partial
        // payment does not continue.
        if (isFailed)
            return;

        action.setSourceAbility(sourceAbility);
        action.setSourceCardIndex(getSourceCardIndex());
        action.setSourceCost(this);
        action.treatAsMidEffAction();

        action.setCallbackAction(callbackAction);

        // The blocked and success states are read straight after queuing.
        Game.getCurrentGame().getActionQueue().addAction(action);

        // A blocked action that carries an override result hands the callback to that override to
        // run.
        if (action.isBlocked() && action.getSourceOverrideResult() != null)
            action.getSourceOverrideResult().execThreadedActionOverride(callbackAction);

        // Any unsuccessful action marks the whole cost as failed for isPaid.
        if (!action.isSuccessful())
            isFailed = true;
    }

    public void treatAsEffect()
    {
        isEffect = true;
    }

    public void setForcedMandatoryState(Boolean state)
    {
        forcedMandatoryState = state;
    }

    public boolean isEffect()
    {
        return isEffect;
    }

    public boolean checkForcedMandatoryState(boolean state)
    {
        // Example: with the state forced to false, passing false gives true and passing true gives
        // false.
        return forcedMandatoryState != null && forcedMandatoryState == state;
    }

    public void setIsAddedCost()
    {
        isAddedCost = true;
    }

    public boolean isAddedCost()
    {
        return isAddedCost;
    }

    public boolean isSelfCost()
    {
        return isSelfCost;
    }

    public void setSourceAbility(Ability ability)
    {
        this.sourceAbility = ability;

        if (filter != null)
            filter.setSourceAbility(ability);
    }

    public Ability getSourceAbility()
    {
        return sourceAbility;
    }

    public void setSourceCardIndex(CardIndex cardIndex)
    {
        this.sourceCardIndex = cardIndex;

        // A null card index is stored but not pushed into the filter, so the filter keeps its
        // earlier source.
        if (cardIndex != null && filter != null)
            filter.setSourceCardIndex(cardIndex);
    }

    public CardIndex getSourceCardIndex()
    {
        // Falls back to the source ability's card when none was set directly, which requires the
        // ability to be set in that case.
        return sourceCardIndex == null ? sourceAbility.getSourceCardIndex() : sourceCardIndex;
    }

    public void setPayerRole(Game.GamePlayerRole rolePlayer)
    {
        this.rolePayer = rolePlayer;

        if (filter != null)
            filter.setTargetRole(rolePlayer);
    }

    public Game.GamePlayerRole getPayerRole()
    {
        // Defaults to the current owner of the source card's instance.
        return rolePayer == null ? getSourceCardIndex().getIndexedInstance().getCurrentOwner() : rolePayer;
    }

    public void setSourceCostList(AbilityCostList costList)
    {
        this.sourceCostList = costList;
    }

    public AbilityCostList getSourceCostList()
    {
        return sourceCostList;
    }

    public boolean isPrecededByBaseCost()
    {
        // True when this cost is not first in its list and the cost just before it is not an added
        // cost. For example, [base, this] gives true and [added, this] gives false; being first,
        // or having no list, gives false.
        return sourceCostList != null && sourceCostList.getDataArray().getFirst() != this && !(sourceCostList.getDataArray().get(sourceCostList.getDataArray().indexOf(this) - 1)).isAddedCost();
    }

    public ModifiableInteger getModifiableCostMinCount()
    {
        return countMin;
    }

    public ModifiableInteger getModifiableCostMaxCount()
    {
        return countMax;
    }

    public int getCostMinCount()
    {
        return countMin.getValue();
    }

    public int getCostMaxCount()
    {
        return countMax.getValue();
    }

    public final DataTable<Payable> getPaidCostData()
    {
        return dataPaid;
    }

    public final boolean hasDynamicCost()
    {
        // Only the minimum is tested because the external-value constructor adds the value to both
        // bounds.
        return countMin.hasExternalValue();
    }

    public final void internalPay()
    {
        isFailed = false;

        // A dynamic cost that resolves to zero pays nothing. An EmptyPayable is recorded so isPaid
        // holds, and an empty action on the source card still goes through addAction.
        if (hasDynamicCost() && getCostMinCount() <= 0 && getCostMaxCount() <= 0)
        {
            addPaidData(new EmptyPayable());
            ActionEmpty<CardIndex> actionEmpty = new ActionEmpty<>();
            actionEmpty.getDataTable().add(getSourceCardIndex());

            addAction(actionEmpty);
        }
        else
            pay();

        // A failed or empty payment leaves no paid data here, but entries already mirrored into
        // the cost list's table are not removed.
        if (!isPaid())
            dataPaid.clear();

        // The list is told the cost is done whether or not payment succeeded.
        if (sourceCostList != null)
            sourceCostList.markCostAsCompleted(this);
    }

    public abstract boolean canBePaid();

    protected abstract void pay();

    public final Boolean getCanBePaidPrivately()
    {
        return canBePaidPrivately;
    }

    public final void setCanBePaidPrivately(Boolean set)
    {
        canBePaidPrivately = set;
    }

    public boolean isVisuallySignificant()
    {
        // Shown for any cost that is not a self cost, and for a self cost whose amount is dynamic.
        return !isSelfCost() || hasDynamicCost();
    }

    public final boolean isPaid()
    {
        // Requires no failure, at least one entry, and a non-null entry from get();
        // addPaidCardIndexData(null) adds a null entry.
        return !isFailed && !dataPaid.isEmpty() && dataPaid.get() != null;
    }

    @Deprecated
    public boolean canBePaidWithResult()
    {
        return canBePaid();
    }

    @Deprecated
    public int getPaidNumWithResult()
    {
        return dataPaid.size();
    }

    public final TargetFilter getFilter()
    {
        return filter;
    }

    public final ConditionHandler<CardIndex> getCondition()
    {
        return condition;
    }

    public TargetFilter.TargetHint getDefaultTargetHintType()
    {
        return TargetFilter.TargetHint.GENERIC;
    }

//region Getting and paying cost

    public void addPaidCardIndexData(CardIndex cardIndex)
    {
        // Records a CardIndexSnapshot of the card, or null when the card is null.
        addPaidData(cardIndex != null ? new CardIndexSnapshot(cardIndex) : null);
    }

    public void addPaidData(Payable payable)
    {
        dataPaid.add(payable);

        if (sourceCostList != null)
            sourceCostList.getPaidCostData().add(payable);
    }

    @Override
    public void dispose()
    {
        // After this, getSourceCardIndex has neither a card nor an ability to fall back on.
        sourceAbility = null;
        sourceCardIndex = null;
        sourceCostList = null;
        dataPaid.clear();
        filter = null;
        condition = null;
    }

//endregion Getting and paying cost
}

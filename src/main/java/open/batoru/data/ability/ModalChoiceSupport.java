/*
 * Holds the modal choice state of a CheckZoneAbility. This covers min and max pick counts as
 * modifiable integers, an optional repeat tracker and the chosen-mode bitmask. It also holds a
 * hook run before modes are chosen and a cost modifier that depends on how many modes were picked.
 * Package-private setters configure it; public methods are used while the choice is made.
 */
package open.batoru.data.ability;

import open.batoru.core.Disposable;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ModifiableInteger;
import open.batoru.data.ability.modifiers.CostModifier;

public class ModalChoiceSupport implements Disposable {

    private final CheckZoneAbility sourceAbility;
    private ModifiableInteger minPicks, maxPicks;
    private ModalChoiceRepeatTracker choiceRepeatTracker;
    private int chosenModes;
    private CheckZoneAbility.CheckZoneFunctionalHandler handlerOnModesChosenPre;
    private ModeChoiceCostModifierHandler handlerModeChoiceCostModifier;
    private CostModifier lastCostModifier;

    public ModalChoiceSupport(CheckZoneAbility sourceAbility, int minPicks, int maxPicks) {
        this.sourceAbility = sourceAbility;
        this.minPicks = new ModifiableInteger(minPicks);
        this.maxPicks = new ModifiableInteger(maxPicks);
    }

    /**
     * Updates the base values of the existing counters rather than replacing them.
     */
    void setModalChoice(int minPicks, int maxPicks) {
        this.minPicks.setBaseValue(minPicks);
        this.maxPicks.setBaseValue(maxPicks);
    }

    /**
     * The tracker counts "$$" markers in the description returned at this call, which fixes how
     * many modes it can track.
     */
    void setModalChoiceAllowRepeat() {
        choiceRepeatTracker = new ModalChoiceRepeatTracker(sourceAbility);
    }

    public ModalChoiceRepeatTracker getModalChoiceRepeatTracker() {
        return choiceRepeatTracker;
    }

    void setOnModesChosenPre(CheckZoneAbility.CheckZoneFunctionalHandler handleOnModesChosenPre) {
        this.handlerOnModesChosenPre = handleOnModesChosenPre;
    }

    /**
     * Runs the hook first, then zeroes repeat counts, so each choice starts from no repeats.
     */
    public void callOnModesChosenPre() {
        if (handlerOnModesChosenPre != null) {
            handlerOnModesChosenPre.handle(sourceAbility);
        }
        if (choiceRepeatTracker != null) {
            choiceRepeatTracker.resetChoices();
        }
    }

    void setModalChoiceCostModifier(ModeChoiceCostModifierHandler handlerCostModifier) {
        this.handlerModeChoiceCostModifier = handlerCostModifier;
    }

    public CostModifier updateModalChoiceCost(int pickedCount) {
        if (handlerModeChoiceCostModifier == null) {
            // No cost modifier handler configured
            return null;
        }

        // Undoes the previous modifier before building a new one, so modifiers never stack:
        // picking 1 then 2 modes leaves only the 2-mode modifier applied.
        if (lastCostModifier != null) {
            lastCostModifier.restore(sourceAbility.getCostLists());
        }
        // Sets the default target-filter sources to this card and ability before the handler
        // builds a modifier.
        TargetFilter.setDefaultSources(sourceAbility.getSourceCardIndex(), sourceAbility);
        // A null result means no cost change, after the previous modifier has already been undone.
        lastCostModifier = handlerModeChoiceCostModifier.getCostModifier(pickedCount);
        if (lastCostModifier != null) {
            lastCostModifier.modify(sourceAbility.getCostLists(), sourceAbility.getSourceCardIndex(), sourceAbility);
        }

        return lastCostModifier;
    }

    public boolean hasModalChoiceCostModifier() {
        return handlerModeChoiceCostModifier != null;
    }

    /**
     * Undoes the last modifier applied by updateModalChoiceCost, if any.
     */
    void restoreCostModifier() {
        if (lastCostModifier != null) {
            lastCostModifier.restore(sourceAbility.getCostLists());
        }
    }

    /**
     * Null checks are needed because dispose sets both counters to null.
     */
    void resetFlags() {
        if (minPicks != null) {
            minPicks.resetValue();
        }
        if (maxPicks != null) {
            maxPicks.resetValue();
        }
    }

    public int getModalChoiceMinPicks() {
        return minPicks.getValue();
    }

    public int getModalChoiceMaxPicks() {
        return maxPicks.getValue();
    }

    /**
     * Stored as given, with no check against the min or max picks.
     */
    public void setChosenModes(int modes) {
        this.chosenModes = modes;
    }

    public int getChosenModes() {
        return chosenModes;
    }

    public CheckZoneAbility getSourceAbility() {
        return sourceAbility;
    }

    @Override
    public void dispose() {
        minPicks = null;
        maxPicks = null;
        choiceRepeatTracker = null;
        handlerOnModesChosenPre = null;
        handlerModeChoiceCostModifier = null;
        lastCostModifier = null;
    }

    @FunctionalInterface
    public interface ModeChoiceCostModifierHandler {
        /**
         * Returns the cost modifier for a given number of picked modes, or null for none.
         */
        CostModifier getCostModifier(int pickedCount);
    }
}

/*
 * Counts extra repeats per modal choice mode, with one slot for each "$$" marker in the ability's
 * description. Counts are set by mode id and exported as text. callRepeatedChoice runs an action
 * once, plus the extra repeats of the lowest chosen mode bit.
 */
package open.batoru.data.ability;

import java.util.Arrays;

import open.batoru.catalog.description.DescriptionParser;

/**
 * Contains data on modal choice repeatability (allows to repeat: $$0, $$1, $$2...).
 * Invoke the callback multiple times as defined by user.
 */
public class ModalChoiceRepeatTracker {

    private final int[] chosenRepeatCount;

    public ModalChoiceRepeatTracker(Ability sourceAbility) {
        String description = DescriptionParser.getAbilityDescription(sourceAbility);
        int count = 0;
        int index = 0;
        // Counts non-overlapping markers: the search resumes two characters past each match, so
        // "$$$$" counts as 2.
        while ((index = description.indexOf("$$", index)) != -1) {
            index = index + 2;
            count++;
        }
        chosenRepeatCount = new int[count];
    }

    public void resetChoices() {
        Arrays.fill(chosenRepeatCount, 0);
    }

    public void incrementChoiceRepeats(int modeId, int delta) {
        // modeId must be below the marker count, or the array access throws.
        chosenRepeatCount[modeId] += delta;
    }

    public int getChoiceRepeats(int modeId) {
        return chosenRepeatCount[modeId];
    }

    public void callRepeatedChoice(int bitsChosenMode, Runnable repeatableAction) {
        // Only the lowest set bit is used. For 0b100, mode 2 with 1 repeat runs the action twice.
        // A zero mask yields 32, so nothing runs.
        int bits = Integer.numberOfTrailingZeros(bitsChosenMode);
        if (bits >= chosenRepeatCount.length) {
            return;
        }
        for (int i = 0; i < (1 + chosenRepeatCount[bits]); i++) {
            repeatableAction.run();
        }
    }

    public String exportChoiceRepeatsData() {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < chosenRepeatCount.length; i++) {
            if (chosenRepeatCount[i] > 0) {
                // For example, counts {0,2,1} export as "|1|2|2|1"; with no repeats the result is
                // empty.
                data.append("|").append(i).append("|").append(chosenRepeatCount[i]);
            }
        }
        return data.toString();
    }

}

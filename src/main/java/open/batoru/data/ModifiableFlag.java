package open.batoru.data;

import java.util.List;

/**
 * A bitmask-based modifiable integer that supports per-bit counting/voting.
 * <p>
 * Unlike {@link ModifiableInteger}, {@code ModifiableFlag} does not treat added
 * values as a simple sum. Each added value is interpreted as an add/remove
 * instruction for one or more bits in a 32-bit mask.
 */
public class ModifiableFlag extends ModifiableVariable<Integer, Integer, ModifiableFlag> {

    /**
     * Creates a modifiable flag with the given base bitmask value.
     *
     * @param defaultValue base bitmask value
     */
    public ModifiableFlag(Integer defaultValue) {
        super(defaultValue);
    }

    /**
     * Requests removal of one or more bits from the final result of {@link #getValue()}.
     * <p>
     * Bits are removed from the final result regardless of whether they originally
     * existed in the base value or as part of the addition process.
     *
     * @param value bitmask representing the bits to remove
     * @return a reference to the recorded removal instruction, or {@code null} if nothing is removed.
     */
    public ModifiableVariable.ModifiableValueReference<Integer> removeValue(int value) {
        // Records a removal only when at least one of the bits is currently set. The negative sign
        // is what getValue reads as a removal vote.
        return (getValue() & value) != 0 ? addValue(-value) : null;
    }

    /**
     * Builds the effective bitmask by applying per-bit votes.
     * <p>
     * Each added value (and external value snapshot) votes per bit as add (+) or remove (-).
     * Net votes decide the final bit value; ties keep the base value unchanged.
     *
     * @return the computed integer bitmask
     */
    @Override
    public Integer getValue() {
        int value = getBaseValue();
        int[] votes = new int[32];

        List<ModifiableVariable.ModifiableValueReference<Integer>> addedValues = getAddedValuesSnapshot();
        for (ModifiableVariable.ModifiableValueReference<Integer> addedValue : addedValues) {
            int raw = addedValue.value();
            if (raw == 0) {
                continue;
            }
            // The sign of the value chooses the vote direction, and its magnitude chooses which
            // bits receive the vote.
            int sign = (raw > 0) ? +1 : -1;

            for (int mask = Math.abs(raw); mask != 0; ) {
                // mask & -mask isolates the lowest set bit, and the XOR clears it. Example: 6
                // gives one vote each to bits 1 and 2.
                int lsb = mask & -mask;
                int bitIndex = Integer.numberOfTrailingZeros(lsb);
                votes[bitIndex] += sign;
                mask ^= lsb;
            }
        }

        // Example: base 4, added 3, then removeValue(2) records -2. The votes are bit0 +1, bit1 0,
        // bit2 0, so the result is 5.
        for (int bit = 0; bit < 32; bit++) {
            int v = votes[bit];
            if (v == 0) {
                continue;
            }
            int m = 1 << bit;
            if (v > 0) {
                value |= m;
            } else {
                value &= ~m;
            }
        }

        return value;
    }

}

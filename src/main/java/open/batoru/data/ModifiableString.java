/*
 * Builds a string by appending added strings to the base value and then deleting characters named
 * by removal entries. If the result is shorter than the minimum string, the minimum string is
 * appended.
 */
package open.batoru.data;

import java.util.List;

public class ModifiableString extends ModifiableVariable<String, String, ModifiableString> {

    private static final char TOKEN_REMOVE = '*';


    private String minValue;


    public ModifiableString(String defaultValue) {
        super(defaultValue);
    }


    /**
     * Recorded as an added value prefixed with '*', so any added string starting with '*' is also
     * read as a removal.
     */
    public ModifiableVariable.ModifiableValueReference<String> removeValue(String value) {
        return addValue(TOKEN_REMOVE + value);
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }


    @Override
    public String getValue() {
        StringBuilder value = new StringBuilder( getBaseValue() );

        StringBuilder valueToRemove = new StringBuilder();

        List<ModifiableVariable.ModifiableValueReference<String>> addedValues = getAddedValuesSnapshot();
        for (ModifiableVariable.ModifiableValueReference<String> addedValue : addedValues) {
            if ( !addedValue.value().isEmpty() && addedValue.value().charAt(0) == TOKEN_REMOVE ) {
                valueToRemove.append( addedValue.value().substring(1) );
            } else {
                value.append( addedValue.value() );
            }
        }
        // Removals run after all appends, whatever order they were added in, and each deletes only
        // the first matching character. For example, base "RG" plus "B" with removal "R" gives
        // "GB", and absent characters are skipped.
        for (int i = 0; i < valueToRemove.length(); i++) {
            int index = value.indexOf( String.valueOf( valueToRemove.charAt(i) ) );
            if (index != -1) {
                value.deleteCharAt( index );
            }
        }

        // Appends the whole minimum string rather than padding up to its length.
        if ( minValue != null && value.length() < minValue.length() ) {
            value.append( minValue );
        }

        return value.toString();
    }

}

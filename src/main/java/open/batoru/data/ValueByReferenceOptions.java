/*
 * Holds one option in an immutable single-element list with its option type, which defaults to
 * CHOICE.
 */
package open.batoru.data;

import java.util.List;

public class ValueByReferenceOptions<T> {

    private final OptionType refType;

    private final List<T> list;


    public static enum OptionType {
        CHOICE,
        REPLACE_DEFAULT
    }


    public ValueByReferenceOptions(T option) {
        this(OptionType.CHOICE, option);
    }

    public ValueByReferenceOptions(OptionType refType, T option) {
        this.refType = refType;
        // List.of throws NullPointerException for a null option.
        list = List.of(option);
    }


    public OptionType getOptionType() {
        return refType;
    }

    public List<T> getList() {
        return list;
    }

}

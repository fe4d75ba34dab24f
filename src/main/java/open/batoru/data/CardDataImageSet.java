package open.batoru.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of card image sets (print codes, e.g. "WX24-D1-001") of one card.
 * The first image set is the primary one.
 */
public class CardDataImageSet {

    /**
     * Describes how the art of an image set is shown
     */
    public enum MaskType {
        /** Ordinary image set */
        NONE,
        /** Alias of another print: the primary image set's art is shown and the picker hides it */
        DUPLICATE,
        /** Craft version: decks store the primary image set instead and the picker hides it */
        CRAFT,
        /** Ultra rare double-faced print: the art file and the displayed code drop the first character */
        DOUBLE_FACED_UR,
        /** No watermark suppression */
        IGNORE,
        /** No watermark suppression, the art is portrait */
        VERTICAL_IGNORE,
        /** Bond portrait taken from the left of the art */
        PORTRAIT_OFFSET_LEFT,
        /** Bond portrait taken from the right of the art */
        PORTRAIT_OFFSET_RIGHT,
        /** Bond portrait taken from the center right of the art */
        PORTRAIT_OFFSET_CENTER_RIGHT
    }

    /**
     * Escape character of the compressed image set data
     */
    private static final char ESCAPE = '%';

    /**
     * Characters the packets use as separators, which the compressed data must not contain.
     * The escape character itself is escaped too.
     */
    private static final String ESCAPED_CHARACTERS = "%|~$#";

    /**
     * The list of image sets, primary first
     */
    private final List<String> dataImageSets = new ArrayList<>();

    /**
     * Constructor
     */
    public CardDataImageSet() { }

    /**
     * Specifies the image sets, primary first. Previous image sets are cleared.
     * @param imageSets The image set codes
     */
    public void set(String... imageSets) {
        dataImageSets.clear();
        dataImageSets.addAll(List.of(imageSets));
    }

    /**
     * Returns the mask type of an image set
     * @param imageSet The image set code
     * @return {@link MaskType#NONE}: the card definitions set no mask types
     */
    public MaskType getMaskType(String imageSet) {
        return MaskType.NONE;
    }

    /**
     * Returns the array of image sets
     * @return The image sets, primary first
     */
    public List<String> getDataArray() { return dataImageSets; }

    /**
     * Returns the primary image set
     * @return The first image set, or null if there is none
     */
    public String getPrimaryImageSet() {
        return dataImageSets.isEmpty() ? null : dataImageSets.getFirst();
    }

    /**
     * Returns the first image set starting with a set prefix
     * @param bias The set prefix
     * @return The first image set starting with the prefix, otherwise the primary image set
     */
    public String getImageSetByPrefixBias(String bias) {
        return dataImageSets.stream().filter(imageSet -> imageSet.startsWith(bias)).findFirst().orElse(getPrimaryImageSet());
    }

    /**
     * Returns the number of image sets
     * @return The number of image sets
     */
    public int getImageSetsNum() {
        return dataImageSets.size();
    }

    /**
     * Returns the number of image sets with an art of their own, that is without
     * {@link MaskType#DUPLICATE} and {@link MaskType#CRAFT} image sets
     * @return The number of selectable image sets
     */
    public int getUniqueImageSetsNum() {
        return (int) dataImageSets.stream().filter(imageSet -> getMaskType(imageSet) != MaskType.DUPLICATE
                                                              && getMaskType(imageSet) != MaskType.CRAFT).count();
    }

    /**
     * Returns the image set of the other face of a double-faced card.
     * The image sets of both faces are paired by their position in the lists.
     * @param card The card of the given image set
     * @param imageSet One of the card's image sets
     * @return The other face's image set at the same position (its primary image set if it has fewer),
     *         or null if the card is not double-faced
     */
    public static String getDoubleFacedPairImageSet(Card card, String imageSet) {
        Card cardPair = card.getDoubleFacedCardPairObject();
        if (cardPair == null) { return null; }

        int index = card.getImageSets().getDataArray().indexOf(imageSet);
        List<String> pairImageSets = cardPair.getImageSets().getDataArray();

        return index >= 0 && index < pairImageSets.size() ? pairImageSets.get(index) : cardPair.getImageSets().getPrimaryImageSet();
    }

    /**
     * Encodes image set data (one image set, '~' separated image sets, or the deck export
     * "PREFIX=NUM,NUM:2|PREFIX2=...") for the packets: each of the characters % | ~ $ #
     * is replaced by '%' and its two-digit hex code, every other character is kept.
     * @param data The image set data
     * @return The encoded data, which holds none of | ~ $ #
     */
    public static String compressImageSetData(String data) {
        StringBuilder compressed = new StringBuilder(data.length());

        for (char c : data.toCharArray()) {
            if (ESCAPED_CHARACTERS.indexOf(c) != -1) {
                compressed.append(ESCAPE).append(String.format("%02X", (int) c));
            } else {
                compressed.append(c);
            }
        }

        return compressed.toString();
    }

    /**
     * Decodes image set data encoded by {@link #compressImageSetData(String)}
     * @param data The encoded data
     * @return The image set data
     */
    public static String decompressImageSetData(String data) {
        StringBuilder decompressed = new StringBuilder(data.length());

        for (int i = 0; i < data.length(); ++i) {
            char c = data.charAt(i);

            if (c == ESCAPE && i + 2 < data.length() && isHexDigit(data.charAt(i + 1)) && isHexDigit(data.charAt(i + 2))) {
                decompressed.append((char) Integer.parseInt(data, i + 1, i + 3, 16));
                i += 2;
            } else {
                decompressed.append(c);
            }
        }

        return decompressed.toString();
    }

    /**
     * Checks if a character is a hexadecimal digit
     * @param c The character
     * @return true if the character is 0-9, A-F or a-f
     */
    private static boolean isHexDigit(char c) {
        return Character.digit(c, 16) != -1;
    }
}

/*
 * Defines the enums and integer bit-flag constants that describe cards: type, color, LRIG type and
 * team, SIGNI class with its family and generation, face, flags, use timings and play formats.
 * Most enums fetch a localized label through LanguageParser.getString in their constructor, so
 * labels are fixed once, when the enum class initializes. Several enums then build a static map
 * from that label back to the constant, so text shown in the GUI can be turned back into a value.
 * Those maps use Collectors.toMap, which throws IllegalStateException on duplicate keys, so two
 * constants whose labels resolve to the same string would make class initialization fail.
 */
package open.batoru.data;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.scene.paint.Color;

import open.batoru.parsers.LanguageParser;

/**
 * Helpful constants for card attributes
 */

@SuppressWarnings("unused")
public final class CardConst {

    /**
     * Defines the card type
     */
    @SuppressWarnings("AnonymousInnerClassWithTooManyMethods")
    public enum CardType {

        /**
         * TOKEN takes its label from a catalog filter key, not from a CARD_TYPE_ key like the
         * others.
         */
        LRIG("CARD_TYPE_LRIG"),
        LRIG_ASSIST("CARD_TYPE_ASSIST_LRIG"),
        SIGNI("CARD_TYPE_SIGNI"),
        RESONA("CARD_TYPE_RESONA"),
        SPELL("CARD_TYPE_SPELL"),
        ARTS("CARD_TYPE_ARTS"),
        KEY("CARD_TYPE_KEY"),
        PIECE("CARD_TYPE_PIECE"),
        TOKEN("CATALOG_FILTER_RESTRICT_TOKEN");

        /**
         * Localized text for the type, and the key that getTypeByLabel looks up.
         */
        public final String label;

        CardType(String guiLabelKeyID) { label = LanguageParser.getString(guiLabelKeyID); }

        /**
         * Declared after the constants because enum static fields initialize only after every
         * constant exists, so values() is complete here.
         */
        private static final Map<String, CardType> labels = Arrays.stream(values()).collect(Collectors.toMap((CardType cardType) -> cardType.label, Function.identity()));
        /**
         * Map.get returns null for any label not produced by a constant, including text in another
         * language.
         */
        public static CardType getTypeByLabel(String label) { return labels.get(label); }

        /**
         * RESONA counts as SIGNI, so isSIGNI(RESONA) is true; null and every other type give
         * false.
         */
        public static boolean isSIGNI(CardType cardType) { return cardType == SIGNI || cardType == RESONA; }
        /**
         * Both the main LRIG and LRIG_ASSIST count as LRIG.
         */
        public static boolean isLRIG(CardType cardType) { return cardType == LRIG || cardType == LRIG_ASSIST; }
        /**
         * Only PIECE and KEY give true; every other type, and null, gives false.
         */
        public static boolean isCardInHorizontalOrientation(CardType cardType) { return cardType == PIECE || cardType == KEY; }
    }

    /**
     * Defines the card color
     */
    @SuppressWarnings({"unused", "AnonymousInnerClassWithTooManyMethods"})
    public enum CardColor {

        // Each color carries a distinct one-character code, and getColorByShortLabel relies on
        // these codes being unique.
        WHITE("CARD_COLOR_WHITE", 'W'),
        RED("CARD_COLOR_RED", 'R'),
        BLUE("CARD_COLOR_BLUE", 'B'),
        GREEN("CARD_COLOR_GREEN", 'G'),
        BLACK("CARD_COLOR_BLACK", 'K'),
        COLORLESS("CARD_COLOR_NONE", 'X');

        /*Array of colors used for mapping color combos to energies, etc.
        * includes every color except COLORLESS*/
        public static final CardColor[] UTIL_COLORS = { WHITE, RED, BLUE, GREEN, BLACK };

        // Localized full name of the color, used as the key for getColorByLabel.
        public final String label;
        // Fixed code that does not depend on language, and the key of the shortLabels map.
        public final char shortLabel;
        // Short text for display, chosen once in the constructor.
        public final String shortDisplayLabel;

        // The label is resolved before shortDisplayLabel, because the short form depends on the
        // label's length.
        CardColor(String guiLabelKeyID, char shortLabel) {
            this.label = LanguageParser.getString(guiLabelKeyID);
            this.shortLabel = shortLabel;
            // If the localized label is already one character, it is reused. Otherwise a localized
            // string under the key plus "_SHORT" is used when that key is defined, and the char
            // code is used when it is not. For example, if CARD_COLOR_RED is longer than one
            // character and has no _SHORT entry, the result is "R".
            this.shortDisplayLabel = this.label.length() == 1 ?  this.label
                    : (LanguageParser.isStringUndefined(guiLabelKeyID + "_SHORT") ?  String.valueOf(shortLabel) :  LanguageParser.getString(guiLabelKeyID + "_SHORT"));
        }

        // The char keys are autoboxed to Character, so the char passed to getColorByShortLabel
        // matches them by value.
        private static final Map<Character, CardColor> shortLabels = Arrays.stream(values()).collect(Collectors.toMap((CardColor color) -> color.shortLabel, Function.identity()));
        private static final Map<String, CardColor> labels = Arrays.stream(values()).collect(Collectors.toMap((CardColor color) -> color.label, Function.identity()));
        // Returns null for an unknown label.
        public static CardColor getColorByLabel(String label) { return labels.get(label); }
        // Returns null for any char that is not one of the six codes.
        public static CardColor getColorByShortLabel(char shortLabel) { return shortLabels.get(shortLabel); }

        // Maps a color to an HSB JavaFX Color. The hue is in degrees, and saturation and
        // brightness are passed through on a 0 to 1 scale. A null color throws
        // NullPointerException from the switch.
        public static Color utilCardColorToJavaFXColor(CardColor color, double saturation, double brightness) {
            return switch (color) {
                // Scaling saturation by 0.2 turns white into a pale tint, so saturation 1.0
                // becomes 0.2 at hue 45.
                case WHITE -> Color.hsb(45, saturation * 0.2, brightness);
                case RED -> Color.hsb(0, saturation, brightness);
                case BLUE -> Color.hsb(240, saturation, brightness);
                case GREEN -> Color.hsb(120, saturation, brightness);
                case BLACK -> Color.hsb(300, saturation, brightness);
                // Only COLORLESS reaches this branch: an unsaturated gray at half the requested
                // brightness, so 0.8 gives 0.4.
                default -> Color.hsb(0, 0, brightness / 2);
            };
        }
    }

    /**
     * Defines the LRIG type
     */
    @SuppressWarnings("AnonymousInnerClassWithTooManyMethods")
    public enum CardLRIGType {

        /**
         * The first constant, declared ahead of the named LRIG types.
         */
        NO_LRIG_LIMIT("CARD_LRIG_TYPE_NO_LIMIT"),
        AIYAI("CARD_LRIG_TYPE_AIYAI"),
        AKINO("CARD_LRIG_TYPE_AKINO"),
        AKIRA("CARD_LRIG_TYPE_AKIRA"),
        ALFOU("CARD_LRIG_TYPE_ALFOU"),
        ANGE("CARD_LRIG_TYPE_ANGE"),
        ANN("CARD_LRIG_TYPE_ANN"),
        AT("CARD_LRIG_TYPE_AT"),
        AYA("CARD_LRIG_TYPE_AYA"),
        AZAELA("CARD_LRIG_TYPE_AZAELA"),
        AZUSA("CARD_LRIG_TYPE_AZUSA"),
        BANG("CARD_LRIG_TYPE_BANG"),
        CARNIVAL("CARD_LRIG_TYPE_CARNIVAL"),
        CC("CARD_LRIG_TYPE_CC"),
        CHIYORI("CARD_LRIG_TYPE_CHIYORI"),
        DEUS("CARD_LRIG_TYPE_DEUS"),
        DONA("CARD_LRIG_TYPE_DONA"),
        ELDORA("CARD_LRIG_TYPE_ELDORA"),
        EMMA("CARD_LRIG_TYPE_EMMA"),
        FORECLOSURE_TASK_FORCE("CARD_LRIG_TYPE_FORECLOSURE_TASK_FORCE"),
        EX("CARD_LRIG_TYPE_EX"),
        FUTASE("CARD_LRIG_TYPE_FUTASE"),
        GABRIELA("CARD_LRIG_TYPE_GABRIELA"),
        GUZUKO("CARD_LRIG_TYPE_GUZUKO"),
        HAITY("CARD_LRIG_TYPE_HAITY"),
        HANARE("CARD_LRIG_TYPE_HANARE"),
        HANAYO("CARD_LRIG_TYPE_HANAYO"),
        HINA("CARD_LRIG_TYPE_HINA"),
        HIRANA("CARD_LRIG_TYPE_HIRANA"),
        HITOE("CARD_LRIG_TYPE_HITOE"),
        HOSHINO("CARD_LRIG_TYPE_HOSHINO"),
        IONA("CARD_LRIG_TYPE_IONA"),
        LALARU("CARD_LRIG_TYPE_LALARU"),
        LAYLA("CARD_LRIG_TYPE_LAYLA"),
        LION("CARD_LRIG_TYPE_LION"),
        LIZE("CARD_LRIG_TYPE_LIZE"),
        LOV("CARD_LRIG_TYPE_LOV"),
        LOVIT("CARD_LRIG_TYPE_LOVIT"),
        MACHINA("CARD_LRIG_TYPE_MACHINA"),
        MADOKA("CARD_LRIG_TYPE_MADOKA"),
        MAHOMAHO("CARD_LRIG_TYPE_MAHOMAHO"),
        MAKEUP_WORK_CLUB("CARD_LRIG_TYPE_MAKEUP_WORK_CLUB"),
        MAMA("CARD_LRIG_TYPE_MAMA"),
        MEL("CARD_LRIG_TYPE_MEL"),
        METEOR("CARD_LRIG_TYPE_METEOR"),
        MICHAELA("CARD_LRIG_TYPE_MICHAELA"),
        MIDORIKO("CARD_LRIG_TYPE_MIDORIKO"),
        MIKOMIKO("CARD_LRIG_TYPE_MIKOMIKO"),
        MILULUN("CARD_LRIG_TYPE_MILULUN"),
        MITO("CARD_LRIG_TYPE_MITO"),
        MIYAKO("CARD_LRIG_TYPE_MIYAKO"),
        MUGEN("CARD_LRIG_TYPE_MUGEN"),
        MUZICA("CARD_LRIG_TYPE_MUZICA"),
        MYU("CARD_LRIG_TYPE_MYU"),
        NANASHI("CARD_LRIG_TYPE_NANASHI"),
        NEIGE("CARD_LRIG_TYPE_NEIGE"),
        NERU("CARD_LRIG_TYPE_NERU"),
        NIJISANJI("CARD_LRIG_TYPE_NIJISANJI"),
        NOVA("CARD_LRIG_TYPE_NOVA"),
        PIRULUK("CARD_LRIG_TYPE_PIRULUK"),
        PREFECT_TEAM("CARD_LRIG_TYPE_PREFECT_TEAM"),
        REI("CARD_LRIG_TYPE_REI"),
        REMEMBER("CARD_LRIG_TYPE_REMEMBER"),
        RIL("CARD_LRIG_TYPE_RIL"),
        RIPPLE("CARD_LRIG_TYPE_RIPPLE"),
        RUUKO("CARD_LRIG_TYPE_RUUKO"),
        SANGA("CARD_LRIG_TYPE_SANGA"),
        SAORI("CARD_LRIG_TYPE_SAORI"),
        SASHE("CARD_LRIG_TYPE_SASHE"),
        SHIROKO("CARD_LRIG_TYPE_SHIROKO"),
        SHUN("CARD_LRIG_TYPE_SHUN"),
        SOUI("CARD_LRIG_TYPE_SOUI"),
        TAMA("CARD_LRIG_TYPE_TAMA"),
        TAMAGO("CARD_LRIG_TYPE_TAMAGO"),
        TAWIL("CARD_LRIG_TYPE_TAWIL"),
        TOKO("CARD_LRIG_TYPE_TOKO"),
        UMR("CARD_LRIG_TYPE_UMR"),
        URITH("CARD_LRIG_TYPE_URITH"),
        WOLF("CARD_LRIG_TYPE_WOLF"),
        VIOLA("CARD_LRIG_TYPE_VIOLA"),
        YAMINO("CARD_LRIG_TYPE_YAMINO"),
        YUKARI("CARD_LRIG_TYPE_YUKARI"),
        YUKAYUKA("CARD_LRIG_TYPE_YUKAYUKA"),
        YUKIME("CARD_LRIG_TYPE_YUKIME"),
        YUZUKI("CARD_LRIG_TYPE_YUZUKI"),
        ZEAL("CARD_LRIG_TYPE_ZEAL"),
        WHITE_ROOM("CARD_LRIG_TYPE_WHITE_ROOM");

        /**
         * Localized name of the LRIG type.
         */
        public final String label;

        /**
         * Each constant takes its own key, so each label is looked up independently at class
         * initialization.
         */
        CardLRIGType(String guiLabelKeyID) { label = LanguageParser.getString(guiLabelKeyID); }

        /**
         * Built from every constant's label, so a duplicate localized name would fail class
         * initialization.
         */
        private static final Map<String, CardLRIGType> labels = Arrays.stream(values()).collect(Collectors.toMap((CardLRIGType cardLRIGType) -> cardLRIGType.label, Function.identity()));
        /**
         * Returns null when no constant carries the label.
         */
        public static CardLRIGType getLRIGTypeByLabel(String label) { return labels.get(label); }

    }

    /**
     * Defines the LRIG team
     */
    public enum CardLRIGTeam { DREAM_TEAM, ANY_TEAM, ANCIENT_SURPRISE, SANBAKA, NO_LIMIT, CARD_JOCKEY, UNIVERSE_BEGINNING, DIAGRAM, DEUS_EX_MACHINA, KYURUKYURUN, MUGEN_SHOUJO }

    /**
     * Defines the SIGNI class
     */
    @SuppressWarnings("AnonymousInnerClassWithTooManyMethods")
    public enum CardSIGNIClass {

        /**
         * Each class is bound to exactly one family at declaration. Callers can read family
         * directly instead of needing a separate table.
         */
        ANCIENT_WEAPON("CARD_SIGNI_CLASS_ANCIENT_WEAPON", CardSIGNIClassFamily.MACHINE),
        ANGEL("CARD_SIGNI_CLASS_ANGEL", CardSIGNIClassFamily.IMAGE),
        APPARITION("CARD_SIGNI_CLASS_APPARITION", CardSIGNIClassFamily.LIVING),
        ARM("CARD_SIGNI_CLASS_ARM", CardSIGNIClassFamily.WAR),
        ATOM("CARD_SIGNI_CLASS_ATOM", CardSIGNIClassFamily.NATURE),
        BACTERIA("CARD_SIGNI_CLASS_BACTERIA", CardSIGNIClassFamily.NATURE),
        BEAUTY("CARD_SIGNI_CLASS_BEAUTY", CardSIGNIClassFamily.IMAGE),
        BLUE_ARCHIVE("CARD_SIGNI_CLASS_BLUE_ARCHIVE", CardSIGNIClassFamily.WAR),
        COOKING("CARD_SIGNI_CLASS_COOKING", CardSIGNIClassFamily.MACHINE),
        DENONBU("CARD_SIGNI_CLASS_DENONBU", CardSIGNIClassFamily.IMAGE),
        DEVIL("CARD_SIGNI_CLASS_DEVIL", CardSIGNIClassFamily.IMAGE),
        DRAGON_BEAST("CARD_SIGNI_CLASS_DRAGON_BEAST", CardSIGNIClassFamily.LIVING),
        EARTH_BEAST("CARD_SIGNI_CLASS_EARTH_BEAST", CardSIGNIClassFamily.LIVING),
        ELECTRIC_MACHINE("CARD_SIGNI_CLASS_ELECTRIC_MACHINE", CardSIGNIClassFamily.MACHINE),
        GEM("CARD_SIGNI_CLASS_GEM", CardSIGNIClassFamily.NATURE),
        LABYRINTH("CARD_SIGNI_CLASS_LABYRINTH", CardSIGNIClassFamily.MACHINE),
        INSECT("CARD_SIGNI_CLASS_INSECT", CardSIGNIClassFamily.LIVING),
        ORE("CARD_SIGNI_CLASS_ORE", CardSIGNIClassFamily.NATURE),
        ORIGIN("CARD_SIGNI_CLASS_ORIGIN", CardSIGNIClassFamily.ORIGIN),
        PLANT("CARD_SIGNI_CLASS_PLANT", CardSIGNIClassFamily.NATURE),
        PLAYGROUND("CARD_SIGNI_CLASS_PLAYGROUND", CardSIGNIClassFamily.WAR),
        PRIPARA("CARD_SIGNI_CLASS_PRIPARA", CardSIGNIClassFamily.IMAGE),
        PRIORCHE("CARD_SIGNI_CLASS_PRIORCHE", CardSIGNIClassFamily.IMAGE),
        RIDING_MACHINE("CARD_SIGNI_CLASS_RIDING_MACHINE", CardSIGNIClassFamily.MACHINE),
        SELENE_GIRLS_ACADEMY("CARD_SIGNI_CLASS_SELENE_GIRLS_ACADEMY", CardSIGNIClassFamily.MACHINE),
        SKY_BEAST("CARD_SIGNI_CLASS_SKY_BEAST", CardSIGNIClassFamily.LIVING),
        SPACE("CARD_SIGNI_CLASS_SPACE", CardSIGNIClassFamily.NATURE),
        TRICK("CARD_SIGNI_CLASS_TRICK", CardSIGNIClassFamily.WAR),
        VALOR("CARD_SIGNI_CLASS_VALOR", CardSIGNIClassFamily.IMAGE),
        VENOM_FANG("CARD_SIGNI_CLASS_VENOM_FANG", CardSIGNIClassFamily.WAR),
        VERMILION("CARD_SIGNI_CLASS_VERMILION", CardSIGNIClassFamily.MACHINE),
        VIRTUAL("CARD_SIGNI_CLASS_VIRTUAL", CardSIGNIClassFamily.MACHINE),
        WATER_BEAST("CARD_SIGNI_CLASS_WATER_BEAST", CardSIGNIClassFamily.LIVING),
        WEAPON("CARD_SIGNI_CLASS_WEAPON", CardSIGNIClassFamily.WAR),
        WISDOM("CARD_SIGNI_CLASS_WISDOM", CardSIGNIClassFamily.IMAGE),
        DEFENSE_FACTION("CARD_SIGNI_CLASS_DEFENSE_FACTION", CardSIGNIClassFamily.FACTION),
        STRUGGLE_FACTION("CARD_SIGNI_CLASS_STRUGGLE_FACTION", CardSIGNIClassFamily.FACTION),
        LIBERATION_FACTION("CARD_SIGNI_CLASS_LIBERATION_FACTION", CardSIGNIClassFamily.FACTION);

        public final String label;
        /**
         * Grouping of this class, fixed per constant and never null for the declared constants.
         */
        public final CardSIGNIClassFamily family;

        /**
         * Stores the family as passed, with no localization applied to it.
         */
        CardSIGNIClass(String guiLabelKeyID, CardSIGNIClassFamily family) {
            this.label = LanguageParser.getString(guiLabelKeyID);
            this.family = family;
        }

        /**
         * Reverse lookup by localized label. An unknown label gives null.
         */
        private static final Map<String, CardSIGNIClass> labels = Arrays.stream(values()).collect(Collectors.toMap((CardSIGNIClass cardSIGNIClass) -> cardSIGNIClass.label, Function.identity()));
        public static CardSIGNIClass getSIGNIClassByLabel(String label) { return labels.get(label); }
    }

    /**
     * Defines the SIGNI class family
     */
    public enum CardSIGNIClassFamily {

        /**
         * Unlike the other enums, families have a label but no reverse lookup map.
         */
        IMAGE("CARD_SIGNI_CLASS_FAMILY_IMAGE"),
        LIVING("CARD_SIGNI_CLASS_FAMILY_LIVING"),
        MACHINE("CARD_SIGNI_CLASS_FAMILY_MACHINE"),
        NATURE("CARD_SIGNI_CLASS_FAMILY_NATURE"),
        WAR("CARD_SIGNI_CLASS_FAMILY_WAR"),
        ORIGIN("CARD_SIGNI_CLASS_FAMILY_ORIGIN"),
        FACTION("CARD_SIGNI_CLASS_FAMILY_FACTION");

        public final String label;

        CardSIGNIClassFamily(String guiLabelKeyID) { label = LanguageParser.getString(guiLabelKeyID); }
    }

    /**
     * Defines the SIGNI class generation
     */
    public enum CardSIGNIClassGeneration {

        /**
         * Two generations, each with only a localized label.
         */
        SPIRIT("CARD_SIGNI_CLASS_GENERATION_SPIRIT"),
        PERFORMER("CARD_SIGNI_CLASS_GENERATION_PERFORMER");

        public final String label;

        CardSIGNIClassGeneration(String guiLabelKeyID) { label = LanguageParser.getString(guiLabelKeyID); }
    }

    /**
     * Defines the card face
     */
    public enum CardFace { FRONT, BACK }

    /**
     * Bit masks that can be combined with bitwise OR into one int. For example, LIFEBURST | GUARD
     * is 3, and a flag is tested with (flags & GUARD) != 0. NONE is 0, so it matches no bit test.
     */
    public static class CardFlag {
        public static final int NONE = 0;
        public static final int LIFEBURST = 1;
        public static final int GUARD = 1 << 1;
        public static final int TRAP = 1 << 2;
        public static final int CRAFT = 1 << 3;
        public static final int RELAY = 1 << 4;
        public static final int DISSONA = 1 << 5;
        public static final int PARTNER = 1 << 6;

        /**
         * Bit 22, value 4194304, well above the other flags, so it never overlaps them.
         */
        public static final int SONG_FRAGMENT = 1 << 22;
    }

    /**
     * Timing bit masks that combine like CardFlag; MAIN | ATTACK is 3.
     */
    public static class UseTiming {
        public static final int NONE = 0;
        public static final int MAIN = 1;
        public static final int ATTACK = 1 << 1;
        public static final int SPELLCUTIN = 1 << 2;
    }

    public enum PlayFormat {

        /**
         * The numeric id is independent of declaration order. KEY_CLASSIC has id 5 but is the
         * third constant, so stored numbers must go through getId and getPlayFormatById, not
         * ordinal().
         */
        ALLSTAR(0, "FORMAT_ALLSTAR", "allstar"),
        KEY(1, "FORMAT_KEY", "key"),
        KEY_CLASSIC(5, "FORMAT_KEY_CLASSIC", "key_classic"),
        DIVA(2, "FORMAT_DIVA", "diva"),
        ENGLISH(3, "FORMAT_ENGLISH", "english"),
        CHINESE(4, "FORMAT_CHINESE", "chinese");

        /**
         * Stable numeric identity of the format, read through getId.
         */
        private final int id;

        public final String label;
        /**
         * Fixed lowercase text given in the constant, not localized.
         */
        public final String shortLabel;

        PlayFormat(int id, String guiLabelKeyID, String shortLabel) {
            this.id = id;
            this.label = LanguageParser.getString(guiLabelKeyID);
            this.shortLabel = shortLabel;
        }

        public int getId() { return id; }

        /**
         * Reverse lookup by localized label, null on a miss.
         */
        private static final Map<String, PlayFormat> labels = Arrays.stream(values()).collect(Collectors.toMap((PlayFormat playFormat) -> playFormat.label, Function.identity()));
        public static PlayFormat getPlayFormatByLabel(String label) { return labels.get(label); }

        /**
         * Scans every constant for a matching id. For example, getPlayFormatById(5) returns
         * KEY_CLASSIC. Any id from 0 to 5 resolves; any other throws IllegalArgumentException,
         * unlike the label lookups, which return null.
         */
        public static PlayFormat getPlayFormatById(int id) {
            return Arrays.stream(values()).filter((PlayFormat playFormat) -> playFormat.id == id ).findFirst().orElseThrow(IllegalArgumentException::new);
        }

    }

    /**
     * A private constructor, so the class only groups nested types and cannot be instantiated.
     */
    private CardConst() { }
}

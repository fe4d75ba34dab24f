/*
 * Holds the game's fixed rule numbers and shared vocabularies: deck and hand limits, the zones a
 * card can sit in, turn phases, event kinds, and int bit sets for card state, attack modifiers and
 * what lies under a card. The enums carry their own lookups. Callers can map a zone's short label
 * back to its zone, step between the three SIGNI slots, or read an icon, a localized label, a
 * colour or a texture name straight off a constant. Labels come from LanguageParser once, when
 * each enum class is first initialized.
 */
package open.batoru.core.gameplay;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.scene.paint.Color;

import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.parsers.LanguageParser;

/**
 * Pure constants holder; the private constructor at the end keeps it from being instantiated.
 */
public final class GameConst {
    public static final int DECK_CARDLIMIT_MAIN  = 40;
    public static final int DECK_CARDLIMIT_LRIG  = 10;
    public static final int DECK_CARDLIMIT_LRIG_DIVA  = 12;
    public static final int DECK_CARDLIMIT_LIFEBURST = 20;
    public static final int DECK_CARDLIMIT_PIECE_TEAM = 1;
    public static final int DECK_DUPLICATE_MAX_MAIN = 4;
    public static final int DECK_DUPLICATE_MAX_LRIG = 1;
    public static final int GAME_LIFECLOTH_START = 7;
    public static final int GAME_HAND_START      = 5;
    public static final int GAME_HAND_MAX        = 6;
    public static final int GAME_HAND_TURNDRAW_FIRST = 1;
    public static final int GAME_HAND_TURNDRAW   = 2;
    public static final int GAME_REFRESH_MAX_TURN = 2;
    public static final int GAME_MAX_LEVEL = 5;
    public static final int GAME_MAX_COINS = 5;
    public static final int GAME_MAX_SIGNI_ON_FIELD = 4;
    public static final int ANI_PSEUDO_REVEAL_DELAY = 300;
    public static final int ROOM_MAX_DESCRIPTION_LEN = 32;
    public static final int ROOM_MAX_PASSWORD_LEN = 12;

    /**
     * Each zone carries a short label that must be unique across the enum, because the labels
     * become the keys of shortLabels.
     */
    public enum CardLocation {
        DECK_MAIN("D"),
        DECK_LRIG("DL"),
        TRASH("T"),
        TRASH_LRIG("TL"),
        HAND("H"),
        ENER("E"),
        CHECK_ZONE("CZ"),
        LIFE_CLOTH("LC"),
        LRIG("L"),
        LRIG_ASSIST_LEFT("LL"),
        LRIG_ASSIST_RIGHT("LR"),
        SIGNI_LEFT("SL"),
        SIGNI_CENTER("SC"),
        SIGNI_RIGHT("SR"),
        KEY("K"),
        CHEER("C"),
        REVEALED("R"),
        LOOKED("O"),
        BEAT("B"),
        EXCLUDED("X");

        public final String shortLabel;
        /**
         * Built after all constants exist, so it sees every value; toMap throws
         * IllegalStateException during class initialization if two constants share a short label,
         * so a new constant needs an unused label.
         */
        private final static Map<String, CardLocation> shortLabels = Arrays.stream(values()).collect(Collectors.toMap(l -> l.shortLabel, Function.identity()));

        CardLocation(String shortLabel) {
            this.shortLabel = shortLabel;
        }

        /**
         * Reverse of shortLabel, e.g. "SC" gives SIGNI_CENTER; a label no constant uses gives
         * null.
         */
        public static CardLocation getLocationByShortLabel(String shortLabel) {
            return shortLabels.get(shortLabel);
        }
        /**
         * CHEER counts as a SIGNI zone here alongside the three slots, so it also passes isOnField
         * and isPublic.
         */
        public static boolean isSIGNI(CardLocation location) {
            return (location == CardLocation.SIGNI_LEFT || location == CardLocation.SIGNI_CENTER || location == CardLocation.SIGNI_RIGHT || location == CardLocation.CHEER);
        }
        public static boolean isLRIG(CardLocation location) {
            return ((location == CardLocation.LRIG) || (location == CardLocation.LRIG_ASSIST_LEFT) || (location == CardLocation.LRIG_ASSIST_RIGHT));
        }
        /**
         * The field is the check zone, the three LRIG zones, KEY and every zone isSIGNI accepts;
         * LIFE_CLOTH, ENER and HAND are not on the field.
         */
        public static boolean isOnField(CardLocation location) {
            return (location == CardLocation.CHECK_ZONE || isLRIG(location) || location == CardLocation.KEY || isSIGNI(location));
        }
        /**
         * Groups both trash piles with the decks, so a trash location counts as a deck here.
         */
        public static boolean isDeck(CardLocation location) {
            return (location == CardLocation.DECK_MAIN || location == CardLocation.DECK_LRIG ||location == CardLocation.TRASH || location == CardLocation.TRASH_LRIG);
        }
        /**
         * Public zones and the isPlayerPrivate zones never overlap; DECK_MAIN, LIFE_CLOTH, BEAT
         * and EXCLUDED satisfy neither predicate.
         */
        public static boolean isPublic(CardLocation location) {
            return (isOnField(location) || location == ENER ||location == TRASH || location == TRASH_LRIG || location == REVEALED);
        }
        public static boolean isPlayerPrivate(CardLocation location) {
            return (location == HAND || location == DECK_LRIG || location == LOOKED);
        }
        /**
         * Mirrors a slot across the board: left and right swap and centre maps to itself; any
         * other zone gives null, while a null argument throws NullPointerException from the
         * switch.
         */
        public static CardLocation getOppositeSIGNILocation(CardLocation location) {
            return switch (location) {
                case SIGNI_LEFT -> SIGNI_RIGHT;
                case SIGNI_CENTER -> SIGNI_CENTER;
                case SIGNI_RIGHT -> SIGNI_LEFT;
                default -> null;
            };
        }
        /**
         * Neighbour toward the left; SIGNI_LEFT has none and non-SIGNI zones give null, so chained
         * calls need a null check, e.g. SIGNI_RIGHT, then SIGNI_CENTER, then null.
         */
        public static CardLocation getLeftSIGNILocation(CardLocation location) {
            return switch (location) {
                case SIGNI_LEFT -> null;
                case SIGNI_CENTER -> SIGNI_LEFT;
                case SIGNI_RIGHT -> SIGNI_CENTER;
                default -> null;
            };
        }
        /**
         * Mirror of getLeftSIGNILocation: SIGNI_LEFT to SIGNI_CENTER to SIGNI_RIGHT to null.
         */
        public static CardLocation getRightSIGNILocation(CardLocation location) {
            return switch (location) {
                case SIGNI_LEFT -> SIGNI_CENTER;
                case SIGNI_CENTER -> SIGNI_RIGHT;
                case SIGNI_RIGHT -> null;
                default -> null;
            };
        }
        /**
         * The switch lists every constant and has no default, so adding a CardLocation without a
         * case here stops compilation; locations sharing a case share an icon.
         */
        public static String getIconByLocation(CardLocation location) {
            return switch (location) {
                case DECK_MAIN, DECK_LRIG -> "\uD83D\uDCDA";
                case TRASH, TRASH_LRIG -> "\uD83D\uDDD1";
                case HAND -> "✋";
                case ENER -> "\uD83D\uDDF2";
                case CHECK_ZONE -> "✔";
                case LIFE_CLOTH -> "\uD83D\uDDA4";
                case LRIG -> "\uD83D\uDC83";
                case LRIG_ASSIST_LEFT -> "⚞\uD83D\uDC6F";
                case LRIG_ASSIST_RIGHT -> "\uD83D\uDC6F⚟";
                case SIGNI_LEFT -> "\uD83C\uDC62\uD83C\uDC63\uD83C\uDC63";
                case SIGNI_CENTER -> "\uD83C\uDC63\uD83C\uDC62\uD83C\uDC63";
                case SIGNI_RIGHT -> "\uD83C\uDC63\uD83C\uDC63\uD83C\uDC62";
                case KEY -> "\uD83D\uDD11";
                case CHEER -> "\uD83D\uDCE3";
                case REVEALED, LOOKED -> "\uD83D\uDC41";
                case BEAT -> "\uD83C\uDFB6";
                case EXCLUDED -> "\uD83D\uDEAB";
            };
        }
    }

    public enum GamePhase {
        UP("UI_GAME_PHASE_UP"),
        DRAW("UI_GAME_PHASE_DRAW"),
        ENER("UI_GAME_PHASE_ENER"),
        GROW("UI_GAME_PHASE_GROW"),
        MAIN("UI_GAME_PHASE_MAIN"),
        ATTACK_PRE("UI_GAME_PHASE_ATTACK_PREATK"),
        ATTACK_DEF("UI_GAME_PHASE_ATTACK_DEF"),
        ATTACK_SIGNI("UI_GAME_PHASE_ATTACK_SIGNI"),
        ATTACK_LRIG("UI_GAME_PHASE_ATTACK_LRIG"),
        END("UI_GAME_PHASE_END");

        public final String longLabel, label;
        /**
         * Resolves both display strings once at class initialization: the key gives label and the
         * key plus "_LONG" gives longLabel, e.g. UP reads UI_GAME_PHASE_UP and
         * UI_GAME_PHASE_UP_LONG.
         */
        GamePhase(String label) {
            this.longLabel = LanguageParser.getString(label+"_LONG");
            this.label = LanguageParser.getString(label);
        }


        /**
         * True for the four ATTACK_ constants and false for every other phase, including null.
         */
        public static boolean isAttackPhase(GamePhase phase) {
            return phase == ATTACK_PRE || phase == ATTACK_DEF || phase == ATTACK_SIGNI || phase == ATTACK_LRIG;
        }
    }


    /**
     * Kinds of game events; GameLog compares event ids against PHASE_START to find where the
     * current phase began.
     */
    public enum GameEventId {
        ABILITY,
        ABILITY_ACTION,
        ABILITY_DELAYED,
        ABILITY_LIFEBURST,
        LIFEBURST,
        ENTER,
        GROW,
        ATTACK,
        ATTACK_BATTLE,
        BANISH,
        TRASH,
        FREEZE,
        DRAW,
        DISCARD,
        ENER_CHARGE,
        CRUSH,
        DAMAGE,
        GUARD,
        REVEAL,
        MOVE,
        MOVE_UNDER,
        PLACE,
        RISE,
        HEAVEN,
        DRIVE,
        BLOOM,
        EXCEED,
        POWER_CHANGED,
        UP,
        DOWN,
        ATTACH,
        BLOOD_CRYSTAL_ARM,
        TARGET,
        ABILITY_GAIN,
        USE_SPELL,
        USE_ARTS,
        USE_PIECE,
        PHASE_START,
        PHASE_END,
        REFRESH,
        TRANSFORM,
        BEAT,
        COIN
    }

    /**
     * Bit values for a card's state, each a distinct power of two from 1 up to 1 << 23, combined
     * with | and tested with &; e.g. DOWNED | FROZEN is 16384 + 65536 = 81920.
     */
    public static class CardStateFlag {
        public static final int NONE = 0;
        public static final int HAS_LIFEBURST = 1;
        public static final int CAN_GUARD = 2;
        public static final int HAS_TRAP = 4;
        public static final int IS_CRAFT = 8;
        public static final int IS_RELAY = 16;
        public static final int IS_DISSONA = 32;
        public static final int IS_PARTNER = 64;
        public static final int UNDECIDED_LIFEBURST = 128;
        public static final int KILL_ME = 256;
        public static final int STOLEN = 512;
        public static final int ENTERED_FIELD_ATONCE = 1024;
        public static final int TRANSIENT_PERSIST_EFFECT = 2048;
        public static final int DONT_RESET_STATS = 4096;
        public static final int TEMPORARY_CARD_REMOVAL = 8192;
        public static final int DOWNED = 16384;
        public static final int ATTACKING = 32768;
        public static final int FROZEN = 65536;
        public static final int CROSSED_LEFT = 131072;
        public static final int CROSSED_RIGHT = 262144;
        public static final int BLOOD_CRYSTAL_ARMED = 524288;
        public static final int AWAKENED = 1048576;
        public static final int IN_DRIVE = 2097152;
        public static final int HAS_SONG_FRAGMENT = 4194304;
        public static final int TRANSIENT_ACTIVE_EFFECT = 8388608;

        /**
         * MASK_RETAIN_FLAGS works out to 8 + 512 + 2048 + 4096 = 6664 and MASK_STATE_FLAGS to
         * 1654792; IS_CRAFT belongs to both masks.
         */
        public static final int MASK_RETAIN_FLAGS = IS_CRAFT | STOLEN | TRANSIENT_PERSIST_EFFECT | DONT_RESET_STATS;
        public static final int MASK_STATE_FLAGS = IS_CRAFT | DOWNED | FROZEN | BLOOD_CRYSTAL_ARMED | AWAKENED;
    }
    /**
     * Attack modifiers as bits in the same style; DEFAULT is the empty set, so 0 means no modifier
     * and DOUBLE_CRUSH | ASSASSIN is 6.
     */
    public static class AttackModifierFlag {
        public static final int DEFAULT = 0;
        public static final int CANT_ATTACK = 1;
        public static final int ASSASSIN = 2;
        public static final int DOUBLE_CRUSH = 4;
        public static final int TRIPLE_CRUSH = 8;
        public static final int FORCE_ATTACK = 16;
        public static final int ASSIST_ATTACK = 32;
    }

    /**
     * Broad groups of cards kept under another card; their flags use bits 0 to 2, which
     * CardUnderType ORs into its own values.
     */
    public enum CardUnderCategory {
        NONE(0, "", TargetFilter.TargetHint.GENERIC),
        ATTACHED(1, "UNDER_CATEGORY_INFO_ATTACHED", TargetFilter.TargetHint.ATTACH),
        UNDER(1 << 1, "UNDER_CATEGORY_INFO_UNDER", TargetFilter.TargetHint.UNDER),
        ZONE(1 << 2, "UNDER_CATEGORY_INFO_ZONE", TargetFilter.TargetHint.ZONE);

        public final int flags;
        public final String label;
        public final TargetFilter.TargetHint targetHint;

        /**
         * The label is looked up once through LanguageParser at initialization; targetHint ties
         * each group to a TargetFilter hint.
         */
        CardUnderCategory(int flags, String label, TargetFilter.TargetHint targetHint) {
            this.flags = flags;
            this.label = LanguageParser.getString(label);
            this.targetHint = targetHint;
        }
    }

    /**
     * Specific kinds of under-card, each with a colour and texture name; NONE has neither and
     * leaves both null.
     */
    public enum CardUnderType {
        NONE(0, CardUnderCategory.NONE, null, null),
        ATTACHED_CHARM(1 << 3, CardUnderCategory.ATTACHED, Color.rgb(140, 0, 140), "charm"),
        ATTACHED_ACCESSORY(1 << 4, CardUnderCategory.ATTACHED, Color.rgb(40, 120, 80), "accessory"),
        ATTACHED_SOUL(1 << 5, CardUnderCategory.ATTACHED, Color.rgb(110, 100, 0), "soul"),
        /**
         * The generic entries use their category's bit as their own value, so UNDER_GENERIC ends
         * up 2 and ZONE_GENERIC 4, equal to the bare category flags; the 0| changes nothing.
         */
        UNDER_GENERIC(0|(1 << 1), CardUnderCategory.UNDER, Color.rgb(80, 80, 80), "under_generic"),
        UNDER_RISE(1 << 6, CardUnderCategory.UNDER, Color.rgb(125, 110, 100), "rise"),
        UNDER_BLOOD_CRYSTAL_ARM(1 << 7, CardUnderCategory.UNDER, Color.rgb(140, 0, 0), "blood_crystal"),
        ZONE_GENERIC(0|(1 << 2), CardUnderCategory.ZONE, Color.rgb(140, 140, 200), "zone_generic"),
        ZONE_VIRUS(1 << 8, CardUnderCategory.ZONE, Color.rgb(125, 140, 90), "virus"),
        ZONE_TRAP(1 << 9, CardUnderCategory.ZONE, Color.rgb(120, 80, 255), "trap"),
        ZONE_SEED(1 << 10, CardUnderCategory.ZONE, Color.rgb(170, 150, 80), "seed"),
        ZONE_GATE(1 << 11, CardUnderCategory.ZONE, Color.rgb(0, 128, 255), "gate"),
        ZONE_HASTALYK(1 << 12, CardUnderCategory.ZONE, Color.rgb(0, 0, 255), "hastalyk"),
        ZONE_MAGIC_BOX(1 << 13, CardUnderCategory.ZONE, Color.rgb(180, 180, 0), "magic_box");

        public final int flags;
        public final CardUnderCategory underCategory;
        public final Color color;
        public final String textureName;

        CardUnderType(int flags, CardUnderCategory underCategory, Color color, String textureName) {
            // Merges the category bit in, so flags & underCategory.flags is nonzero for every type
            // outside NONE; e.g. ATTACHED_CHARM becomes 8 | 1 = 9 and ZONE_MAGIC_BOX 8192 | 4 =
            // 8196, and type bits 3 to 13 never collide with category bits 0 to 2.
            this.flags = flags | underCategory.flags;
            this.underCategory = underCategory;
            this.color = color;
            this.textureName = textureName;
        }
    }

    /**
     * The three SIGNI slots in left-to-right order, each tied to its CardLocation.
     */
    public enum SIGNIZonePosition {
        LEFT(CardLocation.SIGNI_LEFT),
        CENTER(CardLocation.SIGNI_CENTER),
        RIGHT(CardLocation.SIGNI_RIGHT);

        public final CardLocation location;
        SIGNIZonePosition(CardLocation location) {
            this.location = location;
        }

        /**
         * Ids are ordinals (LEFT 0, CENTER 1, RIGHT 2), so reordering the constants changes every
         * id.
         */
        public int getId() {
            return ordinal();
        }

        /**
         * Inverse of getId; an id outside 0 to 2 throws ArrayIndexOutOfBoundsException rather than
         * returning null.
         */
        public static SIGNIZonePosition getSIGNIPositionById(int id) {
            return values()[id];
        }

        /**
         * Non-slot locations give null, CHEER included, even though isSIGNI accepts CHEER.
         */
        public static SIGNIZonePosition getSIGNIPositionByCardLocation(CardLocation cardLocation) {
            return switch (cardLocation) {
                case SIGNI_LEFT -> LEFT;
                case SIGNI_CENTER -> CENTER;
                case SIGNI_RIGHT -> RIGHT;
                default -> null;
            };
        }

        /**
         * Unlike the CardLocation version, a null input is returned as null instead of reaching
         * the switch.
         */
        public static SIGNIZonePosition getOppositeSIGNIPosition(SIGNIZonePosition position) {
            if (position == null) return null;
            return switch (position) {
                case LEFT -> RIGHT;
                case CENTER -> CENTER;
                case RIGHT -> LEFT;
            };
        }
    }


    private GameConst() {}
}

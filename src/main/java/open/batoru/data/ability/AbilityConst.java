package open.batoru.data.ability;

import open.batoru.parsers.LanguageParser;

/**
 * This class holds constants that are commonly used by various abilities.
 */
public final class AbilityConst {
    /**
     * The maximum effective value that can be used as an arbitrarily large positive integer.
     */
    public static final int MAX_UNLIMITED = 100;
    /**
     * A string value that acts as an "All" wildcard for LRIG card names.
     */
    public static final String STRING_VALUE_ALL_LRIG_CARD_NAMES = "ALL";

    /**
     * Bit flags meant to be combined with OR. ACTIVATE is 0, meaning no flag set; for example,
     * DOWNED | ATTACKING is 2 | 8 = 10.
     */
    public static class Enter {
        /**
         * Use this attribute to force activation of an ability when a card enters play.
         */
        public static final int ACTIVATE = 0;
        /**
         * Use this attribute to prevent activation of an ability when a card enters play.
         */
        public static final int DONT_ACTIVATE = 1;
        /**
         * Use this attribute to request that a LRIG card enters play in Downed state.
         */
        public static final int DOWNED = 1 << 1;
        /**
         * Use this attribute to prevent activation of auto and continuous abilities while a card enters play.
         */
        public static final int NO_ABILITIES = 1 << 2;
        /**
         * Use this attribute to set a SIGNI as in an "attacking" state when it enters play.
         */
        public static final int ATTACKING = 1 << 3;
        /**
         * Use this attribute to prevent the "rise" state from activating when a card enters play.
         */
        public static final int IGNORE_RISE = 1 << 4;
    }

    /**
     * Comparison modes between a card's current value and its printed value.
     */
    public static class PrintedValue {
        /**
         * The values -1, 0 and 1 follow the sign of a comparison result.
         */
        public static final int LOWER_THAN_CURRENT = -1;
        public static final int EQUAL_TO_CURRENT = 0;
        public static final int HIGHER_THAN_CURRENT = 1;
    }

    /**
     * This enum defines whether Life Burst abilities can be activated in certain contexts.
     */
    public enum LifeBurst {
        /**
         * Indicates that Life Burst can be activated.
         */
        ACTIVATE,
        /**
         * Indicates that Life Burst should be ignored.
         */
        IGNORE,
    }

    /**
     * Tracks the time frame in which an ability can be activated multiple times, or how long
     * to wait before this ability activates again.
     */
    public enum UseLimit {
        /**
         * Indicates an ability can only be used once per turn.
         */
        TURN,
        /**
         * Indicates an ability can only be used once per game.
         */
        GAME,
    }

    /**
     * Indicates how choices should proceed for certain abilities, instead of its default behavior.
     */
    public enum ChoiceLogic {
        /**
         * Signifies default choice behavior.
         */
        DEFAULT,
        /**
         * Signifies boolean choice behavior, which asks a player if they want to do an ability or not.
         */
        BOOLEAN,
        /**
         * Signifies an option behavior that prohibits an ability from being
         * targeted.
         */
        DONT_TARGET,
    }

    /**
     * Indicates whether an ability is allowed to be gained via the "Gain Ability"
     * effects.
     */
    public enum AbilityGain {
        /**
         * Indicates this ability can be gained by other effects.
         */
        ALLOW,
        /**
         * Indicates this ability cannot be gained by other effects.
         */
        BLOCK,
    }

    /**
     * An ability hint providing a way for specific phrases in a card's ability text
     * body to be highlighted if they show up in that card's ability localization
     * file. This interface should be abstracted for individual hint implementations.
     */
    public interface ActionDescription {
        /**
         * Returns the localized ability text representing this hint.
         */
        String getActionDescription();
    }

    /**
     * Each hint keeps the text LanguageParser returned when the enum was first loaded; the text is
     * not looked up again.
     */
    public enum ActionHint implements ActionDescription {
        OWN("ABILITY_ACTION_HINT_OWN"),
        OPPONENT("ABILITY_ACTION_HINT_OPPONENT"),
        BOTH_PLAYERS("ABILITY_ACTION_HINT_BOTH_PLAYERS"),
        TRASH("ABILITY_TARGET_HINT_TRASH"),
        CRUSH("ABILITY_ACTION_HINT_CRUSH"),
        DRAW("ABILITY_ACTION_HINT_DRAW"),
        DISCARD("ABILITY_ACTION_HINT_DISCARD"),
        EXCEED("ABILITY_ACTION_HINT_EXCEED"),
        ENER("ABILITY_ACTION_HINT_ENER"),
        HAND("ABILITY_ACTION_HINT_HAND"),
        FIELD("ABILITY_ACTION_HINT_FIELD"),
        LRIG_DECK("ABILITY_ACTION_HINT_LRIG_DECK"),
        LIFE_CLOTH("ABILITY_ACTION_HINT_LIFE_CLOTH"),
        /**
         * Several keys here, such as this one, TRASH, AUTO and the barriers, use a prefix other
         * than ABILITY_ACTION_HINT_ and must match the language file exactly as written.
         */
        UNDER("UNDER_CATEGORY_INFO_UNDER"),
        TOP("ABILITY_ACTION_HINT_TOP"),
        BOTTOM("ABILITY_ACTION_HINT_BOTTOM"),
        FACE_UP("ABILITY_ACTION_HINT_FACEUP"),
        FACE_DOWN("ABILITY_ACTION_HINT_FACEDOWN"),
        EVEN("ABILITY_ACTION_HINT_EVEN"),
        ODD("ABILITY_ACTION_HINT_ODD"),
        AUTO("CARD_TEXT_AUTO"),
        ASSASSIN("ABILITY_ACTION_HINT_ASSASSIN"),
        DOUBLECRUSH("ABILITY_ACTION_HINT_DOUBLECRUSH"),
        LANCER("ABILITY_ACTION_HINT_LANCER"),
        CANTATK("ABILITY_ACTION_HINT_CANTATK"),
        SHADOW("ABILITY_ACTION_HINT_SHADOW"),
        LRIG_BARRIER("CARD_TEXT_TOKEN_LRIG_BARRIER"),
        SIGNI_BARRIER("CARD_TEXT_TOKEN_SIGNI_BARRIER"),
        ;
        private final String description;

        ActionHint(String description) {
            // Runs once per constant during enum initialization, so the stored text is whatever
            // the parser returns at that moment.
            this.description = LanguageParser.getString(description);
        }

        /**
         * Returns the localized ability text representing this hint.
         */
        @Override
        public String getActionDescription() {
            return description;
        }
    }

    /**
     * No instances; this class only holds constants.
     */
    private AbilityConst() {
    }
}

package open.batoru.data;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import open.batoru.Settings;
import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.control.UtilCardPlayableControl;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.LifeBurstAbility;
import open.batoru.data.ability.UseCondition;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.game.FieldStackZone;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.parsers.RestrictedCardsParser.RestrictType;

/**
 * The template of a card: its printed data, shared by every copy of the card.
 * <p>
 * Card definitions are subclasses with a no-arg constructor that fill in the template with the protected setters.
 * A definition with abilities also declares its own subclass of {@link IndexedInstance}, returned by an override of
 * {@link #newIndexedInstance(int)}, whose {@link IndexedInstance#initAbilities()} registers the abilities.
 * <p>
 * {@link #newIndexedInstance(int)} makes the state of one copy of the card in a game.
 */
public class Card {

    /**
     * The language of the original (printed) card data.
     */
    private static final String LANGUAGE_ORIGINAL = "jp";

    /**
     * Source of the unique ids of the card instances.
     */
    private static final AtomicInteger LAST_INSTANCE_ID = new AtomicInteger();

    private final Map<String, String> names = new LinkedHashMap<>();
    private final Map<String, String> descriptions = new LinkedHashMap<>();
    private String altNames = "";

    private CardConst.CardType type;
    private final CardDataColor color = new CardDataColor();
    private final CardDataCost cost = new CardDataCost();
    private int level;
    private double power;
    private double limit;
    private int coins;
    private final CardDataSIGNIClass dataSIGNIClass = new CardDataSIGNIClass();
    private final CardDataLRIGType dataLRIGType = new CardDataLRIGType();
    private CardConst.CardLRIGTeam lrigTeam;
    private final CardDataImageSet imageSets = new CardDataImageSet();
    private List<String> linkedImageSets;
    private int cardFlags;
    private int useTiming;

    private RestrictType banlistRestriction = RestrictType.NONE;
    private final List<Card> banlistSimultaneousList = new ArrayList<>();
    private SpecialRestrict specialRestriction;
    private String releaseDate;
    private Set<CardConst.PlayFormat> playFormats;

    private CardConst.CardFace cardFace = CardConst.CardFace.FRONT;
    private String doubleFacedCardPairImageSetHint;

    /**
     * Constructor of an empty template: colorless, no SIGNI class, LRIG type or cost, level and power 0,
     * allowed in every play format.
     */
    public Card() { }

    //region Template setters

    /**
     * Sets the image sets of the card, primary first.
     * @param imageSets The image set codes
     */
    protected void setImageSets(String... imageSets) {
        this.imageSets.set(imageSets);
    }

    /**
     * Sets the name of the card in a language.
     * @param language The language code, e.g. "jp" or "en"
     * @param name The name
     */
    protected void setName(String language, String name) {
        names.put(language, name);
    }

    /**
     * Sets the card text in a language, in the game's description markup.
     * @param language The language code, e.g. "jp" or "en"
     * @param description The card text
     */
    protected void setDescription(String language, String description) {
        descriptions.put(language, description);
    }

    /**
     * Sets the card type.
     * @param type The card type
     */
    protected void setType(CardConst.CardType type) {
        this.type = type;
    }

    /**
     * Sets the card color(s).
     * @param colors The colors
     */
    protected void setColor(CardConst.CardColor... colors) {
        color.set(colors);
    }

    /**
     * Sets the play costs, one string per alternative: a color's short label per ener ({@link Cost}), "C" per coin.
     * @param costStrings The cost strings
     */
    protected void setCost(String... costStrings) {
        cost.set(costStrings);
    }

    /**
     * Sets the level.
     * @param level The level
     */
    protected void setLevel(int level) {
        this.level = level;
    }

    /**
     * Sets the power.
     * @param power The power
     */
    protected void setPower(double power) {
        this.power = power;
    }

    /**
     * Sets the limit of an LRIG, or the limit a SIGNI takes when it is not its level.
     * @param limit The limit
     */
    protected void setLimit(double limit) {
        this.limit = limit;
    }

    /**
     * Sets the LRIG type(s).
     * @param types The LRIG types
     */
    protected void setLRIGType(CardConst.CardLRIGType... types) {
        dataLRIGType.set(types);
    }

    /**
     * Sets the SIGNI class(es).
     * @param classes The SIGNI classes
     */
    protected void setSIGNIClass(CardDataSIGNIClass.CardSIGNIClassValue... classes) {
        dataSIGNIClass.set(classes);
    }

    /**
     * Sets the card flags.
     * @param flags A bitmask of {@link CardConst.CardFlag} values
     */
    protected void setCardFlags(int flags) {
        this.cardFlags = flags;
    }

    //endregion

    //region Template getters

    /**
     * Returns the name in the game language, otherwise the original name.
     * @return The name
     */
    public String getName() {
        String name = getTranslatedName();
        return !name.isEmpty() ? name : getOriginalName();
    }

    /**
     * Returns the original name: the Japanese name, otherwise the name set first.
     * @return The name, empty if none
     */
    public String getOriginalName() {
        return getTextOriginal(names);
    }

    /**
     * Returns the name in the game language.
     * @return The name, empty if there is none in that language
     */
    public String getTranslatedName() {
        return names.getOrDefault(Settings.INSTANCE.getGameLanguage(), "");
    }

    /**
     * Returns the other names the card can be searched by.
     * @return The names, empty if none
     */
    public String getAltNames() {
        return altNames;
    }

    /**
     * Returns the card text in the game language, otherwise the original text.
     * @return The card text, empty if none
     */
    public String getDescription() {
        String description = descriptions.get(Settings.INSTANCE.getGameLanguage());
        return description != null ? description : getTextOriginal(descriptions);
    }

    /**
     * Returns the card type.
     * @return The card type
     */
    public CardConst.CardType getType() { return type; }

    /**
     * Returns the printed color(s).
     * @return The colors
     */
    public CardDataColor getColor() { return color; }

    /**
     * Returns the printed LRIG type(s).
     * @return The LRIG types
     */
    public CardDataLRIGType getLRIGType() { return dataLRIGType; }

    /**
     * Returns the printed SIGNI class(es).
     * @return The SIGNI classes
     */
    public CardDataSIGNIClass getSIGNIClass() { return dataSIGNIClass; }

    /**
     * Returns the LRIG team.
     * @return The team, null if the card has none
     */
    public CardConst.CardLRIGTeam getLRIGTeam() { return lrigTeam; }

    /**
     * Returns the printed level.
     * @return The level
     */
    public int getLevel() { return level; }

    /**
     * Returns the printed limit.
     * @return The limit
     */
    public double getLimit() { return limit; }

    /**
     * Returns the printed power.
     * @return The power
     */
    public Double getPower() { return power; }

    /**
     * Returns the coins gained when the LRIG is grown or revealed.
     * @return The coins
     */
    public int getCoins() { return coins; }

    /**
     * Returns the printed play costs.
     * @return The cost strings
     */
    public CardDataCost getCost() { return cost; }

    /**
     * Converts the play costs to cost lists, new ones on every call.
     * @return The cost lists
     */
    public List<AbilityCostList> getCostAsDataCostLists() {
        return cost.exportAsCostListsDataArray();
    }

    /**
     * Returns the card flags.
     * @return A bitmask of {@link CardConst.CardFlag} values
     */
    public int getCardFlags() { return cardFlags; }

    /**
     * Returns the use timing.
     * @return A bitmask of {@link CardConst.UseTiming} values
     */
    public int getUseTiming() { return useTiming; }

    /**
     * Returns whether the card has guard.
     * @return true if so
     */
    public boolean canGuard() { return (cardFlags & CardConst.CardFlag.GUARD) != 0; }

    /**
     * Returns whether the card has a life burst.
     * @return true if so
     */
    public boolean hasLifeBurst() { return (cardFlags & CardConst.CardFlag.LIFEBURST) != 0; }

    /**
     * Returns whether the card is a craft.
     * @return true if so
     */
    public boolean isCraft() { return (cardFlags & CardConst.CardFlag.CRAFT) != 0; }

    /**
     * Returns whether the art of an image set of this card is landscape.
     * @param imageSet The image set
     * @return true if landscape
     */
    public boolean isInHorizontalOrientation(String imageSet) {
        return isInHorizontalOrientation(CardLoader.getImageSetMaskType(imageSet));
    }

    /**
     * Returns whether the art of an image set with the given mask type is landscape.
     * @param maskType The mask type of the image set
     * @return true if landscape
     */
    public boolean isInHorizontalOrientation(CardDataImageSet.MaskType maskType) {
        return maskType != CardDataImageSet.MaskType.VERTICAL_IGNORE && CardConst.CardType.isCardInHorizontalOrientation(type);
    }

    /**
     * Returns the face of a double-faced card.
     * @return The face, FRONT for single-faced cards
     */
    public CardConst.CardFace getCardFace() {
        return cardFace;
    }

    /**
     * Returns the other face of a double-faced card.
     * @return The card of the other face, null for single-faced cards
     */
    public Card getDoubleFacedCardPairObject() {
        return doubleFacedCardPairImageSetHint != null ? CardLoader.getCardByImageSet(doubleFacedCardPairImageSetHint) : null;
    }

    /**
     * Returns the image set of the other face named by this face.
     * @return The image set, null if this card does not name another face
     */
    public String getDoubleFacedCardPairImageSetHint() { return doubleFacedCardPairImageSetHint; }

    /**
     * Returns the image sets of related cards (tokens etc.).
     * @return The image sets, null if none
     */
    public List<String> getLinkedImageSets() { return linkedImageSets; }

    /**
     * Returns the restriction of the card in decks.
     * @return The restriction, {@link RestrictType#NONE} by default
     */
    public RestrictType getBanlistRestriction() { return banlistRestriction; }

    /**
     * Sets the restriction of the card in decks.
     * @param type The restriction
     */
    public void setBanlistRestriction(RestrictType type) { banlistRestriction = type; }

    /**
     * Returns the cards that may not be in the same deck as this one.
     * @return The cards
     */
    public List<Card> getBanlistSimultaneousList() { return banlistSimultaneousList; }

    /**
     * Returns the number of cards that may not be in the same deck as this one.
     * @return The number of cards
     */
    public int getBanlistSimultaneousNum() { return banlistSimultaneousList.size(); }

    /**
     * Adds a card that may not be in the same deck as this one.
     * @param other The card
     */
    public void addBanlistSimultaneousCard(Card other) {
        if (!banlistSimultaneousList.contains(other)) {
            banlistSimultaneousList.add(other);
        }
    }

    /**
     * Returns the release date of an unreleased card.
     * @return The date, null if the card is released
     */
    public String getReleaseDate() { return releaseDate; }

    /**
     * Sets the release date of an unreleased card.
     * @param date The date
     */
    public void setReleaseDate(String date) { releaseDate = date; }

    /**
     * Returns the special deck restriction of the card.
     * @return The restriction, null if none
     */
    public SpecialRestrict getSpecialRestriction() { return specialRestriction; }

    /**
     * Returns whether the card may be played in a play format.
     * @param format The play format
     * @return true if allowed
     */
    public boolean isAllowedInPlayFormat(CardConst.PlayFormat format) {
        return playFormats == null || playFormats.contains(format);
    }

    /**
     * Returns the image sets of the card.
     * @return The image sets
     */
    public CardDataImageSet getImageSets() { return imageSets; }

    /**
     * Creates the state of a copy of this card in the current game.
     * @param idCard The card id (positive for the host's cards, negative for the guest's)
     * @return The new instance; its abilities are made by {@link IndexedInstance#initCardAbilities()}
     */
    public IndexedInstance newIndexedInstance(int idCard) {
        return new IndexedInstance(idCard);
    }

    //endregion

    private static String getTextOriginal(Map<String, String> texts) {
        String text = texts.get(LANGUAGE_ORIGINAL);
        return text != null ? text : texts.values().stream().findFirst().orElse("");
    }

    /**
     * The card types of a card instance.
     */
    public static class CardDataType extends ModifiableList<CardConst.CardType> implements CardData<CardConst.CardType> {

        /**
         * Constructor
         * @param type The printed card type
         */
        public CardDataType(CardConst.CardType type) {
            super(type != null ? List.of(type) : List.of());
        }

        /**
         * Returns the first card type
         * @return The card type, null if there is none
         */
        @Override
        public CardConst.CardType getPrimaryValue() {
            List<CardConst.CardType> types = getValue();
            return !types.isEmpty() ? types.getFirst() : null;
        }
    }

    /**
     * The state of one copy of the card in a game: modifiable copies of the template values, the abilities and their
     * descriptions, state and attack modifier flags, rule checks and the current owner.
     * <p>
     * Card definitions with abilities subclass it and register them in {@link #initAbilities()}; the ability code
     * uses the helpers of {@link CardAbilities}.
     */
    public class IndexedInstance extends CardAbilities implements Disposable {

        private final int idCard;
        private int instanceId;
        private CardIndex cardIndex;
        private final List<Consumer<Integer>> handlersOnInstanceIdUpdated = new ArrayList<>();

        private final CardDataType dataType;
        private final CardDataLRIGType dataLRIGType;
        private final CardDataSIGNIClass dataSIGNIClass;
        private final CardDataColor dataColor;
        private final ModifiableString name;
        private final ModifiableInteger level;
        private final ModifiableDouble power;
        private final ModifiableDouble limit;
        private final List<AbilityCostList> dataCostLists;
        private final ModifiableFlag flagsCardState;
        private final ModifiableFlag flagsAttackModifier;
        private final ModifiableFlag flagsUseTiming;
        private String originalImageSet;

        private final List<Ability> abilities = new ArrayList<>();
        private int totalBaseAbilities;
        private final Set<Ability> abilitiesToClear = new LinkedHashSet<>();
        private final List<String> abilityDescriptions = new ArrayList<>();
        private String initialExtraDescription;

        private final CardRuleCheckRegistry registryRC = new CardRuleCheckRegistry();

        private UseCondition useCondition;
        private UseCondition.UseConditionActionHandler handlerUseConditionAction;
        private EnerCost.ColorPayFilter costColorPayFilter;

        /**
         * Constructor: the values start from the template's.
         * @param idCard The card id
         */
        protected IndexedInstance(int idCard) {
            this.idCard = idCard;
            this.instanceId = LAST_INSTANCE_ID.incrementAndGet();

            dataType = new CardDataType(type);
            dataLRIGType = new CardDataLRIGType(Card.this.dataLRIGType);
            dataSIGNIClass = new CardDataSIGNIClass(Card.this.dataSIGNIClass);
            dataColor = new CardDataColor(color);
            name = new ModifiableString(getOriginalName());
            level = new ModifiableInteger(Card.this.level);
            power = new ModifiableDouble(Card.this.power);
            limit = new ModifiableDouble(Card.this.limit);
            dataCostLists = getCostAsDataCostLists();
            flagsCardState = new ModifiableFlag(cardFlags);
            flagsAttackModifier = new ModifiableFlag(GameConst.AttackModifierFlag.DEFAULT);
            flagsUseTiming = new ModifiableFlag(useTiming);
        }

        //region Lifecycle and identity

        /**
         * Registers the abilities of the card with {@link #registerAbility(Ability)}. Card definitions override it;
         * the base card has none.
         */
        protected void initAbilities() { }

        /**
         * Makes the card's own abilities, assigns their descriptions and initializes them. Abilities made before are
         * disposed, so a second call rebuilds them for the card index the instance is bound to now.
         */
        public void initCardAbilities() {
            abilities.forEach(Ability::dispose);
            abilities.clear();
            abilitiesToClear.clear();
            abilityDescriptions.clear();
            initialExtraDescription = null;

            initAbilities();
            totalBaseAbilities = abilities.size();

            final CardIndex cardIndexSource = getCardIndex();
            if (cardIndexSource != null) {
                dataCostLists.forEach(costList -> costList.setSourceCardIndex(cardIndexSource));

                // Bound to a temporary index during a transform: descriptions are assigned on the next call
                if (cardIndexSource.getIndexedInstance() == this) {
                    DescriptionParser.assignCardAbilityDescriptions(cardIndexSource);
                }
            }

            for (Ability ability : List.copyOf(abilities)) {
                ability.onAbilityInit();
            }
        }

        /**
         * Adds an ability to the card. Called from {@link #initAbilities()} for the card's own abilities, and by the
         * handlers of gained abilities.
         * @param ability The ability
         * @return The same ability
         */
        public <T extends Ability> T registerAbility(T ability) {
            ability.setAbilityId(abilities.size());
            ability.setSourceCardId(idCard);
            abilities.add(ability);
            return ability;
        }

        @Override
        protected CardIndex getCardIndex() {
            if (cardIndex == null && Game.getCurrentGame() != null) {
                cardIndex = Game.getCurrentGame().getIndexRegistry().getIndex(idCard);
            }
            return cardIndex;
        }

        /**
         * Looks up the card index of this instance again, after its id was given to another card index.
         */
        public void updateCardIndex() {
            cardIndex = null;
            getCardIndex();
        }

        /**
         * Returns the id of this game object, which changes whenever the card becomes a new object.
         * @return The instance id
         */
        public int getInstanceId() { return instanceId; }

        /**
         * Gives the instance a new id and calls the handlers set with {@link #setOnInstanceIdUpdated(Consumer)}.
         */
        public void updateInstanceId() {
            final int oldInstanceId = instanceId;
            instanceId = LAST_INSTANCE_ID.incrementAndGet();
            List.copyOf(handlersOnInstanceIdUpdated).forEach(handler -> handler.accept(oldInstanceId));
        }

        /**
         * Adds a handler called with the old instance id when the id changes.
         * @param handler The handler
         */
        public void setOnInstanceIdUpdated(Consumer<Integer> handler) {
            handlersOnInstanceIdUpdated.add(handler);
        }

        @Override
        public void dispose() {
            abilities.forEach(Ability::dispose);
            abilities.clear();
            abilitiesToClear.clear();
            abilityDescriptions.clear();
            handlersOnInstanceIdUpdated.clear();
            registryRC.dispose();
            cardIndex = null;
        }

        //endregion

        //region Owner and current card data

        /**
         * Returns the player who controls the card: its owner, or the opponent while the card is stolen.
         * @return The current owner
         */
        @Override
        public Game.GamePlayerRole getCurrentOwner() {
            final Game.GamePlayerRole owner = CardIndex.getOriginalOwner(idCard);
            return isState(GameConst.CardStateFlag.STOLEN) ? Game.GamePlayerRole.getOpponentRole(owner) : owner;
        }

        /**
         * Returns the opponent of the card's current owner.
         * @return The opponent
         */
        public Game.GamePlayerRole getOpponent() {
            return Game.GamePlayerRole.getOpponentRole(getCurrentOwner());
        }

        /**
         * Returns the card types of this copy.
         * @return The card types
         */
        public CardDataType getCardType() { return dataType; }

        /**
         * Returns the LRIG types of this copy.
         * @return The LRIG types
         */
        public CardDataLRIGType getLRIGType() { return dataLRIGType; }

        /**
         * Returns the SIGNI classes of this copy.
         * @return The SIGNI classes
         */
        public CardDataSIGNIClass getSIGNIClass() { return dataSIGNIClass; }

        /**
         * Returns the colors of this copy.
         * @return The colors
         */
        public CardDataColor getColor() { return dataColor; }

        /**
         * Returns the name, based on the original name; names given by abilities are added to it.
         * @return The name
         */
        public ModifiableString getName() { return name; }

        /**
         * Returns the level of this copy.
         * @return The level
         */
        public ModifiableInteger getLevel() { return level; }

        /**
         * Returns the power of this copy.
         * @return The power
         */
        public ModifiableDouble getPower() { return power; }

        /**
         * Returns the limit of this copy.
         * @return The limit
         */
        public ModifiableDouble getLimit() { return limit; }

        /**
         * Returns the play costs of this copy, which cost modifiers change in place.
         * @return The cost lists
         */
        public List<AbilityCostList> getCost() { return dataCostLists; }

        /**
         * Returns the state flags, a bitmask of {@link GameConst.CardStateFlag} values starting from the card flags.
         * @return The state flags
         */
        public ModifiableFlag getCardStateFlags() { return flagsCardState; }

        /**
         * Returns the attack modifier flags, a bitmask of {@link GameConst.AttackModifierFlag} values.
         * @return The attack modifier flags
         */
        public ModifiableFlag getAttackModifierFlags() { return flagsAttackModifier; }

        /**
         * Returns the use timing flags, a bitmask of {@link CardConst.UseTiming} values.
         * @return The use timing flags
         */
        public ModifiableFlag getUseTimingFlags() { return flagsUseTiming; }

        /**
         * Returns whether any of the given state flags is set.
         * @param flags A bitmask of {@link GameConst.CardStateFlag} values
         * @return true if any is set
         */
        public boolean isState(int flags) {
            return (flagsCardState.getValue() & flags) != 0;
        }

        /**
         * Returns whether any of the given attack modifiers is set.
         * @param flag A bitmask of {@link GameConst.AttackModifierFlag} values
         * @return true if any is set
         */
        public boolean hasAttackModifier(int flag) {
            return (flagsAttackModifier.getValue() & flag) != 0;
        }

        /**
         * Returns whether the SIGNI is crossed on either side.
         * @return true if crossed
         */
        public boolean isCrossed() {
            return isState(GameConst.CardStateFlag.CROSSED_LEFT | GameConst.CardStateFlag.CROSSED_RIGHT);
        }

        /**
         * Returns whether the card's owner has a bond with this card, which bonded abilities need.
         * @return true if bonded
         */
        public boolean hasActiveBond() {
            return getPlayerField(getCurrentOwner()).getData().hasStudentBond(imageSets.getPrimaryImageSet());
        }

        /**
         * Returns the image set the card had before it was transformed.
         * @return The image set, null if not transformed
         */
        public String getOriginalImageSet() { return originalImageSet; }

        /**
         * Sets the image set the card had before it was transformed.
         * @param imageSet The image set, null when the transform ends
         */
        public void setOriginalImageSet(String imageSet) { originalImageSet = imageSet; }

        /**
         * Resets the card's values to the template's and its abilities' flags, unless the card keeps its stats.
         * The flags of {@link GameConst.CardStateFlag#MASK_RETAIN_FLAGS} are kept.
         */
        public void resetStats() {
            resetStats(false);
        }

        /**
         * Resets the card's values to the template's and its abilities' flags.
         * @param force true to reset even a card that keeps its stats, and all its state flags
         */
        public void resetStats(boolean force) {
            if (!force && isState(GameConst.CardStateFlag.DONT_RESET_STATS)) {
                return;
            }

            final int flagsRetained = force ? 0 : flagsCardState.getValue() & GameConst.CardStateFlag.MASK_RETAIN_FLAGS;

            dataType.resetValue();
            dataLRIGType.resetValue();
            dataSIGNIClass.resetValue();
            dataColor.resetValue();
            name.resetValue();
            level.resetValue();
            power.resetValue();
            limit.resetValue();
            flagsAttackModifier.resetValue();
            flagsUseTiming.resetValue();
            flagsCardState.resetValue();
            if (flagsRetained != 0) {
                flagsCardState.addValue(flagsRetained);
            }

            resetAbilityFlags();
        }

        /**
         * Resets the flags of the card's abilities.
         */
        public void resetAbilityFlags() {
            for (Ability ability : List.copyOf(abilities)) {
                ability.resetFlags();
            }
        }

        //endregion

        //region Abilities

        /**
         * Returns the abilities: the card's own first, then gained and copied ones.
         * @return The abilities
         */
        public List<Ability> getAbilityList() { return abilities; }

        /**
         * Returns the number of the card's own abilities.
         * @return The number of abilities
         */
        public int getTotalBaseAbilities() { return totalBaseAbilities; }

        /**
         * Returns whether the card has no working ability.
         * @return true if all abilities are disabled, or there are none
         */
        public boolean hasNoAbilities() {
            return abilities.stream().allMatch(Ability::isDisabled);
        }

        /**
         * Returns the description of each own ability, by ability id.
         * @return The mutable list of descriptions
         */
        public List<String> getAbilityDescriptionsList() { return abilityDescriptions; }

        /**
         * Returns the card text before the first ability.
         * @return The text, null if none
         */
        public String getInitialExtraDescription() { return initialExtraDescription; }

        /**
         * Sets the card text before the first ability.
         * @param text The text
         */
        public void setInitialExtraDescription(String text) { initialExtraDescription = text; }

        /**
         * Returns the life burst ability of the card.
         * @return The ability, empty if none
         */
        public Optional<LifeBurstAbility> findLifeBurstAbility() {
            return abilities.stream()
                    .filter(LifeBurstAbility.class::isInstance)
                    .findFirst()
                    .map(LifeBurstAbility.class::cast);
        }

        /**
         * Gives this card a copy of one of another card's own abilities. The copy is made from a new instance of the
         * other card that acts as this card.
         * @param source The ability to copy
         * @return The copy, or null if the ability cannot be copied
         */
        public Ability copyAbility(Ability source) {
            final CardIndex cardIndexSource = source.getSourceCardIndex();
            if (cardIndexSource == null || cardIndexSource.getIndexedInstance() == null
                    || source.getAbilityId() >= cardIndexSource.getIndexedInstance().getTotalBaseAbilities()) {
                return null;
            }

            final IndexedInstance instanceDonor = cardIndexSource.getCardReference().newIndexedInstance(idCard);
            instanceDonor.initAbilities();
            if (source.getAbilityId() >= instanceDonor.abilities.size()) {
                instanceDonor.dispose();
                return null;
            }

            final Ability abilityCopy = instanceDonor.abilities.remove(source.getAbilityId());
            instanceDonor.dispose();

            registerAbility(abilityCopy);
            abilityCopy.setSourceAttachAbility(source);
            abilityCopy.getFlags().addValue(Ability.AbilityFlag.COPIED);
            abilityCopy.onAbilityInit();
            return abilityCopy;
        }

        /**
         * Removes an ability at once.
         * @param ability The ability
         */
        public void removeAbility(Ability ability) {
            if (abilities.remove(ability)) {
                abilitiesToClear.remove(ability);
                ability.dispose();
            }
        }

        /**
         * Disables an ability and marks it for removal by {@link #clearAbilitySafe(Ability)} or
         * {@link #clearAllAbilitiesSafe()}, for when the ability list may be iterated.
         * @param ability The ability
         */
        public void removeAbilitySafe(Ability ability) {
            if (abilities.contains(ability) && abilitiesToClear.add(ability)) {
                ability.disable();
            }
        }

        /**
         * Removes an ability marked by {@link #removeAbilitySafe(Ability)}.
         * @param ability The ability
         */
        public void clearAbilitySafe(Ability ability) {
            if (abilitiesToClear.contains(ability)) {
                removeAbility(ability);
            }
        }

        /**
         * Removes all abilities marked by {@link #removeAbilitySafe(Ability)}.
         */
        public void clearAllAbilitiesSafe() {
            List.copyOf(abilitiesToClear).forEach(this::removeAbility);
        }

        /**
         * Returns the rule checks of this copy.
         * @return The rule check registry
         */
        public CardRuleCheckRegistry getRCRegistry() { return registryRC; }

        /**
         * Returns the requirements for using the card (rise, resona, grow...).
         * @return The use condition, null if none
         */
        public UseCondition getUseCondition() { return useCondition; }

        /**
         * Returns the extra action a grow condition needs.
         * @return The handler, null if none
         */
        public UseCondition.UseConditionActionHandler getUseConditionActionHandler() { return handlerUseConditionAction; }

        /**
         * Returns which colors each ener may pay for this card's costs.
         * @return The filter, null if ener pays only its own colors
         */
        public EnerCost.ColorPayFilter getCostColorPayFilter() { return costColorPayFilter; }

        //endregion

        //region Queries

        /**
         * Returns the number of cards of an under type under this card.
         * @param type The under type
         * @return The number of cards
         */
        public int getCardsUnderCount(GameConst.CardUnderType type) {
            return countCardsUnder(cardIndexUnder -> cardIndexUnder.getUnderType() == type);
        }

        /**
         * Returns the number of cards of an under category under this card.
         * @param category The under category
         * @return The number of cards
         */
        public int getCardsUnderCount(GameConst.CardUnderCategory category) {
            return countCardsUnder(cardIndexUnder -> cardIndexUnder.getUnderType().underCategory == category);
        }

        /**
         * Returns the number of cards under this card with any of the under type flags.
         * @param flagsUnderType A bitmask of {@link GameConst.CardUnderType#flags}
         * @return The number of cards
         */
        public int getCardsUnderCount(int flagsUnderType) {
            return countCardsUnder(cardIndexUnder -> (cardIndexUnder.getUnderType().flags & flagsUnderType) != 0);
        }

        /**
         * Returns whether the zone of this card holds a zone object of a type.
         * @param type The under type of the zone object
         * @return true if it does
         */
        public boolean hasZoneObject(GameConst.CardUnderType type) {
            final CardIndex cardIndexSelf = getCardIndex();
            return cardIndexSelf != null && cardIndexSelf.getZoneByLocation() instanceof FieldStackZone zone && zone.hasZoneObject(type);
        }

        /**
         * Returns whether another card has the same current owner as this card.
         * @param other The other card
         * @return true if so
         */
        public boolean isOwnCard(CardIndex other) {
            return other.getCurrentOwnerSafe() == getCurrentOwner();
        }

        /**
         * Returns whether a player may play this card now.
         * @param role The player
         * @return true if playable
         */
        public boolean isPlayable(Game.GamePlayerRole role) {
            return UtilCardPlayableControl.isPlayable(role, getCardIndex(), EffectBucket.getCurrentResolvingAbility()) == UtilCardPlayableControl.PlayableResult.OK;
        }

        /**
         * Returns whether this SIGNI may be put on the field in place of a SIGNI on the field.
         * @param replaced The SIGNI that leaves its zone
         * @param source The ability that puts this card on the field
         * @return true if it may
         */
        public boolean isPlayableAs(CardIndex replaced, Ability source) {
            final CardIndex cardIndexSelf = getCardIndex();
            if (replaced == null || cardIndexSelf == null || !CardConst.CardType.isSIGNI(type)
                    || GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(replaced.getLocation()) == null) {
                return false;
            }

            final Game.GamePlayerRole role = replaced.getCurrentOwnerSafe();
            final CardIndex cardIndexLRIG = getLRIG(role);
            if (cardIndexLRIG == null) {
                return false;
            }
            final IndexedInstance instanceLRIG = cardIndexLRIG.getIndexedInstance();

            return dataLRIGType.matches(instanceLRIG.getLRIGType())
                    && registryRC.getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_PUT_ON_FIELD).check(cardIndexSelf, source) != RuleCheck.RuleCheckState.BLOCK
                    && level.getValue() <= instanceLRIG.getLevel().getValue()
                    && getPlayerField(role).getSIGNILimitSum() - replaced.getSIGNILimitConsumption() + cardIndexSelf.getSIGNILimitConsumption() <= instanceLRIG.getLimit().getValue()
                    && UtilCardPlayableControl.isZoneAvailable(role, cardIndexSelf, source, replaced.getLocation());
        }

        /**
         * Returns whether the level is in a range, also through the levels that abilities let this card have for
         * the source ability.
         * @param source The ability asking
         * @param min The minimum level
         * @param max The maximum level
         * @return true if in range
         */
        public boolean matchesLevelByRef(Ability source, int min, int max) {
            return matchesByRef(level, source, levelOption -> levelOption >= min && levelOption <= max);
        }

        /**
         * Returns whether the card has any of the types, also through the types that abilities let this card have for
         * the source ability.
         * @param source The ability asking
         * @param types The card types
         * @return true if it has one
         */
        public boolean matchesTypeByRef(Ability source, CardConst.CardType... types) {
            final List<CardConst.CardType> listTypes = List.of(types);
            return matchesByRef(dataType, source, typesOption -> typesOption.stream().anyMatch(listTypes::contains));
        }

        /**
         * Returns whether the card has a name: its own, or one of the names abilities gave it.
         * @param nameToMatch The name
         * @return true if it has it
         */
        public boolean matchesName(String nameToMatch) {
            final List<String> namesAdded = new ArrayList<>();
            final List<String> namesRemoved = new ArrayList<>();
            for (ModifiableVariable.ModifiableValueReference<String> value : name.getAddedValuesSnapshot()) {
                if (value.value().startsWith("*")) namesRemoved.add(value.value().substring(1));
                else namesAdded.add(value.value());
            }

            return !namesRemoved.contains(nameToMatch) && (name.getBaseValue().equals(nameToMatch) || namesAdded.contains(nameToMatch));
        }

        /**
         * Returns whether the LRIGs of the card's owner form a team: all three belong to it (to any one team for
         * {@link CardConst.CardLRIGTeam#ANY_TEAM}).
         * @param team The team
         * @return true if they do
         */
        public boolean isLRIGTeam(CardConst.CardLRIGTeam team) {
            final DataTable<CardIndex> data = getLRIGs(getCurrentOwner());
            if (data.size() < 3) {
                return false;
            }

            final CardConst.CardLRIGTeam teamRequired = team == CardConst.CardLRIGTeam.ANY_TEAM ? data.get().getCardReference().getLRIGTeam() : team;
            return teamRequired != null && data.stream().allMatch(cardIndex -> cardIndex.getCardReference().getLRIGTeam() == teamRequired);
        }

        /**
         * Returns the SIGNI facing this SIGNI.
         * @return The opponent's SIGNI in the opposite zone, null if none
         */
        public CardIndex getOppositeSIGNI() {
            final CardIndex cardIndexSelf = getCardIndex();
            final GameConst.SIGNIZonePosition position = cardIndexSelf != null ?
                    GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(cardIndexSelf.getLocation()) : null;
            if (position == null) {
                return null;
            }

            final ZoneSIGNI zoneOpposite = getPlayerField(getOpponent()).getSIGNIZone(GameConst.SIGNIZonePosition.getOppositeSIGNIPosition(position));
            return FieldZone.isOccupied(zoneOpposite) ? zoneOpposite.getTopCard().getCardIndex() : null;
        }

        //endregion

        private int countCardsUnder(Predicate<CardIndex> matches) {
            final CardIndex cardIndexSelf = getCardIndex();
            if (cardIndexSelf == null || !(GameConst.CardLocation.isSIGNI(cardIndexSelf.getLocation()) || GameConst.CardLocation.isLRIG(cardIndexSelf.getLocation()))) {
                return 0;
            }

            final Zone zone = cardIndexSelf.getZoneByLocation();
            if (zone == null) {
                return 0;
            }

            int count = 0;
            for (Card3D card3D : zone.getZoneCardList()) {
                final CardIndex cardIndexUnder = card3D.getCardIndex();
                if (cardIndexUnder != cardIndexSelf && cardIndexUnder.getUnderType() != null
                        && cardIndexUnder.getUnderType() != GameConst.CardUnderType.NONE && matches.test(cardIndexUnder)) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Checks the value of a variable against a condition, honoring the values by reference whose condition holds for
         * the source ability: any matching option matches, and a {@code REPLACE_DEFAULT} option hides the value itself.
         */
        private <T, V, M extends ModifiableVariable<T, V, M>> boolean matchesByRef(ModifiableVariable<T, V, M> mod, Ability source,
                                                                                  Predicate<V> matches) {
            boolean isValueReplaced = false;
            for (ValueByReference<V> valueByRef : mod.getDataByReferenceValues()) {
                if (!valueByRef.getCondition(getCardIndex(), source)) {
                    continue;
                }
                if (valueByRef.getOptions().getList().stream().anyMatch(matches)) {
                    return true;
                }
                if (valueByRef.getOptions().getOptionType() == ValueByReferenceOptions.OptionType.REPLACE_DEFAULT) {
                    isValueReplaced = true;
                }
            }
            return !isValueReplaced && matches.test(mod.getValue());
        }
    }
}

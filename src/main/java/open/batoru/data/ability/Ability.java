/*
 * Holds the definition and runtime state of one card ability: its condition, cost lists and
 * effect, the event, locations and under-type flags where it is active, a use limit, and a flag
 * set for muted, disabled, cancelled and transient-card states. Definition setters fill these
 * fields first. onAbilityInit then stores the flags set so far in flagsDefault and caches the
 * description text, and resetFlags later rebuilds the flags from that stored value. When the
 * ability enters an effect bucket, onAbilityAddedToBucket marks it activated and spends a use;
 * resolveEffect runs the effect, and onAbilityEnd clears target highlights and runs a one-shot
 * hook. Enable and disable calls notify registered handlers through FX.run, and chrono records
 * added to the current game's scheduler undo timed mutes, timed disables and per-turn uses. The
 * source card index is looked up lazily from the game's index registry and is dropped whenever the
 * source card id changes.
 */
package open.batoru.data.ability;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import open.batoru.catalog.description.CoinCostDescriptionModifier;
import open.batoru.catalog.description.DescriptionParser;
import open.batoru.catalog.description.EnerCostDescriptionModifier;
import open.batoru.core.Deck.DeckType;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.ChronoRecordScheduler.ChronoRecord;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameConst.CardLocation;
import open.batoru.core.gameplay.GameConst.CardStateFlag;
import open.batoru.core.gameplay.GameConst.CardUnderCategory;
import open.batoru.core.gameplay.GameConst.CardUnderType;
import open.batoru.core.gameplay.GameConst.GameEventId;
import open.batoru.core.gameplay.actions.ActionEffectActivateResolve;
import open.batoru.core.gameplay.actions.ActionPayCost;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.CardConst.CardType;
import open.batoru.data.DataTable;
import open.batoru.data.ModifiableFlag;
import open.batoru.data.ModifiableInteger;
import open.batoru.data.ModifiableVariable.ModifiableValueReference;
import open.batoru.data.ability.AbilityCondition.ConditionState;
import open.batoru.data.ability.AbilityConst.UseLimit;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.AbilityCost.Payable;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.data.ability.stock.StockAbility;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.CardMeshPlane;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.game._3d.textures.UtilTextureLayer.TextureType;
import open.batoru.ui.FX;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;

/*
 * A general ability class.
 */
public abstract class Ability implements Disposable {

    /**
     * The card id is the key getSourceCardIndex uses to look up the index in the current game's
     * index registry.
     */
    private int abilityId, sourceCardId;
    private String abilityName;
    /**
     * Lazily filled cache of the source card index; setSourceCardId and dispose set it back to
     * null, so the next getter call looks it up again.
     */
    private CardIndex sourceCardIndex;
    
    private StockAbility sourceStockAbility;
    /**
     * Ability this one was attached from, if any; getRootSourceAttachAbility follows this chain
     * upward, and precacheAbilityInfo uses it to choose between the full and the nested
     * description.
     */
    private Ability sourceAttachAbility;
    /**
     * When set, this replaces the source card's owner in getAbilityOwner, and isRegistered returns
     * true without checking the card's ability list.
     */
    private GamePlayerRole sourceAttachPlayerRole;
    
    /**
     * Supplies description text computed at call time; it is stored by
     * setDynamicAbilityDescription and dropped on dispose.
     */
    @FunctionalInterface public interface DynamicAbilityDescriptionHandler {
        public abstract String getDescription();
    }
    
    /**
     * Callback that receives the ability's source card index when the ability becomes enabled or
     * disabled; any number can be registered per ability.
     */
    @FunctionalInterface public interface AbilityHandler {
        public abstract void handle(CardIndex abilityCardSourceIndex);
    }
    
    /**
     * No-argument hook run inside onAbilityInit, after flagsDefault is captured and before the
     * description is cached.
     */
    @FunctionalInterface public interface OnAbilityInitHandler {
        public abstract void handle();
    }
    
    /**
     * Bit flags combined in the flags field; each constant is a distinct single bit, so each state
     * can be tested on its own with a bitwise AND.
     */
    public static class AbilityFlag {
        public static final int NONE                                = 0x0000;
        
        /**
         * setEffect adds this bit when given a no-source effect; setActiveEvent applies its
         * default locations only while this bit is set.
         */
        public static final int SELF_SOURCE_ONLY                    = 0x0001;
        
        public static final int IGNORE_DISABLE                      = 0x0002;
        /**
         * IGNORE_LOCATION skips the location half of isInActiveLocation, and IGNORE_UNDER_FLAGS
         * skips the under-type half.
         */
        public static final int IGNORE_LOCATION                     = 0x0004;
        public static final int IGNORE_UNDER_FLAGS                  = 0x0008;
        /**
         * For a persist-transient source card, resetFlags can carry these three states across a
         * reset: MUTED and DISABLED only when RETAIN_DISABLED_WHILE_TRANSIENT is set, CANCELLED in
         * every case.
         */
        public static final int MUTED                               = 0x0020;
        public static final int DISABLED                            = 0x0040;
        public static final int CANCELLED                           = 0x0080;
        
        public static final int ACTIVE_ONCE_PER_EFFECT              = 0x0100;
        public static final int RESOLVE_TWICE                       = 0x0200;
        public static final int RESOLVE_BEFORE_RULE_PROC            = 0x0400;
        public static final int BONDED                              = 0x0800;
        /**
         * setRecollect adds this bit for any count, so hasRecollect can be true even when the
         * count is 0; isRecollectFulfilled returns false for a count of 0.
         */
        public static final int HAS_RECOLLECT                       = 0x1000;
        
        // TRANSIENT ability-only flags
        
        public static final int WAS_ACTIVATED_WHILE_TRANSIENT       = 0x2000;
        
        /**
         * Set by transientMute or transientDisable and consumed by the next resetFlags on a
         * persist-transient source card.
         */
        public static final int RETAIN_DISABLED_WHILE_TRANSIENT     = 0x4000;
        /**
         * Set by internalEnable in place of clearing DISABLED while the source card is
         * persist-transient; the next resetFlags then calls enable and removes this bit.
         */
        public static final int FORCE_ENABLE_AFTER_TRANSIENT        = 0x8000;
        
        public static final int CAN_USE_AS_MANUAL_ACTION            = 0x10000;
        
        // Non-configurable flags
        
        public static final int COPIED                              = 0x20000;
        /**
         * Added the first time onAbilityAddedToBucket runs. Because resetFlags rebuilds the flags
         * from flagsDefault, this bit survives a reset only if it was already present when
         * flagsDefault was captured.
         */
        public static final int ACTIVATED                           = 0x40000;
    } // End static AbilityFlag class
    
    /**
     * Description fragments of nested abilities, indexed by offset; appendNestedAbilityDescription
     * only works on an index that already exists.
     */
    private final List<String> nestedAbilityDescriptions = new ArrayList<>();
    /**
     * Offset into the nested descriptions. With -1, precacheAbilityInfo uses the full default
     * description and getNestedAbilityDescription reads entry 0.
     */
    private int abilityNestedDescriptionOffset;
    private Ability nestedAbilityDescriptionSource;
    
    /**
     * Each modifier is created on the first add and shared by later adds. numModifiedEnerCosts and
     * numModifiedCoinCosts count the adds, so a modifier is dropped only when its count returns to
     * zero.
     */
    private EnerCostDescriptionModifier enerCostDescriptionModifier;
    private CoinCostDescriptionModifier coinCostDescriptionModifier;
    
    private int numModifiedEnerCosts, numModifiedCoinCosts;
    
    /**
     * setOnAbilityEnabled and setOnAbilityDisabled append handlers and never replace them;
     * notification runs every handler in registration order.
     */
    private final List<AbilityHandler> handlersOnAbilityEnabled = new ArrayList<>();
    private final List<AbilityHandler> handlersOnAbilityDisabled = new ArrayList<>();
    private DynamicAbilityDescriptionHandler handlerDynamicDescription;
    private OnAbilityInitHandler handlerOnAbilityInit;
    /**
     * One-shot hook: onAbilityEnd runs it and then clears it, so each setOnAbilityEnd call fires
     * at most once.
     */
    private Runnable handlerOnAbilityEnd;
    
    /**
     * Starts as an always-true condition, so getConditionState works before setCondition is
     * called; dispose sets it to null.
     */
    private AbilityCondition condition = AbilityConditionWithSource.ALWAYS_TRUE;
    /**
     * Alternative cost lists; getCost and getCostPaidData pick a list by its index first, then a
     * cost inside that list.
     */
    private final List<AbilityCostList> costs = new ArrayList<>();
    /**
     * Null until setEffect is called; resolveEffect dereferences it directly.
     */
    private AbilityEffect effect;
    
    private GameEventId activeEvent;
    /**
     * Empty means the card's default expected location applies; setActiveLocation only appends, so
     * repeated calls add to the list.
     */
    private final List<CardLocation> listActiveLocations = new ArrayList<>();
    /**
     * setActiveUseTiming replaces this whole object, so changes made to the earlier object are
     * lost.
     */
    private ModifiableFlag flagsUseTiming = new ModifiableFlag(0);
    
    private CardType cutInExpectedCardType;
    /**
     * Mask of required under-type bits; shouldMatchStrictUnderType decides whether
     * isInActiveLocation needs all of these bits or any one of them.
     */
    private int flagsUnderType;
    private boolean shouldMatchStrictUnderType;
    
    /**
     * Minimum number of ARTS cards that must be in the owner's LRIG trash for
     * isRecollectFulfilled.
     */
    private int recollectCount;
    
    private ActionPayCost lastCostCallbackAction;
    private ActionEffectActivateResolve lastEffectCallbackAction;
    
    /**
     * Type of limit and remaining uses. useLimit stays null until setUseLimit; in that case
     * isUseLimited returns false and getUseLimit returns 0.
     */
    private UseLimit useLimitType;
    private ModifiableInteger useLimit;
    /**
     * Turn-end records that give spent uses back; the list is created on demand, and resetFlags
     * force-expires the records and drops the list.
     */
    private List<ChronoRecord> useLimitChronoRecords;
    
    /**
     * Filled by precacheAbilityInfo so the text, card name and image set can be read later without
     * resolving the card index again.
     */
    private String cachedAbilityDescription, cachedSourceCardName, cachedSourceCardImageSet;
    /**
     * Time in milliseconds of the last enable notification; inheritLastEnabledTimestamp uses it to
     * order a copy just before its source.
     */
    private long lastEnabledTimestamp;
    
    /**
     * Meshes that markTarget gave a target texture, kept so clearMarkedTargets can remove that
     * layer when the ability ends.
     */
    private List<CardMeshPlane> markedTargets;
    
    /**
     * Live flag set. flagsDefault holds its value as captured in onAbilityInit and is the base
     * that resetFlags restores.
     */
    private final ModifiableFlag flags = new ModifiableFlag(AbilityFlag.NONE);
    private int flagsDefault;
    
    /**
     * Changing the id drops the cached index, so the next getSourceCardIndex looks up the new
     * card.
     */
    public final void setSourceCardId(int id) {
        sourceCardId = id;
        // Remove current reference
        if (sourceCardIndex != null) sourceCardIndex = null;
    }
    public final int getSourceCardId() { return sourceCardId; }
    /**
     * Looks up and caches the index from the current game on the first call; after the field is
     * cleared, the next call looks it up again.
     */
    public final CardIndex getSourceCardIndex() {
        if (sourceCardIndex == null) {
            sourceCardIndex = Game.getCurrentGame().getIndexRegistry().getIndex(sourceCardId);
        }
        return sourceCardIndex;
    }
    
    public final void setAbilityId(int id) { abilityId = id; }
    public final int getAbilityId() { return abilityId; }
    
    public final void setSourceStockAbility(StockAbility ability) {
        sourceStockAbility = ability;
    }
    public final StockAbility getSourceStockAbility() { return sourceStockAbility; }
    
    public final void setSourceAttachAbility(Ability ability) {
        sourceAttachAbility = ability;
    }
    public final Ability getSourceAttachAbility() { return sourceAttachAbility; }
    
    public final void setSourceAttachPlayerRole(GamePlayerRole rolePlayer) {
        sourceAttachPlayerRole = rolePlayer;
    }
    public final GamePlayerRole getSourceAttachPlayerRole() { return sourceAttachPlayerRole; }
    public final GamePlayerRole getAbilityOwner() {
        return sourceAttachPlayerRole == null ? getSourceCardIndex().getCurrentOwnerSafe() : sourceAttachPlayerRole;
    }
    // Unless an attach player role is set, this is the ability's source card's current owner
    
    public void resetFlags() {
        // Rebuilds the flags from the init snapshot but keeps chosen bits for a persist-transient
        // source card. The three transient markers are checked in order, and only the first one
        // found is handled. Example: flags 0x4000 | 0x0020 | 0x0080 keep 0x0020 | 0x0080 = 0x00A0
        // through the reset.
        int flagsToRetain = AbilityFlag.NONE;
        
        if (getSourceCardIndex().getIndexedInstance() != null &&
                getSourceCardIndex().getIndexedInstance().isState(CardStateFlag.TRANSIENT_PERSIST_EFFECT)) {
            // Special handling for TRANSIENT source cards
            int inFlags = flags.getValue();
            
            // The early return leaves every other flag and the use-limit records as they are; this
            // reset only consumes the marker, so the following reset does the full work.
            if ((inFlags & AbilityFlag.WAS_ACTIVATED_WHILE_TRANSIENT) != 0) {
                // Ability was activated while the source card was transient,
                // so only this flag is removed on this reset
                flags.removeValue(AbilityFlag.WAS_ACTIVATED_WHILE_TRANSIENT);
                return;
            } else if ((inFlags & AbilityFlag.RETAIN_DISABLED_WHILE_TRANSIENT) != 0) {
                // Keep the muted and disabled states through this reset
                flags.removeValue(AbilityFlag.RETAIN_DISABLED_WHILE_TRANSIENT);
                // inFlags was read before the marker was removed, so it still holds MUTED and
                // DISABLED as they were before this reset.
                flagsToRetain |= inFlags & (AbilityFlag.MUTED | AbilityFlag.DISABLED);
                
            } else if ((inFlags & AbilityFlag.FORCE_ENABLE_AFTER_TRANSIENT) != 0) {
                // Ability was enabled while the source card was transient and,
                // on reset, should be force-enabled
                enable();
                // enable ran while this marker was still set, so internalEnable cleared DISABLED
                // without adding the marker again, and the enabled handlers could fire. The marker
                // is removed only after that call.
                flags.removeValue(AbilityFlag.FORCE_ENABLE_AFTER_TRANSIENT);
            }
            
            // On a persist-transient source card, cancellation survives the reset whichever branch
            // ran above.
            flagsToRetain |= inFlags & AbilityFlag.CANCELLED;
        }
        
        // Anything added since init, including ACTIVATED and the transient markers, is lost here
        // unless it was carried in flagsToRetain.
        flags.resetValue();
        flags.setBaseValue(flagsDefault);
        
        // flagsToRetain only holds low bits, so a value above zero means at least one bit must be
        // added back.
        if (flagsToRetain > 0x00) flags.addValue(flagsToRetain);
        
        // Also force-expires any pending turn-end use-limit records and forgets them.
        removeUseLimitChronoRecords();
    }
    
    /**
     * An offset of -1 reads entry 0; any other offset outside the list throws
     * IndexOutOfBoundsException.
     */
    public final String getNestedAbilityDescription(int nestedOffset) {
        return nestedAbilityDescriptions.get(nestedOffset != -1 ? nestedOffset : 0);
    }
    public final void addNestedAbilityDescription(String desc) {
        nestedAbilityDescriptions.add(nestedAbilityDescriptions.size(), desc);
    }
    /**
     * Concatenates the text onto entry i, which must already exist.
     */
    public final void appendNestedAbilityDescription(int i, String desc) {
        nestedAbilityDescriptions.set(i, nestedAbilityDescriptions.get(i) + desc);
    }
    public final int getTotalNestedAbilityDescriptions() {
        return nestedAbilityDescriptions.size();
    }
    public final void setNestedDescriptionOffset(int offset) {
        abilityNestedDescriptionOffset = offset;
    }
    public final int getNestedDescriptionOffset() {
        return abilityNestedDescriptionOffset;
    }
    
    public final void setNestedDescriptionSource(Ability sourceAbility) {
        nestedAbilityDescriptionSource = sourceAbility;
    }
    public final Ability getNestedDescriptionSource() {
        return nestedAbilityDescriptionSource;
    }
    
    public final void setDynamicAbilityDescription(DynamicAbilityDescriptionHandler handlerDynamicDescription) {
        this.handlerDynamicDescription = handlerDynamicDescription;
    }
    public final DynamicAbilityDescriptionHandler getDynamicAbilityDescriptionHandler() {
        return handlerDynamicDescription;
    }
    
    /**
     * Reference-counted: the first add creates the modifier bound to this ability and every add
     * raises the count. Example: two adds and then one remove leave the count at 1, so the
     * modifier is kept.
     */
    public final void addEnerCostDescriptionModifier() {
        if (enerCostDescriptionModifier == null) enerCostDescriptionModifier = new EnerCostDescriptionModifier(this);
        numModifiedEnerCosts++;
    }
    /**
     * A remove while no modifier exists leaves the count unchanged.
     */
    public final void removeEnerCostDescriptionModifier() {
        if (enerCostDescriptionModifier != null && --numModifiedEnerCosts == 0) {
            enerCostDescriptionModifier = null;
        }
    }
    public EnerCostDescriptionModifier getEnerCostDescriptionModifier() { return enerCostDescriptionModifier; }
    
    public final void addCoinCostDescriptionModifier() {
        if (coinCostDescriptionModifier == null) coinCostDescriptionModifier = new CoinCostDescriptionModifier(this);
        numModifiedCoinCosts++;
    }
    public final void removeCoinCostDescriptionModifier() {
        if (coinCostDescriptionModifier != null && --numModifiedCoinCosts == 0) {
            coinCostDescriptionModifier = null;
        }
    }
    public CoinCostDescriptionModifier getCoinCostDescriptionModifier() { return coinCostDescriptionModifier; }
    
    /**
     * An attached ability with a real nested offset gets its own nested description; every other
     * ability, including one with offset -1, gets the full default text. A resolvable source card
     * index is required for the name and image set.
     */
    public final void precacheAbilityInfo() {
        cachedAbilityDescription = sourceAttachAbility == null || abilityNestedDescriptionOffset == -1 ?
                DescriptionParser.getDefaultFullAbilityDescription(this) : DescriptionParser.getAbilityDescription(this);
        cachedSourceCardName = getSourceCardIndex().getCardReference().getName();
        cachedSourceCardImageSet = getSourceCardIndex().getImageSet();
    }
    public final String getCachedAbilityDescription() { return cachedAbilityDescription; }
    public final String getCachedSourceCardName() { return cachedSourceCardName; }
    public final String getCachedSourceCardImageSet() { return cachedSourceCardImageSet; }
    
    public final void setName(String name) { abilityName = name; }
    
    // Ability definition setters
    
    public final void setCondition(AbilityConditionWithSource condition) {
        // Both overloads store into the same field; they differ only in the condition type they
        // accept.
        this.condition = condition;
    }
    public final void setCondition(AbilityConditionNoSource condition) {
        this.condition = condition;
    }
    
    /**
     * Replaces every existing cost list and links each new one back to this ability. null is
     * rejected, and an empty list leaves the ability with no costs.
     */
    protected final void setCost(List<AbilityCostList> dataCostLists) {
        if (dataCostLists == null) throw new IllegalArgumentException();
        
        costs.clear();
        for (AbilityCostList costList : dataCostLists) {
            costList.setSourceAbility(this);
            costs.add(costList);
        }
    }
    /**
     * Replaces every existing cost list with this one list.
     */
    protected final void setCost(AbilityCostList costList) {
        if (costList == null) throw new IllegalArgumentException();
        
        costList.setSourceAbility(this);
        costs.clear(); costs.add(costList);
    }
    /**
     * Unlike the other overloads, this appends a new cost list instead of replacing the existing
     * ones, and a call with no costs changes nothing.
     */
    protected final void setCost(AbilityCost... costs) {
        if (costs.length == 0) return;
        
        AbilityCostList costList = new AbilityCostList(costs);
        costList.setSourceAbility(this);
        this.costs.add(costList);
    }
    
    protected final void setEffect(AbilityEffectWithSource effect) {
        if (effect == null) throw new IllegalArgumentException();
        
        this.effect = effect;
    }
    /**
     * A no-source effect also adds SELF_SOURCE_ONLY; setActiveEvent applies its default locations
     * only if this overload ran before it.
     */
    protected final void setEffect(AbilityEffectNoSource effect) {
        if (effect == null) throw new IllegalArgumentException();
        
        this.effect = effect;
        flags.addValue(AbilityFlag.SELF_SOURCE_ONLY);
    }
    
    /**
     * Defaults apply only when SELF_SOURCE_ONLY is set. DISCARD adds HAND. EXCEED requires a
     * generic under-type and adds LRIG and both assist locations. Any other event adds nothing.
     */
    public final void setActiveEvent(GameEventId event) {
        if (event == null) throw new IllegalArgumentException();
        
        activeEvent = event;
        
        if (isActiveBySelfSourceOnly()) {
            // Default locations for commonly associated events
            
            if (event == GameEventId.DISCARD) {
                setActiveLocation(CardLocation.HAND);
            } else if (event == GameEventId.EXCEED) {
                setActiveUnderFlags(CardUnderType.UNDER_GENERIC);
                setActiveLocation(
                    CardLocation.LRIG,
                    CardLocation.LRIG_ASSIST_LEFT, CardLocation.LRIG_ASSIST_RIGHT
                );
            }
        }
    }
    /**
     * Appends to the locations set earlier and keeps duplicates.
     */
    public final void setActiveLocation(CardLocation... locations) {
        listActiveLocations.addAll(List.of(locations));
    }
    public final void setActiveUseTiming(int flags) {
        flagsUseTiming = new ModifiableFlag(flags);
    }
    /**
     * An under-type requires the card to have all of its bits; an under-category, below, accepts
     * any shared bit.
     */
    public final void setActiveUnderFlags(CardUnderType underType) {
        setActiveUnderFlags(underType.flags, true);
    }
    public final void setActiveUnderFlags(CardUnderCategory underCategory) {
        setActiveUnderFlags(underCategory.flags, false);
    }
    private void setActiveUnderFlags(int flags, boolean shouldMatchExact) {
        flagsUnderType = flags;
        shouldMatchStrictUnderType = shouldMatchExact;
    }
    
    /**
     * Creates a new ModifiableInteger, discarding the earlier limit and any changes made to it.
     */
    public final void setUseLimit(UseLimit type, int num) {
        useLimitType = type;
        useLimit = new ModifiableInteger(num);
    }
    
    /**
     * Returns the configured default, not the remaining uses; returns 0 when no limit is set.
     */
    public final int getUseLimit() {
        return useLimit != null ? useLimit.getDefaultValue() : 0;
    }
    public final ModifiableInteger getModifiableUseLimit() { return useLimit; }
    public final UseLimit getUseLimitType() { return useLimitType; }
    
    public final void setCutInExpectedCardType(CardType cardType) {
        cutInExpectedCardType = cardType;
    }
    public final CardType getCutInExpectedCardType() {
        return cutInExpectedCardType == null ? CardType.SPELL : cutInExpectedCardType;
    }
    
    public final void setRecollect(int recollect) {
        flags.addValue(AbilityFlag.HAS_RECOLLECT);
        this.recollectCount = recollect;
    }
    public final boolean hasRecollect() { return (flags.getValue() & AbilityFlag.HAS_RECOLLECT) != 0; }
    
    /**
     * Counts ARTS cards in the LRIG trash zone of the ability owner, read from the game field
     * shown in the UI game tab. Example: with a count of 3, three or more ARTS cards fulfil it.
     */
    public final boolean isRecollectFulfilled() {
        if (recollectCount == 0) return false;
        
        List<Card3D> list = new ArrayList<>(
            UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getAbilityOwner()).
            getTrashZone(DeckType.LRIG).getZoneCardList());
        return list.stream().
                filter(card3D -> card3D.getCardIndex().getCardReference().getType() == CardType.ARTS).count() >= recollectCount;
    }
    
    public final String getName() { return abilityName; }
    
    private AbilityCondition getCondition() { return condition; }
    // Ability conditions should only check CardIndex source where applicable
    public final ConditionState getConditionState(CardIndex abilitySource) {
        // The default target-filter sources point at this card and this ability before the
        // condition is evaluated.
        TargetFilter.setDefaultSources(getSourceCardIndex(), this); // Should be set even if condition does not use it
        return getCondition().getState(abilitySource);
    }
    
    public final List<AbilityCostList> getCostLists() { return costs; }
    public final AbilityCost getCost() { return getCost(0); }
    public final AbilityCost getCost(int costId) { return getCost(costId, 0); }
    /**
     * Returns null only when there are no cost lists at all; an index outside a list throws.
     */
    public final AbilityCost getCost(int costId, int costListId) {
        return !costs.isEmpty() ? costs.get(costId).getDataArray().get(costListId) : null;
    }
    
    public final DataTable<Payable> getCostPaidData() { return getCostPaidData(0); }
    public final DataTable<Payable> getCostPaidData(int costId) { return getCostPaidData(costId, 0); }
    /**
     * The null check looks at entry 0 of the chosen cost list, then reads the requested entry.
     */
    public final DataTable<Payable> getCostPaidData(int costId, int costListId) {
        return getCost(costId) != null ? getCost(costId, costListId).getPaidCostData() : null;
    }
    
    public final void setOnAbilityInit(OnAbilityInitHandler handlerOnAbilityInit) {
        this.handlerOnAbilityInit = handlerOnAbilityInit;
    }
    
    /**
     * Must run after the definition setters. Flags present at this point become the defaults that
     * resetFlags restores, so flags the init hook adds are not part of them. The description is
     * cached last so it reflects changes the hook makes.
     */
    public void onAbilityInit() {
        flagsDefault = flags.getValue(); // Stores any statically set flags, restored on resetFlags()
        
        if (handlerOnAbilityInit != null) handlerOnAbilityInit.handle();
        
        precacheAbilityInfo();
    }
    
    /**
     * Runs when the ability enters an effect bucket. On a transient source card it adds the marker
     * that makes the next resetFlags only remove that marker; it then adds ACTIVATED and spends
     * one use.
     */
    public final void onAbilityAddedToBucket() {
        // Special handling similar to resetFlags()
        if (getSourceCardIndex().getIndexedInstance() != null &&
                getSourceCardIndex().getIndexedInstance().isState(CardStateFlag.TRANSIENT_ACTIVE_EFFECT | CardStateFlag.TRANSIENT_PERSIST_EFFECT)) {
            flags.addValue(AbilityFlag.WAS_ACTIVATED_WHILE_TRANSIENT);
        }
        
        if (!isActivated()) flags.addValue(AbilityFlag.ACTIVATED);
        
        // A use is spent only while the count is above 0. Example: a limit of 1 drops to 0, so
        // isUseLimited becomes true; for a TURN limit, a turn-end record later removes this -1
        // entry again.
        if (useLimitType != null && useLimit.getValue() > 0) {
            // First handle the use limit
            final ModifiableValueReference<Integer> valueLimit = useLimit.addValue(-1);
            
            if (useLimitType == UseLimit.TURN) {
                // Restore the use at turn end
                ChronoRecord recordUseLimit = new ChronoRecord(ChronoDuration.turnEnd());
                // The lambda holds the reference to this one -1 entry, so only this use is given
                // back.
                recordUseLimit.setOnChronoRecordExpired(() -> useLimit.removeValue(valueLimit));
                addUseLimitChronoRecord(recordUseLimit);
            }
        }
    }
    
    /**
     * Clears target highlights, then runs the one-shot end handler and forgets it.
     */
    public void onAbilityEnd() {
        // Clear marked targets
        clearMarkedTargets();
        
        if (handlerOnAbilityEnd != null) {
            handlerOnAbilityEnd.run();
            handlerOnAbilityEnd = null;
        }
    }
    
    public void setOnAbilityEnd(Runnable handlerOnAbilityEnd) {
        this.handlerOnAbilityEnd = handlerOnAbilityEnd;
    }
    
    /**
     * Keeps the record locally so resetFlags can expire it, and registers it with the current
     * game's chrono scheduler.
     */
    private void addUseLimitChronoRecord(ChronoRecord record) {
        if (useLimitChronoRecords == null) useLimitChronoRecords = new ArrayList<>();
        useLimitChronoRecords.add(record);
        
        Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
    }
    
    private void removeUseLimitChronoRecords() {
        if (useLimitChronoRecords == null) return;
        
        for (ChronoRecord record : useLimitChronoRecords) {
            record.forceExpire();
        }
        useLimitChronoRecords = null;
    }
    
    /**
     * Throws NullPointerException if no effect was set or after dispose.
     */
    public final void resolveEffect(CardIndex abilitySource) {
        effect.resolve(abilitySource);
    }
    
    public final GameEventId getActiveEvent() { return activeEvent; }
    public final List<CardLocation> getActiveLocations() { return listActiveLocations; }
    public final ModifiableFlag getActiveUseTiming() { return flagsUseTiming; }
    public final int getActiveUnderFlags() { return flagsUnderType; } // Should compare to source card index under flags

    public final ModifiableFlag getFlags() { return flags; }
    
    /**
     * True only when a limit exists and its current value is exactly 0; an ability with no limit
     * is never limited.
     */
    public final boolean isUseLimited() { return useLimit != null && useLimit.getValue() == 0; }
    
    public final boolean isActiveLocationIgnored() { return (flags.getValue() & AbilityFlag.IGNORE_LOCATION) != 0; }
    public final boolean areActiveUnderFlagsIgnored() { return (flags.getValue() & AbilityFlag.IGNORE_UNDER_FLAGS) != 0; }
    
    // Soft-turns off the ability
    
    public void mute() { flags.addValue(AbilityFlag.MUTED); }
    /**
     * For a duration other than permanent, this schedules an unmute when the record tied to the
     * source card expires. The duration is compared to ChronoDuration.permanent() by reference.
     */
    public final void mute(ChronoDuration duration) {
        mute();
        
        if (duration != ChronoDuration.permanent()) {
            ChronoRecord recordFlag = new ChronoRecord(getSourceCardIndex(), duration);
            recordFlag.setOnChronoRecordExpired(() -> unmute());
            
            Game.getCurrentGame().getChronoScheduler().addChronoRecord(recordFlag);
        }
    }
    
    // Transient mute/disable keeps the muted and disabled states through the next resetFlags()
    // while the source card is transient
    public final void transientMute() {
        flags.addValue(AbilityFlag.RETAIN_DISABLED_WHILE_TRANSIENT);
        mute();
    }
    
    public void unmute() { flags.removeValue(AbilityFlag.MUTED); }
    public final boolean isMuted() { return (flags.getValue() & AbilityFlag.MUTED) != 0; }
    
    /**
     * Adds DISABLED without notifying any handlers.
     */
    protected final void internalDisable() {
        flags.addValue(AbilityFlag.DISABLED);
    }
    /**
     * Does nothing and returns false for an unregistered ability. On a persist-transient card, the
     * first call only adds FORCE_ENABLE_AFTER_TRANSIENT and leaves DISABLED, so enabling waits for
     * resetFlags; a call made while that marker is set clears DISABLED.
     */
    protected final boolean internalEnable() {
        if (!isRegistered()) return false;
        
        if (getSourceCardIndex().getIndexedInstance() != null &&
                    getSourceCardIndex().getIndexedInstance().isState(CardStateFlag.TRANSIENT_PERSIST_EFFECT) &&
                        (flags.getValue() & AbilityFlag.FORCE_ENABLE_AFTER_TRANSIENT) == 0) {
            flags.addValue(AbilityFlag.FORCE_ENABLE_AFTER_TRANSIENT); // On resetFlags()
            return true;
        }
        
        flags.removeValue(AbilityFlag.DISABLED);
        return true;
    }
    
    /**
     * Handlers fire only when a registered ability goes from enabled to disabled; the flag is
     * added in every case.
     */
    public void disable() {
        if (!isDisabled() && isRegistered()) callOnAbilityDisabledHandler(getSourceCardIndex());
        internalDisable();
    }
    
    /**
     * On expiry the record calls enable, which notifies handlers only if the ability really
     * becomes enabled again.
     */
    public final void disable(ChronoDuration duration) {
        disable();
        
        if (duration != ChronoDuration.permanent()) {
            ChronoRecord recordFlag = new ChronoRecord(getSourceCardIndex(), duration);
            recordFlag.setOnChronoRecordExpired(() -> enable());
            
            Game.getCurrentGame().getChronoScheduler().addChronoRecord(recordFlag);
        }
    }
    
    // See transientMute()
    public final void transientDisable() {
        flags.addValue(AbilityFlag.RETAIN_DISABLED_WHILE_TRANSIENT);
        disable();
    }
    
    /**
     * Handlers run only if enabling succeeded, the ability was disabled before the call, and
     * DISABLED is now clear. A deferred enable on a transient card therefore notifies nobody until
     * resetFlags.
     */
    public void enable() {
        boolean isDisabled = isDisabled(); // Stored to prevent calling handlerOnAbilityEnabled if the ability
        // was never disabled by the caller
        
        if (internalEnable() && isDisabled && !isDisabled()) {
            callOnAbilityEnabledHandler(getSourceCardIndex());
        }
    }
    
    public final boolean isAlwaysActive() { return (flags.getValue() & AbilityFlag.IGNORE_DISABLE) != 0; }
    public final boolean isDisabled() { return (flags.getValue() & AbilityFlag.DISABLED) != 0; }
    
    public final void cancel() { flags.addValue(AbilityFlag.CANCELLED); }
    public final void removeCancel() { flags.removeValue(AbilityFlag.CANCELLED); }
    public final boolean isCancelled() { return (flags.getValue() & AbilityFlag.CANCELLED) != 0; }
    
    public final boolean isActiveOncePerEffect() { return (flags.getValue() & AbilityFlag.ACTIVE_ONCE_PER_EFFECT) != 0; }
    
    public final void setLastCostCallbackAction(ActionPayCost callbackAction) {
        this.lastCostCallbackAction = callbackAction;
    }
    public final ActionPayCost getLastCostCallbackAction() {
        return lastCostCallbackAction;
    }
    
    public final void setLastEffectCallbackAction(ActionEffectActivateResolve callbackAction) {
        this.lastEffectCallbackAction = callbackAction;
    }
    public final ActionEffectActivateResolve getLastEffectCallbackAction() {
        return lastEffectCallbackAction;
    }
    
    public final boolean isBonded() { return (flags.getValue() & AbilityFlag.BONDED) != 0; }
    public final boolean isCopied() { return (flags.getValue() & AbilityFlag.COPIED) != 0; }
    /**
     * Overridable; onAbilityAddedToBucket calls it to decide whether ACTIVATED must be added.
     */
    public boolean isActivated() { return (flags.getValue() & AbilityFlag.ACTIVATED) != 0; }
    
    public final boolean isActiveBySelfSourceOnly() { return (flags.getValue() & AbilityFlag.SELF_SOURCE_ONLY) != 0; }
    /**
     * Compares event ids only.
     */
    public boolean isActiveDuringEvent(GameEvent event) { return activeEvent == event.getId(); }
    
    public void setOnAbilityEnabled(AbilityHandler handleAbilityEnabled) {
        this.handlersOnAbilityEnabled.add(handleAbilityEnabled);
    }
    /**
     * Constant effects skip the timestamp update. Handlers run through FX.run and receive the
     * given index.
     */
    public void callOnAbilityEnabledHandler(CardIndex indexAbilitySource) {
        if (!(this instanceof ConstantEffect)) updateLastEnabledTimestamp();
        
        if (!handlersOnAbilityEnabled.isEmpty()) {
            FX.run(() -> handlersOnAbilityEnabled.forEach((handler) -> handler.handle(indexAbilitySource)));
        }
    }
    
    public void setOnAbilityDisabled(AbilityHandler handleAbilityDisabled) {
        this.handlersOnAbilityDisabled.add(handleAbilityDisabled);
    }
    public void callOnAbilityDisabledHandler(CardIndex indexAbilitySource) {
        if (!handlersOnAbilityDisabled.isEmpty()) {
            FX.run(() -> handlersOnAbilityDisabled.forEach((handler) -> handler.handle(indexAbilitySource)));
        }
    }
    
    protected final void updateLastEnabledTimestamp() { lastEnabledTimestamp = System.currentTimeMillis(); }
    /**
     * Example: a source timestamp of 1000 gives 999, so ordering by timestamp puts this ability
     * just before its source.
     */
    public final void inheritLastEnabledTimestamp(Ability sourceAbility) {
        lastEnabledTimestamp = sourceAbility.getLastEnabledTimestamp() - 1; // Just before the source ability's timestamp
    }
    public final long getLastEnabledTimestamp() { return lastEnabledTimestamp; }
    
    /**
     * An ability with an attach player role counts as registered. Otherwise the source card's
     * instance must exist and list this ability.
     */
    public boolean isRegistered() {
        if (getSourceAttachPlayerRole() != null) return true;
        return getSourceCardIndex().getIndexedInstance() != null && getSourceCardIndex().getIndexedInstance().getAbilityList().contains(this);
    }
    
    /**
     * Both halves must hold. Location: ignored, or no locations listed and the card is in its
     * default expected location, or the card is in a listed location. Under-type: ignored, or the
     * mask and the card's type are both NONE (grouped by && before the ||), or the mask test
     * passes. Example with mask 0b0110 and card bits 0b0010: strict gives 0b0010 != 0b0110, false;
     * loose gives a nonzero result, true.
     */
    public boolean isInActiveLocation() {
        // The source card must be in an active location...
        return (isActiveLocationIgnored() || 
                    (getActiveLocations().isEmpty() && checkIsInDefaultExpectedLocation()) ||
                        checkIsInSpecifiedActiveLocation()) &&
                (
                    // ... and its UnderType must match the active under flags
                        areActiveUnderFlagsIgnored() ||
                        getActiveUnderFlags() == CardUnderType.NONE.flags &&
                            getSourceCardIndex().getUnderType() == CardUnderType.NONE ||
                        ( // Otherwise see if the source card's UnderType flag is among those specified
                            shouldMatchStrictUnderType ? (getActiveUnderFlags() & getSourceCardIndex().getUnderType().flags) == getActiveUnderFlags() :
                                                    (getActiveUnderFlags() & getSourceCardIndex().getUnderType().flags) != 0
                        )
                );
    }
    
    /**
     * Checks the card's current location first. For a transient card in the active-transient
     * state, every non-constant effect counts as in place and constant effects do not; in the
     * persist state, the location the card had before it became transient is checked.
     */
    private boolean checkIsInDefaultExpectedLocation() {
        if (getSourceCardIndex().isInDefaultExpectedLocation(getSourceCardIndex().getLocation())) {
            return true;
        }
        
        // See transientMute()/transientDisable()
        if (getSourceCardIndex().getIndexedInstance() != null &&
                    getSourceCardIndex().getIndexedInstance().isState(CardStateFlag.TRANSIENT_ACTIVE_EFFECT | CardStateFlag.TRANSIENT_PERSIST_EFFECT)) {
            if (getSourceCardIndex().getIndexedInstance().isState(CardStateFlag.TRANSIENT_ACTIVE_EFFECT)) {
                return !(this instanceof ConstantEffect);
            } else {
                // Otherwise check against the location before the card became transient
                return getSourceCardIndex().isInDefaultExpectedLocation(getSourceCardIndex().getPreTransientLocation());
            }
        }
        
        return false;
    }
    
    /**
     * A card that is LOOKED or REVEALED is judged by its previous location, so looking at a card
     * does not take it out of its listed zone. Transient cards follow the same rules as the
     * default-location check.
     */
    private boolean checkIsInSpecifiedActiveLocation() {
        final CardLocation loc = getSourceCardIndex().getLocation();
        
        if (getActiveLocations().contains(loc)) {
            return true;
        }
        
        if ((loc == CardLocation.LOOKED || loc == CardLocation.REVEALED) &&
                getActiveLocations().contains(getSourceCardIndex().getPreviousLocation())) {
            // Check against the most recent location that this was originally in
            return true;
        }
        
        // See transientMute()/transientDisable()
        if (getSourceCardIndex().getIndexedInstance() != null &&
                getSourceCardIndex().getIndexedInstance().isState(CardStateFlag.TRANSIENT_ACTIVE_EFFECT | CardStateFlag.TRANSIENT_PERSIST_EFFECT)) {
            if (getSourceCardIndex().getIndexedInstance().isState(CardStateFlag.TRANSIENT_ACTIVE_EFFECT)) {
                return !(this instanceof ConstantEffect);
            } else {
                return getActiveLocations().contains(getSourceCardIndex().getPreTransientLocation());
            }
        }
        
        return false;
    }
    
    /**
     * Skips targets in non-public locations, and own cards revealed by an ability whose source is
     * also an own card. Otherwise it adds a texture layer to the visible mesh: TARGET_OWN when
     * target and source are both own cards, TARGET otherwise.
     */
    public void markTarget(CardIndex indexTarget) {
        if (!CardLocation.isPublic(indexTarget.getLocation()) ||
                indexTarget.getLocation() == CardLocation.REVEALED &&
                    CardIndex.isOwnCard(indexTarget) && CardIndex.isOwnCard(getSourceCardIndex())) {
            return;
        }
        
        // The list is created here but filled inside FX.run, so a mesh appears in it only once
        // that runnable has executed.
        if (markedTargets == null) markedTargets = new ArrayList<>();
        
        FX.run(() -> {
            CardMeshPlane mesh = indexTarget.getSourceCard3D().getVisibleMesh();
            mesh.addTextureLayer(UtilTextureLayer.getTexture(
                    (CardIndex.isOwnCard(indexTarget) && CardIndex.isOwnCard(getSourceCardIndex())) ?
                            TextureType.TARGET_OWN : TextureType.TARGET));
            
            markedTargets.add(mesh);
        });
    }
    
    private void clearMarkedTargets() {
        if (markedTargets == null || markedTargets.isEmpty()) return;
        
        // Layer removal and clearing of the list both happen inside FX.run.
        FX.run(() -> {
            for (CardMeshPlane mesh : markedTargets) {
                mesh.removeTextureLayer(TextureType.TARGET.alias);
            }
            markedTargets.clear();
        });
    }
    
    /**
     * Disposal is put off while this ability sits in its effect bucket at or past the completed
     * count; it then registers itself to run again when effect processing finishes. Example: with
     * 2 completed effects, an ability at index 3 is put off, while one at index 1 is disposed now.
     */
    @Override public void dispose() {
        // Defer disposal while this ability is still unprocessed in its source bucket
        if (sourceCardIndex != null && sourceCardIndex.getId() != 0) {
            final EffectBucket sourceBucket = Game.getCurrentGame().getGameRules().getEffectProcessor().getSourceBucket(this);
            final int sourceBucketUnprocessedAbilityIndex = sourceBucket == null ? 0 : sourceBucket.getCompletedEffectsNum();
            
            if (sourceBucket != null && sourceBucket.getAbilityList().lastIndexOf(this) >= sourceBucketUnprocessedAbilityIndex)
            {
                Game.getCurrentGame().getGameRules().getEffectProcessor().setOnEffectProcessingFinished(() -> dispose());
                return;
            }
        }
        
        nestedAbilityDescriptions.clear();
        
        enerCostDescriptionModifier = null;
        
        handlersOnAbilityEnabled.clear();
        handlersOnAbilityDisabled.clear();
        
        handlerDynamicDescription = null;
        handlerOnAbilityInit = null;
        handlerOnAbilityEnd = null;
        
        condition = null;
        effect = null;
        
        // Each cost list is disposed before the list of costs is cleared.
        for (AbilityCostList costList : costs) {
            costList.dispose();
        }
        costs.clear();
        
        sourceCardIndex = null;
        useLimitChronoRecords = null;
        
        // The stock ability is disposed together with this one.
        if (sourceStockAbility != null) { sourceStockAbility.dispose(); sourceStockAbility = null; }
        
        if (markedTargets != null) {
            markedTargets.clear();
            markedTargets = null;
        }

        sourceAttachAbility = null;
    }
    
    /**
     * Follows the sourceAttachAbility links to the topmost ability; returns the argument itself
     * when it has no attach source, and null for null.
     */
    public static Ability getRootSourceAttachAbility(Ability ability) {
        if (ability == null) return null;
        
        Ability sourceAttachAbility = ability.getSourceAttachAbility();
        
        if (sourceAttachAbility == null) return ability;
        
        while (sourceAttachAbility.getSourceAttachAbility() != null) {
            sourceAttachAbility = sourceAttachAbility.getSourceAttachAbility();
        }
        
        return sourceAttachAbility;
    }
    
    /**
     * Enter abilities get a brightened enter color, and any other unmatched type gets white. A
     * null argument throws NullPointerException because the pattern switch has no null case.
     */
    public static Color getAbilityColor(Ability ability) {
        return switch (ability) {
            case EnterAbility ea -> UIConst.Style.ABILITY_COLOR_ENTER.brighter();
            case ActionAbility aa -> UIConst.Style.ABILITY_COLOR_ACTION;
            case AutoAbility aa -> UIConst.Style.ABILITY_COLOR_AUTO;
            default -> Color.WHITE;
        };
    }
}

package open.batoru.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.modifiers.ConstantModifier;
import open.batoru.game._3d.Card3D;

/**
 * Per-match caches. dispose() only empties them; it does not clear card indexes or overridden
 * locations that are still pending.
 */
public class GameData implements Disposable {
    // Caches the active modifiers so they can be looked up without scanning every card on the field.
    private final List<ConstantModifier> cacheActiveModifiers;

    /**
     * Stores the {@link Card3D} textures that should be cleared on the next call to
     * {@link #processClearPrivateCardImageSets()}.
     */
    private final Set<Card3D> cachePrivateCardsToBeCleared;
    /**
     * A list, not a set, so a card added twice gets clearOverrideLocation called once per entry.
     */
    private final List<CardIndex> cacheTempCardsWithOverriddenLocations;

    public GameData() {
        cacheActiveModifiers = new ArrayList<>();
        cachePrivateCardsToBeCleared = new HashSet<>();
        cacheTempCardsWithOverriddenLocations = new ArrayList<>();
    }

    /**
     * Adds a modifier to a cache of active modifiers.
     *
     * @param modifier The modifier to be added to the cache.
     */
    public void addToActiveModifiersCache(ConstantModifier modifier) {
        cacheActiveModifiers.add(modifier);
    }

    /**
     * Removes a modifier from a cache of active modifiers.
     *
     * @param modifier The modifier to be removed from the cache.
     */
    public void removeFromActiveModifiersCache(ConstantModifier modifier) {
        // remove(Object) drops only the first equal entry, so a modifier added twice stays cached
        // after one removal.
        cacheActiveModifiers.remove(modifier);
    }

    /**
     * Retrieve an immutable copy of the cached active modifiers.
     *
     * @return An immutable list of active modifiers.
     */
    public List<ConstantModifier> getCachedActiveModifiersList() {
        // A snapshot: later adds and removes do not show in it. List.copyOf throws
        // NullPointerException if a null modifier was cached.
        return List.copyOf(cacheActiveModifiers);
    }

    /**
     * Adds a {@link Card3D} texture that should be cleared at a specific point in time.
     *
     * @param card3D A {@link Card3D} texture to be cleared.
     */
    public void addPrivateCardImageSetToClear(Card3D card3D) {
        cachePrivateCardsToBeCleared.add(card3D);
    }

    /**
     * Removes a {@link Card3D} texture that should no longer be cleared.
     *
     * @param card3D A {@link Card3D} texture to be removed from cache.
     */
    public void removePrivateCardImageSetToClear(Card3D card3D) {
        cachePrivateCardsToBeCleared.remove(card3D);
    }

    /**
     * Verifies if a {@link Card3D} texture should be cleared.
     *
     * @param card3D A {@link Card3D} texture to check for.
     * @return True if cached, false otherwise.
     */
    public boolean shouldClearPrivateCardImageSet(Card3D card3D) {
        return cachePrivateCardsToBeCleared.contains(card3D);
    }

    /**
     * Clears all {@link Card3D} textures that need to be cleared.
     */
    public void processClearPrivateCardImageSets() {
        // The set holds each card once, so clearCardIndex runs at most once per card per call.
        for (Card3D card3D : cachePrivateCardsToBeCleared) {
            card3D.clearCardIndex();
        }
        // Emptied only after the loop, because removing entries while iterating the HashSet would
        // break its iterator.
        cachePrivateCardsToBeCleared.clear();
    }

    /**
     * Caches a temporary card that has an overridden location.
     *
     * @param cardIndex A temporary card with an overridden location to be cached.
     */
    @Deprecated
    public void addTempCardWithOverriddenLocation(CardIndex cardIndex) {
        cacheTempCardsWithOverriddenLocations.add(cardIndex);
    }

    /**
     * Clears the overridden location of all cached cards and empties the cache.
     */
    @Deprecated
    public void clearTempCardsWithOverriddenLocations() {
        // Locations are restored before the list is emptied, so every cached card is reset exactly
        // once per entry.
        cacheTempCardsWithOverriddenLocations.forEach(CardIndex::clearOverrideLocation);
        cacheTempCardsWithOverriddenLocations.clear();
    }

    @Override
    public void dispose() {
        cacheActiveModifiers.clear();
        cachePrivateCardsToBeCleared.clear();
        cacheTempCardsWithOverriddenLocations.clear();
    }
}

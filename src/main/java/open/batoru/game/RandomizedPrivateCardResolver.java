package open.batoru.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import open.batoru.Log;
import open.batoru.UtilRandom;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;

public class RandomizedPrivateCardResolver implements PrivateCardResolver, Disposable {

    /*
     * Picks private cards from a shuffled copy of the zone's card list.
     * 
     * A card already showing the requested imageSet and ID is preferred.
     * Otherwise cards are taken from the shuffled cache starting at the current position,
     * skipping cards with an indexed instance unless they may be cleared and have no awaiting abilities.
     * Picked cards are removed from the cache so they are not picked again.
     */

    private ArrayList<Card3D> cacheRandomizedCards;

    /** 
     * Set when the randomized cache has to be rebuilt:
     * a card was added to the zone or the first card was marked as chosen.
     */
    private boolean shouldUpdateRandomizedCache;

    private ArrayList<Card3D> cacheChosenCards;

    /** The current position in the randomized array list: used for picking the subsequent cards in the randomized card list */
    private int currentCachePos;

    @Override
    public Card3D getPrivateCard(Zone zone, String imageSet, int cardId, Zone.ZonePosition zonePosition) {

        // The cache is rebuilt lazily on the next request rather than in onCardAdded. Until a card
        // is added or first marked as chosen, it stays null and the fallback below is used.
        if (shouldUpdateRandomizedCache) {
            cacheRandomizedCards = new ArrayList<>(zone.getZoneCardList());
            Collections.shuffle(cacheRandomizedCards);

            if (cacheChosenCards != null) {
                // Chosen cards are taken out of the shuffle and re-added at the front in marking
                // order. For example, chosen [A, B] gives a cache starting A, B, so they are
                // picked first.
                cacheRandomizedCards.removeAll(cacheChosenCards);
                // If we update the cache, then put the chosen cards in the beginning
                for (int i = cacheChosenCards.size() - 1; i >= 0; i--) {
                    cacheRandomizedCards.addFirst(cacheChosenCards.get(i));
                }
            }

            shouldUpdateRandomizedCache = false;
            // Positions refer to the old list, so the walk restarts at the front of the new one.
            currentCachePos = 0;
        }

        // When no cache exists or every cached card was picked, a card is drawn from the whole
        // zone via UtilRandom.get_z. An empty zone returns null.
        if (cacheRandomizedCards == null || cacheRandomizedCards.isEmpty()) {
            return zone.getTotalCards() > 0
                    ? zone.getZoneCardList().get(UtilRandom.get_z(zone.getTotalCards()))
                    : null;
        }

        Card3D card3D = null;
        // First pick: a card already showing the requested imageSet and ID
        if (imageSet != null) {
            // A card flagged to clear its image set never counts as a known match.
            card3D = zone.getZoneCardList().stream()
                    .filter(c -> imageSet.equals(c.getCardIndex().getImageSet())
                            && c.getCardIndex().getId() == cardId
                            && !c.shouldClearImageSet())
                    .findAny()
                    .orElse(null);

            // With a neutral perspective, a match or this random pick is returned without the
            // cache walk below. That card may not be in the cache, and it is null if every card is
            // indexed.
            if (card3D == null && Game.getCurrentGame().isNeutralPerspectiveGame()) {
                // Select a random card without an indexed instance if no ID search matches
                List<Card3D> listPrivateCards = zone.getZoneCardList().stream()
                        .filter(c -> c.getCardIndex().getIndexedInstance() == null)
                        .toList();

                card3D = !listPrivateCards.isEmpty()
                        ? listPrivateCards.get(ThreadLocalRandom.current().nextInt(listPrivateCards.size()))
                        : null;
            }
        }

        // Try to pick the card at current position
        currentCachePos = card3D == null
                ? (imageSet == null ? currentCachePos : 0)
                : Math.max(0, cacheRandomizedCards.indexOf(card3D));

        // Start of the walk: after a match it is the match's cache index, or 0 when the match is
        // not cached (indexOf gives -1), so another card may come out. After a failed imageSet
        // search it is 0. Without an imageSet it continues from the last pick.
        if (card3D == null || !Game.getCurrentGame().isNeutralPerspectiveGame()) {
            // The walk may wrap to 0 once. If a second end is reached, the last card visited is
            // kept even though it failed the skip test.
            boolean hasLooped = false;
            do {
                if (currentCachePos >= cacheRandomizedCards.size()) {
                    if (hasLooped)
                        break;
                    currentCachePos = 0;
                    hasLooped = true;
                }
                card3D = cacheRandomizedCards.get(currentCachePos++);

                // Skip indexed cards unless they may be cleared and have no awaiting abilities
            } while (card3D.getCardIndex().getIndexedInstance() != null
                    && (!card3D.shouldClearImageSet() || !Game.getCurrentGame().getGameRules().getEffectProcessor()
                            .getPlayerBucket(card3D.getCardIndex().getCurrentOwnerSafe()).hasNoAwaitingAbilities(card3D.getCardIndex())));

            // An indexed card holding another ID is reused, so its index is cleared to show the
            // requested card. Without the clear flag this only happens when no other card passed
            // the walk.
            if (card3D.getCardIndex().getIndexedInstance() != null && cardId != card3D.getCardIndex().getId()) {
                if (!card3D.shouldClearImageSet()) {
                    Log.printMessage(true, "Warning: Replacing a card that shouldn't be cleared! No other options available. (" + card3D
                            + " : " + card3D.getCardIndex().getImageSet() + ")");
                } else {
                    card3D.setShouldClearImageSet(false);
                }

                // Unset imageSet if needed
                if (card3D.getCardIndex().getLocation() != GameConst.CardLocation.DECK_LRIG)
                    card3D.clearCardIndex();
                else
                    card3D.getCardIndex().clearImageSet();

                // Refresh the visuals after the card index or image set changed.
                card3D.updateImageSet();
            }
        }

        // Picked cards leave the cache so they are not returned again. Nothing happens when the
        // card is not cached.
        cacheRandomizedCards.remove(card3D);
        return card3D;
    }

    @Override
    public void onCardAdded(Card3D card3D) {
        // Only flags the rebuild; the shuffle happens on the next getPrivateCard.
        shouldUpdateRandomizedCache = true;
    }

    @Override
    public void onCardRemoved(Card3D card3D) {
        if (cacheChosenCards != null)
            cacheChosenCards.remove(card3D);
        if (cacheRandomizedCards != null)
            cacheRandomizedCards.remove(card3D);

        // Removal shifts cache indices, so the walk restarts at 0.
        currentCachePos = 0;
    }

    @Override
    public void markCardAsChosen(Card3D card3D) {
        if (cacheChosenCards == null) {
            cacheChosenCards = new ArrayList<>();
        }

        if (!cacheChosenCards.contains(card3D)) {
            cacheChosenCards.add(card3D);
            // Later marks do not rebuild; they only move to the front at the next rebuild.
            if (cacheChosenCards.size() == 1) {
                // Only the first chosen card forces a rebuild of the randomized cache
                shouldUpdateRandomizedCache = true;
            }
        }
    }

    @Override
    public boolean isCardMarkedAsChosen(Card3D card3D) {
        return cacheChosenCards != null && cacheChosenCards.contains(card3D);
    }

    @Override
    public void dispose() {
        // After dispose, picks use the zone fallback until a rebuild is flagged. markCardAsChosen
        // recreates the chosen list.
        cacheRandomizedCards = null;
        cacheChosenCards = null;
    }
}

/*
 * Holds a deck as two lists of image-set strings, main and LRIG, and routes each added card by
 * isMainDeckCard. Double-faced cards store both faces side by side, but counts and listings skip
 * the pair face through isNotDoubleFacedCardPair. Every add or remove re-sorts the touched list
 * with CardSorter. getValidStatus runs a fixed chain of checks and returns the first one that
 * fails. Special-restriction marks live in a map that containsSpecialRestrictedCards clears before
 * it hands this deck to each card's restriction check.
 */
package open.batoru.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import open.batoru.catalog.CardSorter;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.parsers.RestrictedCardsParser;

/**
 * Represents a Force deck.
 *
 */
public final class Deck {

    /**
     *	Describes the deck card types.
     */
    public enum DeckType {
        MAIN,
        LRIG
    }

    public enum DeckStatus {
        READY,
        ZEROLRIG,
        CARDLIMIT_LIFEBURST,
        CARDLIMIT_MAIN,
        CARDLIMIT_LRIG,
        CARDLIMIT_PIECE_LRIG,
        CARDLIMIT_PIECE_TEAM,
        CARDLIMIT_PIECE,
        RESTRICTED,
        RESTRICTED_SPECIAL,
        UNRELEASED
    }

    public enum DeckPosition {
        TOP,
        BOTTOM
    }

    /**
     * Entries are image-set strings, and one card may appear several times. A double-faced card
     * adds its front entry and its pair entry.
     */
    private final List<String> deckMain = new ArrayList<>();
    private final List<String> deckLRIG = new ArrayList<>();
    /**
     * Keyed by image set. The value holds one or more restriction lines joined by newlines.
     */
    private final Map<String, String>
        specialRestrictMarkedMap = new HashMap<>();
    private final File sourceFile;

    public Deck(File srcFile) {
        sourceFile = srcFile;
    }

    /**
     * Re-adds each front entry through addCard, so duplicate limits, pair faces and sorting are
     * applied again. Special-restriction marks are not carried over.
     */
    public Deck(Deck sourceDeck) {
        sourceFile = sourceDeck.getSourceFile();

        List<String> deckList = sourceDeck.getDeckList();

        for (String imgSetPair : deckList) {
            addCard(imgSetPair);
        }
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public String getSourceFileName() {
        return sourceFile != null ? sourceFile.getName() : "";
    }

    /**
     * Returns -1 for an unknown card, a token, or a card already at its duplicate limit. Otherwise
     * it returns the last index of the stored image set after sorting.
     */
    public int addCard(String imageSet) {
        Card cardObject = CardLoader.getCardByImageSet(imageSet);
        if (cardObject == null || cardObject.getBanlistRestriction()
                                == RestrictedCardsParser.RestrictType.TOKEN) {
            return -1;
        }

        // Craft-masked image sets are stored as the card's primary image set. The returned index
        // therefore refers to that string.
        if (CardLoader.getImageSetMaskType(imageSet) == CardDataImageSet.MaskType.CRAFT) {
            imageSet = cardObject.getImageSets().getPrimaryImageSet();
        }

        DeckType deckType;
        List<String> deckArray;

        if (isMainDeckCard(cardObject)) {
            deckType = DeckType.MAIN;
            deckArray = deckMain;
        } else {
            deckType = DeckType.LRIG;
            deckArray = deckLRIG;
        }

        // The limit is checked before anything is added, so a refused card leaves both lists
        // unchanged.
        if ((deckType == DeckType.MAIN && getCardCount(cardObject) >= GameConst.DECK_DUPLICATE_MAX_MAIN)
                || (deckType == DeckType.LRIG
                && getCardCount(cardObject) >= GameConst.DECK_DUPLICATE_MAX_LRIG)) {
            return -1;
        }

        deckArray.add(imageSet);

        // The pair face goes into the same list as the front, which lets removeCard find it there.
        if (cardObject.getDoubleFacedCardPairObject() != null) {
            deckArray.add(CardDataImageSet.getDoubleFacedPairImageSet(cardObject, imageSet));
        }

        // Sorting happens before lastIndexOf, so the result is the card's position in the sorted
        // list.
        sortDeck(deckType);

        return deckArray.lastIndexOf(imageSet);
    }

    public void removeCard(String imageSet) {
        List<String> deck;
        // The main list is searched first. An image set found in neither list is ignored.
        if (deckMain.contains(imageSet)) {
            deck = deckMain;
        } else if (deckLRIG.contains(imageSet)) {
            deck = deckLRIG;
        } else {
            return;
        }

        deck.remove(imageSet);
        // Relies on the image set resolving to a card, as every entry stored by addCard did.
        Card cardObject = CardLoader.getCardByImageSet(imageSet);
        if (cardObject.getDoubleFacedCardPairObject() != null) {
            // Drops the last occurrence of the pair face that was added together with this front.
            deck.remove(
                deck.lastIndexOf(CardDataImageSet.getDoubleFacedPairImageSet(cardObject, imageSet)));
        }
        sortDeck(deck == deckMain ? DeckType.MAIN : DeckType.LRIG);
    }

    public void clearDeck() {
        deckMain.clear();
        deckLRIG.clear();
    }

    public void markCardAsSpecialRestricted(String imageSet,
                                            String sourceCardName,
                                            String restrictText) {
        String oldRestrictText = specialRestrictMarkedMap.get(imageSet);

        // Example: text X from card Y becomes - "X" (Y). A later mark on the same image set is
        // added as a new line under the earlier text.
        restrictText = "- \"" + restrictText + "\""
            + (sourceCardName != null ? " (" + sourceCardName + ")" : "");

        if (oldRestrictText != null) {
            restrictText = oldRestrictText + "\n" + restrictText;
        }

        specialRestrictMarkedMap.put(imageSet, restrictText);
    }

    public void unmarkSpecialRestrictedCard(String imageSet) {
        specialRestrictMarkedMap.remove(imageSet);
    }

    public boolean isCardMarkedAsSpecialRestricted(String imageSet) {
        return specialRestrictMarkedMap.containsKey(imageSet);
    }

    public String getSpecialRestrictText(String imageSet) {
        return specialRestrictMarkedMap.get(imageSet);
    }

    public void clearSpecialRestrictedMarkedCards() {
        specialRestrictMarkedMap.clear();
    }

    /**
     * Returns the number of card copies in the Force deck.
     * The card copies are also counted in its image set pairs.
     * @param cardObject card object to be counted
     * @return number of card copies
     */
    public int getCardCount(Card cardObject) {
        // Counts the entries that resolve to the very same Card instance, comparing by identity
        // rather than by image-set string.
        List<String> deckArray = isMainDeckCard(cardObject)
            ? deckMain : deckLRIG;

        return (int) deckArray.stream().filter(imgSetPair
            -> CardLoader.getCardByImageSet(imgSetPair) == cardObject).count();
    }

    public int getTotalCards(DeckType deckType) {
        List<String> deckArray = deckType == DeckType.MAIN
            ? deckMain : deckLRIG;

        // Leaves out pair faces, so a double-faced card counts once.
        return (int) deckArray.stream()
            .filter(this::isNotDoubleFacedCardPair).count();
    }

    public void sortDeck(DeckType deckType) {
        CardSorter.sortDeck(
            deckType == DeckType.MAIN ? deckMain : deckLRIG);
    }

    public void shuffleDeck() {
        // Only the main deck is shuffled, and the result is left unsorted.
        Collections.shuffle(deckMain);
    }

    public List<String> getDeckList() {
        // Lists LRIG entries first, then main entries, without pair faces. The list returned by
        // toList cannot be modified.
        return Stream.concat(deckLRIG.stream(), deckMain.stream())
            .filter(this::isNotDoubleFacedCardPair).toList();
    }

    public List<String> getDeckList(DeckType deckType) {
        return (deckType == DeckType.MAIN ? deckMain : deckLRIG)
            .stream().filter(this::isNotDoubleFacedCardPair).toList();
    }

    /**
     * Unlike getTotalCards, this counts every main entry, pair faces included.
     */
    public int getLifeBurstCount() {
        return (int) deckMain.stream()
            .filter(str -> CardLoader.getCardByImageSet(str).hasLifeBurst())
                .count();
    }

    /**
     * Only the exact LRIG type counts here, not the other types accepted by CardType.isLRIG.
     */
    public int getZeroLevelLRIGCount() {
        return (int) deckLRIG.stream()
            .filter(str -> CardLoader.getCardByImageSet(str).getType()
                    == CardConst.CardType.LRIG
                && CardLoader.getCardByImageSet(str).getLevel() == 0)
                    .count();
    }

    public int getPieceTeamLimitCount() {
        return (int) deckLRIG.stream()
            .filter(str -> CardLoader.getCardByImageSet(str).getType()
                    == CardConst.CardType.PIECE
                && CardLoader.getCardByImageSet(str).getLRIGTeam() != null)
                    .count();
    }

    /**
     * Validates card color consistency for the Diva format.
     * @return set of all invalid LRIG types in the Force deck
     */
    public Set<CardConst.CardLRIGType> checkDivaMismatchedColorLRIGTypes() {
        // Groups the LRIG-family cards by each LRIG type they carry. A card with several types
        // goes into several groups.
        Map<CardConst.CardLRIGType, List<Card>>
            cardsByLRIGType = new EnumMap<>(CardConst.CardLRIGType.class);

        for (String src : deckLRIG) {
            Card cardObject = CardLoader.getCardByImageSet(src);

            if (!CardConst.CardType.isLRIG(cardObject.getType())) {
                continue;
            }

            for (CardConst.CardLRIGType cardLRIGType
                    : cardObject.getLRIGType().getValue()) {
                cardsByLRIGType
                    .computeIfAbsent(cardLRIGType, k -> new ArrayList<>())
                    .add(cardObject);
            }
        }

        Set<CardConst.CardLRIGType> mismatchedLRIGTypes = new HashSet<>();
        for (var entry : cardsByLRIGType.entrySet()) {
            var cards = entry.getValue();

            // The first card in a group sets whether that group counts as colorless.
            boolean isColorless = cards.getFirst().getColor().getPrimaryValue()
                    == CardConst.CardColor.COLORLESS;

            // A group that mixes colorless and colored cards is mismatched.
            boolean isMismatched = cards.stream().anyMatch(
                card -> (card.getColor().getPrimaryValue() == CardConst.CardColor.COLORLESS
                    != isColorless));

            // In a colored group, each level-0 card's color must match every card in the group.
            // Example: a level-0 card whose color fails to match one level-2 card flags the whole
            // type.
            if (!isMismatched && !isColorless) {
                for (Card zeroLevelCard : cards) {
                    if (zeroLevelCard.getLevel() != 0)
                        continue;

                    if (cards.stream()
                        .anyMatch(card -> !zeroLevelCard.getColor()
                            .matches(card.getColor()))) {
                        isMismatched = true;
                        break;
                    }
                }
            }

            if (isMismatched) {
                mismatchedLRIGTypes.add(entry.getKey());
            }
        }

        return mismatchedLRIGTypes;
    }

    public boolean containsSpecialRestrictedCards() {
        // Marks from an earlier run are dropped, so only the checks run here can leave marks.
        specialRestrictMarkedMap.clear();

        boolean isSpecialRestricted = false;

        for (String imgSetPair : getDeckList()) {
            Card cardObject = CardLoader.getCardByImageSet(imgSetPair);

            // When the card has a pair object but no pair image-set hint, the pair object's
            // special restriction is checked instead.
            if (cardObject.getDoubleFacedCardPairImageSetHint() == null
                    && cardObject.getDoubleFacedCardPairObject() != null) {
                cardObject = cardObject.getDoubleFacedCardPairObject();
            }

            // The loop keeps going after a hit, so every card's check runs and can mark its entry.
            if (cardObject.getSpecialRestriction() != null
                    && cardObject.getSpecialRestriction()
                        .check(imgSetPair, this)) {
                isSpecialRestricted = true;
            }
        }

        return isSpecialRestricted;
    }

    public boolean containsRestrictedCards() {
        // Collects the cards named by the simultaneous-ban lists of cards already seen.
        List<Card> listRestrictSimultaneous = new ArrayList<>();

        List<String> deckList = getDeckList();

        for (String imgSetPair : deckList) {
            Card cardObject = CardLoader.getCardByImageSet(imgSetPair);

            // Any banlist restriction other than NONE or UP_TO_TWO fails at once. So does a card
            // named by an earlier card's simultaneous list.
            if (listRestrictSimultaneous.contains(cardObject)
                    || (cardObject.getBanlistRestriction()
                            != RestrictedCardsParser.RestrictType.NONE
                        && cardObject.getBanlistRestriction()
                            != RestrictedCardsParser.RestrictType.UP_TO_TWO)) {
                return true;
            }

            if (cardObject.getBanlistSimultaneousNum() > 0) {
                listRestrictSimultaneous.addAll(
                    cardObject.getBanlistSimultaneousList());
            }
        }

        // This second pass catches a card that comes before the card whose list names it. Example:
        // A comes first and a later B lists A; the loop misses A, but this pass finds it.
        return getDeckList().stream()
            .anyMatch(str
                -> listRestrictSimultaneous
                    .contains(CardLoader.getCardByImageSet(str)));
    }

    public boolean containsUnreleasedCards() {
        // A card counts as unreleased whenever it has a release date set.
        return getDeckList().stream().anyMatch(str
            -> CardLoader.getCardByImageSet(str).getReleaseDate() != null);
    }

    public boolean checkSimultaneousConflicts(Card cardObject) {
        // True only when the given card has simultaneous bans and one of the cards it names is
        // already in the deck.
        return cardObject.getBanlistSimultaneousNum() > 0
            && getDeckList().stream().anyMatch(str
                -> cardObject.getBanlistSimultaneousList()
                    .contains(CardLoader.getCardByImageSet(str)));
    }

    /**
     * LRIG-family cards and cards with no LRIG limit never mismatch. Any other card mismatches
     * when it matches none of the LRIG types of the LRIG-type cards in the LRIG deck. With no such
     * cards, it always mismatches.
     */
    public boolean isLRIGLimitMismatch(Card cardObject) {
        if (CardConst.CardType.isLRIG(cardObject.getType()) ||
                cardObject.getLRIGType().getPrimaryValue()
                == CardConst.CardLRIGType.NO_LRIG_LIMIT)
            return false;

        Set<CardConst.CardLRIGType> listUniqueLRIGTypes = new HashSet<>();

        for (String imgSetPair : deckLRIG) {
            Card cardLRIGObject = CardLoader.getCardByImageSet(imgSetPair);

            if (cardLRIGObject.getType() == CardConst.CardType.LRIG) {
                for (CardConst.CardLRIGType cardLRIGType : CardConst.CardLRIGType.values()) {
                    if (cardLRIGObject.getLRIGType().matches(cardLRIGType))
                        listUniqueLRIGTypes.add(cardLRIGType);
                }
            }
        }

        return listUniqueLRIGTypes.stream()
            .noneMatch(
                lrigType -> cardObject.getLRIGType().matches(lrigType));
    }

    public boolean isPlayFormatCompatible(CardConst.PlayFormat playFormat) {
        return getDeckList().stream().allMatch(str
            -> CardLoader.getCardByImageSet(str).isAllowedInPlayFormat(playFormat));
    }

    public boolean isNotDoubleFacedCardPair(String str) {
        // Keeps entries whose card has no pair, or whose card is the front face.
        return CardLoader.getCardByImageSet(str).getDoubleFacedCardPairObject() == null
            || CardLoader.getCardByImageSet(str).getCardFace() == CardConst.CardFace.FRONT;
    }

    public int getLRIGCardsLimit() {
        // Fewer than three level-0 LRIG uses the standard limit; three or more uses the DIVA
        // limit.
        return getZeroLevelLRIGCount() < 3 ? GameConst.DECK_CARDLIMIT_LRIG : GameConst.DECK_CARDLIMIT_LRIG_DIVA;
    }

    public int getPieceCount() {
        return (int) deckLRIG.stream()
            .filter(imageSet
                -> CardLoader.getCardByImageSet(imageSet).getType() == CardConst.CardType.PIECE)
                    .count();
    }

    /**
     * The checks run in order and the first failure is returned. The special-restriction check
     * goes first, and it also rebuilds the marks map as a side effect.
     */
    public DeckStatus getValidStatus() {
        boolean containsRestrictedSpecialCards =
                containsSpecialRestrictedCards();

        if (containsRestrictedSpecialCards) {
            return DeckStatus.RESTRICTED_SPECIAL;
        }

        int countZeroLevelLRIG = getZeroLevelLRIGCount();

        if (countZeroLevelLRIG == 0) {
            return DeckStatus.ZEROLRIG;
        }

        int countPiece = getPieceCount();

        // Any piece requires exactly three level-0 LRIG. For example, two level-0 LRIG plus one
        // piece fails here.
        if (countPiece > 0 && countZeroLevelLRIG != 3) {
            return DeckStatus.CARDLIMIT_PIECE_LRIG;
        }

        if (getTotalCards(DeckType.MAIN) != GameConst.DECK_CARDLIMIT_MAIN) {
            return DeckStatus.CARDLIMIT_MAIN;
        }

        int countLRIGDeck = getTotalCards(DeckType.LRIG);

        if (countLRIGDeck > getLRIGCardsLimit()) {
            return DeckStatus.CARDLIMIT_LRIG;
        }

        if (getLifeBurstCount() > GameConst.DECK_CARDLIMIT_LIFEBURST) {
            return DeckStatus.CARDLIMIT_LIFEBURST;
        }

        // Fails with more than two pieces, or with more than ten LRIG-deck cards that are not
        // pieces.
        if (countPiece > 2 || countLRIGDeck - countPiece > 10) {
            return DeckStatus.CARDLIMIT_PIECE;
        }

        if (getPieceTeamLimitCount() > GameConst.DECK_CARDLIMIT_PIECE_TEAM) {
            return DeckStatus.CARDLIMIT_PIECE_TEAM;
        }

        boolean containsRestrictedCards = containsRestrictedCards();

        if (containsRestrictedCards) {
            return DeckStatus.RESTRICTED;
        }

        boolean containsUnreleasedCards = containsUnreleasedCards();

        if (containsUnreleasedCards) {
            return DeckStatus.UNRELEASED;
        }

        return DeckStatus.READY;
    }

    public boolean containsFormatRestrictedCards(CardConst.PlayFormat playFormat) {
        // Only the DIVA format has extra restrictions; every other format passes.
        if (playFormat != CardConst.PlayFormat.DIVA) {
            return false;
        }

        // LRIG type color mismatch check for DIVA format
        if (!checkDivaMismatchedColorLRIGTypes().isEmpty()) {
            return true;
        }

        List<String> deckList = getDeckList();

        for (String imgSetPair : deckList) {
            Card cardObject = CardLoader.getCardByImageSet(imgSetPair);

            // UP_TO_TWO cards pass containsRestrictedCards, but in DIVA a third copy fails here.
            if (cardObject.getBanlistRestriction()
                    == RestrictedCardsParser.RestrictType.UP_TO_TWO
                && getCardCount(cardObject) > 2) {
                return true;
            }
        }

        return false;
    }

    /**
     * Groups entries by the prefix before the first '-' and writes counts as number:count.
     * Example: P-01, P-01, P-02, Q-05 becomes P=01:2,02|Q=05 before compression. The result is
     * empty if any entry lacks a '-'.
     */
    public String exportAsCompressedData() {
        // A LinkedHashMap keeps prefixes in the order they were first seen, so the output follows
        // the deck list order.
        Map<String, String> cachePrefix = new LinkedHashMap<>();
        Map<String, Integer> cacheCount = new HashMap<>();

        for (String imgSetPair : getDeckList()) {
            int tokenPrefix = imgSetPair.indexOf('-');

            if (tokenPrefix == -1) {
                System.err.println("Error: ImageSet \"" + imgSetPair
                    + "\" lacks prefix! Unable to export invalid deck data.");
                return "";
            }

            String imgSetPrefix = imgSetPair.substring(0, tokenPrefix);
            // Everything after the first '-' is the number, including any further dashes.
            String imgSetNumber = imgSetPair.substring(tokenPrefix+1);
            int count;

            if (!cacheCount.containsKey(imgSetPair)) {
                count = 1;
                cacheCount.put(imgSetPair, 1);
            } else {
                count = cacheCount.get(imgSetPair) + 1;
                cacheCount.replace(imgSetPair, count);
            }

            if (!cachePrefix.containsKey(imgSetPrefix)) {
                // Every number keeps a trailing comma so later replacements can match the pattern
                // ,number,.
                cachePrefix.put(imgSetPrefix, imgSetNumber + ",");
                continue;
            }

            String value = cachePrefix.get(imgSetPrefix);

            switch (count) {
                case 1 -> value += imgSetNumber + ",";
                // The leading comma lets the first number match ,number, as well, and substring(1)
                // removes it again. Example: 01,02, becomes 01:2,02, when the second 01 arrives.
                case 2 -> value = ("," + value).replace(
                    "," + imgSetNumber + ",", "," + imgSetNumber + ":2,").substring(1);
                // Rewrites the previous count to the new one, for example 01:2, to 01:3,.
                default -> value = ("," + value).replace(
                    "," + imgSetNumber + ":" + (count-1) + ",",
                    "," + imgSetNumber + ":" + count + ",").substring(1);
            }

            cachePrefix.replace(imgSetPrefix, value);
        }

        StringBuilder data = new StringBuilder();
        for (String prefix : cachePrefix.keySet()) {
            // Drops each group's trailing comma and ends each group with '|'.
            data.append(prefix).append("=")
                .append(cachePrefix.get(prefix), 0,
                    cachePrefix.get(prefix).length()-1).append("|");
        }

        // Drops the final '|' before compressing. An empty deck gives an empty string.
        return !data.isEmpty()
            ? CardDataImageSet.compressImageSetData(data.substring(0, data.length()-1))
                : "";
    }

    /**
     * Only SIGNI and SPELL cards go to the main deck, and not when their pair face is a PIECE.
     * Such cards go to the LRIG deck instead.
     */
    public static boolean isMainDeckCard(Card cardObject) {
        return (cardObject.getType() == CardConst.CardType.SIGNI
            || cardObject.getType() == CardConst.CardType.SPELL)
            && (cardObject.getDoubleFacedCardPairObject() == null
                || cardObject.getDoubleFacedCardPairObject().getType()
                    != CardConst.CardType.PIECE);
    }
}

/*
 * Keeps the catalog's search and filter settings and re-filters the catalog's card list whenever
 * one of them changes. Each public setter stores its value and then calls applyFilter. applyFilter
 * resets the catalog's sorting list and scroll, keeps every card that passes all fourteen check
 * methods, and hands the survivors and their count back to the catalog. applyFiltersInLockedState
 * lets several setters run with only one re-filter at the end. The search text and the set prefix
 * also steer the catalog's image set bias.
 */
package open.batoru.catalog;

import java.util.ArrayList;
import java.util.List;

import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.Cost;
import open.batoru.parsers.RestrictedCardsParser.RestrictType;
import open.batoru.parsers.RestrictedCardsParser.SpecialRestrictType;

public class SearchFilter {

    private final Catalog catalog;

    /**
     * Sentinel meaning "no filter" for the numeric filters; the power and cost code compares
     * against the literal -1, which is the same value.
     */
    public static final int ANY_NUMBER = -1;

    @FunctionalInterface
    public interface LockedFiltersAction {
        void exec(SearchFilter filters);
    }

    @FunctionalInterface
    public interface AlternativeCardFilter {
        boolean check(Card card);
    }

    /**
     * Pairs a description substring with an optional card predicate. The list's contains and
     * remove use the inherited Object equality, so two instances with equal fields still count as
     * different filters.
     */
    public static class AdvancedKeywordFilter {
        private final String keywordText;
        private final AlternativeCardFilter alternativeCardFilter;
        /**
         * Public and mutable; when true the filter keeps cards that fail the condition. Changing
         * it does not re-filter by itself.
         */
        public boolean isInverted;

        public AdvancedKeywordFilter(String keywordText, AlternativeCardFilter alternativeCardFilter) {
            this.keywordText = keywordText;
            this.alternativeCardFilter = alternativeCardFilter;
        }
    }

    /**
     * Chosen from the prefix of the text passed to search.
     */
    private enum SearchMode { NAME, DESCRIPTION, IMAGESET }

    private String filterSearchText = "";
    /**
     * All four start unfiltered. filterPower holds the scaled value set by filterPower(int), not
     * the raw input.
     */
    private int filterLevel = ANY_NUMBER, filterPower = ANY_NUMBER, filterCostLower = ANY_NUMBER, filterCostHigher = ANY_NUMBER;
    private CardConst.CardType filterType;
    /**
     * Two color slots, set separately by filterColor and filterColor2; null marks a slot as
     * unused.
     */
    private final CardConst.CardColor[] filterColor = new CardConst.CardColor[2];
    private CardConst.CardLRIGType filterLRIGType;
    private CardConst.CardSIGNIClass filterClass;
    private String filterSets = "";
    private RestrictType filterRestrict = RestrictType.NONE;
    /**
     * Tri-state: null accepts every card, while true or false demands that value.
     */
    private Boolean filterLifeBurst = null, filterGuard = null;
    private CardConst.PlayFormat filterFormat = null;
    private final ArrayList<AdvancedKeywordFilter> listAdvancedKeywordFilters = new ArrayList<>();
    private SpecialRestrictType filterRestrictSpecial;

    /**
     * While true, applyFilter returns at once, so batched setter calls do not each rebuild the
     * list.
     */
    private boolean isLocked;
    private SearchMode filterSearchMode = SearchMode.NAME;

    public SearchFilter(Catalog catalog) {
        this.catalog = catalog;
    }

    /**
     * Locks, runs the action so its setter calls only store values, unlocks, then filters once
     * with the combined settings.
     */
    public void applyFiltersInLockedState(LockedFiltersAction handlerFilters) {
        isLocked = true;
        handlerFilters.exec(this);
        isLocked = false;
        applyFilter();
    }

    public void search(String newValue) {
        filterSearchText = newValue;

        // A "!!" prefix searches descriptions case-insensitively; the prefix is stripped before
        // lowercasing.
        if (newValue.startsWith("!!")) {
            filterSearchText = filterSearchText.substring(2).toLowerCase();
            filterSearchMode = SearchMode.DESCRIPTION;
        }
        else if (newValue.startsWith("??")) {
            filterSearchText = filterSearchText.substring(2);
            filterSearchMode = SearchMode.IMAGESET;
            catalog.setImageSetBias(filterSearchText);
        }
        else {
            filterSearchText = filterSearchText.toLowerCase();
            filterSearchMode = SearchMode.NAME;
            catalog.setImageSetBias(filterSets);
        }

        applyFilter();
    }

    public void applyKeywordFilter(AdvancedKeywordFilter advancedFilter) {
        // Adding the same filter object twice is ignored, but the list is still re-filtered.
        if (!listAdvancedKeywordFilters.contains(advancedFilter)) {
            listAdvancedKeywordFilters.add(advancedFilter);
        }

        applyFilter();
    }

    public void removeKeywordFilter(AdvancedKeywordFilter advancedFilter) {
        // Re-filters only when the filter was actually in the list.
        if (listAdvancedKeywordFilters.remove(advancedFilter)) {
            applyFilter();
        }
    }

    public void clearKeywordFilter() {
        listAdvancedKeywordFilters.clear();
        applyFilter();
    }

    public void filterLevel(int level) {
        filterLevel = level;
        applyFilter();
    }

    public void filterPower(int power) {
        // Small inputs are read as thousands: 5 becomes 5000, 5000 stays 5000, and ANY_NUMBER
        // stays -1. checkFilterPower then accepts powers from 5000 up to 5999.
        filterPower = (power == ANY_NUMBER) ? -1 : (power < 1000) ? power * 1000 : power;
        applyFilter();
    }

    public void filterCostLower(int cost) {
        filterCostLower = cost;
        applyFilter();
    }

    public void filterCostHigher(int cost) {
        filterCostHigher = cost;
        applyFilter();
    }

    public void filterType(CardConst.CardType cardType) {
        filterType = cardType;
        applyFilter();
    }

    public void filterColor(CardConst.CardColor color) {
        filterColor[0] = color;
        applyFilter();
    }

    public void filterColor2(CardConst.CardColor color) {
        filterColor[1] = color;
        applyFilter();
    }

    public void filterLRIGType(CardConst.CardLRIGType cardLRIGType) {
        filterLRIGType = cardLRIGType;
        applyFilter();
    }

    public void filterClass(CardConst.CardSIGNIClass cardSIGNIClass) {
        filterClass = cardSIGNIClass;
        applyFilter();
    }

    public void filterSets(String imageSetPrefix) {
        filterSets = imageSetPrefix;
        catalog.setImageSetBias(filterSets);
        applyFilter();
    }

    public void filterRestrict(RestrictType restrictType, SpecialRestrictType specialRestrictType) {
        filterRestrict = restrictType;
        filterRestrictSpecial = specialRestrictType;
        applyFilter();
    }

    /**
     * Tri-state checkbox input. Indeterminate and set clears the filter, and indeterminate and
     * unset changes nothing and skips re-filtering. Otherwise the set flag becomes the required
     * value.
     */
    public void filterLifeBurst(boolean indeterminate, boolean set) {
        if (indeterminate) {
            if (!set) {
                return;
            }
            filterLifeBurst = null;
        }
        else {
            filterLifeBurst = set;
        }
        applyFilter();
    }

    /**
     * Same tri-state handling as filterLifeBurst, applied to the guard flag.
     */
    public void filterGuard(boolean indeterminate, boolean set) {
        if (indeterminate) {
            if (!set) {
                return;
            }
            filterGuard = null;
        }
        else {
            filterGuard = set;
        }
        applyFilter();
    }

    public void filterFormat(CardConst.PlayFormat playFormat) {
        filterFormat = playFormat;
        applyFilter();
    }

    public CardConst.PlayFormat getFilterFormat() {
        return filterFormat;
    }

    private void applyFilter() {
        if (isLocked) {
            return;
        }

        // resetSortingList runs before the loop, so every check is made against the list as it
        // stands after that reset.
        catalog.resetSortingList();
        catalog.resetCatalogScroll();

        List<Card> listFiltered = new ArrayList<>();

        for (Card c : catalog.getSortingList()) {
            // The checks short-circuit left to right, so later checks run only for cards that
            // passed the earlier ones.
            if (checkFilterSearchText(c) && checkFilterAdvancedKeywords(c) && checkFilterLevel(c) && checkFilterPower(c) && checkFilterCost(c) &&
                checkFilterType(c) && checkFilterColor(c) && checkFilterLRIGType(c) && checkFilterClass(c) && checkFilterImageSets(c) &&
                checkFilterRestrict(c) && checkFilterLifeBurst(c) && checkFilterGuard(c) && checkFilterFormat(c)
            ) {
                listFiltered.add(c);
            }
        }

        // The filtered list is a subset, so an equal size means nothing was dropped and the
        // catalog's list is left alone. The count message is updated either way.
        if (listFiltered.size() != catalog.getSortingList().size()) {
            catalog.updateSortingList(listFiltered);
        }

        catalog.updateCardsCountMessage(listFiltered.size());
    }

    /**
     * Only the branch for the current mode can hold. NAME mode tries the original name, the name
     * and the alternative names. IMAGESET mode tests the raw, case-sensitive text against each
     * image set with contains.
     */
    private boolean checkFilterSearchText(Card c) {
        return filterSearchMode == SearchMode.NAME && (
                c.getOriginalName().toLowerCase().contains(this.filterSearchText) ||
                c.getName().toLowerCase().contains(this.filterSearchText) ||
                c.getAltNames().toLowerCase().contains(this.filterSearchText)
        ) ||
        filterSearchMode == SearchMode.DESCRIPTION && c.getDescription().toLowerCase().contains(this.filterSearchText) ||
        filterSearchMode == SearchMode.IMAGESET && c.getImageSets().getDataArray().stream().anyMatch(imageSet -> imageSet.contains(this.filterSearchText));
    }

    /**
     * Every keyword filter must pass. Each one's condition is a case-sensitive substring test on
     * the description, or its alternative predicate when one is set. Comparing with isInverted via
     * != keeps either the matches or the non-matches.
     */
    private boolean checkFilterAdvancedKeywords(Card c) {
        return listAdvancedKeywordFilters.isEmpty() ||
               listAdvancedKeywordFilters.stream().allMatch(advancedFilter ->
                   advancedFilter.isInverted != (
                       c.getDescription().contains(advancedFilter.keywordText) ||
                       advancedFilter.alternativeCardFilter != null && advancedFilter.alternativeCardFilter.check(c)
                   )
               );
    }

    /**
     * With a level set, ARTS, SPELL, KEY and PIECE cards are excluded even if their level equals
     * it.
     */
    private boolean checkFilterLevel(Card c) {
        return filterLevel == ANY_NUMBER || c.getLevel() == filterLevel &&
               c.getType() != CardConst.CardType.ARTS && c.getType() != CardConst.CardType.SPELL &&
               c.getType() != CardConst.CardType.KEY && c.getType() != CardConst.CardType.PIECE;
    }

    /**
     * Accepts a half-open range of width 1000 starting at filterPower, and only for SIGNI cards.
     */
    private boolean checkFilterPower(Card c) {
        return filterPower == -1 || c.getPower() >= filterPower && c.getPower() < filterPower + 1000 && CardConst.CardType.isSIGNI(c.getType());
    }

    /**
     * Once either bound is set, SIGNI cards never pass. Other cards are compared by
     * Cost.getOriginalCostAsNumber against each bound that is set, and both bounds are inclusive.
     */
    private boolean checkFilterCost(Card c) {
        return (filterCostLower == -1 && filterCostHigher == -1) || !CardConst.CardType.isSIGNI(c.getType()) && (
             (filterCostLower == -1 || Cost.getOriginalCostAsNumber(c) >= filterCostLower) &&
             (filterCostHigher == -1 || Cost.getOriginalCostAsNumber(c) <= filterCostHigher)
        );
    }

    private boolean checkFilterType(Card c) {
        return filterType == null || c.getType() == filterType;
    }

    /**
     * With no slot set, every card passes. With one slot set, the card needs that color, and with
     * both set it needs both. Separately, COLORLESS in the first slot accepts any card whose
     * primary color is COLORLESS, whatever the second slot holds.
     */
    private boolean checkFilterColor(Card c) {
        return (filterColor[0] == null && filterColor[1] == null) ||
                filterColor[1] == null && c.getColor().matches(filterColor[0]) ||
                filterColor[0] == null && c.getColor().matches(filterColor[1]) ||
                filterColor[0] != null && filterColor[1] != null && c.getColor().matches(filterColor[0]) && c.getColor().matches(filterColor[1]) ||
                filterColor[0] == CardConst.CardColor.COLORLESS && c.getColor().getPrimaryValue() == CardConst.CardColor.COLORLESS;
    }

    /**
     * Besides matches, a NO_LRIG_LIMIT filter also accepts cards whose primary LRIG type is
     * NO_LRIG_LIMIT.
     */
    private boolean checkFilterLRIGType(Card c) {
        return filterLRIGType == null || c.getLRIGType().matches(filterLRIGType) ||
               filterLRIGType == CardConst.CardLRIGType.NO_LRIG_LIMIT && c.getLRIGType().getPrimaryValue() == CardConst.CardLRIGType.NO_LRIG_LIMIT;
    }

    private boolean checkFilterClass(Card c) {
        return filterClass == null || c.getSIGNIClass().matches(filterClass);
    }

    /**
     * With no prefix stored every card passes; otherwise the primary image set is tried first.
     */
    private boolean checkFilterImageSets(Card c) {
        if (filterSets.isEmpty() || c.getImageSets().getPrimaryImageSet().startsWith(filterSets)) {
            return true;
        }

        // The full set list is scanned only for cards with more than one image set.
        if (c.getImageSets().getImageSetsNum() > 1) {
            for (var imageSet : c.getImageSets().getDataArray()) {
                if (imageSet.startsWith(filterSets)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A special restriction replaces the normal one: SIMULTANEOUS needs a positive simultaneous
     * count and UNRELEASED needs a release date. filterRestrict is compared only when no special
     * type is set, and NONE then accepts every card.
     */
    private boolean checkFilterRestrict(Card c) {
        return filterRestrictSpecial == null && (
                   filterRestrict == RestrictType.NONE || c.getBanlistRestriction() == filterRestrict
               ) ||
               filterRestrictSpecial == SpecialRestrictType.SIMULTANEOUS && c.getBanlistSimultaneousNum() > 0 ||
               filterRestrictSpecial == SpecialRestrictType.UNRELEASED && c.getReleaseDate() != null;
    }

    private boolean checkFilterLifeBurst(Card c) {
        return filterLifeBurst == null || c.hasLifeBurst() == filterLifeBurst;
    }

    private boolean checkFilterGuard(Card c) {
        return filterGuard == null || c.canGuard() == filterGuard;
    }

    private boolean checkFilterFormat(Card c) {
        return filterFormat == null || c.isAllowedInPlayFormat(filterFormat);
    }

}

/*
 * Parses a player's card-search reply, splitting the packet arguments into cards picked from the
 * searched deck and cards marked with a leading "*" that are to be added during the search. Picked
 * cards go into the inherited data table. Starred cards are gathered, constant abilities are
 * refreshed, and then each card's add-during-search cost rule check is run and the first cost list
 * it yields is paired with the card. The resulting list is exposed through the SearchDeckAction
 * getter.
 */
package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.SearchDeckAction;
import open.batoru.core.gameplay.rulechecks.CostRuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.networking.PacketParser;

/**
 * A card text filter can choose cards from search deck that fulfills certain criteria.
 *
 */
public class ActionPlayerChoiceCardSearch extends ActionPlayerChoiceCard implements SearchDeckAction {
    /**
     * Cards from outside the deck paired with their first cost list; stays null unless at least
     * one starred argument resolved to a card, and a card whose check yields no cost lists is left
     * out.
     */
    private List<SearchDeckAction.AddedCardsDuringSearchData> dataCardsAddedDuringSearch;
    private List<CardIndex> cardsToAddDuringSearch;

    @Override
    protected void processReceivedData(PacketParser pp) {
        // Argument 0 is skipped. For example, arguments [x, "a", "*b"] put a's card in the data
        // table and b's card in the add-during-search list.
        for (int i = 1; i < pp.getDataArgsNum(); i++) {
            String data = pp.getDataArgument(i);
            if (!data.startsWith("*")) // received card from search
                CardIndex.getCardFromPacketData(data)
                        .ifPresent(card3D -> getDataTable().add(card3D.getCardIndex()));
            else { // received card from outside of deck (to be added during search)
                if (cardsToAddDuringSearch == null)
                    cardsToAddDuringSearch = new ArrayList<>();
                // The "*" marker is stripped before lookup; an entry that resolves to no card is
                // dropped without error.
                CardIndex.getCardFromPacketData(data.substring(1))
                        .ifPresent(card3D -> cardsToAddDuringSearch.add(card3D.getCardIndex()));
            }
        }

        if (cardsToAddDuringSearch != null && !cardsToAddDuringSearch.isEmpty()) {
            dataCardsAddedDuringSearch = new ArrayList<>();
            // Refreshed before reading costs, so the checks below see the current constant
            // effects.
            Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();

            for (CardIndex cardIndex : cardsToAddDuringSearch) {
                CostRuleCheck costRuleCheckAddDuringSearch = (CostRuleCheck)
                        cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.COST_TO_ADD_DURING_SEARCH);
                final List<AbilityCostList> dataCostListsAddDuringSearch
                        = costRuleCheckAddDuringSearch.check(cardIndex).getSourceCostList().getSourceDataCostLists();
                // Only the first cost list is kept for each card.
                if (!dataCostListsAddDuringSearch.isEmpty()) {
                    dataCardsAddedDuringSearch.add(new SearchDeckAction.AddedCardsDuringSearchData(cardIndex,
                            dataCostListsAddDuringSearch.getFirst()));
                }
            }
        }
    }

    @Override
    public List<AddedCardsDuringSearchData> getDataCardsAddedDuringSearch() {
        return dataCardsAddedDuringSearch;
    }
}

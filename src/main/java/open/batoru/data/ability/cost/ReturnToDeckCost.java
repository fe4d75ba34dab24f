/*
 * Cost that returns cards to a deck at a fixed position chosen at construction, top or bottom.
 * Without a self cost, the payer chooses cards through the filter; trash locations are opened in
 * the deck search view. pay then queues one ActionReturnToDeck per chosen card, each linked to the
 * previous return. With a self cost, the source card itself is returned. The position also selects
 * the target hint.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.Deck;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionManualSearchDeck;
import open.batoru.core.gameplay.actions.ActionManualTargetCard;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.actions.ActionReturnToDeck;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;

public class ReturnToDeckCost extends AbilityCost {
    /**
     * Deck position passed to every return action. TOP gives the TOP hint, and any other value
     * gives the BOTTOM hint.
     */
    private final Deck.DeckPosition position;

    /**
     * Sets only the position; counts and filter come from the base no-argument constructor.
     */
    public ReturnToDeckCost(Deck.DeckPosition position) {
        this.position = position;
    }

    public ReturnToDeckCost(Deck.DeckPosition position, TargetFilter filter) {
        super(1, 1, filter, null);
        this.position = position;
    }

    public ReturnToDeckCost(Deck.DeckPosition position, int countMin, TargetFilter filter) {
        super(countMin, countMin, filter, null);
        this.position = position;
    }

    public ReturnToDeckCost(Deck.DeckPosition position, int countMin, int countMax, TargetFilter filter) {
        super(countMin, countMax, filter, null);
        this.position = position;
    }

    public ReturnToDeckCost(Deck.DeckPosition position, int countMin, TargetFilter filter, ConditionHandler<CardIndex> condition) {
        super(countMin, countMin, filter, condition);
        this.position = position;
    }

    public ReturnToDeckCost(Deck.DeckPosition position, int countMin, int countMax, TargetFilter filter, ConditionHandler<CardIndex> condition) {
        super(countMin, countMax, filter, condition);
        this.position = position;
    }

    @Override
    public boolean canBePaid() {
        // The filtered case compares against the minimum count, so a cost of 1 to 3 cards is
        // payable with 1 valid target. A self cost fails once the source card is already in the
        // main or LRIG deck.
        return !isSelfCost() ? getFilter().getValidTargetsCount() >= getCostMinCount() :
                getSourceCardIndex().getLocation() != GameConst.CardLocation.DECK_MAIN
                        && getSourceCardIndex().getLocation() != GameConst.CardLocation.DECK_LRIG;
    }

    @Override
    protected void pay() {
        if (!isSelfCost()) {
            GameAction<CardIndex> action;
            if (PlayerControl.isChoosingPlayer(getPayerRole())) {
                // Only the first hint location decides which choice view is used. The filter must
                // have at least one hint location, or indexing the empty array throws.
                GameConst.CardLocation location = (GameConst.CardLocation) getFilter().getHintLocationsData().toArray()[0];
                if (location == GameConst.CardLocation.TRASH || location == GameConst.CardLocation.TRASH_LRIG) {
                    /// trash cards are picked through the deck search view
                    action = new ActionManualSearchDeck(getCostMinCount(), getCostMaxCount(), getFilter(),
                            getCondition(), getPayerRole(), location);
                } else {
                    // Every other location is targeted directly with the cost's stored choice
                    // logic.
                    action = new ActionManualTargetCard(getCostMinCount(), getCostMaxCount(), getFilter(),
                            getCondition(), getChoiceLogic());
                }
            } else {
                action = new ActionPlayerChoiceCard(getFilter());
            }
            addAction(action);
            // A null choice table means nothing was picked, so no card is returned.
            if (action.getDataTable().get() != null) {
                ActionReturnToDeck prevAction = null;
                for (int i = 0; i < action.getDataTable().size(); i++) {
                    // Every chosen card goes to the same position. setAtOnce links each return to
                    // the previous one with index i and the total count.
                    ActionReturnToDeck actionReturn = new ActionReturnToDeck(action.getDataTable().get(i), position);
                    actionReturn.setAtOnce(prevAction, i, action.getDataTable().size());
                    prevAction = actionReturn;
                    addAction(actionReturn);
                }
            }
        } else {
            // A self cost returns the source card to the configured position without any choice
            // step.
            GameAction<CardIndex> action = new ActionReturnToDeck(getSourceCardIndex(), position);
            addAction(action);
        }
    }

    @Override
    public TargetFilter.TargetHint getDefaultTargetHintType() {
        return position == Deck.DeckPosition.TOP ? TargetFilter.TargetHint.TOP : TargetFilter.TargetHint.BOTTOM;
    }
}

package open.batoru.data.ability;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionExclude;
import open.batoru.core.gameplay.actions.ActionReturnToDeck;
import open.batoru.core.gameplay.actions.ActionTrash;
import open.batoru.data.ability.cost.AbilityCost;

/**
 * An ARTS ability, which is an activated ability that can be selected if a card
 * is in the Check Zone.
 */
public class ARTSAbility extends CheckZoneAbility {
    /**
     * Encore costs are created on the first setEncoreCost call; until then this stays null, and
     * getEncoreCostLists returns null.
     */
    private List<AbilityCostList> listCostsEncore;
    private boolean hasUsedEncore;

    /**
     * Standard ARTS constructor.
     * @param handlerPreTarget handler that sets up the effect targets
     * @param effect handler that resolves the effect
     */
    public ARTSAbility(CheckZoneAbility.CheckZoneFunctionalHandler handlerPreTarget, AbilityEffectNoSource effect) {
        super(handlerPreTarget, effect);
        setActiveEvent(GameConst.GameEventId.USE_ARTS);
    }

    @Override
    public void onAbilityEnd() {
        // Only a card still in the check zone is moved; if it already left, nothing is queued.
        if (getSourceCardIndex().getLocation() == GameConst.CardLocation.CHECK_ZONE) {
            // State 8 sends the card to exclusion instead of the trash or deck.
            if (!getSourceCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.IS_CRAFT)) {
                // After an Encore use the card goes back to the top of the deck rather than the
                // trash.
                Game.getCurrentGame().getActionQueue().addAction(!hasUsedEncore
                        ? new ActionTrash(getSourceCardIndex())
                        : new ActionReturnToDeck(getSourceCardIndex(), Deck.DeckPosition.TOP));
            } else {
                Game.getCurrentGame().getActionQueue().addAction(new ActionExclude(getSourceCardIndex()));
            }
        }
        super.onAbilityEnd();

        // Cleared only after the destination has been chosen above, so the next use starts as a
        // normal ARTS.
        hasUsedEncore = false;
    }

    /**
     * Sets the cost of the Encore version of this ARTS ability.
     * @param cost the encore cost of this ARTS ability
     */
    public void setEncoreCost(AbilityCost cost) {
        AbilityCostList costList = new AbilityCostList(cost);
        costList.setSourceAbility(this);
        if (listCostsEncore == null) {
            listCostsEncore = new ArrayList<>();
        }
        listCostsEncore.add(costList);
    }

    public final List<AbilityCostList> getEncoreCostLists() {
        return listCostsEncore;
    }

    /**
     * Sets to indicate this ARTS ability was used as an Encore move.
     */
    public void setHasUsedEncore() {
        hasUsedEncore = true;
    }

    /**
     * Gets whether this ARTS ability was used as an Encore move.
     * @return true if the ability was used as an Encore, otherwise false
     */
    public boolean hasUsedEncore() {
        return hasUsedEncore;
    }

    @Override
    public void onAbilityInit() {
        // The use timing is read from the source card's flags on each init, before the parent init
        // runs.
        setActiveUseTiming(getSourceCardIndex().getIndexedInstance().getUseTimingFlags().getValue());
        super.onAbilityInit();
    }

    @Override
    public void dispose() {
        if (listCostsEncore != null) {
            listCostsEncore.forEach(AbilityCostList::dispose);
            listCostsEncore = null;
        }
        super.dispose();
    }

    /**
     * Finds the first ARTS ability of the supplied card index.
     * @param cardIndex the card index to search
     * @return the ARTS ability if it exists, otherwise empty
     */
    public static Optional<ARTSAbility> findARTSAbility(CardIndex cardIndex) {
        // Only the first ARTS ability in list order is returned, even if the card has several.
        return cardIndex.getIndexedInstance().getAbilityList().stream()
                .filter(ARTSAbility.class::isInstance)
                .findFirst()
                .map(ARTSAbility.class::cast);
    }
}

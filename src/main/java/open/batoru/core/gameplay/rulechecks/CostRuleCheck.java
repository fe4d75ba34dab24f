/*
 * Builds every alternative cost combination for an ability by running the default handler and each
 * added handler in order. A plain cost is appended to every combination, while an OR cost forks
 * each existing combination into one per alternative. Each handler's source ability is written
 * into the shared data before it runs and is stamped onto the costs it returns. Finally all lists
 * are linked to one another and to the checked card, and the first cost of the first list is
 * returned so callers can reach the rest through it.
 */
package open.batoru.core.gameplay.rulechecks;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityANDCost;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.AbilityORCost;

public class CostRuleCheck extends RuleCheck<AbilityCost, RuleCheckData>
		implements CardRuleCheckRegistry.CardRuleCheck<AbilityCost>, PlayerRuleCheckRegistry.PlayerRuleCheck<AbilityCost> {
	
	public CostRuleCheck() {
		// With no cost, the default yields null, and check returns an empty wrapper when nothing
		// else is registered.
		this(null);
	}
	
	public CostRuleCheck(AbilityCost cost) {
		super(d -> cost);
	}

	@Override
	public AbilityCost check(CardRuleCheckData data) {
		return check(data, getCardIndex(data));
	}

	@Override
	public AbilityCost check(PlayerRuleCheckData data) {
		return check(data, getCardIndex(data));
	}

	private AbilityCost check(RuleCheckData data, CardIndex cardIndex) {
		List<AbilityCostList> dataCostLists = new ArrayList<>();
		
		// Nothing to combine: there is no default cost and no added handler.
		if (getDefault().getResult(data) == null && getRuleChecksNum() == 1) {
			return new AbilityCostListWrapper(dataCostLists);
		}
		
		// Index 0 is included here, unlike the other rule checks, so the default cost forms the
		// base of every combination.
		for (int i = 0; i < getRuleChecksNum(); i++) {
			Ability sourceAbilityRC = getRuleCheckSourceAbility(i);
			data.setSourceAbilityRC(sourceAbilityRC);

			AbilityCost cost = getRuleCheck(i).getResult(data);
			if (cost != null) {
				if (cost instanceof AbilityORCost costOR) {
					AbilityCost[] listCosts = costOR.getCostsList();
					
					if (dataCostLists.isEmpty())
						dataCostLists.add(new AbilityCostList());
					
					// Captured before forking so that lists created during this pass are not
					// forked again by the same OR cost.
					int initialSize = dataCostLists.size();
					
					// Each alternative after the first forks every existing cost list into a new one
					for (int ii = 0; ii < initialSize; ii++) {
						AbilityCostList currentCostList = dataCostLists.get(ii);
						
						for (int iii = 0; iii < listCosts.length; iii++) {
							AbilityCost costFromList = listCosts[iii];
							
							// The first alternative extends the current list in place.
							// REPLACE_DEFAULT adds nothing, and if the list already starts with a
							// cost that belongs to an OR cost, forking of that list stops.
							if (iii == 0) {
								if (costFromList == AbilityORCost.REPLACE_DEFAULT) {
									if (currentCostList.getDataArray().getFirst().isPartOfORCost) {
										break;
									}								
								} else {
									costFromList.setSourceAbility(sourceAbilityRC);
									currentCostList.getDataArray().add(costFromList);
								}								
							} else {
								// Each further alternative builds a new list from the current one
								// and overwrites a single slot. That slot is the last entry when
								// the first alternative was appended, or the first entry when the
								// first alternative was REPLACE_DEFAULT. Example: list [A] with
								// OR(B, C) becomes [A, B] in place plus a new [A, C]; with
								// OR(REPLACE_DEFAULT, C) it stays [A] and adds [C].
								AbilityCostList newList = new AbilityCostList(currentCostList.getDataArray());
								int arrayId = listCosts[0] != AbilityORCost.REPLACE_DEFAULT ? newList.getDataArray().size() - 1 : 0;
								
								// An AND alternative writes its first cost into the chosen slot
								// and appends the others, so one alternative can contribute
								// several costs.
								if (costFromList instanceof AbilityANDCost costAND) {				
									for (int iiii = 0; iiii < costAND.getCostsList().length; iiii++) {
										AbilityCost costFromANDList = costAND.getCostsList()[iiii];
										
										costFromANDList.setSourceAbility(sourceAbilityRC);
										
										if (iiii > 0) {
											newList.getDataArray().add(costFromANDList);
										} else {
											newList.getDataArray().set(arrayId, costFromANDList);
										}
									}
								} else {
									costFromList.setSourceAbility(sourceAbilityRC);
	
									newList.getDataArray().set(arrayId, costFromList);
								}
								
								dataCostLists.add(newList);
							}
						}
					}
				} else {
					cost.setSourceAbility(sourceAbilityRC);
					
					// A plain cost starts the first list if none exists yet; otherwise it is added
					// to every combination built so far.
					if (dataCostLists.isEmpty()) {
						dataCostLists.add(new AbilityCostList(cost));
					} else {
						for (AbilityCostList costList : dataCostLists) {
							costList.getDataArray().add(cost);
						}
					}
				}
			}
		}
		
		// Each list holds a reference to the full set of alternatives and to the checked card, so
		// any single cost can reach all of them.
		for (AbilityCostList costList : dataCostLists) {
			costList.setSourceDataCostLists(dataCostLists);
			costList.setSourceCardIndex(cardIndex);
		}

		// The wrapper is returned only when there is no list or the first list is empty; otherwise
		// the first cost of the first combination is returned.
		return !dataCostLists.isEmpty() && !dataCostLists.getFirst().getDataArray().isEmpty() ? dataCostLists.getFirst().getDataArray().getFirst() : new AbilityCostListWrapper(dataCostLists);
	}

	/**
	 * Placeholder cost that can never be paid and does nothing on payment. It only exposes the
	 * alternative lists through an empty cost list.
	 */
	private static class AbilityCostListWrapper extends AbilityCost {
		public AbilityCostListWrapper(List<AbilityCostList> dataCostLists) {
			super(1, 1, null, null);
			AbilityCostList costList = new AbilityCostList();
			costList.setSourceDataCostLists(dataCostLists);
			setSourceCostList(costList);
		}

		@Override
		public boolean canBePaid() {
			return false;
		}
		
		@Override
		protected void pay() {
		}
	}
	
	public static CardIndex getCardIndex(CardRuleCheckData data) {
		return data.getCardIndex();
	}
	
	public static CardIndex getCardIndex(PlayerRuleCheckData data) {
		// Player checks carry the card in the first generic data slot, so that slot must hold a
		// CardIndex.
		return (CardIndex) data.getGenericData(0);
	}
}

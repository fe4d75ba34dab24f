/*
 * Applies a player's life burst decisions for a list of cards. When run on its own it highlights
 * the field, borders the check zone, requests data and returns, and dispatch runs again once data
 * has arrived. The data table holds one value per life burst ability, in card order and then
 * ability order. For each card with a selected ability, either the card's cost to use it or the
 * opponent's cost to disable it is queued with a callback that activates or declines. Cards with
 * nothing selected are declined at once.
 */
package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.CostRuleCheck;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.LifeBurstAbility;
import open.batoru.data.ability.events.EventActivateLifeBurst;
import open.batoru.game.GameField;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.overlay.log.OverlayGameLogLifeClothTracker;
import open.batoru.networking.PacketParser;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

public class ActionEffectDecideLifeBurst extends GameAction<Integer> {

	private final Game.GamePlayerRole rolePlayer;
	private final List<CardIndex> listCards;
	/**
	 * Created only once; the null check keeps the second dispatch, after data arrives, from
	 * starting another border animation.
	 */
	private AnimationBorderIcon aniBorder;
	/**
	 * Created lazily and stays null when no card needs a cost, so nothing is handed to the rule
	 * processor.
	 */
	private List<AbilityCostList> costLists;
	
	public ActionEffectDecideLifeBurst(Game.GamePlayerRole rolePlayer, List<CardIndex> listCards) {
		this.rolePlayer = rolePlayer;
		this.listCards = listCards;
	}
	
	@Override
	protected void dispatch() {
		// As a child action, the highlight and the data request are skipped because the parent has
		// already filled the data table.
		if (!isChildAction()) {
			if (aniBorder == null) {
				GameField.highlightPlayerField(rolePlayer);
				aniBorder = new AnimationBorderIcon(UI.getTabGame().getFieldScene()
						.getGameField().getPlayerFieldByRole(rolePlayer)
						.getCheckZone(), TargetFilter.TargetHint.ACTIVATE);
				aniBorder.play();
			}
			if (!isDataReceived()) {
				requestData();
				return;
			}
		}
		// This cursor is shared across all cards. For example, card A with two life burst
		// abilities reads entries 0 and 1, and card B with one reads entry 2; data [1,0,0] selects
		// A's first ability and declines B.
		int currentData = 0;
		for (CardIndex cardIndex : listCards) {
			// The undecided flag is cleared for every card, whatever was chosen.
			cardIndex.getIndexedInstance().getCardStateFlags()
					.removeValue(GameConst.CardStateFlag.UNDECIDED_LIFEBURST);
			List<LifeBurstAbility> abilitiesLB = cardIndex.getIndexedInstance()
					.getAbilityList().stream()
					.filter(a -> a instanceof LifeBurstAbility)
					.map(LifeBurstAbility.class::cast)
					.toList();
			// The tracker box comes from the card's first life burst ability, and is null when the
			// card has none.
			OverlayGameLogLifeClothTracker.LifeClothTrackerBox sourceLifeClothTrackerBox = !abilitiesLB.isEmpty() ?
					abilitiesLB.getFirst().getSourceLifeClothTrackerBox() : null;
			List<LifeBurstAbility> listSelected = new ArrayList<>();
			for (var ability : abilitiesLB) {
				// Any nonzero value counts as selected.
				if (getDataTable().get(currentData) != 0) {
					listSelected.add(ability);
				}
				currentData++;
			}
			// This also covers a card with no life burst abilities, which is declined directly.
			if (listSelected.isEmpty()) {
				declineLifeBurstUsage(cardIndex, sourceLifeClothTrackerBox);
			} else {
				CostRuleCheck costRuleCheckUseLB = (CostRuleCheck) cardIndex.getIndexedInstance()
						.getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.COST_TO_USE_LB);
				List<AbilityCostList> dataCostListsUseLB = costRuleCheckUseLB.check(cardIndex)
						.getSourceCostList().getSourceDataCostLists();
				// Only the first use-cost list is taken. Paying it activates the selections and
				// failing to pay declines them, and the rule processor is told whether it was
				// paid.
				if (!dataCostListsUseLB.isEmpty()) { // use life burst (to pay)
					AbilityCostList costList = dataCostListsUseLB.getFirst();
					costList.setOnCostHandledAll(() -> {
						if (!costList.isPaid()) {
							declineLifeBurstUsage(cardIndex, sourceLifeClothTrackerBox);
						} else {
							activateSelectedLifeBurst(listSelected); // activate LB
						}
						Game.getCurrentGame().getGameRules().getRuleProcessor()
								.markCostAsHandled(costList.isPaid());
					});
					if (costLists == null) costLists = new ArrayList<>();
					costLists.add(costList);
				} else {
					// With no use cost, the opponent may pay a cost to disable the life burst, and
					// the opponent is set as the payer.
					Game.GamePlayerRole rolePlayerOP = Game.GamePlayerRole.getOpponentRole(rolePlayer);
					CostRuleCheck costRuleCheckDisableLB = (CostRuleCheck) Game.getCurrentGame()
							.getGameRules().getPlayerRuleChecks(rolePlayerOP)
							.getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.COST_TO_DISABLE_LB);
					AbilityCostList wrappedCostListsDisableLB = costRuleCheckDisableLB
							.check(new PlayerRuleCheckData(rolePlayerOP, null, null, cardIndex))
							.getSourceCostList();
					wrappedCostListsDisableLB.setPayerRole(rolePlayerOP);
					List<AbilityCostList> dataCostListsDisableLB = wrappedCostListsDisableLB
							.getSourceDataCostLists();
					// With no disable cost either, the selected abilities are processed
					// immediately instead of waiting on a cost.
					if (dataCostListsDisableLB.isEmpty()) {
						activateSelectedLifeBurst(listSelected);
					} else {
						AbilityCostList costList = dataCostListsDisableLB.getFirst();
						costList.setOnCostHandledAll(() -> {
							// The result is the reverse of the use cost: the opponent paying
							// declines the life burst. markCostAsHandled therefore receives true
							// when the cost was not paid.
							if (costList.isPaid()) {
								declineLifeBurstUsage(cardIndex, sourceLifeClothTrackerBox);
							} else {
								activateSelectedLifeBurst(listSelected); // activate LB
							}
							Game.getCurrentGame().getGameRules().getRuleProcessor()
									.markCostAsHandled(!costList.isPaid());
						});
						if (costLists == null) costLists = new ArrayList<>();
						costLists.add(costList);
					}
				}
			}
		}
		// Cost lists are handed to the rule processor only after every card has been examined.
		// Their callbacks run later, after this action has completed.
		if (costLists != null) {
			for (var costList : costLists) {
				Game.getCurrentGame().getGameRules().getRuleProcessor().addCostList(costList);
			}
		}
		if (aniBorder != null) aniBorder.stop();
		GameField.highlightPlayerField(null);
		setAsCompleted();
	}

	/**
	 * Marks the card with KILL_ME. When a tracker box exists, its life burst icon is disabled on
	 * the FX thread.
	 */
	private void declineLifeBurstUsage(CardIndex cardIndex, OverlayGameLogLifeClothTracker.LifeClothTrackerBox sourceLifeClothTrackerBox) {
		cardIndex.getIndexedInstance().getCardStateFlags()
				.addValue(GameConst.CardStateFlag.KILL_ME);
		if (sourceLifeClothTrackerBox != null)
			FX.run(sourceLifeClothTrackerBox::disableLBIcon);
	}

	/**
	 * Each selected ability is processed as its own EventActivateLifeBurst, in list order.
	 */
	private void activateSelectedLifeBurst(List<LifeBurstAbility> listSelected) {
		for (var ability : listSelected) {
			Game.getCurrentGame().getGameRules().getEffectProcessor()
					.processAbilities(new EventActivateLifeBurst(ability));
		}
	}

	@Override
	protected void onDataReceived(PacketParser pp) {
		// Argument 0 is skipped. Each remaining argument is parsed with Integer.parseInt, which
		// throws on non-numeric text.
		for (int i = 1; i < pp.getDataArgsNum(); i++)
			getDataTable().add(Integer.parseInt(pp.getDataArgument(i)));
	}
	
}

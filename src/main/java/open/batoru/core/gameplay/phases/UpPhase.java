/*
 * Stands up the turn player's downed LRIG, assist LRIGs and SIGNI during the up phase, letting the
 * player pay a cost where a rule check demands one. onStart sorts cards into downed and frozen
 * lists, then settles each downed card either directly or after a cost choice and payment. When
 * the count of settled cards reaches the number of downed cards, all collected up actions are
 * queued together. Frozen cards are not stood up and lose the frozen flag when the phase ends.
 */
package open.batoru.core.gameplay.phases;

import java.util.ArrayList;
import java.util.List;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionManualChoiceCost;
import open.batoru.core.gameplay.actions.ActionPayCost;
import open.batoru.core.gameplay.actions.ActionPhaseAdvanceEnd;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceInteger;
import open.batoru.core.gameplay.actions.ActionUp;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.ui.UI;

public class UpPhase extends Phase
{
	private final List<CardIndex> listDownedCards = new ArrayList<>();
	private final List<CardIndex> listFrozenCards = new ArrayList<>();
	private final List<ActionUp> listUpActions = new ArrayList<>();
	/**
	 * Number of downed cards settled, whether stood up or not; reset to 0 once the up actions are
	 * queued.
	 */
	private int countUpped;

	public UpPhase(GameConst.GamePhase id)
	{
		super(id);
	}

	@Override
	void onStart()
	{
		Log.printMessage("start: up");

		Game.GamePlayerRole turnPlayer = Game.getCurrentGame().getGameRules().getTurnPlayer();
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(turnPlayer);
		upCard(field.getLRIGZone().getTopCard());

		if (FieldZone.isOccupied(field.getLRIGAssistZoneLeft()))
		{
			upCard(field.getLRIGAssistZoneLeft().getTopCard());
		}

		if (FieldZone.isOccupied(field.getLRIGAssistZoneRight()))
		{
			upCard(field.getLRIGAssistZoneRight().getTopCard());
		}

		for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values())
		{
			ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
			if (FieldZone.isOccupied(zoneSIGNI))
			{
				upCard(zoneSIGNI.getTopCard());
			}
		}

		// Cost-free cards settle inside this loop, while cost choices settle later in callbacks,
		// so the last settlement may happen in either place. Example: three downed cards with a
		// cost only on the second; the loop brings countUpped to 2, and the second card's callback
		// brings it to 3 and calls callUpActions.
		for (int i = 0; i < listDownedCards.size(); i++)
		{
			CardIndex cardIndex = listDownedCards.get(i);

			AbilityCost dataCostCheck = (AbilityCost) Game.getCurrentGame().getGameRules().getPlayerRuleChecks(turnPlayer).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.COST_TO_UP).check(new PlayerRuleCheckData(null, null, null, cardIndex));
			List<AbilityCostList> dataCostListsUp = dataCostCheck.getSourceCostList().getSourceDataCostLists();
			if (!dataCostListsUp.isEmpty())
			{
				@SuppressWarnings("unchecked")
				GameAction<Integer> action;
				if (PlayerControl.isChoosingPlayer(turnPlayer))
				{
					action = new ActionManualChoiceCost(dataCostListsUp);
				}
				else
				{
					action = new ActionPlayerChoiceInteger();
				}

				action.setOnActionCompleted(() ->
				{
					if (ActionPayCost.isCostActionSuccessful(action))
					{
						// The completed choice gives the index of the chosen cost list.
						AbilityCostList costListChosen = dataCostListsUp.get(action.getDataTable().get());
						costListChosen.setForcedMandatoryState(false);
						costListChosen.setOnCostHandledAll(() ->
						{
							// A card whose chosen cost is not paid stays down but still counts as
							// settled.
							if (costListChosen.isPaid())
							{
								listUpActions.add(new ActionUp(cardIndex));
							}

							if (++countUpped == listDownedCards.size())
							{
								callUpActions();
							}
						});
						Game.getCurrentGame().getActionQueue().addAction(new ActionPayCost(costListChosen));
					}
					else if (++countUpped == listDownedCards.size())
					{
						callUpActions();
					}
				});
				action.treatAsMidEffAction();
				Game.getCurrentGame().getActionQueue().addAction(action);
			}
			else
			{
				listUpActions.add(new ActionUp(cardIndex));

				if (++countUpped == listDownedCards.size())
				{
					callUpActions();
				}
			}
		}
	}

	private void callUpActions()
	{
		ActionUp prevAction = null;
		for (int i = 0; i < listUpActions.size(); i++)
		{
			ActionUp action = listUpActions.get(i);
			// Each action is given the previous one, its position and the total count before it is
			// queued.
			action.setAtOnce(prevAction, i, listUpActions.size());
			prevAction = action;
			Game.getCurrentGame().getActionQueue().addAction(action);
		}
		listDownedCards.clear();
		listUpActions.clear();
		countUpped = 0;
	}

	private void upCard(Card3D card3D)
	{
		CardIndex cardIndex = card3D.getCardIndex();
		// Only cards that are downed and not frozen go on the downed list.
		if (!cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.FROZEN))
		{
			if (cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.DOWNED))
			{
				listDownedCards.add(cardIndex);
			}
		}
		else
		{
			listFrozenCards.add(cardIndex);
		}
	}

	@Override
	void onEnd()
	{
		// Removes the frozen flag from the cards that were frozen at phase start.
		for (CardIndex cardIndex : listFrozenCards)
		{
			cardIndex.getIndexedInstance().getCardStateFlags().removeValue(GameConst.CardStateFlag.FROZEN);
		}
		listFrozenCards.clear();
	}

	@Override
	public void onIdle()
	{
		// No wait flag is kept here, so the phase-end action is queued on each idle call.
		Game.getCurrentGame().getActionQueue().addAction(new ActionPhaseAdvanceEnd());
	}
}

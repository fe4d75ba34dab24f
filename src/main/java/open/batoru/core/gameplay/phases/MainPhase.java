/*
 * Marks every place on the field that has an action ability usable right now, and drives the phase
 * button while a cut-in response is pending. Each qualifying idle call clears the previous markers
 * and rebuilds them for the viewing player, or for the turn player in a neutral-perspective game.
 * It uses the main timing, or the spell cut-in timing while a response is open. The markers are
 * border-icon animations kept in listAniBorder. onBusy, and the end of an own-turn phase, stop and
 * clear them along with the phase button highlight.
 */
package open.batoru.core.gameplay.phases;

import java.util.ArrayList;
import java.util.List;

import open.batoru.Log;
import open.batoru.Settings;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.CutInResponse;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.control.UtilAbilityAvailableControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.CardConst;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game.Zone;
import open.batoru.game.ZoneDeck;
import open.batoru.game.ZoneEner;
import open.batoru.game.ZoneKey;
import open.batoru.game.ZoneKeyLRIG;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

public class MainPhase extends Phase
{
	/**
	 * Holds every animation started by addIconBorder, so hideAvailableActionAbilities can stop
	 * them all at once; an empty list means no usable ability was found on the last rebuild.
	 */
	private final List<AnimationBorderIcon> listAniBorder = new ArrayList<>();

	public MainPhase(GameConst.GamePhase id)
	{
		super(id);
	}

	@Override
	void onStart()
	{
		Log.printMessage("start: main");
	}

	@Override
	void onEnd()
	{
		if (Game.getCurrentGame().getGameRules().isOwnTurn())
		{
			FX.run(this::hideAvailableActionAbilities);
		}
	}

	@Override
	public void onIdle()
	{
		CutInResponse cutInResponse = Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse();
		// Rebuilds markers on the player's own turn with no cut-in response, or whenever a cut-in
		// response comes from a card that is not the player's own. For example, on the opponent's
		// turn with the opponent's spell awaiting a response, the second clause holds and the
		// spell cut-in timing is used.
		if (Game.getCurrentGame().getGameRules().isOwnTurn() && cutInResponse == null || cutInResponse != null && !CardIndex.isOwnCard(cutInResponse.getSourceCardIndex()))
		{
			// Timing flag: 1 without a cut-in response, 4 while responding to one
			resetAvailableActionAbilities(cutInResponse == null ? CardConst.UseTiming.MAIN : CardConst.UseTiming.SPELLCUTIN);

			// Inside this branch a non-null response always comes from a card that is not the
			// player's, so the else part runs exactly when a response is open.
			if (cutInResponse == null || CardIndex.isOwnCard(cutInResponse.getSourceCardIndex()))
			{
				// Own turn, no cut-in response
			}
			else
			{
				// The phase is passed at once, as if the player pressed next, only when all three
				// hold: no usable ability was found, effect processing is complete or the response
				// waits on the opponent, and auto-skip is enabled in settings. Otherwise the phase
				// button is highlighted, except in a neutral-perspective game.
				if (listAniBorder.isEmpty() && (Game.getCurrentGame().getGameRules().getEffectProcessor().isComplete() || cutInResponse.isWaitingForOpponentResponse()) && Settings.INSTANCE.shouldAutoSkipCutInResponse())
				{
					Game.getCurrentGame().getPlayerControl().onManualPhaseNext();
				}
				else if (!Game.getCurrentGame().isNeutralPerspectiveGame())
				{
					UI.getTabGame().getFieldSceneOverlay().getGameControls().setPhaseButtonHighlight(true);
				}
			}
		}
		else if (Game.getCurrentGame().isNeutralPerspectiveGame())
		{
			// Neutral perspective: show the turn player's abilities
			resetAvailableActionAbilities(cutInResponse == null ? CardConst.UseTiming.MAIN : CardConst.UseTiming.SPELLCUTIN);
		}
	}

	@Override
	public void onBusy()
	{
		hideAvailableActionAbilities();
	}

	private void resetAvailableActionAbilities(int flagUseTiming)
	{
		// Old markers are always stopped first, so an ability that stopped being usable since the
		// last idle call loses its border.
		hideAvailableActionAbilities();
		Game.GamePlayerRole rolePlayer = !Game.getCurrentGame().isNeutralPerspectiveGame() ? Game.getCurrentGame().getPlayerRole() : Game.getCurrentGame().getGameRules().getTurnPlayer();
		processPlayerField(flagUseTiming, UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer));

		// Only at main timing are the opponent's main-deck trash abilities checked as well.
		if (flagUseTiming == CardConst.UseTiming.MAIN)
		{
			processAltManualActAbilities(UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Game.GamePlayerRole.getOpponentRole(rolePlayer)));
		}
	}

	private void hideAvailableActionAbilities()
	{
		AnimationBorderIcon.stopAll(listAniBorder);
		listAniBorder.clear();
		UI.getTabGame().getFieldSceneOverlay().getGameControls().setPhaseButtonHighlight(false);
	}

	/**
	 * Checks the top LRIG, each occupied assist zone, the key zone, each non-empty SIGNI zone, the
	 * hand, the LRIG deck, both trash zones and the ener zone, adding a border wherever an action
	 * ability is available at the given timing.
	 */
	private void processPlayerField(int flagUseTiming, PlayerField field)
	{
		CardIndex cardIndex = field.getLRIGZone().getTopCard().getCardIndex();
		if (!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, cardIndex).isEmpty())
		{
			addIconBorder(field.getLRIGZone());
		}

		if (FieldZone.isOccupied(field.getLRIGAssistZoneLeft()))
		{
			cardIndex = field.getLRIGAssistZoneLeft().getTopCard().getCardIndex();
			if (!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, cardIndex).isEmpty())
			{
				addIconBorder(field.getLRIGAssistZoneLeft());
			}
		}

		if (FieldZone.isOccupied(field.getLRIGAssistZoneRight()))
		{
			cardIndex = field.getLRIGAssistZoneRight().getTopCard().getCardIndex();
			if (!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, cardIndex).isEmpty())
			{
				addIconBorder(field.getLRIGAssistZoneRight());
			}
		}

		ZoneKey zoneKey = field.getKeyZone();
		// A LRIG key zone is checked as one zone; any other key zone is checked card by card.
		if (zoneKey instanceof ZoneKeyLRIG)
		{
			if (!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, zoneKey).isEmpty())
			{
				addIconBorder(field.getKeyZone());
			}
		}
		else
		{
			for (Card3D card3D : zoneKey.getZoneCardList())
			{
				if (!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, card3D.getCardIndex()).isEmpty())
				{
					addIconBorder(card3D);
				}
			}
		}

		for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values())
		{
			ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
			if (zoneSIGNI.getTotalCards() != 0)
			{
				cardIndex = zoneSIGNI.getTopCard().getCardIndex();
				// A SIGNI card with no indexed instance is passed over rather than checked.
				if (cardIndex.getIndexedInstance() != null && !UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, cardIndex).isEmpty())
				{
					addIconBorder(zoneSIGNI);
				}
			}
		}

		// The hand and the LRIG deck are checked only outside a neutral-perspective game.
		if (!Game.getCurrentGame().isNeutralPerspectiveGame())
		{
			for (Card3D card3D : field.getHand().getZoneCardList())
			{
				if (!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, card3D.getCardIndex()).isEmpty())
				{
					addIconBorder(card3D);
				}
			}

			@SuppressWarnings("unchecked")
			ZoneDeck zoneLRIGDeck = field.getDeckZone(Deck.DeckType.LRIG);
			if (!UtilAbilityAvailableControl.getAvailableLRIGDeckAbilities(flagUseTiming).isEmpty())
			{
				addIconBorder(zoneLRIGDeck);
			}
		}

		@SuppressWarnings("unchecked")
		ZoneDeck zoneTrash = field.getTrashZone(Deck.DeckType.MAIN);
		if (!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, zoneTrash).isEmpty())
		{
			addIconBorder(zoneTrash);
		}

		@SuppressWarnings("unchecked")
		ZoneDeck zoneTrashLRIG = field.getTrashZone(Deck.DeckType.LRIG);
		if (!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, zoneTrashLRIG).isEmpty())
		{
			addIconBorder(zoneTrashLRIG);
		}

		ZoneEner zoneEner = field.getEnerZone();
		if (!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, zoneEner).isEmpty())
		{
			addIconBorder(zoneEner);
		}
	}

	private void processAltManualActAbilities(PlayerField field)
	{
		@SuppressWarnings("unchecked")
		ZoneDeck zoneTrash = field.getTrashZone(Deck.DeckType.MAIN);
		if (!UtilAbilityAvailableControl.getAvailableActionAbilities(CardConst.UseTiming.MAIN, zoneTrash).isEmpty())
		{
			addIconBorder(zoneTrash);
		}
	}

	private void addIconBorder(Zone zone)
	{
		AnimationBorderIcon aniBorder = new AnimationBorderIcon(zone, TargetFilter.TargetHint.ACTIVATE);
		aniBorder.play();
		listAniBorder.add(aniBorder);
	}

	private void addIconBorder(Card3D card3D)
	{
		AnimationBorderIcon aniBorder = new AnimationBorderIcon(card3D, TargetFilter.TargetHint.ACTIVATE);
		aniBorder.play();
		listAniBorder.add(aniBorder);
	}
}

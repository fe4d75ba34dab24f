/*
 * Runs a pre-attack or pre-defence step for one side, where the turnPlayer flag picks whether that
 * side is the turn player or the opponent. On idle it scans that side's field for action abilities
 * usable at ATTACK timing, or at SPELLCUTIN timing while a cut-in response to another player's
 * card is pending, and marks each source with an ACTIVATE border. The border list is shared by
 * rebuild and hide; when it stays empty the phase button is lit, and depending on settings or an
 * empty LRIG deck the phase advances. onStart and onEnd toggle the next-phase button and, for the
 * non-turn side, the default highlighted player.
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
import open.batoru.game.GameField;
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

public class AttackPhasePreDef extends Phase{

	private final List<AnimationBorderIcon> listAniBorder = new ArrayList<>();

	private final boolean turnPlayer;
	/**
	 * Resolved from the current game rules on each call rather than stored, so it follows whoever
	 * is turn player at that moment.
	 */
	public Game.GamePlayerRole getRoleUser(){ return turnPlayer ? Game.getCurrentGame().getGameRules().getTurnPlayer() : Game.getCurrentGame().getGameRules().getTurnPlayerOpponent(); }


	public AttackPhasePreDef(GameConst.GamePhase id, boolean turnPlayer){
		super(id, turnPlayer);
		this.turnPlayer = turnPlayer;
	}

	@Override
	void onStart(){
		Log.printMessage("start: pre-atk/def");

		FX.run(() -> {
			if(getRoleUser() == Game.getCurrentGame().getPlayerRole() || Game.getCurrentGame().isNeutralPerspectiveGame()){
				resetAvailableActionAbilities(CardConst.UseTiming.ATTACK);
			}
			if(!turnPlayer){
				GameField.setHighlightDefaultPlayer(getRoleUser());
			}

			// The next-phase button is enabled only when the local player is this step's user;
			// onEnd applies the opposite test.
			UI.getTabGame().getFieldSceneOverlay().getGameControls().getButtonNextPhase().setDisable(getRoleUser() != Game.getCurrentGame().getPlayerRole());
		});
	}

	@Override
	void onEnd(){
		FX.run(() -> {
			if(getRoleUser() == Game.getCurrentGame().getPlayerRole() || Game.getCurrentGame().isNeutralPerspectiveGame()){
				hideAvailableActionAbilities();
			}
			if(!turnPlayer){
				GameField.setHighlightDefaultPlayer(null);
			}

			UI.getTabGame().getFieldSceneOverlay().getGameControls().getButtonNextPhase().setDisable(getRoleUser() == Game.getCurrentGame().getPlayerRole());
		});
	}

	@Override
	public void onIdle(){
		final CutInResponse cutInResponse = Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse();
		if(
				(getRoleUser() == Game.getCurrentGame().getPlayerRole() && cutInResponse == null) || (cutInResponse != null && !CardIndex.isOwnCard(cutInResponse.getSourceCardIndex()))
		){
			// With no pending cut-in the ATTACK timing is used; a pending cut-in switches to
			// SPELLCUTIN timing.
			resetAvailableActionAbilities(cutInResponse == null ? CardConst.UseTiming.ATTACK : CardConst.UseTiming.SPELLCUTIN);

			if(cutInResponse != null && !CardIndex.isOwnCard(cutInResponse.getSourceCardIndex())){
				// Auto-skipping a cut-in needs nothing marked, the effect processor complete or
				// the cut-in waiting on the opponent, and the setting enabled. The return keeps
				// the empty-LRIG-deck check below from advancing the phase a second time.
				if(
						listAniBorder.isEmpty()
						&& (
								Game.getCurrentGame().getGameRules().getEffectProcessor().isComplete()
								|| (cutInResponse.isWaitingForOpponentResponse())
						)
						&& Settings.INSTANCE.shouldAutoSkipCutInResponse()
				){
					Game.getCurrentGame().getPlayerControl().onManualPhaseNext();
					return;
				}else if(!Game.getCurrentGame().isNeutralPerspectiveGame()){
					UI.getTabGame().getFieldSceneOverlay().getGameControls().setPhaseButtonHighlight(true);
				}
			}else if(listAniBorder.isEmpty() && !Game.getCurrentGame().isNeutralPerspectiveGame()){  //Highlight the phase button if found no possible activations
				UI.getTabGame().getFieldSceneOverlay().getGameControls().setPhaseButtonHighlight(true);
			}
		}else if(Game.getCurrentGame().isNeutralPerspectiveGame()){
			resetAvailableActionAbilities(cutInResponse == null ? CardConst.UseTiming.ATTACK : CardConst.UseTiming.SPELLCUTIN);
		}

		// Applies regardless of settings: with nothing marked, the local player as user and an
		// empty LRIG deck, the phase advances. It also runs after the cut-in branch when that
		// branch did not return.
		if(
				listAniBorder.isEmpty() &&
				getRoleUser() == Game.getCurrentGame().getPlayerRole()
				&& UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getRoleUser()).getDeckZone(Deck.DeckType.LRIG).getTotalCards() == 0
		){
			Game.getCurrentGame().getPlayerControl().onManualPhaseNext();
		}
	}

	@Override
	public void onBusy(){
		hideAvailableActionAbilities();
	}


	private void resetAvailableActionAbilities(int flagUseTiming){
		hideAvailableActionAbilities();
		// Scans the local player's field, or the step user's field in a neutral-perspective game.
		processPlayerField(flagUseTiming, UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(!Game.getCurrentGame().isNeutralPerspectiveGame() ? Game.getCurrentGame().getPlayerRole() : getRoleUser()));
	}

	private void hideAvailableActionAbilities(){
		AnimationBorderIcon.stopAll(listAniBorder);
		listAniBorder.clear();

		UI.getTabGame().getFieldSceneOverlay().getGameControls().setPhaseButtonHighlight(false);
	}

	private void processPlayerField(int flagUseTiming, PlayerField field){
		// The main LRIG is checked first, then each occupied assist zone left and right.
		CardIndex cardIndex = field.getLRIGZone().getTopCard().getCardIndex();
		if(!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, cardIndex).isEmpty()){
			addIconBorder(field.getLRIGZone());
		}

		if(FieldZone.isOccupied(field.getLRIGAssistZoneLeft())){
			cardIndex = field.getLRIGAssistZoneLeft().getTopCard().getCardIndex();
			if(!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, cardIndex).isEmpty()){
				addIconBorder(field.getLRIGAssistZoneLeft());
			}
		}

		if(FieldZone.isOccupied(field.getLRIGAssistZoneRight())){
			cardIndex = field.getLRIGAssistZoneRight().getTopCard().getCardIndex();
			if(!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, cardIndex).isEmpty()){
				addIconBorder(field.getLRIGAssistZoneRight());
			}
		}

		final ZoneKey zoneKey = field.getKeyZone();
		// A ZoneKeyLRIG key zone is tested and marked as a single zone; any other key zone has
		// each of its cards tested and marked on its own.
		if(zoneKey instanceof ZoneKeyLRIG){
			if(!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, zoneKey).isEmpty()){
				addIconBorder(field.getKeyZone());
			}
		}else{
			for(Card3D card3D : zoneKey.getZoneCardList()){
				if(!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, card3D.getCardIndex()).isEmpty()){
					addIconBorder(card3D);
				}
			}
		}

		// Each SIGNI position is visited and empty zones are skipped.
		for(GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()){
			final ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);

			if(FieldZone.isOccupied(zoneSIGNI)){
				cardIndex = zoneSIGNI.getTopCard().getCardIndex();
				if(!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, cardIndex).isEmpty()){
					addIconBorder(zoneSIGNI);
				}
			}
		}

		// Hand cards and LRIG deck abilities are checked only outside neutral games; the LRIG
		// deck, trashes and ener below come from the bottom player field, not from the field
		// argument.
		if(!Game.getCurrentGame().isNeutralPerspectiveGame()){
			for(Card3D card3D : field.getHand().getZoneCardList()){
				if(!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, card3D.getCardIndex()).isEmpty()){
					addIconBorder(card3D);
				}
			}

			final ZoneDeck zoneLRIGDeck = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getDeckZone(Deck.DeckType.LRIG);
			if(!UtilAbilityAvailableControl.getAvailableLRIGDeckAbilities(flagUseTiming).isEmpty()){
				addIconBorder(zoneLRIGDeck);
			}
		}

		final ZoneDeck zoneTrash = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getTrashZone(Deck.DeckType.MAIN);
		if(!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, zoneTrash).isEmpty()){
			addIconBorder(zoneTrash);
		}

		final ZoneDeck zoneTrashLRIG = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getTrashZone(Deck.DeckType.LRIG);
		if(!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, zoneTrashLRIG).isEmpty()){
			addIconBorder(zoneTrashLRIG);
		}

		final ZoneEner zoneEner = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getEnerZone();
		if(!UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, zoneEner).isEmpty()){
			addIconBorder(zoneEner);
		}
	}

	/**
	 * Marks a whole zone as a source of activatable abilities.
	 */
	private void addIconBorder(Zone zone){
		final AnimationBorderIcon aniBorder = new AnimationBorderIcon(zone, TargetFilter.TargetHint.ACTIVATE);
		aniBorder.play();

		listAniBorder.add(aniBorder);
	}

	/**
	 * Marks a single card, used where cards in one zone are tested one by one.
	 */
	private void addIconBorder(Card3D card3D){
		final AnimationBorderIcon aniBorder = new AnimationBorderIcon(card3D, TargetFilter.TargetHint.ACTIVATE);
		aniBorder.play();

		listAniBorder.add(aniBorder);
	}
}

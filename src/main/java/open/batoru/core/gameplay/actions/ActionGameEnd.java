/*
 * Ends the game in favour of a winning role, unless the losing side's CAN_LOSE_GAME rule check
 * blocks it. When the loss is allowed, dispatch flashes the loser's life cloth zone and shows the
 * win or lose screen. It then passes a replay checksum to that screen: in an active game the
 * checksum is requested and arrives through onDataReceived, otherwise it comes from the source
 * replay. A blocked loss only flashes the zone green. The static executeGameEnd methods hold the
 * shared shutdown steps: they show the screen, lock player control and set the POST_GAME state.
 */
package open.batoru.core.gameplay.actions;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.game.PlayerField;
import open.batoru.game.animations.AnimationTexturedMeshFlash;
import open.batoru.game.overlay.OverlayWinScreen;
import open.batoru.networking.PacketParser;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class ActionGameEnd extends GameAction<Void> {
	
	private final Game.GamePlayerRole rolePlayerWinner;
	private final boolean isDamage;
	
	public ActionGameEnd(Game.GamePlayerRole rolePlayerWinner, boolean isDamage) {
		this.rolePlayerWinner = rolePlayerWinner;
		this.isDamage = isDamage;
	}
	
	@Override
	protected void dispatch() {
		// The field looked up is the opponent of the winner, meaning the side that loses.
		final PlayerField field = UI.getTabGame().getFieldScene().getGameField().
				getPlayerFieldByRole(Game.GamePlayerRole.getOpponentRole(this.rolePlayerWinner));
		// The rule check is skipped once data has been received, so that pass falls through to the
		// green flash branch.
		if (!isDataReceived() && Game.getCurrentGame().getGameRules().getPlayerRuleChecks(
					Game.GamePlayerRole.getOpponentRole(this.rolePlayerWinner))
					.getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_LOSE_GAME)
					.check(this.rolePlayerWinner, this, this.isDamage)
					!= RuleCheck.RuleCheckState.BLOCK) {
			final AnimationTexturedMeshFlash aniFlash = new AnimationTexturedMeshFlash(
					field.getLifeClothZone().getZoneMesh(), Color.WHITE, Color.RED, false);
			aniFlash.play();
			// The text key depends on the local player: if the local role equals the winner the
			// WIN string is used, otherwise the LOSE string.
			executeGameEnd(LanguageParser.getString(
					this.rolePlayerWinner == Game.getCurrentGame().getPlayerRole() ?
							"UI_GAME_WINSCREEN_WIN" : "UI_GAME_WINSCREEN_LOSE"));
			if (Game.getCurrentGame().isActiveGame()) {
				requestData();
			} else {
				receiveReplayData(Game.getCurrentGame().getSourceReplayChecksum());
			}
			setAsCompleted();
		} else {
			field.getLifeClothZone().flashZoneMesh(Color.GREEN);
			setAsCompleted();
		}
	}
	
	@Override
	protected void onDataReceived(PacketParser pp) {
		// The replay checksum is read from data argument 1 of the received packet.
		receiveReplayData(pp.getDataArgument(1));
	}
	
	private void receiveReplayData(String checksum) {
		final OverlayWinScreen overlayWinScreen =
			UI.getTabGame().getFieldSceneOverlay().getWinScreen();
		// When no win screen exists the checksum is dropped.
		if (overlayWinScreen != null) {
			overlayWinScreen.receiveReplayData(checksum);
		}
	}
	
	public static void executeGameEnd(String message) {
		executeGameEnd(message, null);
	}
	
	public static void executeGameEnd(String message, String subtitle) {
		// The disconnection overlays are hidden first so the win screen is not shown beneath them.
		UI.getTabGame().getFieldSceneOverlay().hideDisconnectedScreen();
		UI.getTabGame().getFieldSceneOverlay().hideConnectionLostScreen();
		UI.getTabGame().getFieldSceneOverlay().showWinScreen(message, subtitle);
		if (subtitle != null && Game.getCurrentGame().isActiveGame() &&
				subtitle.equals(LanguageParser.getString("UI_GAME_WINSCREEN_SUBTITLE_TIMER"))) {
			/* Zero out timer as the active player ran out of time */
			UI.getTabGame().getFieldSceneOverlay().getGameControls().zeroActiveTimerText();
		}
		// Control is locked and the state moved to POST_GAME last, after the end screen has been
		// set up.
		Game.getCurrentGame().getPlayerControl().setLocked(true);
		Game.getCurrentGame().setGameState(Game.GameState.POST_GAME);
	}

}

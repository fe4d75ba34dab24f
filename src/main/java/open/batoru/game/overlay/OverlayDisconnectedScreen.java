/*
 * Builds the overlay shown when the opponent's connection drops. Outside game setup, and when no
 * fake receiver is set, it shows a countdown and an extend button; otherwise it shows only a close
 * button. startCountdownTimer ticks once per second on a single-thread executor and hands each
 * tick to the FX thread. When the countdown hits zero, the game ends as a win and replay data is
 * requested. The extend button adds 60 seconds right away, and a failed server reply takes them
 * back. stopCountdownTimer and dispose shut the executor down.
 */
package open.batoru.game.overlay;

import java.net.UnknownHostException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.actions.ActionGameEnd;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.networking.connection.GameSendPlayerExtendTimerAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;

public class OverlayDisconnectedScreen extends StackPane implements Disposable {
	
	private Text textTimer;
	
	private Button buttonExtendTimer;
	
	private Button buttonClose;
	
	private ScheduledExecutorService executorCountdownTimer;
	
	/**
	 * Remaining seconds, changed by the ticks, the extend button and the reply callback.
	 */
	private int countdown;
	
	public OverlayDisconnectedScreen() {
		super();
		setBackground(UIConst.Style.BACKGROUND_OVERLAY);
		
		VBox contentBox = new VBox();
		contentBox.setAlignment(Pos.CENTER);
		contentBox.setSpacing(10.0);
		
		if (Game.getCurrentGame().getGameState() != Game.GameState.GAME_SETUP) {
			Text textLabel = new Text(LanguageParser.getString("UI_GAME_MESSAGE_DISCONNECT_WAIT"));
			textLabel.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 16));
			textLabel.setFill(Color.WHITE);
			contentBox.getChildren().add(textLabel);
		}
		
		// This is the same condition that startCountdownTimer checks, so textTimer and
		// buttonExtendTimer are never null while the timer runs.
		if(Game.getCurrentGame().getFakeReceiver() == null
				&& Game.getCurrentGame().getGameState() != Game.GameState.GAME_SETUP) {
			textTimer = new Text("00:00");
			textTimer.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 36));
			textTimer.setFill(Color.KHAKI);
			
			buttonExtendTimer = OverlayWindow.createButton(LanguageParser.getString("UI_GAME_MESSAGE_DISCONNECT_BUTTON_EXTEND"));
			buttonExtendTimer.setDisable(true);
			buttonExtendTimer.setOnAction((event) -> {
				// One click sends one request. After a refused reply the button re-enables only if
				// time is left. After a successful extension it stays off until the count falls
				// back to exactly 30.
				buttonExtendTimer.setDisable(true);
				countdown += 60;
				
				try {
					GameSendPlayerExtendTimerAttempt attempt = new GameSendPlayerExtendTimerAttempt();
					// The reply handler is registered before send(), so an early reply still finds
					// it.
					Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt, (pp) -> true, (pp) -> {
						// Undo the extension unless the reply confirms it
						if(pp.getDataArgument(0).equals("!1"))
							return;
						
						countdown -= 60;
						buttonExtendTimer.setDisable(countdown <= 0);
					});
					attempt.send();
				} catch (UnknownHostException e) {
					System.err.println(e.getMessage());
				}
			});
			
			contentBox.getChildren().addAll(textTimer, buttonExtendTimer);
			StackPane.setMargin(contentBox, new Insets(180, 0, 0, 0));
		} else {
			buttonClose = OverlayWindow.createButton(LanguageParser.getString("UI_GAME_MESSAGE_DISCONNECT_BUTTON_CLOSE"));
			buttonClose.setOnAction((event) -> UI.getTabGame().closeGame(Game.getCurrentGame().isActiveGame()));
			contentBox.getChildren().add(buttonClose);
			StackPane.setMargin(contentBox, new Insets(140, 0, 0, 0));
		}
		
		getChildren().add(contentBox);
	}
	
	public void startCountdownTimer(int countdownStart) {
		// A second call while the executor exists does nothing, and no timer starts when the timer
		// widgets were never built.
		if(executorCountdownTimer != null
				|| Game.getCurrentGame().getFakeReceiver() != null 
				|| Game.getCurrentGame().getGameState() == Game.GameState.GAME_SETUP)
			return;
		
		countdown = countdownStart;
		// The tick enables the button only at exactly 30. A start of 20 would first show 19 and
		// never reach that check, so the button is enabled here instead.
		if(countdown <= 30)
			buttonExtendTimer.setDisable(false);
		
		executorCountdownTimer = Executors.newScheduledThreadPool(1);
		// With an initial delay of 0, the first tick decrements at once: a start of 90 shows
		// 01:29.
		executorCountdownTimer.scheduleAtFixedRate(() -> {
			if(Game.getCurrentGame() == null) {
				executorCountdownTimer.shutdown();
				executorCountdownTimer = null;
				return;
			}
			
			final Runnable handle = () -> {
				countdown -= 1;
				// 75 seconds renders as "01:15".
				textTimer.setText(String.format("%02d:%02d", countdown / 60, countdown % 60));
				
				if (countdown == 30) {
					buttonExtendTimer.setDisable(false);
				} else if (countdown <= 0) {
					buttonExtendTimer.setDisable(true);
					stopCountdownTimer();
					ActionGameEnd.executeGameEnd(LanguageParser.getString("UI_GAME_WINSCREEN_WIN"));
					// The replay id joins "private", the game id and the player key hash with
					// dashes.
					UI.getTabGame().getFieldSceneOverlay().getWinScreen()
							.receiveReplayData("private-" + Game.getCurrentGame().getGameId() + "-" + Player.getKeyHash());
				}
			};
			Platform.runLater(handle);
		}, 0, 1, TimeUnit.SECONDS);
	}
	
	public void stopCountdownTimer() {
		if(executorCountdownTimer == null)
			return;
		
		executorCountdownTimer.shutdown();
		// Clearing the field lets startCountdownTimer run again later.
		executorCountdownTimer = null;
	}

	@Override
	public void dispose() {
		// Dispose also drops both button handlers, so no click can act after the overlay is gone.
		stopCountdownTimer();
		if(buttonExtendTimer != null)
			buttonExtendTimer.setOnAction(null);
		if(buttonClose != null)
			buttonClose.setOnAction(null);
	}
	
}

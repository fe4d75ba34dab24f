package open.batoru.game.overlay;

import java.net.UnknownHostException;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.animation.FadeTransition;
import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.core.Game.GameState;
import open.batoru.core.Player;
import open.batoru.core.gameplay.actions.ActionGameEnd;
import open.batoru.core.rooms.Room;
import open.batoru.core.rooms.Room.TimeLimit;
import open.batoru.game.animations.AnimationTextSlide;
import open.batoru.game.animations.AnimationUITextFlash;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.networking.SpecFakeGameReceiver;
import open.batoru.networking.connection.GameSendPlayerSurrenderAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;

/**
 * Right-side in-game bar. A side gradient up to 200 px wide sits beneath a 75 px column of
 * controls pinned to the right edge.
 */
public class OverlayGameControls extends StackPane implements Disposable {
	/** Turn count display. */
	private final Text textTurnCount;
	
	/** Current in-game time. */
	private final Text textGameDuration, textGameTimerIcon, textGameTimer, textPlayerTimerTop, textPlayerTimerBottom;
	/**
	 * The timer that updateGameTimer ticks each second. It is null when no timer should tick,
	 * including after a timer runs out.
	 */
	private Text currentActiveTimerText;
	
	/** Display buttons and menus:
	 *  <ul>
	 *   <li>Game Log.</li>
	 *   <li>Battle Chat.</li>
	 *  </ul>
	 */
	private final Button buttonLog, buttonChat;
	private final NotificationBadge chatUnreadBadge = new NotificationBadge();
	
	/** Current phase display and turn player arrows. */
	private final Text textCurrentPhase, textTurnPlayerArrowTop, textTurnPlayerArrowBottom;
	private final Button buttonSurrender, buttonNextPhase, buttonRetire;
	
	/** Network delay indicator. */
	private final Text textWaitServerRequest;
	
	/**
	 * Flashes while the next-phase highlight is on. It turns red once the active timer reaches
	 * zero.
	 */
	private final StackPane sideGradient = new StackPane();
	private FadeTransition aniSideGradientFlash;
	
	/** In game duration in seconds. */
	private int gameDuration;
	
	/** In game duration timer. */
	private ScheduledExecutorService executorGameDurationTimer;
	private AnimationUITextFlash aniPhaseButtonFlash;
	private RotateTransition aniWaitServerRequestRotate;
	
	/** To prevent next phase button overclicks.<br><br>
	 * 
	 * This variable holds the previous time at last click.
	 */
	private long lastNextPhaseClick;
	
	/** @see #lastNextPhaseClick */
	private static final int NEXT_PHASE_BUTTON_COOLDOWN = 300;
	
	/** Builds the in-game controls bar. */
	public OverlayGameControls() {
		setMaxWidth(200);
		// Empty areas of this pane let clicks through to the field beneath. Only the visible nodes
		// take mouse input.
		setPickOnBounds(false);
		
		final VBox containerTop = new VBox();
		containerTop.setAlignment(Pos.TOP_CENTER);
		containerTop.setSpacing(5);
		containerTop.setPickOnBounds(false);
		/** Top information + buttons. */
		textTurnCount = createUIText(Color.KHAKI, 14);
		textGameDuration = createUIText(Color.KHAKI, 10);
		textGameTimerIcon = createUIText(Color.WHITE, 16); // Hidden. Set later.
		// Unmanaged, so the game timer takes no layout space until startGameDurationTimer enables
		// it for tournament mode.
		textGameTimerIcon.setManaged(false);
		textGameTimer = createUIText(Color.WHITE, 16);
		textGameTimer.setManaged(false);
		
		final HBox boxGameTimer = new HBox();
		boxGameTimer.getChildren().addAll(textGameTimerIcon, textGameTimer);
		
		final VBox boxButtons = new VBox();
		boxButtons.setAlignment(Pos.CENTER);
		boxButtons.setSpacing(10);
		boxButtons.setPickOnBounds(false);
		
		buttonLog = createButton("\uD83D\uDCDC");
		buttonLog.setOnAction(event -> {
			if (UI.getTabGame().getFieldSceneOverlay().getGameChat().isEnabled()) { // Mutually exclusive.
				UI.getTabGame().getFieldSceneOverlay().getGameChat().toggle();
			}
			
			UI.getTabGame().getFieldSceneOverlay().getGameLog().toggle();
		});
		
		buttonChat = createButton("\uD83D\uDCAC");
		buttonChat.setOnAction(event -> {
			if (UI.getTabGame().getFieldSceneOverlay().getGameLog().isEnabled()) { // Mutually exclusive.
				UI.getTabGame().getFieldSceneOverlay().getGameLog().toggle();
			}
			
			UI.getTabGame().getFieldSceneOverlay().getGameChat().toggle();
		});
		
		buttonSurrender = createButton("\uD83E\uDD1D");
		buttonSurrender.setOnAction(event -> {
			// Does nothing when a fake receiver is present or the game has ended. During setup the
			// game is closed without a confirmation dialog.
			if (Game.getCurrentGame().getFakeReceiver() != null || Game.getCurrentGame().getGameState() == GameState.POST_GAME) {
				return;
			} else if (Game.getCurrentGame().getGameState() == GameState.GAME_SETUP) { // Just close the game.
				UI.getTabGame().closeGame(true);
				return;
			}
			
			final Alert alert = new Alert(AlertType.CONFIRMATION,
					LanguageParser.getString("UI_ALERT_SURRENDER"), ButtonType.YES, ButtonType.NO);
			alert.setHeaderText(LanguageParser.getString("UI_ALERT_SURRENDER_HEADER"));
			alert.showAndWait();
			
			if (alert.getResult().getButtonData() == ButtonData.YES) {
				// Disabled before sending so repeated clicks cannot send more attempts. Only a
				// reply that does not end the game enables it again.
				buttonSurrender.setDisable(true);
				
				try {
					final GameSendPlayerSurrenderAttempt attempt = new GameSendPlayerSurrenderAttempt();
					// The redirect accepts any reply. Only a reply with at least two arguments
					// whose first is "!1" ends the game as a loss, with the second argument passed
					// on as replay data.
					Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt,
							parser -> true, parser -> {
						if (parser.getDataArgsNum() >= 2 && parser.getDataArgument(0).equals("!1")) {
							ActionGameEnd.executeGameEnd(LanguageParser.getString("UI_GAME_WINSCREEN_LOSE"));
							UI.getTabGame().getFieldSceneOverlay().getWinScreen().receiveReplayData(parser.getDataArgument(1));
						} else {
							buttonSurrender.setDisable(false);
						}
					});
					
					attempt.send();
				} catch (UnknownHostException ex) {
					System.err.println(ex.getMessage());
				}
			}
		});
		
		boxButtons.getChildren().addAll(buttonLog, chatUnreadBadge.attachTo(buttonChat), buttonSurrender);
		containerTop.getChildren().addAll(textTurnCount, textGameDuration, boxGameTimer, boxButtons);
		
		final VBox containerCenter = new VBox();
		containerCenter.setAlignment(Pos.CENTER);
		containerCenter.setSpacing(10);
		containerCenter.setPickOnBounds(false);
		/** Phase information + control. */
		textPlayerTimerTop = createUIText(Color.KHAKI, 14);
		textPlayerTimerTop.setManaged(false);
		textTurnPlayerArrowTop = createUIText(Color.KHAKI, 12, "\u25B2");
		textTurnPlayerArrowTop.setVisible(false);
		textCurrentPhase = createUIText(Color.KHAKI, 12);
		buttonNextPhase = createButton("\u276F\u276F");
		
		buttonRetire = createButton("\uD83D\uDDD1");
		// Larger than the 16 pt that createButton sets for the other buttons.
		buttonRetire.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 24));
		textTurnPlayerArrowBottom = createUIText(Color.KHAKI, 12, "\u25BC");
		textTurnPlayerArrowBottom.setVisible(false);
		textPlayerTimerBottom = createUIText(Color.KHAKI, 14);
		textPlayerTimerBottom.setManaged(false);
		
		buttonNextPhase.setOnAction(event -> {
			// A click counts only when no fake receiver is present and at least 300 ms have passed
			// since the last accepted click.
			if (	Game.getCurrentGame().getFakeReceiver() == null &&
					System.currentTimeMillis() - lastNextPhaseClick >= NEXT_PHASE_BUTTON_COOLDOWN) {
				lastNextPhaseClick = System.currentTimeMillis(); // Cooldown for overclicking the button.
				
				Game.getCurrentGame().getPlayerControl().onManualPhaseNext();
			}
		});
		
		buttonRetire.setOnAction(event -> {
			if (Game.getCurrentGame().getFakeReceiver() == null) {
				Game.getCurrentGame().getPlayerControl().onManualRetire();
			}
		});
		
		containerCenter.getChildren().addAll(
				textTurnPlayerArrowTop,
				textPlayerTimerTop,
				textCurrentPhase,
				buttonNextPhase,
				buttonRetire,
				textPlayerTimerBottom,
				textTurnPlayerArrowBottom);
		
		final VBox containerBottom = new VBox();
		containerBottom.setAlignment(Pos.BOTTOM_CENTER);
		containerBottom.setPadding(new Insets(0, 0, 5, 0));
		containerBottom.setSpacing(10);
		containerBottom.setPickOnBounds(false);
		/** Bottom display.
		 * Don't block mouse activity!
		 */
		textWaitServerRequest = createUIText(Color.KHAKI, 26, "\u231B");
		textWaitServerRequest.setVisible(false);
		containerBottom.getChildren().addAll(textWaitServerRequest);
		
		final StackPane controls = new StackPane();
		controls.setMaxWidth(75);
		controls.getChildren().addAll(containerTop, containerCenter, containerBottom);
		StackPane.setAlignment(controls, Pos.CENTER_RIGHT);
		
		/** Overlay background. */
		sideGradient.setMouseTransparent(true);
		// The gradient spans the full 200 px width, while the control column is only 75 px wide.
		sideGradient.setMinWidth(getMaxWidth());
		sideGradient.setMaxWidth(getMaxWidth());
		sideGradient.setBackground(UIConst.Style.BACKGROUND_OVERLAY_SIDE_GRADIENT);
		sideGradient.setOpacity(0);
		
		/* Make gradient flush to right side of screen. */
		StackPane.setMargin(sideGradient, new Insets(-5));
		StackPane.setAlignment(sideGradient, Pos.CENTER_RIGHT);
		
		getChildren().addAll(sideGradient, controls);
	}
	
	/** Refer to {@link #createUIText(Color, int, String)}. */
	private Text createUIText(final Color color, final int fontSize) { return createUIText(color, fontSize, ""); }
	
	/**
	 * @param color Font color.
	 * @param fontSize Font size.
	 * @param string Text.
	 * @return Text with center alignment and a customizable font.
	 */
	private Text createUIText(Color color, int fontSize, String string) {
		final Text text = OverlayWindow.createText(color, fontSize, string);
		text.setTextAlignment(TextAlignment.CENTER);
		return text;
	}
	
	/**
	 * Create button for in-game UI.
	 * @param text Text/emoji image.
	 * @return Button with formatted text/image.
	 */
	public static Button createButton(final String text) {
		final Button button = new Button(text);
		button.setPadding(Insets.EMPTY);
		button.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 16));
		button.setPrefSize(40, 40);
		button.getStyleClass().addAll("button_game_ui", "button_game_ui_bar");
		return button;
	}
	
	/**
	 * @param turnCount Overall turn count.
	 */
	public void setTurnCountNum(final int turnCount) {
		textTurnCount.setText(LanguageParser.getString("UI_GAME_INFO_TURN")+"\n\u231b "+turnCount);
	}
	
	/**
	 * @param text Current phase text.
	 */
	public void setCurrentPhaseText(final String text) {
		textCurrentPhase.setText(text);
	}
	
	/** Show when waiting for server response after submitting a request. */
	public void setWaitingServerRequest(final boolean set) {
		textWaitServerRequest.setVisible(set);
		
		// The null check means repeated calls with true start no second rotation. Calling with
		// false stops and releases it.
		if (set && aniWaitServerRequestRotate == null) {
			aniWaitServerRequestRotate = new RotateTransition(Duration.millis(1000), textWaitServerRequest);
			aniWaitServerRequestRotate.setCycleCount(Timeline.INDEFINITE);
			aniWaitServerRequestRotate.setFromAngle(180);
			aniWaitServerRequestRotate.setToAngle(0);
			aniWaitServerRequestRotate.play();
		} else if (!set && aniWaitServerRequestRotate != null) {
			aniWaitServerRequestRotate.stop();
			aniWaitServerRequestRotate = null;
		}
	}
	
	/**
	 * @param set Highlight next phase button and flash the current phase text color.
	 * <code>false</code> to stop highlight.
	 */
	public void setPhaseButtonHighlight(final boolean set) {
		if (set && aniPhaseButtonFlash == null) {
			aniPhaseButtonFlash = new AnimationUITextFlash(buttonNextPhase, textCurrentPhase);
			aniPhaseButtonFlash.play();
			
			// The gradient flash shares the phase flash lifecycle: both fields are set together
			// and cleared together.
			aniSideGradientFlash = createGradientFadeAnimation(sideGradient);
			aniSideGradientFlash.play();
		} else if (!set && aniPhaseButtonFlash != null) {
			aniPhaseButtonFlash.stop();
			aniPhaseButtonFlash = null;
			
			aniSideGradientFlash.stop();
			aniSideGradientFlash = null;
			// Opacity is reset because a stopped fade keeps whatever opacity it had reached.
			sideGradient.setOpacity(0); // Reset.
		}
	}
	
	/**
	 * Used as a highlight of the attached node in the game overlay to indicate the player is active.
	 * @return A simple gradient fade animation.
	 */
	private FadeTransition createGradientFadeAnimation(final Node node) {
		final FadeTransition ani = new FadeTransition(Duration.millis(1000), node);
		ani.setAutoReverse(true);
		ani.setCycleCount(Timeline.INDEFINITE);
		ani.setFromValue(0);
		// Fades from 0 to 0.25 in one second, then back, so one full pulse takes two seconds.
		ani.setToValue(0.25);
		return ani;
	}
	
	/**
	 * @param rolePlayer Player representative of the role.
	 */
	public void setActiveTurnPlayerArrow(final GamePlayerRole rolePlayer) {
		// Only the local player's role is compared. Any other turn player lights the top arrow,
		// and exactly one arrow is shown.
		textTurnPlayerArrowTop.setVisible(rolePlayer != Game.getCurrentGame().getPlayerRole()); // Opponent is on top.
		textTurnPlayerArrowBottom.setVisible(!textTurnPlayerArrowTop.isVisible()); // Player is at the bottom.
	}
	
	/**
	 * Starts the in-game clock for duration.
	 */
	public void startGameDurationTimer() {
		// A timer that is already running makes this call do nothing, so starting is idempotent.
		if (executorGameDurationTimer != null) {
			return;
		}
		
		final TimeLimit timeLimitMode = Game.getCurrentGame().getRoom().getTimeLimitMode();
		
		// Parsed as (active game OR (spectator fake receiver AND tournament)) AND not unlimited.
		if (	(Game.getCurrentGame().isActiveGame() || Game.getCurrentGame().getFakeReceiver() instanceof SpecFakeGameReceiver && timeLimitMode == TimeLimit.TOURNAMENT) &&
				timeLimitMode != Room.TimeLimit.UNLIMITED) { // Show special UI elements for timed games and tournament games for spectators.
			// Display initial timers.
			final int timerSeconds = Game.getCurrentGame().getRoom().getTimeLimitMinutes()*60;
			
			if (timeLimitMode == TimeLimit.PER_TURN || timeLimitMode == TimeLimit.PER_GAME) {
				updateTimerText(textPlayerTimerTop, timerSeconds);
				updateTimerText(textPlayerTimerBottom, timerSeconds);
				textPlayerTimerTop.setManaged(true);
				textPlayerTimerBottom.setManaged(true);
				Game.getCurrentGame().switchPlayerTimer(Game.getCurrentGame().getGameRules().getTurnPlayer()); // Enable default turn player timer.
			} else if (timeLimitMode == TimeLimit.TOURNAMENT) {
				updateTimerText(textGameTimer, timerSeconds);
				textGameTimerIcon.setText("\u23F2 ");
				textGameTimerIcon.setManaged(true);
				textGameTimer.setManaged(true);
				// Only tournament mode assigns the ticking timer here. In per-turn and per-game
				// modes it is set through setActivePlayerTimer.
				currentActiveTimerText = textGameTimer;
			}
		}
		
		// A single thread. The first tick comes one second after start, then one every second.
		executorGameDurationTimer = Executors.newScheduledThreadPool(1);
		executorGameDurationTimer.scheduleAtFixedRate(() -> {
			// The task shuts down its own executor once the game is gone or no longer in progress,
			// so no further ticks run.
			if (Game.getCurrentGame() == null || (Game.getCurrentGame() != null && Game.getCurrentGame().getGameState() != GameState.IN_PROGRESS)) {
				executorGameDurationTimer.shutdown();
				executorGameDurationTimer = null;
				return;
			}
			
			// The counter and all node updates run on the FX thread, never on the executor thread.
			Platform.runLater(() -> {
				gameDuration++;
				
				// Format: hh:mm:ss
				textGameDuration.setText(String.format("%02d:%02d:%02d", gameDuration/3600, (gameDuration/60)%60, gameDuration%60));
				
				if (	(Game.getCurrentGame().isActiveGame() || Game.getCurrentGame().getFakeReceiver() instanceof SpecFakeGameReceiver && timeLimitMode == TimeLimit.TOURNAMENT) &&
						!UI.getTabGame().getFieldSceneOverlay().hasScreen()) {
					// Perform these only for active games or spectated tournament games.
					// Skip while a game screen overlay is showing.
					
					// Re-establish chat connection if disconnected mid-game.
					if (Player.getNetworkFrame().getGameReceiver().isChatDisconnected() && gameDuration % 10 == 0) {
						Player.getNetworkFrame().getGameReceiver().reconnectChat();
					}
					
					updateGameTimer();
				}
			});
		}, 1, 1, TimeUnit.SECONDS);
	}
	
	/** Synchronizes the game time if joining late into the game.
	 * @param timestampGameStart Timestamp from the server of when the game begins
	 * in Unix time.
	 */
	public void syncElapsedGameDuration(final long timestampGameStart) {
		// Elapsed whole seconds since the server start time. For example, a start 95 s ago gives
		// 95, and the next tick shows 00:01:36.
		gameDuration = (int) (Instant.now().getEpochSecond() - timestampGameStart);
	}
	
	/** Stops the in-game duration clock. */
	public void stopGameDurationTimer() {
		if (executorGameDurationTimer == null) {
			return;
		}
		
		executorGameDurationTimer.shutdown();
		executorGameDurationTimer = null;
	}
	
	/** @return How much time (in seconds) has elapsed for the current game session. */
	public int getCurrentGameDuration() {
		return gameDuration;
	}
	
	/** Ticks the active timer and updates its display. */
	public void updateGameTimer() {
		if (currentActiveTimerText == null) {
			return;
		}
		
		// The returned value is treated as the remaining seconds for the active timer.
		final int gameTimer = Game.getCurrentGame().tickGameTimer();
		updateTimerText(currentActiveTimerText, gameTimer);
		
		// Below 30 seconds the text alternates white on even seconds and red on odd ones.
		if (gameTimer < 30) { // Warning mode.
			if (gameTimer <= 0) { // Timer exhausted. Red side gradient.
				sideGradient.setBackground(UIConst.Style.BACKGROUND_OVERLAY_SIDE_GRADIENT_RED);
				// Clearing the timer stops all later ticks and skips the 30/10 notice below.
				currentActiveTimerText = null; // Stop ticking this timer.
				return;
			} else {
				// Timer flashing effect when less than 30 seconds left.
				currentActiveTimerText.setFill(gameTimer % 2 == 0 ? Color.WHITE : Color.RED);
			}
		}
		
		// At exactly 30 the warning branch above is skipped, since 30 is not below 30. The notice
		// then fires at 30 and again at 10, only for the local player's timer or the tournament
		// game timer.
		if (	(gameTimer == 30 || gameTimer == 10) &&
				(currentActiveTimerText == textPlayerTimerBottom || currentActiveTimerText == textGameTimer)) { // Notify player of remaining time. Not opponent.
			final AnimationTextSlide aniTimerSlide = new AnimationTextSlide(
					"\u23F2 "+currentActiveTimerText.getText(),
					Color.RED, UIConst.Style.BORDER_RED, 500);
			aniTimerSlide.play();
		}
	}
	
	/**
	 * @param rolePlayer Player role.
	 * @param currentTimerSeconds Current (remaining) time in seconds.
	 */
	public void setActivePlayerTimer(final GamePlayerRole rolePlayer, final int currentTimerSeconds) {
		if (currentActiveTimerText != null) {
			currentActiveTimerText.setFill(Color.KHAKI); // Reset.
		}
		
		// The local player's timer is the bottom one, and the opponent's is the top one.
		currentActiveTimerText = rolePlayer == Game.getCurrentGame().getPlayerRole() ? textPlayerTimerBottom : textPlayerTimerTop;
		currentActiveTimerText.setFill(Color.WHITE); // Highlight active user.
		
		updateTimerText(currentActiveTimerText, currentTimerSeconds);
	}
	
	/**
	 * Formats the in-game timer as a countdown in the format mm:ss.
	 * @param gameTimer Timer in seconds.
	 */
	private void updateTimerText(final Text text, final int gameTimer) {
		// Minutes wrap at 60, so 3661 seconds shows "01:01". For example, 125 seconds shows
		// "02:05".
		text.setText(String.format("%02d:%02d", (gameTimer/60)%60, gameTimer%60));
	}
	
	/**
	 * @param rolePlayer Player role.
	 * @param currentTimerSeconds Current (remaining) time in seconds for that player.
	 */
	public void updatePlayerTimerText(final GamePlayerRole rolePlayer, final int currentTimerSeconds) {
		updateTimerText(
				rolePlayer == Game.getCurrentGame().getPlayerRole() ? textPlayerTimerBottom : textPlayerTimerTop,
				currentTimerSeconds);
	}
	
	/** @param currentTimerSeconds Current (remaining) time in seconds. */ 
	public void updateGameTimerText(final int currentTimerSeconds) {
		updateTimerText(textGameTimer, currentTimerSeconds);
	}
	
	/** Resets timer that's being ticked down wherever it is. */
	public void zeroActiveTimerText() {
		if (currentActiveTimerText != null) {
			updateTimerText(currentActiveTimerText, 0);
		}
	}
	
	/** @return Button toggling the battle chat. */
	public Button getButtonChat() { return buttonChat; }
	public NotificationBadge getChatUnreadBadge() { return chatUnreadBadge; }
	
	/** @return Surrender button. */
	public Button getButtonSurrender() { return buttonSurrender; }
	
	/** @return Let the player proceed to the next phase. */
	public Button getButtonNextPhase() { return buttonNextPhase; }
	
	/** @return Let the player retire. */
	public Button getButtonRetire() { return buttonRetire; }
	
	/**
	 * Affects only surrender and retire. The log, chat and next-phase buttons stay as they are.
	 */
	public void disableControls(final boolean set) {
		buttonSurrender.setDisable(set);
		buttonRetire.setDisable(set);
	}
	
	@Override
	public void dispose() {
		// The timer is stopped first so no tick runs after disposal. Handlers are then cleared so
		// the buttons no longer hold the lambdas.
		stopGameDurationTimer();
		buttonLog.setOnAction(null);
		buttonChat.setOnAction(null);
		buttonSurrender.setOnAction(null);
		buttonNextPhase.setOnAction(null);
		buttonRetire.setOnAction(null);
	}
}

/*
 * Receives server game packets, dispatches each by its data token to a processor that turns it
 * into a server action in the current game's action queue, and sends a receipt confirmation for
 * the packet's order id when the processor returns true. Heartbeat packets ("0X") bypass the
 * table: they update ping, timers and the time of the last response. The pre-send heartbeat hook
 * compares that time against a timeout to show or hide the connection-lost screen and to drop or
 * restore chat. The chat client talks to the port one above this receiver's send port.
 */
package open.batoru.networking;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.actions.ActionAttackPre;
import open.batoru.core.gameplay.actions.ActionEffectActivateAction;
import open.batoru.core.gameplay.actions.ActionEffectEndCutInResponse;
import open.batoru.core.gameplay.actions.ActionGameEnd;
import open.batoru.core.gameplay.actions.ActionGrow;
import open.batoru.core.gameplay.actions.ActionPhaseAdvanceEnd;
import open.batoru.core.gameplay.actions.ActionPutOnFieldSIGNIPre;
import open.batoru.core.gameplay.actions.ActionPutOnFieldSpell;
import open.batoru.core.gameplay.actions.ActionRetire;
import open.batoru.core.gameplay.actions.ActionUseCardFromLRIGDeck;
import open.batoru.game.overlay.OverlayGameControls;
import open.batoru.networking.connection.ConnectionAttempt;
import open.batoru.networking.connection.GameSendReceivedResponseConfirmAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

/** Receiver class to asynchronously receive and process server game packets */
public class GameReceiver extends NetworkReceiver {
	/**
	 * Milliseconds without an accepted heartbeat before the connection counts as lost; compared
	 * against differences of System.currentTimeMillis.
	 */
	private static final int HEARTBEAT_CONNECTION_TIMEOUT_TIME = 3000;

	/**
	 * Maps exact data tokens to their processors; filled once by the constructor and looked up per
	 * packet, so "ACT" and "ACTLRIG" never collide.
	 */
	private final Map<String, GamePacketProcessor> tokenProcessors = new HashMap<>();
	/**
	 * Highest echoed send timestamp accepted so far; starts at 0, and heartbeats echoing an equal
	 * or older timestamp are dropped.
	 */
	private long lastAcceptedHeartbeat;
	/**
	 * Local time of the last accepted heartbeat; 0 means none yet, which keeps the timeout check
	 * off.
	 */
	private long lastHeartbeatResponse;
	/**
	 * Remembers the current state so the screen and chat are only toggled on a change, not on
	 * every heartbeat.
	 */
	private boolean isConnectionLost;

	// Chat
	private ChatClient chatClient;

	/**
	 * The send port is the game send port plus the offset, e.g. offset 2 gives 42009, and chat
	 * then uses 42010.
	 */
	public GameReceiver(DatagramSocket socket, int sendPortOffset) {
		super(socket, NetConst.SV_PORT_GAME_SEND + sendPortOffset);
		initTokenProcessors();
	}

	@Override
	public void start() {
		super.start();
		// Runs before each heartbeat send. Example: last response at 10000 ms and now 13000 ms
		// gives a gap of 3000, which reaches the timeout; the first such check marks the
		// connection lost, and later ones do nothing until a fresh heartbeat brings the gap back
		// under 3000.
		attachHeartbeatPreSend(() -> {
			// If the connection was never established
			if (lastHeartbeatResponse == 0) return;

			boolean isTimedOut = System.currentTimeMillis() - lastHeartbeatResponse >= HEARTBEAT_CONNECTION_TIMEOUT_TIME;
			if (isTimedOut && !isConnectionLost) {
				isConnectionLost = true;
				disconnectChat();
				Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().showConnectionLostScreen());
			} else if (!isTimedOut && isConnectionLost) {
				isConnectionLost = false;
				reconnectChat();
				Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().hideConnectionLostScreen());
			}
		});

		// Other games connect the chat only through an explicit connectChat call.
		if (Game.getCurrentGame().isActiveGame()) {
			// Automatically connect the chat for active games
			connectChat(Player.getKeyHash(), UI.getTabGame().getFieldSceneOverlay().getGameChat().initChatListener());
		}
	}

	// Chat

	public void connectChat(String keyHash, ChatClient.ChatListener chatListener) {
		// The client is created once; later calls reuse it and ignore the new listener, only
		// connecting again with the given key hash.
		if (chatClient == null) chatClient = new ChatClient(chatListener);

		// The chat server listens on the port right after the game port
		chatClient.connect(getSendPort() + 1, keyHash);
	}

	/**
	 * Reconnects with the player's current key hash, not the one given to connectChat; does
	 * nothing when no client exists.
	 */
	public void reconnectChat() {
		// The chat only reconnects if a chat client was already initialized on the game
		if (chatClient != null) {
			if (chatClient.isConnected())
				chatClient.disconnect();
			chatClient.connect(getSendPort() + 1, Player.getKeyHash());
		}
	}

	public void disconnectChat() {
		if (chatClient != null) {
			chatClient.disconnect();
		}
	}

	/**
	 * Without a client, returns an already failed future instead of throwing.
	 */
	public CompletableFuture<Void> sendChatMessage(String message) {
		return chatClient != null ?
			chatClient.sendMessage(message) :
			CompletableFuture.failedFuture(new IllegalArgumentException("Chat: Client not initialized."));
	}

	/**
	 * False when no client exists, so a chat that was never set up is not reported as
	 * disconnected.
	 */
	public boolean isChatDisconnected() {
		return chatClient != null && !chatClient.isConnected();
	}

	/**
	 * Also flags the game controls, through FX.run, as waiting on a server request so the UI
	 * reflects the redirect.
	 */
	@Override
	public void setPacketRedirectByToken(String packetToken, ConnectionAttempt newAttempt,
			RedirectedReceiver.RedirectValidator validator, RedirectedReceiver.RedirectHandler handler) {
		super.setPacketRedirectByToken(packetToken, newAttempt, validator, handler);
		FX.run(() -> UI.getTabGame().getFieldSceneOverlay().getGameControls().setWaitingServerRequest(true));
	}

	/**
	 * Clears the waiting flag set when the redirect was installed.
	 */
	@Override
	public void stopPacketRedirectByToken(String packetToken) {
		super.stopPacketRedirectByToken(packetToken);
		FX.run(() -> UI.getTabGame().getFieldSceneOverlay().getGameControls().setWaitingServerRequest(false));
	}

	private void initTokenProcessors() {
		tokenProcessors.put("PASS", (GamePacketProcessor) this::processPhaseAdvance);
		tokenProcessors.put("ENDCUT", (GamePacketProcessor) this::processEndCutInResponse);
		tokenProcessors.put("GROW", (GamePacketProcessor) this::processGrow);
		tokenProcessors.put("RET", (GamePacketProcessor) this::processRetire);
		tokenProcessors.put("SIGNI", (GamePacketProcessor) this::processSIGNI);
		tokenProcessors.put("SPELL", (GamePacketProcessor) this::processSpell);
		tokenProcessors.put("ACTLRIG", (GamePacketProcessor) this::processActionFromLRIGDeck);
		tokenProcessors.put("ACT", (GamePacketProcessor) this::processActionAbility);
		tokenProcessors.put("ATK", (GamePacketProcessor) this::processAttack);

		tokenProcessors.put("DC", (GamePacketProcessor) this::processOPDisconnect);
		tokenProcessors.put("RC", (GamePacketProcessor) this::processOPReconnect);
		tokenProcessors.put("GG", (GamePacketProcessor) this::processOPSurrender);
	}

	/**
	 * Returns the live map, so package code can add or replace processors.
	 */
	final Map<String, GamePacketProcessor> getTokenProcessors() {
		return tokenProcessors;
	}

	/**
	 * Packets without data arguments are ignored, "0X" goes to the heartbeat handler, and any
	 * other token without a processor is logged and dropped.
	 */
	@Override
	protected void processPacket(PacketParser pp) {
		if (pp.getDataArgsNum() < 1) return;

		/* HEARTBEAT */
		if (pp.getPacketDataToken().equals("0X")) {
			onProcessHeartbeat(pp);
			return;
		}

		Log.printMessage(">>> RECEIVED: " + pp.getPacketDataToken());

		GamePacketProcessor processor = tokenProcessors.get(pp.getPacketDataToken());
		if (processor != null) {
			// Argument 0 is the order id; a non-numeric value throws NumberFormatException out of
			// this method.
			int packetOrderId = Integer.parseInt(pp.getDataArgument(0));

			// No confirmation is sent when the processor rejects the packet.
			if (processor.process(packetOrderId, pp))
				sendReceivedResponseConfirmation(packetOrderId);
		}
	}

	/**
	 * Send failures are only logged; there is no retry here.
	 */
	private void sendReceivedResponseConfirmation(int orderId) {
		try {
			GameSendReceivedResponseConfirmAttempt attempt = new GameSendReceivedResponseConfirmAttempt(orderId);
			attempt.send();
		} catch (SocketException | UnknownHostException ex) {
			Log.printMessage(ex);
		}
	}

	/* RECEIVER FUNCTIONS START */

	/* PHASE MANAGEMENT */

	private boolean processPhaseAdvance(int packetOrderId, PacketParser pp) {
		// The action is queued under the packet's order id; no arguments beyond it are read.
		Game.getCurrentGame().getActionQueue().addServerAction(packetOrderId, new ActionPhaseAdvanceEnd());
		return true;
	}

	/* CARD PRE-EFFECTS */

	private boolean processEndCutInResponse(int packetOrderId, PacketParser pp) {
		Game.getCurrentGame().getActionQueue().addServerAction(packetOrderId, new ActionEffectEndCutInResponse());
		return true;
	}

	/* GROW */

	private boolean processGrow(int packetOrderId, PacketParser pp) {
		// A GROW with only the order id is rejected. When a fake receiver is present, an empty
		// grow is still queued for this id and the fake receiver idles on the next id, e.g. id 7
		// queues the empty grow and idles on 8.
		if (pp.getDataArgsNum() < 2) {
			if (Game.getCurrentGame().getFakeReceiver() != null) {
				Game.getCurrentGame().getActionQueue().addEmptyServerAction(packetOrderId, "ActionGrow");
				Game.getCurrentGame().getFakeReceiver().processIdle(packetOrderId + 1);
			}
			return false;
		}

		// An empty or "0" second argument means no grow and queues an empty placeholder under the
		// same id.
		if (pp.getDataArgument(1).isEmpty() || pp.getDataArgument(1).equals(String.valueOf(0))) {
			Game.getCurrentGame().getActionQueue().addEmptyServerAction(packetOrderId, "ActionGrow");
		} else {
			Game.getCurrentGame().getActionQueue().addServerAction(packetOrderId, new ActionGrow(pp));
		}
		return true;
	}

	/* RETIRE */

	private boolean processRetire(int packetOrderId, PacketParser pp) {
		Game.getCurrentGame().getActionQueue().addServerAction(packetOrderId, new ActionRetire(pp));
		return true;
	}

	/* SIGNI PUT */

	private boolean processSIGNI(int packetOrderId, PacketParser pp) {
		// Needs the order id plus two arguments; shorter packets queue nothing and are not
		// confirmed.
		if (pp.getDataArgsNum() < 3) return false;

		Game.getCurrentGame().getActionQueue().addServerAction(packetOrderId, new ActionPutOnFieldSIGNIPre(pp));
		return true;
	}

	/* SPELL PLAY */

	private boolean processSpell(int packetOrderId, PacketParser pp) {
		// Needs the order id plus one argument; the same rule applies below for LRIG deck use and
		// attacks.
		if (pp.getDataArgsNum() < 2) return false;

		Game.getCurrentGame().getActionQueue().addServerAction(packetOrderId, new ActionPutOnFieldSpell(pp));
		return true;
	}

	/* USE CARD EFFECT FROM LRIG */

	private boolean processActionFromLRIGDeck(int packetOrderId, PacketParser pp) {
		if (pp.getDataArgsNum() < 2) return false;

		Game.getCurrentGame().getActionQueue().addServerAction(packetOrderId, new ActionUseCardFromLRIGDeck(pp));
		return true;
	}

	/* USE AN ACTIVATION ACTION */

	private boolean processActionAbility(int packetOrderId, PacketParser pp) {
		// Needs three arguments, like SIGNI placement.
		if (pp.getDataArgsNum() < 3) return false;

		Game.getCurrentGame().getActionQueue().addServerAction(packetOrderId, new ActionEffectActivateAction(pp));
		return true;
	}

	/* PLAYER ATTACK */

	private boolean processAttack(int packetOrderId, PacketParser pp) {
		if (pp.getDataArgsNum() < 2) return false;

		Game.getCurrentGame().getActionQueue().addServerAction(packetOrderId, new ActionAttackPre(pp));
		return true;
	}

	/*
	 * SERVER OPERATIONS
	 */

	/* OPPONENT DISCONNECT */

	private boolean processOPDisconnect(int packetOrderId, PacketParser pp) {
		// Runs on the FX thread. Argument 1 is the epoch second when the disconnect window ends,
		// and the screen gets the seconds left, e.g. end 1000 and now 970 gives 30. A disabled
		// surrender button means a result already arrived, so the screen is skipped.
		Platform.runLater(() -> {
			// Prevent showing when game result request was already received
			if (UI.getTabGame().getFieldSceneOverlay().getGameControls().getButtonSurrender().isDisabled())
				return;

			long timestampEndDC = Long.parseLong(pp.getDataArgument(1));
			UI.getTabGame().getFieldSceneOverlay()
			.showDisconnectedScreen((int)(timestampEndDC - Instant.now().getEpochSecond()));
		});
		return true;
	}

	/* OPPONENT RECONNECT */

	private boolean processOPReconnect(int packetOrderId, PacketParser pp) {
		// Only hides the screen; the order id is not used, though the packet is still confirmed.
		Platform.runLater(() -> {
			UI.getTabGame().getFieldSceneOverlay().hideDisconnectedScreen();
		});
		return true;
	}

	/* OPPONENT SURRENDER */

	private boolean processOPSurrender(int packetOrderId, PacketParser pp) {
		// Needs a checksum argument; the win value is read from argument 2 inside the FX task.
		if (pp.getDataArgsNum() < 2) return false;

		Platform.runLater(() -> {
			// Only accept GG while the match is running
			if (!(Game.getCurrentGame().getGameState() == Game.GameState.PRE_GAME
					|| Game.getCurrentGame().getGameState() == Game.GameState.IN_PROGRESS)) return;

			// Hide overlay screens and messages
			UI.getTabGame().getFieldSceneOverlay().hideDisconnectedScreen();
			// Both the disconnect and connection-lost screens are cleared so the result screen is
			// not hidden behind them.
			UI.getTabGame().getFieldSceneOverlay().hideConnectionLostScreen();
			UI.getTabGame().getFieldSceneOverlay().showBlackScreen(false);
			UI.getTabGame().getFieldSceneOverlay().showGameMessage(null);

			// Load replay checksum
			String replayChecksum = Game.getCurrentGame().getSourceReplayChecksum() == null ?
					pp.getDataArgument(1) :
					Game.getCurrentGame().getSourceReplayChecksum();

			// Main result message
			String mainTextLangKey;
			// The checksum chosen above prefers the game's own source replay over argument 1.
			// Argument 2 selects the main text: "1" win, "0" lose, anything else neutral.
			String winValue = pp.getDataArgument(2);
			switch (winValue) {
				case "1": mainTextLangKey = "UI_GAME_WINSCREEN_WIN"; break;
				case "0": mainTextLangKey = "UI_GAME_WINSCREEN_LOSE"; break;
				default: mainTextLangKey = "UI_GAME_WINSCREEN_NONE";
			}
			String mainText = LanguageParser.getString(mainTextLangKey);

			// Subtitle message
			String reason = pp.getDataArgsNum() <= 3 ? winValue : pp.getDataArgument(3);
			// Argument 3, when present, gives the reason; otherwise the win value is reused, so
			// args [id, checksum, "1"] read reason "1" and a non-neutral game shows the surrender
			// subtitle.
			String subTextLangKey;
			switch (reason) {
				// Surrender and disconnect fall back to the spectator wording for
				// neutral-perspective games and for a lost result, e.g. win value "0" with reason
				// "-3" gives the spectator disconnect subtitle.
				case "1": subTextLangKey = (!Game.getCurrentGame().isNeutralPerspectiveGame()
						&& !winValue.equals("0")) ?
								"UI_GAME_WINSCREEN_SUBTITLE_SURRENDER" :
									"UI_GAME_WINSCREEN_SUBTITLE_SPEC_SURRENDER"; break;
				case "-1": subTextLangKey = "UI_GAME_WINSCREEN_SUBTITLE_SPEC_NONE"; break;
				case "-2": subTextLangKey = "UI_GAME_WINSCREEN_SUBTITLE_TIMER"; break;
				case "-3": subTextLangKey = (!Game.getCurrentGame().isNeutralPerspectiveGame()
						&& !winValue.equals("0")) ?
								"UI_GAME_WINSCREEN_SUBTITLE_DISCONNECT" :
									"UI_GAME_WINSCREEN_SUBTITLE_SPEC_DISCONNECT"; break;
				// Unknown reasons, including a reused win value of "0", use the spectator
				// surrender subtitle.
				default: subTextLangKey = "UI_GAME_WINSCREEN_SUBTITLE_SPEC_SURRENDER";
			}
			String subText = LanguageParser.getString(subTextLangKey);

			// The game is ended before the win screen receives the replay checksum.
			ActionGameEnd.executeGameEnd(mainText, subText);

			UI.getTabGame().getFieldSceneOverlay().getWinScreen().receiveReplayData(replayChecksum);
		});
		return true;
	}

	/* RECEIVER FUNCTIONS END */

	@FunctionalInterface
	public static interface GamePacketProcessor {
		/**
		 * Returns true when the packet was accepted and its order id should be confirmed to the
		 * server.
		 */
		public boolean process(int packetOrderId, PacketParser pp);
	}

	/**
	 * Heartbeat (0X)
	 * Argument 0 is the echoed send timestamp, followed by either
	 * both player timers or only the game timer.
	 */
	private void onProcessHeartbeat(PacketParser pp) {
		long timestampCurrent = System.currentTimeMillis();
		// Echoed send timestamp in milliseconds, compared against local time to compute ping.
		long timestampDelta = Long.parseLong(pp.getDataArgument(0));

		// Discard duplicate or outdated heartbeat confirmations
		if (timestampDelta <= lastAcceptedHeartbeat) return;

		lastAcceptedHeartbeat = timestampDelta;

		// Round trip, e.g. sent at 5000 and received at 5042 gives 42 ms.
		long ping = timestampCurrent - timestampDelta;

		Platform.runLater(() -> {
			// TIMERS PROCESSING \\

			if (pp.getDataArgsNum() > 1) {
				Game game = Game.getCurrentGame();
				if (game != null) {
					OverlayGameControls gameControls = UI.getTabGame().getFieldSceneOverlay().getGameControls();
					// Three or more arguments carry host and guest timers in 1 and 2, exactly two
					// carry only the game timer, and a single argument only updates the ping.
					if (pp.getDataArgsNum() > 2) {
						// Get both player timers
						int timeHost = Integer.parseInt(pp.getDataArgument(1));
						int timeGuest = Integer.parseInt(pp.getDataArgument(2));
						game.setPlayerTimer(Game.GamePlayerRole.HOST, timeHost);
						game.setPlayerTimer(Game.GamePlayerRole.GUEST, timeGuest);
						gameControls.updatePlayerTimerText(Game.GamePlayerRole.HOST, timeHost);
						gameControls.updatePlayerTimerText(Game.GamePlayerRole.GUEST, timeGuest);
					} else {
						// Only get game timer
						int timeGame = Integer.parseInt(pp.getDataArgument(1));
						game.setGameTimer(timeGame);
						gameControls.updateGameTimerText(timeGame);
					}
				}
			}
			// UPDATE WINDOW TITLE WITH PING
			Main.updateWindowTitle("~" + ping + "ms");
		});

		// Stores the receipt time captured before the FX task, so the timeout check uses arrival
		// time, not when the UI ran; stale heartbeats never reach here.
		lastHeartbeatResponse = timestampCurrent;
	}

	/**
	 * The receiver is ended before the chat connection is dropped.
	 */
	@Override
	public void end() {
		super.end();
		disconnectChat();
	}
}

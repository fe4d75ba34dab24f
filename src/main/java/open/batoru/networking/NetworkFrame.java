/*
 * Keeps at most one rooms receiver and one game receiver, and starting a new one first ends the
 * one it replaces. stopAll stops the current game's action queue before ending both receivers.
 */
package open.batoru.networking;

import open.batoru.core.Game;

public class NetworkFrame {
	private RoomsReceiver roomsReceiver;
	private GameReceiver gameReceiver;
	
	/**
	 * The old receiver is ended before the new one starts. Ended receivers stay referenced, so the
	 * getters can return one that is no longer running.
	 */
	public void startGameReceiver(GameReceiver receiver) {
		if (gameReceiver != null)
			gameReceiver.end();
		gameReceiver = receiver;
		receiver.start();
	}
	
	public void startRoomsReceiver(RoomsReceiver receiver) {
		if (roomsReceiver != null)
			roomsReceiver.end();
		roomsReceiver = receiver;
		receiver.start();
	}
	
	public void stopAll() {
		if (Game.getCurrentGame() != null) {
			Game.getCurrentGame().setGameState(Game.GameState.POST_GAME);
			// Stop the action queue
			Game.getCurrentGame().getActionQueue().stop();
		}
		if (roomsReceiver != null)
			roomsReceiver.end();
		if (gameReceiver != null)
			gameReceiver.end();
	}

	public RoomsReceiver getRoomsReceiver() {
		return roomsReceiver;
	}

	public GameReceiver getGameReceiver() {
		return gameReceiver;
	}
}

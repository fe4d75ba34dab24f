package open.batoru.core;

import java.util.concurrent.atomic.AtomicInteger;

import open.batoru.core.gameplay.ActionQueue;
import open.batoru.core.gameplay.ChronoRecordScheduler;
import open.batoru.core.gameplay.GameLog;
import open.batoru.core.gameplay.GameRules;
import open.batoru.core.gameplay.IdleStateCoordinator;
import open.batoru.core.gameplay.IndexRegistry;
import open.batoru.core.gameplay.actions.ActionOpenHand;
import open.batoru.core.gameplay.actions.ActionOpenLRIG;
import open.batoru.core.gameplay.actions.ActionOpenMulligan;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.rooms.Room;
import open.batoru.game.animations.tracker.GameSpeedController;
import open.batoru.networking.FakeGameReceiver;
import open.batoru.networking.NetConst;
import open.batoru.ui.UI;

/**
 * Represents a game in progress.
 *
 */
public class Game implements Disposable {
    public enum GameState {
        CONNECTING,
        GAME_SETUP,
        PRE_GAME,
        IN_PROGRESS,
        POST_GAME
    }

    /**
     * Defines the game roles that a player can be assigned.
     */
    public enum GamePlayerRole {
        // Represents host player.
        HOST,
        // Represents guest player.
        GUEST;

        /**
         * Gets the ID of this player role.
         * @return ID of this player role
         */
        public int getId() {
            // IDs are ordinals, so HOST is 0 and GUEST is 1. Reordering the constants changes
            // them.
            return this.ordinal();
        }

        /**
         * Gets the game role of the player by its ID.
         * @param id player role ID
         * @return game role of the player
         */
        public static GamePlayerRole getRoleById(int id) {
            // Only 0 and 1 are valid; any other ID throws ArrayIndexOutOfBoundsException.
            return values()[id];
        }

        /**
         * Gets the opponent's game role.
         * @param role player role
         * @return opponent's game role
         */
        public static GamePlayerRole getOpponentRole(GamePlayerRole role) {
            // XOR with 1 swaps 0 and 1, which relies on there being exactly two roles.
            return values()[role.ordinal() ^ 1];
        }
    }

    private static Game currentGame;
    private final int gamePort;
    private final int gameId;
    private final Room room;
    private final GamePlayerRole rolePlayer;
    private GameState state = GameState.CONNECTING;
    private boolean isNeutralPerspectiveGame;
    /**
     * Holds whichever timer is counting down: the tournament timer, or the active player's timer
     * after switchPlayerTimer. Null in other modes until a player timer is switched in.
     */
    private AtomicInteger gameTimer;
    private GamePlayerRole roleLastActivePlayerTimer;

    private final GameRules rules = new GameRules();
    private final IndexRegistry indexRegistry = new IndexRegistry();
    private final ChronoRecordScheduler chronoScheduler = new ChronoRecordScheduler();
    private final IdleStateCoordinator idleStateCoordinator = new IdleStateCoordinator();
    private final GameLog log = new GameLog();
    private final ActionQueue queue = new ActionQueue();
    private final PlayerControl control = new PlayerControl();
    private final GameData data = new GameData();

    private final PlayerGameData dataHost = new PlayerGameData();
    private final PlayerGameData dataGuest = new PlayerGameData();

    private FakeGameReceiver fakeReceiver;
    private String sourceReplayChecksum;
    private GameSpeedController gameSpeedController =
        new GameSpeedController();

    public Game(int portOffset, int gameId, GamePlayerRole role, Room room) {
        gamePort = NetConst.SV_PORT_GAME_SEND + portOffset;
        this.gameId = gameId;
        rolePlayer = role;
        this.room = room;

        // Minutes to seconds, so a 25-minute limit gives 1500.
        int timerSeconds = room.getTimeLimitMinutes() * 60;

        // PER_TURN and PER_GAME give each player a timer, and TOURNAMENT uses one shared game
        // timer. Other modes start with no timer.
        if (room.getTimeLimitMode() == Room.TimeLimit.PER_TURN
            || room.getTimeLimitMode() == Room.TimeLimit.PER_GAME) {
            dataHost.initPlayerTimer(timerSeconds);
            dataGuest.initPlayerTimer(timerSeconds);
        } else if (room.getTimeLimitMode() == Room.TimeLimit.TOURNAMENT) {
            gameTimer = new AtomicInteger(timerSeconds);
        }
    }

    /**
     * Requires gameTimer to be set. Returns the seconds left after this tick.
     */
    public int tickGameTimer() {
        return gameTimer.decrementAndGet();
    }

    public void switchPlayerTimer(GamePlayerRole role) {
        // Repeating the current role is a no-op, so the overlay isn't reset.
        if (role == null || role == roleLastActivePlayerTimer) {
            return;
        }

        // From here on, ticks decrement the timer from this player's data, and setGameTimer and
        // adjustGameTimer stop taking effect.
        gameTimer = getPlayerGameData(role).getPlayerTimer();
        UI.getTabGame().getFieldSceneOverlay().getGameControls()
            .setActivePlayerTimer(role, gameTimer.get());
        roleLastActivePlayerTimer = role;
    }

    public void setPlayerTimer(GamePlayerRole role, int timerSeconds) {
        if (role == null) {
            return;
        }

        getPlayerGameData(role).getPlayerTimer().set(timerSeconds);
    }

    public void setGameTimer(int timerSeconds) {
        // Applies only to the tournament timer, and only before any player timer has been switched
        // in.
        if (roleLastActivePlayerTimer == null && gameTimer != null) {
            gameTimer.set(timerSeconds);
        }
    }

    public void adjustGameTimer(int addedSeconds) {
        if (roleLastActivePlayerTimer == null && gameTimer != null) {
            gameTimer.getAndUpdate(timer -> timer + addedSeconds);
        }
    }

    public void setAsNeutralPerspectiveGame() {
        isNeutralPerspectiveGame = true;
    }

    public boolean isNeutralPerspectiveGame() {
        return isNeutralPerspectiveGame;
    }

    public void initStartActions() {
        // Skips when the queue's last order is above zero, so the opening actions are never queued
        // twice. The order is LRIG, then hand, then mulligan.
        if (queue.getLastOrder() > 0)
            return;

        queue.addAction(new ActionOpenLRIG());
        queue.addAction(new ActionOpenHand());
        queue.addAction(new ActionOpenMulligan());
    }

    public void setFakeReceiver(FakeGameReceiver receiver) {
        fakeReceiver = receiver;
    }

    public FakeGameReceiver getFakeReceiver() {
        return fakeReceiver;
    }

    public void setSourceReplayChecksum(String sourceChecksum) {
        sourceReplayChecksum = sourceChecksum;
    }

    public String getSourceReplayChecksum() {
        return sourceReplayChecksum;
    }

    public GameSpeedController getGameSpeedController() {
        return gameSpeedController;
    }

    public int getGameServerPort() {
        return gamePort;
    }

    public int getGameServerPortOffset() {
        // Inverse of the constructor's port calculation.
        return gamePort - NetConst.SV_PORT_GAME_SEND;
    }

    /**
     * Gets the player role of this client.
     * @return client player
     * @see #getOwnPlayerData()
     */
    public GamePlayerRole getPlayerRole() {
        return rolePlayer;
    }

    public Room getRoom() {
        return room;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameState(GameState newState) {
        state = newState;
    }

    public GameState getGameState() {
        return state;
    }

    public GameRules getGameRules() {
        return rules;
    }

    public IndexRegistry getIndexRegistry() {
        return indexRegistry;
    }

    public ChronoRecordScheduler getChronoScheduler() {
        return chronoScheduler;
    }

    public IdleStateCoordinator getIdleStateCoordinator() {
        return idleStateCoordinator;
    }

    public GameLog getGameLog() {
        return log;
    }

    public ActionQueue getActionQueue() {
        return queue;
    }

    public PlayerControl getPlayerControl() {
        return control;
    }

    public GameData getGameData() {
        return data;
    }

    /**
     * Gets the game data of this client as a player.
     * @return game data of this client as a player
     */
    public PlayerGameData getOwnPlayerData() {
        return getPlayerGameData(rolePlayer);
    }

    /**
     * Gets the game data of a player by its role.
     * @param role player role
     * @return game data of the player
     */
    public PlayerGameData getPlayerGameData(GamePlayerRole role) {
       if (role == GamePlayerRole.HOST) {
           return dataHost;
       }

       if (role == GamePlayerRole.GUEST) {
           return dataGuest;
       }

       // Reached only for a null role.
       throw new IllegalArgumentException();
    }

    /**
     * Determines whether this game is also an active game of this client.
     * @return {@code true} if this game is also an active game, otherwise false
     */
    public boolean isActiveGame() {
        // A zero offset marks a game that is not this client's active one.
        return getGameServerPortOffset() != 0;
    }

    /**
     * Releases all resources used in this game.
     */
    @Override
    public void dispose() {
        rules.dispose();
        indexRegistry.dispose();
        chronoScheduler.dispose();
        idleStateCoordinator.dispose();
        log.dispose();
        queue.dispose();
        control.dispose();
        data.dispose();
        dataHost.dispose();
        dataGuest.dispose();
        // Components are disposed but kept referenced. Only the receiver and speed controller are
        // dropped, so getGameSpeedController returns null afterwards.
        fakeReceiver = null;
        gameSpeedController = null;
    }

    /**
     * Sets the current game.
     * @param game the game to be set
     */
    public static void setCurrentGame(Game game) {
        // Only clearing with null disposes the previous game. Replacing one game with another
        // leaves the old one undisposed.
        if (game == null && currentGame != null) {
            currentGame.dispose();
        }

        currentGame = game;
    }

    /**
     * Gets the reference of the current game in this client.
     * @return current game reference
     */
    public static Game getCurrentGame() {
        return currentGame;
    }
}

/*
 * Starts replay playback in the game tab from a parsed ReplayDataParser, either locally on a fake
 * room or as a spectator on a given room. Any non-SUCCESS parse result shows an error alert and
 * stops there. Otherwise it creates a Game, makes it the current game, and names both players. It
 * then feeds the parsed action lines through a fake receiver started on the shared NetworkFrame.
 * room.getRoomId() picks the mode: 0 gets replay controls, while any other id gets a fast-forward
 * black screen with a cancel button and spectator controls.
 */
package open.batoru.replays;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;

import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.rooms.Room;
import open.batoru.game.overlay.FieldSceneOverlay;
import open.batoru.game.overlay.OverlayReplayControls;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.networking.FakeGameReceiver;
import open.batoru.networking.NetworkFrame;
import open.batoru.networking.SpecFakeGameReceiver;
import open.batoru.networking.UsernameData;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UtilDispose;

public class ReplayStartProcedure
{
    /**
     * Local replay on a room built from the header's play format and player names.
     */
    public static void play(ReplayDataParser parser)
    {
        play(parser, UtilReplays.prepareFakeRoom(parser.getPlayFormat(), parser.getUsername(), parser.getUsernameOP()));
    }

    /**
     * The room's id decides the mode, so a room whose id is 0 would get local-replay controls
     * instead of spectator handling.
     */
    public static void playAsSpectator(ReplayDataParser parser, Room room)
    {
        play(parser, room);
    }

    private static void play(ReplayDataParser parser, Room room)
    {
        ReplayDataParser.ParseResult result = parser.getParseResult();
        // The alerts use showAndWait, so this blocks until they are dismissed, and none of the
        // game is set up afterwards.
        if(result != ReplayDataParser.ParseResult.SUCCESS)
        {
            switch(result)
            {
                case FAILED_TO_READ ->
                {
                    new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_REPLAY") + "\n" + parser.getFileName()).showAndWait();
                }
                case INVALID_FORMAT ->
                {
                    new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_REPLAY_FORMAT")).showAndWait();
                }
                case VERSION_NOT_SUPPORTED ->
                {
                    new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_REPLAY_VERSION")
                            + "\n" + parser.getReplayVersion() + " < "
                            + ReplayDataParser.MIN_SUPPORTED_REPLAY_VERSION_STRING).showAndWait();
                }
                default ->
                {
                    new Alert(Alert.AlertType.ERROR, "Unknown error!").showAndWait();
                }
            }
            return;
        }

        // An existing NetworkFrame is reused; one is created only when none is set, since the
        // receiver is started on it below.
        if(Player.getNetworkFrame() == null)
        {
            NetworkFrame networkFrame = new NetworkFrame();
            Player.setNetworkFrame(networkFrame);
        }

        UI.getTabGame().prepareNewGame(UsernameData.getClean(parser.getUsername()), UsernameData.getClean(parser.getUsernameOP()));

        // The game is registered as current before the calls below, several of which reach it
        // through Game.getCurrentGame() rather than this variable.
        Game game = new Game(0, parser.getGameId(), parser.getPlayerRole(), room);
        Game.setCurrentGame(game);

        game.getRoom().getPlayerData(parser.getPlayerRole()).setPlayerName(UsernameData.getClean(parser.getUsername()));
        // The opponent slot is found from the player's role through getOpponentRole, and both
        // names pass through UsernameData.getClean.
        game.getRoom().getPlayerData(Game.GamePlayerRole.getOpponentRole(parser.getPlayerRole())).setPlayerName(UsernameData.getClean(parser.getUsernameOP()));

        // Appends the game id to the tab title, e.g. " [#42]".
        UI.setTabInfo(UI.getTabGame(), UI.getTabInfo(UI.getTabGame()) + " [#" + parser.getGameId() + "]");
        // The state is set to GAME_SETUP before initNewGame builds the field.
        Game.getCurrentGame().setGameState(Game.GameState.GAME_SETUP);
        UI.getTabGame().initNewGame();

        FieldSceneOverlay fieldSceneOverlay = UI.getTabGame().getFieldSceneOverlay();
        final FakeGameReceiver fakeReceiverGame;
        if(room.getRoomId() == 0) // Normal replay
        {
            fakeReceiverGame = new FakeGameReceiver(parser.getData(), parser.getTimestampGameStart(), null, 0);

            // The controls are built from the receiver's final order and get each dispatched
            // action through the action-queue callback set below.
            OverlayReplayControls replayControls = new OverlayReplayControls(fakeReceiverGame.getFinalOrder());
            fieldSceneOverlay.getNode().getChildren().addFirst(replayControls);
            StackPane.setAlignment(replayControls, Pos.CENTER_LEFT);
            // The effects sidebar and pane get a 25-pixel left margin beside the controls, which
            // are aligned to the left edge.
            StackPane.setMargin(fieldSceneOverlay.getEffectsSidebar(), new Insets(0, 0, 0, 25));
            StackPane.setMargin(fieldSceneOverlay.getEffectsPane(), new Insets(0, 0, 0, 25));

            Game.getCurrentGame().getActionQueue().setOnActionDispatched(replayControls::onActionDispatched);
        }
        else // Spectator replay
        {
            fakeReceiverGame = new SpecFakeGameReceiver(parser.getData(), parser.getTimestampGameStart(), parser.getGameId());

            // Sets the speed multiplier to 0.01 while a black screen and the fast-forward message
            // cover the field.
            game.getGameSpeedController().setMultiplier(0.01);

            fieldSceneOverlay.showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_RECONNECT_FASTFORWARD"));
            fieldSceneOverlay.showBlackScreen(true);

            Button buttonCancel = OverlayWindow.createButton(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CANCEL"));
            buttonCancel.setOnAction(e -> UI.getTabGame().closeGame(false));
            StackPane.setMargin(buttonCancel, new Insets(100, 0, 0, 0));
            // Clears the cancel handler when the button is disposed through UtilDispose.TEMP, so
            // the lambda no longer references the tab.
            UtilDispose.TEMP.setOnDisposed(buttonCancel, () -> buttonCancel.setOnAction(null));

            fieldSceneOverlay.getBlackScreenNode().getChildren().add(buttonCancel);
            UtilDispose.TEMP.attachChildDisposeListener(fieldSceneOverlay.getBlackScreenNode());
        }

        // The receiver is started on the network frame first and then stored on the game.
        Player.getNetworkFrame().startGameReceiver(fakeReceiverGame);
        Game.getCurrentGame().setFakeReceiver(fakeReceiverGame);

        // Surrender, chat and report are hidden in both modes.
        fieldSceneOverlay.getGameControls().getButtonSurrender().setVisible(false);
        fieldSceneOverlay.getGameControls().getButtonChat().setVisible(false);
        fieldSceneOverlay.setReportButtonVisible(false);
        if(room.getRoomId() != 0) // Spectators only
        {
            fieldSceneOverlay.updateSpectatorControls(room.getSpectatorCountProperty().get() + 1); //We add ourselves...
        }

        // Runs last, once the receiver and the overlay are in place.
        Game.getCurrentGame().initStartActions();
    }

    private ReplayStartProcedure() {}
}

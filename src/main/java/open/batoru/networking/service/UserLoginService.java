package open.batoru.networking.service;

import javafx.application.Platform;

import open.batoru.Settings;
import open.batoru.core.Player;
import open.batoru.networking.NetworkFrame;
import open.batoru.networking.RoomsReceiver;
import open.batoru.networking.UsernameData;
import open.batoru.networking.connection.LoginAttempt;
import open.batoru.networking.connection.RunnableConnection;
import open.batoru.networking.connection.RunnableConnection.ResponseStatus;
import open.batoru.ui.UI;

/**
 * Logs in and, on success, starts the rooms receiver on the login socket and either opens the room
 * list or reconnects to a running game.
 */
public class UserLoginService {

    @FunctionalInterface
    public interface LoginHandler {
        void handle(ResponseStatus status);
    }

    private final LoginHandler handler;
    private Thread thread;

    public UserLoginService (LoginHandler handler) {
        this.handler = handler;
    }
    
    /**
     * Runs once per instance.
     */
    public void start() {
        if (thread != null) {
            return;
        }
        RunnableConnection connection = new RunnableConnection(
            () -> {
                return new LoginAttempt();
            },
            (socketReceiver, pp, status) -> {
                // Used if the login fails
                if (status != ResponseStatus.SUCCESS) {
                    handler.handle(status);
                    return;
                }

                // The login details are correct
                Settings.INSTANCE.reloadDeck(Settings.DeckSource.PLAY);
                // Create the network frame if there is none yet.
                if (Player.getNetworkFrame() == null) {
                    NetworkFrame networkFrame = new NetworkFrame();
                    Player.setNetworkFrame(networkFrame);
                }
                
                Player.getNetworkFrame().startRoomsReceiver(new RoomsReceiver(socketReceiver));
                // Success is reported before the response is interpreted.
                handler.handle(ResponseStatus.SUCCESS);

                // Interpret the response sent by the server.
                // A response code means there is no game to reconnect to.
                if (pp.isDataResponseCode()) {
                    // An extra argument carries the username suffix.
                    if (pp.getDataArgsNum() > 1) {
                        UsernameData.updateAndGet(Player.getUsername() + pp.getDataArgument(1));
                    }
                    UI.selectTab(UI.getTabRooms());
                } else {
                    // The player is still in a game: reconnect to it.
                    UI.setTabEnabled(UI.getTabRooms(), true);
                    int startArg = 0;
                    // If the first argument starts with '@' it holds the username suffix,
                    // followed by the port offset, the game ID and the room data.
                    if (pp.getDataArgument(startArg).startsWith("@")) {
                        UsernameData.updateAndGet(Player.getUsername() + pp.getDataArgument(startArg++));
                    }
                    // Arguments "3|57|<rooms>" give port offset 3 and game ID 57; a leading '@'
                    // argument shifts both by one.
                    int portOffset = Integer.parseInt(pp.getDataArgument(startArg));
                    int gameId = Integer.parseInt(pp.getDataArgument(startArg + 1));

                    // The rest of the packet data is the room list.
                    String exportedRoomRecordData = pp.getPacketData().substring(pp.getPacketData().indexOf(pp.getDataArgument(startArg + 2)));
                    // The room data runs from the first occurrence of that argument's text to the
                    // end of the packet.
                    Player.getNetworkFrame().getRoomsReceiver().parseRoomQueryData(exportedRoomRecordData);

                    // The handler already runs on the FX thread; runLater defers the reconnect
                    // until after the profile tab is enabled and this handler returns.
                    Platform.runLater(() -> {
                        GameReconnectService service = new GameReconnectService(portOffset, gameId);
                        service.start();
                    });
                }
                UI.setTabEnabled(UI.getTabProfile(), true);
            }
        );
        thread = new Thread(connection);
        thread.start();
    }
}

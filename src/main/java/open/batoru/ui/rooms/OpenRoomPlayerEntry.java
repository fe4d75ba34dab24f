/*
 * Shows one guest in the host's open room, with a start-game button on the left and a kick button
 * on the right. Both buttons pass the guest's username to the given room controls.
 */
package open.batoru.ui.rooms;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;

import open.batoru.core.Disposable;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UsernameDisplay;

public class OpenRoomPlayerEntry extends BorderPane implements Disposable {
    private final String username;

    private final Button buttonOpen;
    private final Button buttonKick;

    public OpenRoomPlayerEntry(RoomsControlsOpen controls, String username) {
        this.username = username;

        UsernameDisplay usernameDisplay = new UsernameDisplay(username, Orientation.HORIZONTAL);
        BorderPane.setMargin(usernameDisplay, new Insets(0,0,0,8));
        BorderPane.setAlignment(usernameDisplay, Pos.CENTER_LEFT);

        buttonOpen = new Button(LanguageParser.getString("UI_ROOM_START_GAME_BUTTON"));
        buttonKick = new Button("\u2716");

        setLeft(buttonOpen);
        setCenter(usernameDisplay);
        setRight(buttonKick);

        // Each lambda captures the username, so the controls know which guest the action targets
        // without looking up this entry.
        buttonOpen.setOnAction(event -> controls.onActionRoomGameStart(username));
        buttonKick.setOnAction(event -> controls.onActionRoomGuestKick(username));
    }

    public String getUsername() {
        return username;
    }

    @Override
    public void dispose() {
        // Clearing the handlers drops the lambdas that hold the controls reference.
        buttonOpen.setOnAction(null);
        buttonKick.setOnAction(null);
    }
}

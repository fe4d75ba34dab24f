/*
 * Shows one open room in the room list and handles the guest side of joining and leaving it. A
 * click runs a deck compatibility check, then sends a join attempt; the reply comes back through a
 * packet redirect on the rooms receiver. A non-null reply selects the entry, which records the
 * room as the player's current room, and reveals the leave button and waiting text. The leave
 * button sends a leave attempt the same way, and leaveRoom undoes the join state. While a join is
 * pending or held, the click handler is removed and room creation and deck loading are disabled. A
 * failed join and leaveRoom restore all three.
 */
package open.batoru.ui.rooms;

import java.io.IOException;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.Text;

import open.batoru.ImageCache;
import open.batoru.Settings;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.RoomGuestJoinAttempt;
import open.batoru.networking.connection.RoomGuestLeaveAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.ThinkingText;
import open.batoru.ui.UI;
import open.batoru.ui.UserAttentionNotifier;
import open.batoru.ui.UsernameDisplay;
import open.batoru.ui.deck.DeckCompatibilityService;

public class OpenRoomEntry extends RoomListEntry {
    private final HBox containerButton = new HBox();
    private final Button buttonLeave;
    private final ThinkingText textWaiting;

    private final UsernameDisplay usernameDisplay;

    /**
     * Room flags and play format are read once here, so the join check later uses the values this
     * entry was built from.
     */
    private final int roomFlags;
    private final CardConst.PlayFormat playFormat;

    public OpenRoomEntry(Room room, String description) {
        super(room);

        setMinHeight(85);

        this.roomFlags = room.getRoomFlags();
        this.playFormat = room.getPlayFormat();

        // Room settings

        Room.StartingPlayer startingPlayer = room.getStartingPlayer();

        // Time limit

        Room.TimeLimit timeLimitMode = room.getTimeLimitMode();
        // The limit is stored in minutes, so it is turned into seconds and then into an mm:ss
        // string; for example, 5 minutes gives 300 seconds and "05:00", and the seconds part is
        // always 00.
        int timerSeconds = room.getTimeLimitMinutes() * 60;
        String formattedTimerValue = String.format("%02d:%02d", (timerSeconds/60) % 60, timerSeconds % 60);

        // Display

        this.usernameDisplay = new UsernameDisplay(room.getPlayerData(Game.GamePlayerRole.HOST).getPlayerName(), Orientation.HORIZONTAL);

        Text textDescription = new Text(description);
        textDescription.setFill(Color.DIMGREY);
        textDescription.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontPosture.ITALIC, 12));

        // Builds one settings line: a symbol for each allowed option, then the play format label,
        // then the timer and the starting player, each shown only when it differs from unlimited
        // or random.
        String settingsString = "";
        if (room.areSpectatorsAllowed()) {
            settingsString += "\uD83D\uDC41 ";
        }
        if (room.areUnreleasedCardsAllowed()) {
            settingsString += "\u231B ";
        }
        if (room.areRestrictedCardsAllowed()) {
            settingsString += "\u26D4 ";
        }
        settingsString += playFormat.label;

        if (timeLimitMode != Room.TimeLimit.UNLIMITED) {
            settingsString += " \u23F2" + formattedTimerValue + " " + timeLimitMode.label;
        }
        if (startingPlayer != Room.StartingPlayer.RANDOM) {
            settingsString += " (" + startingPlayer.label + " " + LanguageParser.getString("UI_ROOM_START_PLAYER_INFO") + ")";
        }

        Text textSettings = new Text(settingsString);
        textSettings.setFont(Font.font("file:fonts/Symbola-12.ttf"));

        StackPane.setAlignment(usernameDisplay, Pos.TOP_LEFT);
        StackPane.setAlignment(textDescription, Pos.CENTER_LEFT);
        StackPane.setAlignment(textSettings, Pos.BOTTOM_LEFT);

        // Controls

        containerButton.setSpacing(5);
        containerButton.setAlignment(Pos.CENTER_LEFT);
        containerButton.setPadding(new Insets(5,0,0,0));

        buttonLeave = new Button(LanguageParser.getString("UI_ROOM_LEAVE_BUTTON"));
        textWaiting = new ThinkingText(LanguageParser.getString("UI_ROOM_WAIT_HOST"));
        textWaiting.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontPosture.ITALIC, 12));

        containerButton.getChildren().addAll(buttonLeave, textWaiting);

        getContentExtra().getChildren().add(containerButton);
        // The leave button and waiting text start hidden and unmanaged, so they take no layout
        // space until a join succeeds.
        containerButton.setVisible(false);
        containerButton.setManaged(false);

        // Background: add play format symbol as a background

        if (playFormat != CardConst.PlayFormat.ALLSTAR) {
            ImageView background = new ImageView(ImageCache.INSTANCE.getImageIcon(ImageCache.getPlayFormatIconPath(playFormat, false)));
            background.setOpacity(0.25);
            StackPane.setAlignment(background, Pos.CENTER_RIGHT);
            getContent().getChildren().add(background);
        }
        getContent().getChildren().addAll(usernameDisplay, textDescription, textSettings);

        // Actions

        setOnMouseClicked((event -> onActionRoomJoin()));
        buttonLeave.setOnAction(event -> onActionRoomLeave());
    }

    @Override
    public void select() {
        // Checking the state before calling super means the badge outline changes only on a real
        // transition, because super.select returns early when the entry is already selected.
        if (!isSelected()) {
            usernameDisplay.setBoxStyle("ui_rooms_panel_list_entry_selected_badge_outline", true);
        }
        super.select();
    }

    @Override
    public void deselect() {
        // Same guard as in select, so the outline is removed only when the entry was actually
        // selected.
        if (isSelected()) {
            usernameDisplay.setBoxStyle("ui_rooms_panel_list_entry_selected_badge_outline", false);
        }
        super.deselect();
    }

    private void onActionRoomJoin() {
        // A player already in a room cannot join another, so the click does nothing.
        if (Player.getCurrentRoom() != null) {
            return;
        }

        // Check the compatibility of the whole deck before allowing the user to join

        DeckCompatibilityService service = new DeckCompatibilityService();
        // The unreleased and restricted bits are tested in the cached flags. If the service
        // returns a message, it is shown as a warning and the join stops before anything is sent.
        Optional<String> message = service.getCompatibilityMessage(
                Settings.INSTANCE.getCurrentPlayDeck(),
                (roomFlags & Room.RoomFlag.ALLOW_CARDS_UNRELEASED) != 0,
                (roomFlags & Room.RoomFlag.ALLOW_CARDS_RESTRICTED) != 0,
                playFormat
        );
        if (message.isPresent()) {
            new Alert(Alert.AlertType.WARNING, message.get()).showAndWait();
            return;
        }

        // Attempt to send packet to join

        UI.getTabRooms().getControls().getControlsCreate().setRoomCreationEnabled(false);
        UI.getTabRooms().getControls().setDeckLoadButtonEnabled(false);

        setOnMouseClicked(null);

        try {
            RoomGuestJoinAttempt attempt = new RoomGuestJoinAttempt(getRoom().getRoomId());

            // The reply to this attempt goes to the handler below instead of the normal room
            // packet flow.
            Player.getNetworkFrame().getRoomsReceiver().setCustomPacketRedirect(attempt, new RedirectedReceiver.RoomRedirectHandler(attempt, (data) -> {
                // If response is null, it means the join room attempt failed

                if (data == null) {
                    onActionRoomJoinFail();
                    return;
                }

                // If a current room was set in the meantime, the reply is ignored.
                if (Player.getCurrentRoom() != null) {
                    return;
                }

                // select records this room as the player's current room, which onActionRoomLeave
                // later requires.
                select();
                containerButton.setVisible(true);
                containerButton.setManaged(true);
                textWaiting.playAnimation();
            }));

            attempt.send();
        } catch (IOException ex) {
            // A send failure is handled like a rejected join, which brings back the disabled
            // controls and the click handler.
            System.err.println(ex.getMessage());
            onActionRoomJoinFail();
        }
    }

    private void onActionRoomJoinFail() {
        UI.getTabRooms().getControls().getControlsCreate().setRoomCreationEnabled(true);
        UI.getTabRooms().getControls().setDeckLoadButtonEnabled(true);

        setOnMouseClicked((event -> onActionRoomJoin()));
    }

    private void onActionRoomLeave() {
        // Leaving applies only while a current room is set.
        if (Player.getCurrentRoom() == null) {
            return;
        }
        // The button stays disabled while the leave reply is pending, so repeated clicks send
        // nothing more. A null reply or a send failure enables it again.
        buttonLeave.setDisable(true);

        // Send packet to attempt to leave room

        try {
            RoomGuestLeaveAttempt attempt = new RoomGuestLeaveAttempt(getRoom().getRoomId());

            Player.getNetworkFrame().getRoomsReceiver().setCustomPacketRedirect(attempt, new RedirectedReceiver.RoomRedirectHandler(attempt, (data) -> {
                // If response is null, it means the leave room attempt failed

                if (data == null) {
                    buttonLeave.setDisable(false);
                    return;
                }

                // If the current room has already been cleared, the reply needs no further action.
                if (Player.getCurrentRoom() == null) {
                    return;
                }

                leaveRoom();
            }));

            attempt.send();
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
            buttonLeave.setDisable(false);
        }
    }

    /**
     * Public, so the room can be left from outside this entry. deselect clears the player's
     * current room; then the controls are hidden, the button is enabled, the animation stops, and
     * room creation, deck loading and the click handler return to their state before joining.
     */
    public void leaveRoom() {
        deselect();
        containerButton.setVisible(false);
        containerButton.setManaged(false);

        buttonLeave.setDisable(false);
        textWaiting.stopAnimation();

        UI.getTabRooms().getControls().getControlsCreate().setRoomCreationEnabled(true);
        UI.getTabRooms().getControls().setDeckLoadButtonEnabled(true);

        setOnMouseClicked((event -> onActionRoomJoin()));
    }

    @Override
    public void dispose() {
        super.dispose();

        buttonLeave.setOnAction(null);
        textWaiting.stopAnimation();

        // When the host leaves the room, but a packet isn't sent because the disconnection

        if (Player.getCurrentRoom() == getRoom()) {
            Player.setCurrentRoom(null);
            UI.getTabRooms().getControls().getControlsCreate().setRoomCreationEnabled(true);
            UI.getTabRooms().getControls().setDeckLoadButtonEnabled(true);

            UserAttentionNotifier.notifyUser(true, UI.getTabRooms());
        }
    }
}

/*
 * Builds a JavaFX panel for creating a game room, with its controls prefilled from the last saved
 * room settings. The create button runs onActionRoomCreate, which checks the current play deck
 * against the chosen format and card options. If the deck passes, sendRoomCreateAttempt sends the
 * request, and its reply handler opens the new room entry and saves the choices through
 * updateDefaultRoomSettings. The timer combo listener and the plus and minus buttons share
 * selectedTimeLimitMode and selectedTimeLimitMinutes, which are read when a room is created.
 * setRoomCreationEnabled locks creation while a request is pending.
 */
package open.batoru.ui.rooms;

import java.io.IOException;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import open.batoru.Settings;
import open.batoru.core.Player;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.RoomCreateAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.deck.DeckCompatibilityService;
import open.batoru.ui.deck.OptionFilters;

public class RoomsControlsCreate extends VBox {
    private final Button buttonCreate;
    private final TextField fieldDescription;
    private final ComboBox<String> boxFormat, boxStartingPlayer;
    private final CheckBox checkAllowSpectators, checkAllowUnreleased, checkAllowUnrestricted;

    /**
     * Written only by the timer combo listener; the initial selection in the constructor fires
     * that listener, so the field is set before the button can be used.
     */
    private Room.TimeLimit selectedTimeLimitMode;
    private int selectedTimeLimitMinutes;

    public RoomsControlsCreate() {
        super();

        setSpacing(10);

        buttonCreate = new Button(LanguageParser.getString("UI_ROOM_CREATE_BUTTON"));
        buttonCreate.setPrefHeight(25);
        buttonCreate.setMaxWidth(Double.MAX_VALUE);
        buttonCreate.setOnAction((ActionEvent e) -> onActionRoomCreate());

        fieldDescription = new TextField(Settings.INSTANCE.getParser().getValue("LAST_ROOM_DESC"));
        fieldDescription.setPromptText(LanguageParser.getString("UI_ROOM_CREATE_DESC"));

        //FORMAT SETTINGS
        HBox containerFormat = new HBox();
        containerFormat.setAlignment(Pos.CENTER_LEFT);
        containerFormat.setSpacing(5);
        Label labelFormat = new Label(LanguageParser.getString("UI_ROOM_CREATE_FORMAT"));
        labelFormat.setMinWidth(Double.NEGATIVE_INFINITY);
        boxFormat = new ComboBox<>(OptionFilters.getFormatList());
        // The saved format's ordinal is used as an index into this shortened list, so after this
        // removal the remaining items must line up with PlayFormat ordinals.
        boxFormat.getItems().removeFirst();
        // Integer.parseInt throws NumberFormatException if the saved setting is not a number,
        // which would abort building the panel.
        boxFormat.getSelectionModel().select(CardConst.PlayFormat.getPlayFormatById(
                        Integer.parseInt(Settings.INSTANCE.getParser().getValue("LAST_ROOM_FORMAT"))
                ).ordinal());
        containerFormat.getChildren().addAll(labelFormat, boxFormat);

        //TIMER SETTINGS
        HBox contentTimerOptions = new HBox();
        
        TextField fieldTimerMinutes = new TextField();
        fieldTimerMinutes.setMaxWidth(80);
        // Display only; the minutes change through the plus and minus buttons, which keep them
        // inside the mode's range.
        fieldTimerMinutes.setDisable(true);
        
        HBox containerTimer = new HBox();
        containerTimer.setAlignment(Pos.CENTER_LEFT);
        containerTimer.setSpacing(5);
        Label labelTimer = new Label(LanguageParser.getString("UI_ROOM_TIME_LIMIT"));
        labelTimer.setMinWidth(Double.NEGATIVE_INFINITY);
        ComboBox<String> boxTimer = new ComboBox<>();
        
        for (Room.TimeLimit timeLimitMode : Room.TimeLimit.values()) boxTimer.getItems().add(timeLimitMode.label);
        // The listener is added before the selection below on purpose. Selecting first would not
        // fire it, and selectedTimeLimitMode would stay null until the user changed the combo.
        boxTimer.valueProperty().addListener((ov, oldValue, newValue) -> {
            // Unlimited is detected by comparing the shown label with the localized string, so the
            // labels in Room.TimeLimit must match that text.
            boolean isUnlimited = newValue.equals(LanguageParser.getString("UI_ROOM_TIME_LIMIT_UNLIMITED"));

            contentTimerOptions.setDisable(isUnlimited);

            selectedTimeLimitMode = Room.TimeLimit.getTimeLimitByLabel(newValue);

            if (!isUnlimited) {
                String lastValue = Settings.INSTANCE.getParser().getValue("LAST_ROOM_TIME_LIMIT_"+selectedTimeLimitMode.name()+"_VALUE");
                // Each mode restores its own saved minutes, clamped to that mode's range; for
                // example, with a range of 3 to 30 and a saved 45, the timer starts at 30.
                selectedTimeLimitMinutes = Math.clamp(Integer.parseInt(lastValue), selectedTimeLimitMode.minTimer, selectedTimeLimitMode.maxTimer);
                // For example, 5 minutes shows as "05:00" and 120 shows as "120:00"; the seconds
                // are always zero.
                fieldTimerMinutes.setText(String.format("%02d:00", selectedTimeLimitMinutes));
            } else fieldTimerMinutes.setText("00:00");
        });

        // The saved value is written as timeLimitMode.getId(), but it is used here as a combo
        // index. This assumes ids follow the order of TimeLimit.values().
        boxTimer.getSelectionModel().select(Integer.parseInt(Settings.INSTANCE.getParser().getValue("LAST_ROOM_TIME_LIMIT")));

        containerTimer.getChildren().addAll(labelTimer, boxTimer);

        contentTimerOptions.setAlignment(Pos.CENTER_LEFT);
        contentTimerOptions.setSpacing(5);

        Button buttonMinus = new Button("\u2796");
        buttonMinus.setOnAction((ActionEvent e) -> {
            // Stops at the mode's minimum, so pressing minus at the minimum leaves the value
            // unchanged.
            selectedTimeLimitMinutes = Math.max(selectedTimeLimitMinutes - 1, selectedTimeLimitMode.minTimer);
            fieldTimerMinutes.setText(String.format("%02d:00", selectedTimeLimitMinutes));
        });

        Text textIcon = new Text("\u23f2");
        textIcon.setFont(Font.font("file:fonts/Symbola-12.ttf", 18));

        Button buttonPlus = new Button("\u2795");
        buttonPlus.setOnAction((ActionEvent e) -> {
            // Stops at the mode's maximum, the mirror of the minus button.
            selectedTimeLimitMinutes = Math.min(selectedTimeLimitMinutes + 1, selectedTimeLimitMode.maxTimer);
            fieldTimerMinutes.setText(String.format("%02d:00", selectedTimeLimitMinutes));
        });

        contentTimerOptions.getChildren().addAll(buttonMinus, buttonPlus, textIcon, fieldTimerMinutes);

        //STARTING PLAYER SETTINGS
        HBox containerStartingPlayer = new HBox();
        containerStartingPlayer.setAlignment(Pos.CENTER_LEFT);
        containerStartingPlayer.setSpacing(5);
        Label labelStartingPlayer = new Label(LanguageParser.getString("UI_ROOM_CREATE_START_PLAYER"));
        labelStartingPlayer.setMinWidth(Double.NEGATIVE_INFINITY);
        boxStartingPlayer = new ComboBox<>();
        for (Room.StartingPlayer startingPlayer : Room.StartingPlayer.values()) boxStartingPlayer.getItems().add(startingPlayer.label);
        // As with the timer, the saved starting-player id is used as an index into the combo,
        // which is filled in StartingPlayer.values() order.
        boxStartingPlayer.getSelectionModel().select(Integer.parseInt(Settings.INSTANCE.getParser().getValue("LAST_ROOM_START_PLAYER")));
        containerStartingPlayer.getChildren().addAll(labelStartingPlayer, boxStartingPlayer);

        //ROOM OPTIONS (FLAGS)
        checkAllowSpectators = new CheckBox(LanguageParser.getString("UI_ROOM_CREATE_ALLOW_SPEC"));
        checkAllowUnreleased = new CheckBox(LanguageParser.getString("UI_ROOM_CREATE_ALLOW_UNRELEASED"));
        checkAllowUnrestricted = new CheckBox(LanguageParser.getString("UI_ROOM_CREATE_ALLOW_RESTRICTED"));
        // The flags are a bitmask; each checkbox is ticked when its bit is set. getRoomFlags
        // builds the same mask, so a saved value restores the same boxes.
        int lastRoomFlags = Integer.parseInt(Settings.INSTANCE.getParser().getValue("LAST_ROOM_FLAGS"));
        checkAllowSpectators.setSelected((lastRoomFlags & Room.RoomFlag.ALLOW_SPECTATORS) != 0);
        checkAllowUnreleased.setSelected((lastRoomFlags & Room.RoomFlag.ALLOW_CARDS_UNRELEASED) != 0);
        checkAllowUnrestricted.setSelected((lastRoomFlags & Room.RoomFlag.ALLOW_CARDS_RESTRICTED) != 0);

        getChildren().addAll(buttonCreate, fieldDescription, containerFormat, containerTimer, contentTimerOptions, containerStartingPlayer,
                checkAllowSpectators, checkAllowUnreleased, checkAllowUnrestricted);
    }

    private void onActionRoomCreate() {
        // check that the current deck fits the chosen format and options
        CardConst.PlayFormat playFormat = CardConst.PlayFormat.getPlayFormatByLabel(boxFormat.getValue());

        DeckCompatibilityService service = new DeckCompatibilityService();
        Optional<String> message = service.getCompatibilityMessage(
                Settings.INSTANCE.getCurrentPlayDeck(),
                checkAllowUnreleased.isSelected(),
                checkAllowUnrestricted.isSelected(),
                playFormat
        );

        // An incompatible deck shows the message and aborts before anything is sent, so the create
        // button stays enabled.
        if (message.isPresent()) {
            new Alert(Alert.AlertType.WARNING, message.get()).showAndWait();
            return;
        }

        // The selected index is passed as an id, the reverse of the mapping used when the combo
        // was filled.
        Room.StartingPlayer startingPlayer = Room.StartingPlayer.getStartingPlayerById(boxStartingPlayer.getSelectionModel().getSelectedIndex());
        
        sendRoomCreateAttempt(getDescriptionText(), getRoomFlags(), playFormat, startingPlayer, selectedTimeLimitMode, selectedTimeLimitMinutes);
    }

    private void sendRoomCreateAttempt(String description, int roomFlags,
            CardConst.PlayFormat playFormat, Room.StartingPlayer startingPlayer, Room.TimeLimit timeLimitMode, int timeLimitMinutes) {
        // Disabled before sending so repeated clicks cannot send duplicate requests. Only a null
        // reply or an IOException enables it again here.
        setRoomCreationEnabled(false);
        
        try {
            RoomCreateAttempt attempt = new RoomCreateAttempt(description, roomFlags, playFormat, startingPlayer, timeLimitMode, timeLimitMinutes);
            // The redirect is registered before send() so that a fast reply has a handler waiting
            // for it.
            Player.getNetworkFrame().getRoomsReceiver().setCustomPacketRedirect(attempt,
                new RedirectedReceiver.RoomRedirectHandler(attempt, pp -> {
                    // A null reply means the request failed, so creation is enabled again and
                    // nothing else happens.
                    if (pp == null) {
                        setRoomCreationEnabled(true);
                        return;
                    }

                    // Returning here leaves the button disabled and skips saving the settings.
                    if (Player.getCurrentRoom() != null) return; // already in a room, don't open another lobby

                    // The first data argument of the reply is taken as the new room id; a
                    // non-numeric value throws.
                    int roomId = Integer.parseInt(pp.getDataArgument(0));
                    Room room = UI.getTabRooms().getRoomCoordinator().getRoomOrDefault(
                            roomId, roomFlags, playFormat, startingPlayer, timeLimitMode, timeLimitMinutes, Player.getUsername()
                    );

                    OpenRoomEntry entry = new OpenRoomEntry(room, description);
                    UI.getTabRooms().getRoomListOpen().addEntry(entry);
                    entry.select();
                    
                    UI.getTabRooms().getControls().toggleRoomControls(true);
                    UI.getTabRooms().getControls().getControlsOpen().startTextAnimation();

                    // Settings are saved only after a successful creation, so a rejected or failed
                    // attempt keeps the previous defaults.
                    updateDefaultRoomSettings(description, roomFlags, playFormat, startingPlayer, timeLimitMode, timeLimitMinutes);
                })
            );
            attempt.send();
        } catch (IOException ex) {
            // Only the message is printed; the request is dropped and the user can try again.
            System.err.println(ex.getMessage());
            setRoomCreationEnabled(true);
        }
    }

    private void updateDefaultRoomSettings(String description, int roomFlags,
            CardConst.PlayFormat playFormat, Room.StartingPlayer startingPlayer, Room.TimeLimit timeLimitMode, int timeLimitMinutes) {
        Settings.INSTANCE.getParser().updateValue("LAST_ROOM_DESC", description);
        Settings.INSTANCE.getParser().updateValue("LAST_ROOM_FORMAT", String.valueOf(playFormat.getId()));
        Settings.INSTANCE.getParser().updateValue("LAST_ROOM_START_PLAYER", String.valueOf(startingPlayer.getId()));
        Settings.INSTANCE.getParser().updateValue("LAST_ROOM_TIME_LIMIT", String.valueOf(timeLimitMode.getId()));
        // Minutes are stored under a key built from the mode's name, so each timed mode remembers
        // its own value. Unlimited stores none, which keeps earlier values untouched.
        if (timeLimitMode != Room.TimeLimit.UNLIMITED) Settings.INSTANCE.getParser().updateValue(
                "LAST_ROOM_TIME_LIMIT_" + timeLimitMode.name() + "_VALUE",
                String.valueOf(timeLimitMinutes)
        );
        Settings.INSTANCE.getParser().updateValue("LAST_ROOM_FLAGS", String.valueOf(roomFlags));
        // Persists every value updated above in one write.
        Settings.INSTANCE.getParser().writeSettings();
    }
    
    /**
     * While disabled, it also locks the shared-deck option in the settings tab. The deck load
     * button is toggled only when a shared deck is in use.
     */
    public void setRoomCreationEnabled(boolean isEnabled) {
        buttonCreate.setDisable(!isEnabled);

        UI.getTabSettings().setUseSharedDeckLocked(!isEnabled);
        if (Settings.INSTANCE.isUsingSharedDeck()) UI.getTabRooms().getControls().setDeckLoadButtonEnabled(isEnabled);
    }
    
    public String getDescriptionText() {
        // Strips "|" and "~" before truncating, so the length limit applies to the cleaned text;
        // for example, "  a|b~c  " becomes "abc".
        String desc = fieldDescription.getText().trim().replace("|", "").replace("~", "");
        if (desc.length() > GameConst.ROOM_MAX_DESCRIPTION_LEN) return desc.substring(0, GameConst.ROOM_MAX_DESCRIPTION_LEN);
        else return desc;
    }
    
    /**
     * Each selected checkbox ORs in its bit; with nothing selected the result is 0.
     */
    private int getRoomFlags() {
        int roomFlags = 0;
        if (checkAllowSpectators.isSelected()) roomFlags |= Room.RoomFlag.ALLOW_SPECTATORS;
        if (checkAllowUnreleased.isSelected()) roomFlags |= Room.RoomFlag.ALLOW_CARDS_UNRELEASED;
        if (checkAllowUnrestricted.isSelected()) roomFlags |= Room.RoomFlag.ALLOW_CARDS_RESTRICTED;
        return roomFlags;
    }
}

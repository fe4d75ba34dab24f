/*
 * Assembles the rooms tab's control column: the create/open room controls, the current play deck
 * with its load button, an online-player count and a toggle for a feedback panel. Only one of the
 * create and open controls is visible and laid out at a time, switched by toggleRoomControls. The
 * column is exposed through getNode, and the other public methods let callers refresh the deck
 * name and player count or lock deck loading. The feedback panel is created on first use and then
 * added to or removed from the rooms tab root as the toggle changes.
 */
package open.batoru.ui.rooms;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import open.batoru.Settings;
import open.batoru.ui.UI;

import static open.batoru.parsers.LanguageParser.getString;

public class RoomsControls {
	private final VBox node = new VBox();
	private final RoomsControlsCreate controlsCreate = new RoomsControlsCreate();
	private final RoomsControlsOpen controlsOpen = new RoomsControlsOpen();
	private final TextField fieldCurrentDeck;
	private final Button buttonDeckLoad;
	/**
	 * Shows "?" until updateOnlinePlayersCount supplies a number.
	 */
	private final Label labelOnlinePlayers = new Label(getString("UI_ROOM_INFO_ONLINE") + " ?");
	/**
	 * Null until the feedback toggle is first selected, then reused, so unsent text survives
	 * closing and reopening.
	 */
	private RoomPanelFeedback feedbackPanel;
	
	@SuppressWarnings("Convert2Lambda")
	public RoomsControls() {
		node.setPadding(new Insets(0.0, 0.0, 0.0, 10.0));
		node.setSpacing(10.0);
		VBox content = new VBox();
		{
			content.setSpacing(10.0);
			content.getChildren().addAll(controlsCreate, controlsOpen);
			// Starts in the not-in-room state; managed false also removes the hidden control from
			// layout so it takes no space.
			controlsOpen.setVisible(false);
			controlsOpen.setManaged(false);
		}
		
		// Declared outside the block so it can be added to the column below; it is not put inside
		// the deck HBox.
		Label labelDeck;
		HBox containerDeck = new HBox();
		{
			containerDeck.setAlignment(Pos.CENTER_LEFT);
			containerDeck.setSpacing(5.0);
			buttonDeckLoad = new Button(getString("UI_ROOM_DECK_BUTTON_LOAD"));
			{
				buttonDeckLoad.setMinSize(50.0, 25.0);
				buttonDeckLoad.setOnAction(e -> {
					// Loading is left to Settings with the PLAY source; this handler does not
					// refresh fieldCurrentDeck itself.
					Settings.INSTANCE.loadDeckFile(Settings.DeckSource.PLAY);
				});
				HBox.setHgrow(buttonDeckLoad, Priority.ALWAYS);
			}
			labelDeck = new Label(getString("UI_ROOM_DECK_DISPLAY"));
			fieldCurrentDeck = new TextField(Settings.INSTANCE.getCurrentPlayDeck().getSourceFileName());
			{
				// Disabled so it only displays the file name and cannot be edited.
				fieldCurrentDeck.setDisable(true);
				HBox.setHgrow(fieldCurrentDeck, Priority.ALWAYS);
			}
			containerDeck.getChildren().addAll(buttonDeckLoad, fieldCurrentDeck);
		}
		
		VBox containerFeedback = new VBox();
		{
			containerFeedback.setAlignment(Pos.CENTER);
			containerFeedback.setSpacing(5.0);
			Label labelFeedback = new Label(getString("UI_ROOM_FEEDBACK_PROMPT"));
			ToggleButton buttonFeedback = new ToggleButton(getString("UI_ROOM_FEEDBACK_BUTTON"));
			{
				buttonFeedback.setMinWidth(100.0);
				buttonFeedback.setOnAction(e -> {
					// The toggle flips its selection before onAction runs, so selected means open;
					// the panel's own fire() calls flip it back and land in the remove branch.
					if (buttonFeedback.isSelected()) {
						if (feedbackPanel == null) {
							feedbackPanel = new RoomPanelFeedback(buttonFeedback);
						}
						UI.getTabRooms().getTabRoot().getChildren().add(feedbackPanel);
					} else {
						UI.getTabRooms().getTabRoot().getChildren().remove(feedbackPanel);
					}
				});
			}
			containerFeedback.getChildren().addAll(labelFeedback, buttonFeedback);
		}
		
		node.getChildren().addAll(
				content, new Separator(),
				labelDeck, containerDeck,
				new Separator(),
				labelOnlinePlayers, new Separator(),
				containerFeedback);
	}
	
	public void toggleRoomControls(boolean isInRoom) {
		// The two controls always take opposite states, so exactly one is visible and laid out.
		controlsCreate.setVisible(!isInRoom);
		controlsCreate.setManaged(!isInRoom);
		controlsOpen.setVisible(isInRoom);
		controlsOpen.setManaged(isInRoom);
		// The open room's player list is cleared only when leaving a room.
		if (!isInRoom) controlsOpen.clearPlayers();
	}
	
	public void updateOnlinePlayersCount(int count) {
		// Replaces the placeholder, e.g. a count of 12 shows the online label followed by " 12".
		labelOnlinePlayers.setText(getString("UI_ROOM_INFO_ONLINE") + " " + count);
	}
	
	public void updateCurrentDeckFileName() {
		// Shows the deck file name without the asterisk prefix.
		updateCurrentDeckFileName(false);
	}
	
	public void updateCurrentDeckFileName(boolean showAsterisk) {
		// With showAsterisk true, a deck file "x.deck" is shown as "*x.deck".
		fieldCurrentDeck.setText((showAsterisk ? "*" : "")
				+ Settings.INSTANCE.getCurrentPlayDeck().getSourceFileName());
	}
	
	public void setDeckLoadButtonEnabled(boolean set) {
		buttonDeckLoad.setDisable(!set);
		// Deck building follows the load button only while a shared deck is in use; otherwise only
		// the button changes.
		if (Settings.INSTANCE.isUsingSharedDeck()) {
			UI.getTabDeck().getDeckBuilder().setDeckBuildingEnabled(set);
		}
	}
	
	public boolean isDeckLoadButtonDisabled() {
		return buttonDeckLoad.isDisabled();
	}

	public RoomsControlsCreate getControlsCreate() {
		return controlsCreate;
	}

	public RoomsControlsOpen getControlsOpen() {
		return controlsOpen;
	}	

	public VBox getNode() {
		return node;
	}
}

/*
 * Serves as the base for every row in the room lists: a padded pane with a main content stack and
 * an extra stack below it, styled through the highlight and selected pseudo-classes. Selecting an
 * entry sets the player's current room to its room, and deselecting clears it, so the selected
 * flag and the global current room change together.
 */
package open.batoru.ui.rooms;

import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

import open.batoru.core.Disposable;
import open.batoru.core.Player;
import open.batoru.core.rooms.Room;

public abstract class RoomListEntry extends BorderPane implements Disposable {
    // Shared fields
    private final Room room;
    /**
     * Guards select and deselect so each acts only on a real state change.
     */
    private boolean isSelected;

    // Base
    private final StackPane content;

    // Extra: displayed as additional info at the bottom
    private final StackPane contentExtra;

    public RoomListEntry(Room room) {
        this.room = room;

        this.content = new StackPane();
        this.contentExtra = new StackPane();

        // Base

        setPadding(new Insets(4));
        getStyleClass().add("ui_rooms_panel_list_entry");

        setOnMouseEntered((event) -> onMouseEntered());
        setOnMouseExited((event) -> onMouseExited());

        // Add content

        setCenter(content);
        setBottom(contentExtra);
    }

    public StackPane getContent() {
        return content;
    }

    public StackPane getContentExtra() {
        return contentExtra;
    }

    public void onMouseEntered() {
        // Hover highlighting is suppressed while the player is in any room.
        if (Player.getCurrentRoom() == null) {
            pseudoClassStateChanged(PseudoClass.getPseudoClass("highlight"), true);
        }
    }

    public void onMouseExited() {
        pseudoClassStateChanged(PseudoClass.getPseudoClass("highlight"), false);
    }

    public void select() {
        if (isSelected) {
            return;
        }
        isSelected = true;

        pseudoClassStateChanged(PseudoClass.getPseudoClass("selected"), true);
        Player.setCurrentRoom(this.room);
    }

    public void deselect() {
        if (!isSelected) {
            return;
        }
        isSelected = false;

        // Highlight is removed as well, so a deselected entry under the pointer does not stay lit.
        pseudoClassStateChanged(PseudoClass.getPseudoClass("highlight"), false);
        pseudoClassStateChanged(PseudoClass.getPseudoClass("selected"), false);

        Player.setCurrentRoom(null);
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void hide() {
        // The entry is made unmanaged as well as invisible, so a hidden entry takes no space in
        // the list.
        setManaged(false);
        setVisible(false);
    }

    public void show() {
        setManaged(true);
        setVisible(true);
    }

    public Room getRoom() {
        return room;
    }

    @Override
    public void dispose() {
        // Clears every mouse handler, including any click handler a subclass set.
        setOnMouseEntered(null);
        setOnMouseExited(null);
        setOnMouseClicked(null);
    }
}

package open.batoru.ui.rooms;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.Tab;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.ui.Throbber;
import open.batoru.ui.UIConst;
import open.batoru.ui.UtilDispose;

/**
 * Keeps entries keyed by room id alongside their display order in the VBox, with an optional tab
 * counter.
 */
public class RoomList extends StackPane {
    private final VBox content;
    private final Throbber throbber;

    private final Map<Integer, RoomListEntry> entries;

    private SimpleIntegerProperty counter;

    private boolean isLocked;

    public RoomList() {
        this.content = new VBox();
        this.throbber = new Throbber();
        this.entries = new HashMap<>();

        // Add content

        throbber.setBackground(UIConst.Style.BACKGROUND_TRANSPARENT_OVERLAY);
        // Negative spacing makes adjacent entries overlap by one pixel.
        content.setSpacing(-1);
        getChildren().add(content);
    }

    /**
     * Add entry to the list, with the player's own rooms on top.
     * @param entry A room entry.
     */

    public void addEntry(RoomListEntry entry) {
        addEntry(entry, true);
    }

    /**
     * Add entry to the list.
     * @param entry A room entry.
     * @param shouldPrioritizePlayer If true, player rooms go on top.
     */

    public void addEntry(RoomListEntry entry, boolean shouldPrioritizePlayer) {
        if (entry == null) {
            return;
        }
        entries.put(entry.getRoom().getRoomId(), entry);

        // With prioritizing on, the player's own rooms go to index 0 and others are appended. With
        // it off, every entry goes to index 0, so the newest appears first.
        content.getChildren().add(
                shouldPrioritizePlayer && !entry.getRoom().getPlayerData(Game.GamePlayerRole.HOST).getPlayerName().equals(Player.getUsername())
                ? content.getChildren().size() : 0,
                entry
        );

        if (counter != null) {
            counter.set(counter.get() + 1);
        }
    }

    /**
     * Remove entry from the list.
     * @param roomId A room id.
     */

    public void removeEntry(int roomId) {
        RoomListEntry entry = entries.get(roomId);
        content.getChildren().remove(entry);

        // The counter drops only when an entry was actually removed. An unknown id changes
        // nothing.
        if (entries.remove(roomId) != null && counter != null) {
            counter.set(counter.get() - 1);
        }
    }

    /**
     * Get room entry by its room Id.
     * @param roomId A room id.
     * @return Room list entry.
     */

    public RoomListEntry getEntry(int roomId) {
        return entries.get(roomId);
    }

    /**
     * Sort the entries by the given criteria.
     * @param comparator A room entry comparator.
     */

    public void sortEntries(Comparator<RoomListEntry> comparator) {
        List<RoomListEntry> sortedEntries = entries.values().stream().sorted(comparator).toList();
        // setAll removes and re-adds the same entries. The wrapper keeps that reordering from
        // counting as a removal.
        UtilDispose.PERM.suppressDispose(() -> {
            content.getChildren().setAll(sortedEntries);
        });
    }

    public int getTotalEntries() {
        return entries.size();
    }

    public void clearAllEntries() {
        entries.clear();
        content.getChildren().clear();

        if (counter != null) {
            counter.set(0);
        }
    }

    public boolean containsEntry(int roomId) {
        return entries.containsKey(roomId);
    }

    /**
     * Locking overlays the throbber and dims the content. The contains checks make repeated calls
     * no-ops.
     */
    public void setLocked(boolean set) {
        if (set && !getChildren().contains(throbber)) {
            getChildren().add(throbber);
            throbber.playAnimation();
            content.setOpacity(0.75);
        } else if (!set && getChildren().contains(throbber)) {
            getChildren().remove(throbber);
            throbber.stopAnimation();
            content.setOpacity(1);
        }
        this.isLocked = set;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public final VBox getContent() {
        return content;
    }

    /**
     * Only the first install takes effect. The tab text is captured once and shows " [n]" while n
     * > 0, for example "Rooms [3]". At 0 it reverts to the captured text. An initial value of 0
     * fires no change, so the tab text is left as is.
     */
    public void installTabCounter(Tab tab, int initialValue) {
        if (counter != null) {
            return;
        }
        counter = new SimpleIntegerProperty();

        String defaultText = tab.getText();

        counter.addListener(((observable, oldValue, newValue) -> {
            tab.setText(newValue.intValue() > 0 ? defaultText + " [" + newValue + "]" : defaultText);
        }));
        counter.set(initialValue);
    }
}

/*
 * Builds the rooms tab as one row of three panes: a left tab pane holding live, recent and saved
 * game lists, a scrollable open-room list in the middle, and a controls panel on the right. The
 * panes share the row width 30/45/25 percent. The recent list is downloaded from the server on a
 * background thread each time its tab is selected. The saved list is rebuilt from .replay files in
 * ./replays each time its tab is selected. The live and open lists are filled elsewhere through
 * the getters, and this class only sorts and locks them.
 */
package open.batoru.ui.rooms;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import open.batoru.Settings;
import open.batoru.core.rooms.RoomCoordinator;
import open.batoru.data.CardConst;
import open.batoru.networking.HTTPFileReader;
import open.batoru.networking.NetConst;
import open.batoru.parsers.LanguageParser;
import open.batoru.replays.ReplayDataParser;
import open.batoru.replays.UtilReplays;
import open.batoru.ui.UITab;
import open.batoru.ui.UtilDispose;

/*
short desc
This class holds all the abstracted UI components for the rooms.

remarks
Serves as a wrapper for RoomCoordinator, RoomList, and RoomsControls in order to
enable them to function as a single UI component.
*/

public class UITabRooms extends UITab {
    
    // -----------------------------------------------------------------------------------------//
    /* UI elements */
    
    private final RoomCoordinator coordinator;
    
    /**
     * Live games are shown in the left tab pane with a counter on the tab, while open rooms fill
     * the middle pane.
     */
    private final RoomList roomListLive;
    private final RoomList roomListOpen;
    
    private final RoomsControls controls;
    
    /**
     * Only this class fills these two lists, from the server and from disk.
     */
    private final RoomList roomListRecent;
    private final RoomList roomListSaved;
    
    // -----------------------------------------------------------------------------------------//
    
    /* Constructor. */
    
    public UITabRooms() {
        // Apart from its getter, nothing in this class uses the coordinator.
        this.coordinator = new RoomCoordinator();
        
        // online games
        
        this.roomListLive = new RoomList();
        this.roomListOpen = new RoomList();
        this.controls = new RoomsControls();
        this.roomListRecent = new RoomList();
        this.roomListSaved = new RoomList();
        
        // tab panes
        
        TabPane tabGames = new TabPane();
        // Tabs cannot be closed by the user, and the tab headers sit along the left edge.
        tabGames.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabGames.setSide(Side.LEFT);
        
        ScrollPane scrollLive = new ScrollPane(roomListLive);
        scrollLive.setFitToWidth(true);
        scrollLive.setFitToHeight(true);
        scrollLive.getStyleClass().add("ui_rooms_panel");
        Tab tabLive = new Tab("⚫ " + LanguageParser.getString("UI_ROOM_TAB_LIVE"), scrollLive);
        tabLive.setStyle("-fx-text-base-color: red;");
        // The counter starts from however many live entries exist at construction, which for a new
        // list is whatever getTotalEntries reports then.
        roomListLive.installTabCounter(tabLive, roomListLive.getTotalEntries());
        
        ScrollPane scrollRecent = new ScrollPane(roomListRecent);
        scrollRecent.setFitToWidth(true);
        scrollRecent.setFitToHeight(true);
        scrollRecent.getStyleClass().add("ui_rooms_panel");
        Tab tabRecent = new Tab(LanguageParser.getString("UI_ROOM_TAB_RECENT"), scrollRecent);
        // The listener sees every selection change, but it refreshes only when the tab becomes
        // selected, so each reselection downloads the list again.
        tabRecent.selectedProperty().addListener((o, oldValue, newValue) -> {
            if (newValue)
                updateRecentGamesList();
        });
        
        ScrollPane scrollSaved = new ScrollPane(roomListSaved);
        scrollSaved.setFitToWidth(true);
        scrollSaved.setFitToHeight(true);
        scrollSaved.getStyleClass().add("ui_rooms_panel");
        Tab tabSaved = new Tab(LanguageParser.getString("UI_ROOM_TAB_SAVED"), scrollSaved);
        tabSaved.setStyle("-fx-text-base-color: green;");
        tabSaved.selectedProperty().addListener((o, oldValue, newValue) -> {
            if (newValue)
                updateSavedReplaysList();
        });
        // The saved-tab counter is seeded once from a disk count, before the list itself has ever
        // been built.
        roomListSaved.installTabCounter(tabSaved, getSavedReplaysCount());
        
        tabGames.getTabs().addAll(tabLive, tabRecent, tabSaved);
        
        
        ScrollPane scrollRooms = new ScrollPane(roomListOpen);
        scrollRooms.setFitToWidth(true);
        scrollRooms.setFitToHeight(true);
        scrollRooms.getStyleClass().add("ui_rooms_panel");
        
        // set up content
        
        HBox content = new HBox();
        content.setPadding(new Insets(5.0));
        
        // min dimensions
        
        tabGames.setMinWidth(490.0);
        // With the 0.30 width share, the tab pane stays at its 490 minimum until the row is about
        // 1633 wide (490 / 0.30).
        controls.getNode().setMinWidth(240.0);
        
        // bind dynamic dimension properties
        
        tabGames.prefWidthProperty().bind(content.widthProperty().multiply(0.30));
        // The three shares add to 1.0, so a 1000-wide row asks for 300, 450 and 250 before
        // padding.
        scrollRooms.prefWidthProperty().bind(content.widthProperty().multiply(0.45));
        controls.getNode().prefWidthProperty().bind(content.widthProperty().multiply(0.25));
        
        // attach listener to dispose room entries in memory
        
        UtilDispose.PERM.attachChildDisposeListener(this.roomListLive.getContent());
        // A dispose listener is attached to each of the four list contents, not to the panes that
        // wrap them.
        UtilDispose.PERM.attachChildDisposeListener(this.roomListOpen.getContent());
        UtilDispose.PERM.attachChildDisposeListener(this.roomListRecent.getContent());
        UtilDispose.PERM.attachChildDisposeListener(this.roomListSaved.getContent());
        
        // initialize
        
        content.getChildren().addAll(tabGames, scrollRooms, controls.getNode());
        
        StackPane tabContent = new StackPane();
        tabContent.getChildren().add(content);
        
        // The insets are 10 above and below and 5 at the sides.
        addToTab(tabContent, UITab.Position.CENTER, new Insets(10.0, 5.0, 10.0, 5.0));
        
    }
    
    // -----------------------------------------------------------------------------------------//
    
    private int getSavedReplaysCount() {
        /* returns count of saved replays from the replays folder. */
        try (Stream<Path> stream = Files.walk(Path.of("./replays"))
            .filter(Files::isRegularFile)
            .filter(f -> f.toString().endsWith(".replay"))) {
            
            // Files.walk also descends into subfolders, so any regular file ending in .replay at
            // any depth is counted, and the long count is cast to int.
            return (int) stream.count();
        }
        catch (IOException ex) {
            // If the folder is missing or unreadable, the message is printed and the count falls
            // through to 0.
            System.err.println(ex.getMessage());
        }
        return 0;
    }
    
    /**
     * The list is cleared first, so it ends up empty when the folder cannot be read.
     */
    private void updateSavedReplaysList() {
        /* read saved replays directory, and populate replay list with them. */
        roomListSaved.clearAllEntries();
        
        // read replays
        List<SavedGameEntry> list = new ArrayList<>();
        // The glob matches only files directly inside ./replays, unlike the recursive count above.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(Path.of("./replays"), "*.replay")) {
            for (Path path : stream) {
                // parse replay
                ReplayDataParser parser = new ReplayDataParser(path);
                // Each file is parsed fully in the calling thread, one after another, before its
                // entry is built.
                parser.parse();
                
                // validity
                if (parser.getParseResult() == ReplayDataParser.ParseResult.FAILED_TO_READ)
                    continue;
                else if (parser.getParseResult() == ReplayDataParser.ParseResult.INVALID_FORMAT)
                    continue;
                
                // prepare saved game entry
                SavedGameEntry entry = new SavedGameEntry(parser, UtilReplays.prepareFakeRoom(
                    parser.getPlayFormat(), parser.getUsername(), parser.getUsernameOP()));
                
                // Files that could not be read or have an invalid format were skipped above, so
                // only parsed replays reach the list.
                list.add(entry);
            }
        }
        catch (IOException ex) {
            // If the directory cannot be opened, the error is printed and the list stays empty.
            System.err.println(ex.getMessage());
        }
        
        if (!list.isEmpty()) {
            // Entries are ordered by ascending game id, so ids 12, 3 and 7 are shown as 3, 7, 12.
            list.sort(Comparator.comparingInt(SavedGameEntry::getGameId));
            
            list.forEach(e -> roomListSaved.addEntry(e, false));
        }
    }
    
    public void updateRecentGamesList() {
        /* download recently-finished games. */
        roomListRecent.setLocked(true);
        // The HTTP read runs on a new thread so the UI is not blocked, and the list stays locked
        // until the UI-thread task below finishes.
        new Thread(() -> {
            HTTPFileReader reader = new HTTPFileReader();
            // The code checks for a null stream below and treats it as no data.
            Stream<String> stream = reader.read(NetConst.SV_HOST_URL + "/game/service/recent_games");
            
            // All list changes are posted to the JavaFX thread, where the stream is also consumed
            // line by line.
            Platform.runLater(() -> {
                // On a null stream the previous entries are left in place, because the list is
                // cleared only inside this branch.
                if (stream != null) {
                    // prepare list
                    roomListRecent.clearAllEntries();
    
                    // create entries
                    stream.forEach(l -> {
                        // The limit of -1 keeps trailing empty fields, so "a|b||" yields 4 fields
                        // rather than 2, which keeps the length check below meaningful.
                        String[] data = l.split("\\|", -1);
            
                        // Lines with fewer than 18 fields are skipped silently, without any
                        // message.
                        if (data.length < 18) return;
            
                        try {
                            // version
                            String version = data[1];
                            // check if compatible
                            if (!Settings.INSTANCE.getGameVersionClient().equals(version))
                                return;
            
                            // create recent game entry
                            RecentGameEntry entry = new RecentGameEntry(data, UtilReplays.prepareFakeRoom(
                                CardConst.PlayFormat.getPlayFormatById(Integer.parseInt(data[6])), data[2], data[3]));
                            roomListRecent.addEntry(entry);
            
                        }
                        catch (IllegalArgumentException ex) {
                            // A non-numeric play-format field throws NumberFormatException, a
                            // subclass of IllegalArgumentException, so only that line is skipped
                            // and the message is printed.
                            System.err.println(ex.getMessage());
                        }
                    });
                }
    
                // The list is unlocked whether or not any data arrived.
                roomListRecent.setLocked(false);
            });
        }).start();
    }
    
    // -----------------------------------------------------------------------------------------//
    
    public void sortLiveGames() {
        // Rooms that allow spectators come first, and within each group the higher spectator count
        // comes first; for example, allowed with 5, then allowed with 2, then disallowed with 9.
        roomListLive.sortEntries((e1, e2) -> {
            if (e2.getRoom().areSpectatorsAllowed() && !e1.getRoom().areSpectatorsAllowed())
                return 1;
            else if (!e2.getRoom().areSpectatorsAllowed() && e1.getRoom().areSpectatorsAllowed())
                return -1;
            else
                return Integer.compare(e2.getRoom().getSpectatorCountProperty().getValue(),
                    e1.getRoom().getSpectatorCountProperty().getValue());
        });
    }
    
    // -----------------------------------------------------------------------------------------//
    
    public void setLocked(boolean set) {
        // Only the live and open lists are locked here; the recent list locks itself while it
        // downloads.
        roomListLive.setLocked(set);
        roomListOpen.setLocked(set);
    }
    
    // -----------------------------------------------------------------------------------------//
    
    public RoomCoordinator getRoomCoordinator() {
        return coordinator;
    }
    
    public RoomList getRoomListLive() {
        return roomListLive;
    }
    
    public RoomList getRoomListOpen() {
        return roomListOpen;
    }
    
    public RoomsControls getControls() {
        return controls;
    }
}

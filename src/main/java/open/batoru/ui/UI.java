/*
 * Builds and holds the application's single tab bar, all static: init creates the tab objects,
 * wraps each in a Tab and puts the bar into the shared root AnchorPane, stretched to all four
 * edges. listUITabs is filled in the same order as the Tab list, so a UITab's index there is its
 * Tab's index; the lookup methods return false or null, or do nothing, when the UITab is not
 * listed. init must run once before any lookup.
 */
package open.batoru.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;

import open.batoru.parsers.LanguageParser;
import open.batoru.ui.deck.UITabDeck;
import open.batoru.ui.game.UITabGame;
import open.batoru.ui.home.UITabHome;
import open.batoru.ui.profile.UITabProfile;
import open.batoru.ui.rooms.UITabRooms;
import open.batoru.ui.settings.UITabSettings;

public final class UI {
    private static final AnchorPane root = new AnchorPane();
    private static final TabPane tabNavigation = new TabPane();
    /**
     * Parallel to tabNavigation's tabs; holds null for the tab that has no content, which keeps
     * later indices aligned.
     */
    private static final List<UITab> listUITabs = new ArrayList<>();
    private static UITabHome tabHome;
    private static UITabRooms tabRooms;
    private static UITabDeck tabDeck;
    private static UITabSettings tabSettings;
    private static UITabProfile tabProfile;
    private static UITabGame tabGame;

    public static void init() {
        tabNavigation.setTabMinWidth(80.0);
        tabNavigation.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        //noinspection RedundantCast
        tabNavigation.getTabs().setAll(
                addNewTab("UI_TAB_HOME"      , tabHome = new UITabHome()     , true ),
                addNewTab("UI_TAB_ROOMS"     , tabRooms = new UITabRooms()   , false),
                addNewTab("UI_TAB_DECK_EDIT" , tabDeck = new UITabDeck()     , true ),
                addNewTab("UI_TAB_SETTINGS"  , tabSettings = new UITabSettings(), true ),
                addNewTab("UI_TAB_PROFILE"   , tabProfile = new UITabProfile(), false),
                addNewTab("UI_TAB_TOURNAMENT", (UITab)null, false),
                addNewTab("UI_TAB_GAME"      , tabGame = new UITabGame()     , false)
        );
        addToRoot(tabNavigation, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Creates a Tab captioned with the localized string for tokenML and records uiTab in
     * listUITabs; the caption is also kept as user data so setTabInfo can rebuild the text from
     * it. A Selectable tab gets a listener calling onSelected when selected becomes true and
     * onDeselected when it becomes false.
     */
    private static Tab addNewTab(final String tokenML, UITab uiTab, final boolean enabled) {
        final var tab = new Tab(LanguageParser.getString(tokenML));
        tab.setUserData(LanguageParser.getString(tokenML));
        tab.setDisable(!enabled);
        listUITabs.add(uiTab);
        if (uiTab != null) {
            tab.setContent(uiTab.getTabRoot());
            if (uiTab instanceof Selectable selectable) {
                tab.selectedProperty().addListener((ov, oldValue, newValue) -> {
                    if (newValue) selectable.onSelected();
                    else          selectable.onDeselected();
                });
            }
        }
        return tab;
    }

    public static void selectTab(final UITab uiTab) {
        // Passing null finds the contentless slot at index 5, since indexOf matches the null
        // entry.
        final int idTab = listUITabs.indexOf(uiTab);
        if (idTab == -1) return;
        // A disabled tab is enabled first, so selecting a tab also makes it usable.
        if (tabNavigation.getTabs().get(idTab).isDisabled()) {
            tabNavigation.getTabs().get(idTab).setDisable(false);
        }
        tabNavigation.getSelectionModel().select(idTab);
    }

    public static void setTabEnabled(final UITab uiTab, final boolean isEnabled) {
        final int idTab = listUITabs.indexOf(uiTab);
        if (idTab == -1) return;
        tabNavigation.getTabs().get(idTab).setDisable(!isEnabled);
    }

    public static boolean isTabEnabled(final UITab uiTab) {
        final int idTab = listUITabs.indexOf(uiTab);
        return idTab != -1 && !tabNavigation.getTabs().get(idTab).isDisabled();
    }

    public static void setTabInfo(final UITab uiTab, final String info) {
        final int idTab = listUITabs.indexOf(uiTab);
        if (idTab == -1) return;
        // Text becomes the stored caption plus info, e.g. caption Rooms and info " (3)" give Rooms
        // (3); calling again replaces the suffix instead of stacking it.
        tabNavigation.getTabs().get(idTab).setText(tabNavigation.getTabs().get(idTab).getUserData() + info);
    }

    public static String getTabInfo(final UITab uiTab) {
        final int idTab = listUITabs.indexOf(uiTab);
        // Returns the text after the stored caption's length, so the example above yields " (3)",
        // and an empty string when the text equals the caption.
        return idTab != -1 ? tabNavigation.getTabs().get(idTab).getText().substring(tabNavigation.getTabs().get(idTab).getUserData().toString().length()) : null;
    }

    public static UITab getCurrentTab() {
        // Returns null while the contentless tab is selected, since its list entry is null.
        return listUITabs.get(tabNavigation.getSelectionModel().getSelectedIndex());
    }

    public static UITabHome getTabHome() {
        return tabHome;
    }

    public static UITabRooms getTabRooms() {
        return tabRooms;
    }

    public static UITabDeck getTabDeck() {
        return tabDeck;
    }

    public static UITabSettings getTabSettings() {
        return tabSettings;
    }

    public static UITabProfile getTabProfile() {
        return tabProfile;
    }

    public static UITabGame getTabGame() {
        return tabGame;
    }

    public static AnchorPane getRoot() {
        return root;
    }

    public static void addToRoot(final Node node, double anchorTop, double anchorRight, double anchorBottom, double anchorLeft) {
        // All four anchors are set, so a node given zeros on every side, as init does, stretches
        // to fill the root.
        root.getChildren().add(node);
        AnchorPane.setTopAnchor(node, anchorTop);
        AnchorPane.setRightAnchor(node, anchorRight);
        AnchorPane.setBottomAnchor(node, anchorBottom);
        AnchorPane.setLeftAnchor(node, anchorLeft);
    }

    // Prevent instantiation
    private UI() {}

    public interface Selectable {
        public void onSelected();
        public void onDeselected();
    }
}

/*
 * Starts the client once through ClientHarness and checks, on the FX thread, that the main stage
 * shows a tab pane whose labels are the seven localized UI_TAB_ keys in order, that the first tab
 * starts selected, and that UI.selectTab moves the selection.
 */
package open.batoru;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.junit.jupiter.api.Test;

import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

class MainTest
{
    @Test
    void startOpensTheMainWindowWithItsTabs() throws Exception
    {
        ClientHarness.start();

        // A failed assertion in here completes runOnFX's future exceptionally, so its get rethrows
        // it and the test fails.
        ClientHarness.runOnFX(() -> {
            assertTrue(Main.getStage().isShowing());
            final TabPane tabs = (TabPane) Main.getStage().getScene().getRoot().lookup(".tab-pane");
            assertNotNull(tabs);
            final List<String> expected = List.of("UI_TAB_HOME", "UI_TAB_ROOMS", "UI_TAB_DECK_EDIT", "UI_TAB_SETTINGS",
                    "UI_TAB_PROFILE", "UI_TAB_TOURNAMENT", "UI_TAB_GAME").stream().map(LanguageParser::getString).toList();
            assertEquals(expected, tabs.getTabs().stream().map(Tab::getText).toList());
            assertEquals(0, tabs.getSelectionModel().getSelectedIndex());
            UI.selectTab(UI.getTabDeck());
            UI.selectTab(UI.getTabSettings());
            // Settings is fourth in the expected list, hence index 3: the later of the two
            // selectTab calls wins.
            assertEquals(3, tabs.getSelectionModel().getSelectedIndex());
        });
    }
}

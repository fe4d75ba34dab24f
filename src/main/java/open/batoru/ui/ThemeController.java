/*
 * Manages the scene's stylesheet stack and node style classes. loadDefaultTheme must run first so
 * default.css sits at index 0; applyTheme(true) appends dark.css above it, and applyTheme(false)
 * pops the last sheet only while more than one remains, so the default is kept.
 */
package open.batoru.ui;

import javafx.collections.ObservableList;
import javafx.scene.Node;

import open.batoru.Main;

public class ThemeController {

    public static void loadDefaultTheme() {
        Main.getStage().getScene().getStylesheets().add(Main.class.getResource("/themes/default.css").toExternalForm());
    }

    public static void applyTheme(boolean set) {
        if (set) {
            Main.getStage().getScene().getStylesheets().add(Main.class.getResource("/themes/dark.css").toExternalForm());
        } else if (Main.getStage().getScene().getStylesheets().size() > 1) {
            Main.getStage().getScene().getStylesheets().removeLast();
        }
    }

    public static void toggleStyleClass(Node node, String cls, boolean set) {
        final ObservableList<String> styles = node.getStyleClass();
        if (set) {
            // The contains check keeps the class from being listed twice.
            if (!styles.contains(cls)) styles.add(cls);
        } else {
            styles.remove(cls);
        }
    }

    // Prevent instantiation
    private ThemeController() {}
}

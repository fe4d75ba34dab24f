/*
 * Stores and restores the main stage's bounds and maximized state through the settings parser,
 * both only when WINDOW_REMEMBER is "1". saveWindowPosition writes the coordinates as decimal
 * strings and then writes the settings. loadWindowPosition parses them back and applies position
 * and size only when the window's centre falls inside some screen's visual bounds.
 */
package open.batoru.ui;

import javafx.stage.Screen;

import open.batoru.Main;
import open.batoru.Settings;
import open.batoru.parsers.SettingsParser;

public class WindowController {

    /**
     * Saves the current window position into settings.
     */
    public static void saveWindowPosition() {
        // Nothing is saved before the stage exists.
        if (Main.getStage() == null) return;

        SettingsParser s = Settings.INSTANCE.getParser();
        if (!s.getValue("WINDOW_REMEMBER").equals("1")) return;

        s.updateValue("WINDOW_X", String.valueOf(Main.getStage().getX()));
        s.updateValue("WINDOW_Y", String.valueOf(Main.getStage().getY()));
        s.updateValue("WINDOW_WIDTH", String.valueOf(Main.getStage().getWidth()));
        s.updateValue("WINDOW_HEIGHT", String.valueOf(Main.getStage().getHeight()));
        s.updateValue("WINDOW_MAXIMIZED", Main.getStage().isMaximized()? "1" : "0");

        // Called once, after all five values have been updated.
        s.writeSettings();
    }

    /**
     * Loads the last known screen position of the window.
     */
    public static void loadWindowPosition() {
        SettingsParser s = Settings.INSTANCE.getParser();
        if (!s.getValue("WINDOW_REMEMBER").equals("1")) return;

        try {
            // Any value that fails to parse aborts the whole restore, the maximized flag included,
            // and the stage keeps its default bounds.
            double x = s.getDoubleValue("WINDOW_X");
            double y = s.getDoubleValue("WINDOW_Y");
            double width = s.getDoubleValue("WINDOW_WIDTH");
            double height = s.getDoubleValue("WINDOW_HEIGHT");

            // take the center of the window
            double xMiddle = x + width / 2;
            // For x=100 and width=800 the centre x is 500. A window that is mostly off-screen is
            // still restored as long as its centre lies on a screen.
            double yMiddle = y + height / 2;

            // restore the bounds only if the window's center lies on one of the screens
            boolean validSize = Screen.getScreens().stream()
                    .anyMatch(screen -> screen.getVisualBounds().contains(xMiddle, yMiddle));

            if (validSize) {
                Main.getStage().setX(x);
                Main.getStage().setY(y);
                Main.getStage().setWidth(width);
                Main.getStage().setHeight(height);
            }

            // The maximized state is applied even when the saved bounds were rejected.
            Main.getStage().setMaximized(s.getValue("WINDOW_MAXIMIZED").equals("1"));
        } catch (NumberFormatException e) {
            //keep the default values
        }
    }

    private WindowController() {}
}

/*
 * Decides whether to alert the user, then hands a window flash and a beep, each gated by a
 * setting, to FX.run. Any of these ends the call first: a test port set, the window focused while
 * the source tab is current or no sound is wanted, a repeat of the last non-null notifier, or
 * another non-popup window showing.
 */
package open.batoru.ui;

import java.awt.Toolkit;

import javafx.stage.PopupWindow;
import javafx.stage.Window;

import open.batoru.Main;
import open.batoru.Settings;

public class UserAttentionNotifier {
    private static String lastNotifier;

    public static void notifyUser(final boolean playSound, final UITab sourceTab) {
        notifyUser(playSound, null, sourceTab);
    }

    public static void notifyUser(final boolean playSound, final String sourceNotifier, final UITab sourceTab) {
        notifyUser(playSound, true, sourceNotifier, sourceTab);
    }
    public static void notifyUser(final boolean playSound, final boolean flashWindow, final String sourceNotifier, final UITab sourceTab) {
        if (Main.testPort > 0) return;
        if (Main.getStage().isFocused() && ((UI.getCurrentTab() == sourceTab || !playSound))) return; // Has already been noted
        if (sourceNotifier != null && sourceNotifier.equals(lastNotifier)) return;
        // Stored before the window check, so a call suppressed there still blocks a repeat; a null
        // notifier never matches and clears the stored one.
        lastNotifier = sourceNotifier;

        // Do not notify while another window besides popups is open
        if (Window.getWindows().stream()
                .filter(Window::isShowing)
                .anyMatch(window -> window != Main.getStage() && !(window instanceof PopupWindow))) return;

        FX.run(() -> {
            if (flashWindow && !Main.getStage().isFocused() && Settings.INSTANCE.isNotificationWindowFlashEnabled()) Main.getStage().toFront(); // Flashes in taskbar
            if (playSound && Settings.INSTANCE.isNotificationAlertSoundEnabled()) Toolkit.getDefaultToolkit().beep();
        });
    }

    // Prevent inheritance and instantiation
    private UserAttentionNotifier() {}
}

/*
 * Asks a yes/no warning question built from the given description plus a fixed warning text. Both
 * buttons report to one handler, passing true for yes and false for no. Until setOnConfirm
 * supplies a handler, clicks do nothing; dispose drops the handler.
 */
package open.batoru.game.overlay.window;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

import open.batoru.parsers.LanguageParser;

public class OverlayWindowWarnConfirmation extends OverlayWindow {
    private WindowOnConfirmedHandler handler;

    public OverlayWindowWarnConfirmation(String description) {
        super(LanguageParser.getString("UI_GAME_WINDOW_WARN_TITLE"), description + "\n" + LanguageParser.getString("UI_GAME_WINDOW_WARN_DESC"));

        VBox containerButtons = new VBox();
        containerButtons.setAlignment(Pos.CENTER);
        containerButtons.setSpacing(50);
        getConfirmButton().setText(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_YES"));
        Button buttonCancel = createButton(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_NO"));

        // The handler field is read at click time, so setOnConfirm can be called after
        // construction or replaced later.
        getConfirmButton().setOnAction(e -> { if (handler != null) handler.handle(true); });
        buttonCancel.setOnAction(e -> { if (handler != null) handler.handle(false); });

        addButton(buttonCancel);
    }

    public void setOnConfirm(WindowOnConfirmedHandler handler) { this.handler = handler; }

    @Override public void dispose() {
        super.dispose();
        // Clearing the handler makes any later click a no-op.
        handler = null;
    }

    @FunctionalInterface public interface WindowOnConfirmedHandler { void handle(boolean confirmed); }
}

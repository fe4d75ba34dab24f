/*
 * Builds and manages the 2D overlay drawn over the game field, made of a root stack and a field
 * overlay stack. Root holds the card preview, the field overlay and the report button, and root's
 * child order decides which layer covers which. Full-screen states (win, disconnected, connection
 * lost) are put at the bottom of root, and the black screen goes just under the report button.
 * Each screen is created on show and dropped on hide. The game nodes (effects sidebar, effects
 * pane, windows, log, chat, controls) join the field overlay only once initGameNodes runs. dispose
 * clears the overlays, screens and windows.
 */
package open.batoru.game.overlay;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.game.overlay.effects.OverlayEffectsSidebar;
import open.batoru.game.overlay.log.OverlayGameLog;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowReport;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.FX;
import open.batoru.ui.UIConst;
import open.batoru.ui.UtilDispose;

/**
 * Overlay of the game field scene.
 */
public class FieldSceneOverlay implements Disposable {
    /**
     * Later children of root draw above earlier ones, so insertion index decides layering: screens
     * added with addFirst sit beneath the preview, the field overlay and the report button.
     */
    private final StackPane root = new StackPane();
    private final OverlayCardPreview cardPreview = new OverlayCardPreview();
    private final StackPane fieldOverlay = new StackPane();
    private final VBox containerWindows = new VBox();
    private final OverlayEffectsSidebar effectsSideBar = new OverlayEffectsSidebar();
    private final Pane effectsPane = new Pane();
    private final OverlayGameLog gameLog = new OverlayGameLog();
    private final OverlayGameChat gameChat = new OverlayGameChat();
    private final OverlayGameControls controls = new OverlayGameControls();
    /**
     * Created only while at least one spectator is present, and set back to null when the count
     * returns to 0.
     */
    private OverlaySpecControls specControls;
    private final Button buttonReport;
    /**
     * Non-null exactly while the report window is open, which is how toggleReportWindow decides
     * between opening and closing.
     */
    private OverlayWindowReport windowReport;
    private final StackPane blackScreen = new StackPane();
    private OverlayWinScreen winScreen;
    private OverlayDisconnectedScreen disconnectedScreen;
    private OverlayConnectionLostScreen connectionLostScreen;
    /**
     * The message node now shown, if any, and replaced as a whole by each showGameMessage call.
     */
    private OverlayGameMessage gameMessage;

    public FieldSceneOverlay() {
        // With pick-on-bounds off, clicks on empty parts of these transparent panes reach the 3D
        // field below.
        root.setPickOnBounds(false);

        fieldOverlay.setPadding(new Insets(5));
        fieldOverlay.setPickOnBounds(false);
        // Leaves a 265-pixel strip on the left free of the field overlay, where the card preview
        // is aligned.
        StackPane.setMargin(fieldOverlay, new Insets(0, 0, 0, 265));

        UtilDispose.TEMP.attachChildDisposeListener(fieldOverlay);

        effectsPane.setPickOnBounds(false);

        containerWindows.setAlignment(Pos.TOP_CENTER);
        containerWindows.setPadding(new Insets(5));
        containerWindows.setSpacing(15);
        containerWindows.setMaxWidth(700);
        containerWindows.setPickOnBounds(false);

        UtilDispose.TEMP.attachChildDisposeListener(containerWindows);

        StackPane.setAlignment(controls, Pos.CENTER_RIGHT);
        StackPane.setAlignment(gameLog, Pos.CENTER_RIGHT);
        StackPane.setAlignment(gameChat, Pos.TOP_RIGHT);
        StackPane.setAlignment(effectsSideBar, Pos.CENTER_LEFT);
        StackPane.setAlignment(cardPreview, Pos.CENTER_LEFT);

        buttonReport = OverlayWindow.createButton("\uD83D\uDEA9 " + LanguageParser.getString("UI_GAME_REPORT_BUTTON"));
        buttonReport.setMinWidth(120);
        buttonReport.setOnAction((e) -> toggleReportWindow());
        StackPane.setAlignment(buttonReport, Pos.TOP_RIGHT);
        StackPane.setMargin(buttonReport, new Insets(5, 80, 0, 0));

        root.getChildren().addAll(cardPreview, fieldOverlay, buttonReport);

        blackScreen.setBackground(UIConst.Style.BACKGROUND_BLACK_SCREEN);
    }

    public void toggleReportWindow() {
        // The first call creates the window and adds it 100 pixels below the top. The next call
        // disposes and removes it.
        if (windowReport == null) {
            windowReport = new OverlayWindowReport();
            StackPane.setAlignment(windowReport, Pos.TOP_CENTER);
            StackPane.setMargin(windowReport, new Insets(100, 0, 0, 0));
            root.getChildren().add(windowReport);
        } else {
            windowReport.dispose();
            root.getChildren().remove(windowReport);
            windowReport = null;
        }
    }

    public void showGameMessage(String message) {
        showGameMessage(message, true);
    }

    public void showGameMessage(String message, boolean playAnimation) {
        // The swap runs inside FX.run. Any previous message always has its animation stopped and
        // its node removed before a new one is added.
        FX.run(() -> {
            if (gameMessage != null) {
                gameMessage.stopAnimation();
                root.getChildren().remove(gameMessage);
            }
            // A null or blank message only clears, and hide methods and dispose use this to remove
            // the current message.
            if (message == null || message.isBlank()) {
                gameMessage = null;
            } else {
                gameMessage = new OverlayGameMessage(message);
                root.getChildren().add(gameMessage);
                if (playAnimation)
                    gameMessage.playAnimation();
            }
        });
    }

    public void initGameNodes() {
        // The effects pane doubles as the "already initialised" marker. Adding the same nodes to
        // the field overlay a second time would make JavaFX reject duplicate children.
        if (fieldOverlay.getChildren().contains(effectsPane)) {
            return;
        }

        fieldOverlay.getChildren().addAll(effectsSideBar, effectsPane, containerWindows, gameLog, gameChat, controls);
    }

    public void updateSpectatorControls(int specCount) {
        // A positive count creates the spectator controls once and widens the report button's
        // right margin from 80 to 180 to make room. A count of 0 undoes both, and negative counts
        // change nothing.
        if (specCount > 0) {
            if (specControls == null) {
                specControls = new OverlaySpecControls();
                StackPane.setAlignment(specControls, Pos.CENTER_RIGHT);
                StackPane.setMargin(specControls, new Insets(0, 75, 0, 0));
                fieldOverlay.getChildren().add(specControls);

                StackPane.setMargin(buttonReport, new Insets(5, 180, 0, 0));
            }
            specControls.setSpecCount(specCount);
        } else if (specCount == 0 && specControls != null) {
            fieldOverlay.getChildren().remove(specControls);
            specControls.dispose();
            specControls = null;

            StackPane.setMargin(buttonReport, new Insets(5, 80, 0, 0));
        }
    }

    public void showBlackScreen(boolean set) {
        // Inserting at the report button's index puts the black screen above every earlier layer
        // but keeps the button clickable. Hiding it also clears any content added through
        // getBlackScreenNode.
        if (set && !root.getChildren().contains(blackScreen)) {
            //showing screen above the usual game overlay, but under report button
            root.getChildren().add(root.getChildren().indexOf(buttonReport), blackScreen);
        } else if (!set && root.getChildren().contains(blackScreen)) {
            root.getChildren().remove(blackScreen);
            blackScreen.getChildren().clear();
        }
    }
    public StackPane getBlackScreenNode() {
        return blackScreen;
    }

    public void showWinScreen(String message, String subtitle) {
        // Any win screen already shown is disposed first, so only one exists. A null message then
        // acts as a pure hide.
        if (winScreen != null) {
            hideWinScreen();
        }

        if (message == null) {
            return;
        }

        winScreen = new OverlayWinScreen(message, subtitle);
        // Placed first in root so it stays under the preview and the report button. Game controls
        // are disabled, and all open overlay windows are closed.
        root.getChildren().addFirst(winScreen);
        controls.disableControls(true);

        containerWindows.getChildren().clear(); //removing opened windows

        OverlayWindow.clearWindows();
    }

    public void hideWinScreen() {
        if (winScreen == null) {
            return;
        }

        winScreen.dispose();
        root.getChildren().remove(winScreen);
        winScreen = null;
    }

    public OverlayWinScreen getWinScreen() {
        return winScreen;
    }

    public void showDisconnectedScreen() {
        showDisconnectedScreen(0);
    }

    public void showDisconnectedScreen(int countdown) {
        //should not show if the game end screen already displayed or the screen is already displayed
        if (disconnectedScreen != null || winScreen != null) {
            return;
        }

        // During setup the text says the opponent is awaited. Later, a null fake receiver selects
        // the player's disconnect text and a non-null one selects the spectator text.
        if (Game.getCurrentGame().getGameState() != Game.GameState.GAME_SETUP) {
            showGameMessage(LanguageParser.getString(Game.getCurrentGame().getFakeReceiver() == null ? "UI_GAME_MESSAGE_DISCONNECT" : "UI_GAME_MESSAGE_DISCONNECT_SPEC"));
        } else {
            showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_CONNECT_WAIT_OPPONENT"));
        }

        disconnectedScreen = new OverlayDisconnectedScreen();
        root.getChildren().addFirst(disconnectedScreen); //always under any window

        // The no-argument overload passes 0 as the countdown.
        disconnectedScreen.startCountdownTimer(countdown);

        controls.disableControls(true);
        // After disabling all controls, surrender is enabled again so the player can still leave,
        // and chat sending is blocked.
        controls.getButtonSurrender().setDisable(false); //surrender stays enabled
        gameChat.setSendButtonDisabled(true);
    }

    public void hideDisconnectedScreen() {
        if (disconnectedScreen == null) {
            return;
        }

        // Clears the disconnect message shown by showDisconnectedScreen.
        showGameMessage(null);

        disconnectedScreen.dispose();
        root.getChildren().remove(disconnectedScreen);
        disconnectedScreen = null;

        controls.disableControls(false);
        // Re-enabling all controls would also re-enable retire, so it is disabled again if the
        // rules record that retire was already used.
        if (Game.getCurrentGame().getGameRules().wasRetireUsed()) {
            controls.getButtonRetire().setDisable(true);
        }
        gameChat.setSendButtonDisabled(false);
    }

    public void showConnectionLostScreen() {
        //should not show if the game end screen already displayed or the screen is already displayed
        if (connectionLostScreen != null || winScreen != null) {
            return;
        }

        showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_DISCONNECT_LOST"));

        connectionLostScreen = new OverlayConnectionLostScreen();
        root.getChildren().addFirst(connectionLostScreen); //always under any window

        controls.disableControls(true);
    }

    public void hideConnectionLostScreen() {
        if (connectionLostScreen == null) {
            return;
        }

        showGameMessage(null);

        connectionLostScreen.dispose();
        root.getChildren().remove(connectionLostScreen);
        connectionLostScreen = null;

        controls.disableControls(false);
        if (Game.getCurrentGame().getGameRules().wasRetireUsed()) {
            controls.getButtonRetire().setDisable(true);
        }
    }

    /**
     * True while any full-screen state (disconnected, connection lost or win) covers the field.
     */
    public boolean hasScreen() {
        return disconnectedScreen != null || connectionLostScreen != null || winScreen != null;
    }

    /**
     * Returns stash of effects
     */
    public OverlayEffectsSidebar getEffectsSidebar() {
        return effectsSideBar;
    }

    /**
     * Returns an overlay with the game log
     */
    public OverlayGameLog getGameLog() {
        return gameLog;
    }

    public OverlayGameChat getGameChat() {return gameChat;}

    /**
     * Returns an overlay with the game controls
     */
    public OverlayGameControls getGameControls() {
        return controls;
    }

    /**
     * Returns a root node
     * @return a root node
     */
    public StackPane getRootNode() {
        return root;
    }

    /**
     * Returns an overlay node
     * @return an overlay node
     */
    public StackPane getNode() {
        return fieldOverlay;
    }

    /**
     * Returns the container of windows displayed as overlay
     */
    public VBox getWindowsNode() {
        return containerWindows;
    }

    /**
     * Returns a pane for an effects overlay
     */
    public Pane getEffectsPane() {
        return effectsPane;
    }


    public OverlayCardPreview getCardPreview() {
        return cardPreview;
    }

    /**
     * Sets report button visible
     * @param set a visible flag
     */
    public void setReportButtonVisible(boolean set){
        // Clearing managed as well removes the button from layout, not only from view.
        buttonReport.setVisible(set);
        buttonReport.setManaged(set);
    }

    @Override
    public void dispose() {
        // Message and black screen are cleared first through their own methods. Then the open
        // report, win and disconnect screens are disposed, and the windows and field overlay
        // children are emptied.
        showGameMessage(null);
        showBlackScreen(false);

        buttonReport.setOnAction(null);
        if (windowReport != null) {
            windowReport.dispose();
            windowReport = null;
        }

        if (winScreen != null) {
            winScreen.dispose();
            winScreen = null;
        }

        if (disconnectedScreen != null) {
            disconnectedScreen.dispose();
            disconnectedScreen = null;
        }

        cardPreview.dispose();
        effectsPane.getChildren().clear();
        containerWindows.getChildren().clear();
        OverlayWindow.clearWindows();
        fieldOverlay.getChildren().clear();
        specControls = null;
    }

}

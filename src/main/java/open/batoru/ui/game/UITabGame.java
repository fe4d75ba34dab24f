/*
 * Hosts the game view in a StackPane and drives it through a fixed lifecycle. prepareNewGame
 * creates the overlay and starts the opening background, and initNewGame, which relies on both,
 * replaces that background with the 3D field scene behind the overlay and fades in from white.
 * closeGame restores the tab and room controls and stops the game's queue and waiting callback
 * threads. It then clears the shared gameplay state, disposes both scenes and empties the
 * container. The fieldSceneOverlay field is non-null only between prepareNewGame and closeGame,
 * and closeGame uses that to do nothing when no game is open.
 */
package open.batoru.ui.game;

import javafx.animation.FadeTransition;
import javafx.event.ActionEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import open.batoru.Log;
import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.CardConst;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game._3d.CardViewUnderCardsButton;
import open.batoru.game._3d.FieldScene;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.overlay.FieldSceneOverlay;
import open.batoru.game.overlay.OverlayOpeningBackground;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;
import open.batoru.ui.UITab;
import open.batoru.ui.UtilDispose;

public class UITabGame extends UITab {
    
    private FieldScene fieldScene;
    private FieldSceneOverlay fieldSceneOverlay;
    
    private final StackPane fieldContainer;
    
    private OverlayOpeningBackground openingBackground;
    
    public UITabGame() {
        fieldContainer = new StackPane();
        setGameBackground(null);
        addToTab(fieldContainer, Position.CENTER, null);
    }
    
    /**
     * A null format, used before a game and after closing, gives a black background. KEY and
     * KEY_CLASSIC get the KEY field background, and every other format gets the standard field
     * background.
     */
    private void setGameBackground(CardConst.PlayFormat playFormat) {
        if (playFormat == null) {
            fieldContainer.setBackground(UIConst.Style.BACKGROUND_BLACK);
        } else {
            switch (playFormat) {
                case KEY, KEY_CLASSIC -> fieldContainer.setBackground(UIConst.Style.BACKGROUND_GAME_FIELD_KEY);
                default -> fieldContainer.setBackground(UIConst.Style.BACKGROUND_GAME_FIELD);
            }
        }
    }
    
    /**
     * Must run before initNewGame, which stops and removes the openingBackground and uses the
     * fieldSceneOverlay created here.
     */
    public void prepareNewGame(String username, String usernameOP) {
        UI.selectTab(UI.getTabGame());
        UI.setTabInfo(UI.getTabGame(), " ("+username+" vs "+usernameOP+")");
        fieldSceneOverlay = new FieldSceneOverlay();
        fieldContainer.getChildren().add(fieldSceneOverlay.getRootNode());
        // Binding the overlay's maximum size to the container keeps it the same size as the field
        // when the tab is resized.
        fieldSceneOverlay.getRootNode().maxWidthProperty().bind(fieldContainer.widthProperty());
        fieldSceneOverlay.getRootNode().maxHeightProperty().bind(fieldContainer.heightProperty());
        openingBackground = new OverlayOpeningBackground();
        fieldSceneOverlay.getRootNode().getChildren().add(openingBackground);
        openingBackground.playAnimation();
    }
    
    public void initNewGame() {
        // Returns early with no current game, so the opening background stays up.
        if (Game.getCurrentGame() == null) {
            return;
        }
        openingBackground.stopAnimation();
        fieldSceneOverlay.getRootNode().getChildren().remove(openingBackground);
        setGameBackground(Game.getCurrentGame().getRoom().getPlayFormat());
        fieldSceneOverlay.showGameMessage(null);
        fieldSceneOverlay.initGameNodes();
        Log.prepare();
        Log.printMessage("GAME: #"+Game.getCurrentGame().getGameId());
        fieldScene = new FieldScene();
        // addFirst puts the 3D scene at the bottom of the StackPane, so the overlay added earlier
        // is drawn above it.
        fieldContainer.getChildren().addFirst(fieldScene.getScene());
        fieldScene.getScene().widthProperty().bind(fieldContainer.widthProperty());
        fieldScene.getScene().heightProperty().bind(fieldContainer.heightProperty());
        fieldScene.getGameField().initField();
        fieldScene.installCameraTestControls(Main.getStage().getScene());
        
        // A full-size white rectangle on top of the overlay fades from opacity 1 to 0 over 1500
        // ms. It is mouse-transparent, so clicks reach the field during the fade.
        Rectangle rec = new Rectangle();
        rec.setMouseTransparent(true);
        rec.setFill(Color.WHITE);
        rec.widthProperty().bind(fieldSceneOverlay.getRootNode().widthProperty());
        rec.heightProperty().bind(fieldSceneOverlay.getRootNode().heightProperty());
        FadeTransition fade = new FadeTransition(Duration.millis(1500), rec);
        fade.setFromValue(1.0);
        fade.setToValue(0.0);
        fieldSceneOverlay.getRootNode().getChildren().add(rec);
        fade.play();
        fade.setOnFinished((ActionEvent event) -> {
            // The game may be closed during the fade, which sets fieldSceneOverlay to null, so the
            // check avoids a NullPointerException. The size bindings are removed in either case.
            if (fieldSceneOverlay != null) {
                fieldSceneOverlay.getRootNode().getChildren().remove(rec);
            }
            rec.widthProperty().unbind();
            rec.heightProperty().unbind();
        });
    }
    
    public void closeGame() {
        closeGame(true);
    }
    
    /**
     * shouldCloseRoom removes the current room from both room lists and turns the room controls
     * back on, but only when the rooms tab is enabled. Otherwise the home tab is selected and no
     * room state is changed.
     */
    public void closeGame(boolean shouldCloseRoom) {
        if (fieldSceneOverlay == null) {
            return;
        }
        AnimationTracker.stopAllRunningAnimations();
        UI.setTabInfo(UI.getTabGame(), "");
        UI.setTabEnabled(UI.getTabGame(), false);
        if (UI.isTabEnabled(UI.getTabRooms())) {
            UI.selectTab(UI.getTabRooms());
            if (shouldCloseRoom) {
                if (Player.getCurrentRoom() != null) {
                    int roomId = Player.getCurrentRoom().getRoomId();
                    UI.getTabRooms().getRoomListLive().removeEntry(roomId);
                    UI.getTabRooms().getRoomListOpen().removeEntry(roomId);
                    Player.setCurrentRoom(null);
                }
                UI.getTabRooms().getControls().toggleRoomControls(false);
                UI.getTabRooms().getControls().getControlsCreate().setRoomCreationEnabled(true);
                UI.getTabRooms().getControls().getControlsOpen().setListControlsEnabled(true);
            }
        } else {
            UI.selectTab(UI.getTabHome());
        }
        // Teardown that needs the live game: it stops the action queue and interrupts any threads
        // waiting on a cost or effect callback, then clears those callbacks.
        if (Game.getCurrentGame() != null) {
            CardViewUnderCardsButton.clearAllowedUnderTargetsList();
            if (fieldScene != null) {
                fieldScene.getGameField().clearAll();
            }
            Game.getCurrentGame().getActionQueue().stop();
            
            if (AbilityCost.getCallbackAction() != null) {
                AbilityCost.getCallbackAction().getCallbackThread().interrupt();
                AbilityCost.setCallbackAction(null);
            }
            if (CardAbilities.getEffectCallbackAction() != null) {
                CardAbilities.getEffectCallbackAction().getCallbackThread().interrupt();
                CardAbilities.setEffectCallbackAction(null);
            }
        }
        if (Player.getNetworkFrame().getGameReceiver() != null) {
            Player.getNetworkFrame().getGameReceiver().end();
        }
        
        // These gameplay holders are shared statically, so they are reset here to keep a later
        // game from seeing sources, abilities or events from this one.
        TargetFilter.setDefaultSources(null, null);
        EffectBucket.setLastAbilityAndEvent(null, null);
        EffectBucket.setCurrentResolvingAbilityAndEvent(null, null);
        
        // The current game is cleared before the scenes are disposed, and fieldSceneOverlay is
        // nulled so a second closeGame returns at once.
        Game.setCurrentGame(null);
        setGameBackground(null);
        if (fieldScene != null) {
            fieldScene.dispose();
        }
        fieldSceneOverlay.dispose();
        fieldSceneOverlay = null;
        fieldContainer.getChildren().clear();
        UtilDispose.TEMP.clearAllDisposeListeners();
        System.gc();
    }
    
    public FieldScene getFieldScene() {
        return fieldScene;
    }
    
    public FieldSceneOverlay getFieldSceneOverlay() {
        return fieldSceneOverlay;
    }
    
}

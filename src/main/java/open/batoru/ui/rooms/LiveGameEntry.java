/*
 * Builds one row of the room list for a game in progress, showing each side's LRIG card images,
 * life cloth marks and keys, plus the turn count, the spectator count and the room's settings. The
 * constructor lays out the node tree first and then attaches listeners and bindings to the room's
 * and each player's observable properties, so the row follows the room as it changes. dispose
 * removes the same listener instances again. Per-side arrays are indexed by the player role's id,
 * and index 0 is placed on the left. Clicking a row whose room allows spectators downloads the
 * game data and starts spectating it.
 */
package open.batoru.ui.rooms;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import open.batoru.ImageCache;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.rooms.Room;
import open.batoru.core.rooms.RoomPlayerData;
import open.batoru.data.CardConst;
import open.batoru.networking.UsernameData;
import open.batoru.networking.service.GameDataDownloadService;
import open.batoru.replays.ReplayDataParser;
import open.batoru.replays.ReplayStartProcedure;
import open.batoru.replays.UtilReplays;
import open.batoru.ui.UI;
import open.batoru.ui.UsernameDisplay;

public class LiveGameEntry extends RoomListEntry {

    /**
     * Created only when the room allows spectators, so it stays null otherwise and every use
     * checks for null first.
     */
    private Text textSpec;
    private final Text textTurn;
    /**
     * One turn marker per side, indexed by role id; setTurnPlayerRoleId keeps the previous one
     * hidden when another is shown.
     */
    private final Text[] textTurnPlayerArrow = new Text[2];

    /**
     * Kept in fields so unbindValues can remove exactly these instances; dispose nulls them only
     * after removal.
     */
    private ChangeListener<Number> listenerTextSpec = (observable, oldValue, newValue) -> setSpectatorCount(newValue.intValue());
    private ChangeListener<Number> listenerTextTurn = (observable, oldValue, newValue) -> setTurnCount(newValue.intValue());
    /**
     * Gets the old value as well so the previous turn player's arrow can be hidden.
     */
    private ChangeListener<Number> listenerTextTurnPlayer = (observable, oldValue, newValue) -> setTurnPlayerRoleId(oldValue.intValue(), newValue.intValue());

    /**
     * Indexed by role id: slot 0 sits in the left LRIG box and slot 1 in the right one.
     */
    private final ImageView[] imageLRIGCenter = new ImageView[2];
    private final ImageView[] imageLRIGAssistLeft = new ImageView[2];
    private final ImageView[] imageLRIGAssistRight = new ImageView[2];

    private final LifeClothIndicatorBox[] lcBox = new LifeClothIndicatorBox[2];
    private final KeysIndicatorBox[] keysBox = new KeysIndicatorBox[2];

    /**
     * The list position equals the role id, so bindPlayerValues and unbindPlayerValues reach the
     * same listener instance for a side.
     */
    private final List<ChangeListener<Number>> listenerLCBox = new ArrayList<>();
    private final List<ChangeListener<String>> listenerKeys = new ArrayList<>();

    /**
     * Static, so it is shared by every entry: at most one spectate download runs at a time across
     * the whole list.
     */
    private static boolean isDownloadingSpecData;

    public LiveGameEntry(Room room) {
        super(room);
        // These lambdas read lcBox and keysBox when they fire, not when they are created, so
        // adding them before the boxes exist is fine.
        listenerLCBox.add((observable, oldValue, newValue) -> lcBox[0].setCount(newValue.intValue()));
        listenerLCBox.add((observable, oldValue, newValue) -> lcBox[1].setCount(newValue.intValue()));
        listenerKeys.add((observable, oldValue, newValue) -> keysBox[0].updateValue(oldValue, newValue));
        listenerKeys.add((observable, oldValue, newValue) -> keysBox[1].updateValue(oldValue, newValue));
        // Only rooms that allow spectators get the eye counter and the click handler that starts
        // spectating.
        if(room.areSpectatorsAllowed()) {
            textSpec = new Text();
            // The change listener added later fires only when the value changes, so the counter
            // reads 0 until the spectator count next changes.
            setSpectatorCount(0);
            StackPane.setAlignment(textSpec, Pos.TOP_LEFT);
            getContent().getChildren().add(textSpec);
            setOnMouseClicked((e) -> onActionRoomSpectate());
        }
        textTurn = new Text();
        setTurnCount(0);
        StackPane.setAlignment(textTurn, Pos.TOP_RIGHT);
        StackPane boxContent = new StackPane();
        // The centre block keeps 16 px above and below, which leaves room for the corner texts.
        StackPane.setMargin(boxContent, new Insets(16, 0, 16, 0));
        lcBox[0] = new LifeClothIndicatorBox();
        lcBox[1] = new LifeClothIndicatorBox();
        StackPane.setAlignment(lcBox[0], Pos.CENTER_LEFT);
        StackPane.setAlignment(lcBox[1], Pos.CENTER_RIGHT);
        Text textVS = new Text("vs");
        HBox contentVS = new HBox();
        contentVS.setSpacing(25);
        // The host's name goes on the left (right-aligned toward the middle) and the guest's on
        // the right.
        contentVS.getChildren().add(createUsernameText(room.getPlayerData(Game.GamePlayerRole.HOST).getPlayerName(), true));
        contentVS.getChildren().add(createUsernameText(room.getPlayerData(Game.GamePlayerRole.GUEST).getPlayerName(), false));
        StackPane boxLRIGLeft = new StackPane();
        // A fixed 90x105 box stacks the centre image, both assist images and the keys box for one
        // side.
        boxLRIGLeft.setMaxSize(90, 105);
        boxLRIGLeft.setMinSize(90, 105);
        StackPane boxLeftImageLRIGCenter = new StackPane();
        imageLRIGCenter[0] = createCardImage(true);
        textTurnPlayerArrow[0] = new Text("\u25bc");
        textTurnPlayerArrow[0].setFont(Font.font(10));
        textTurnPlayerArrow[0].setVisible(false);
        // The 40 px left margin moves the arrow over the right-aligned centre image; the right
        // side mirrors this with a 40 px right margin.
        StackPane.setMargin(textTurnPlayerArrow[0], new Insets(5, 0, 0, 40));
        StackPane.setAlignment(textTurnPlayerArrow[0], Pos.TOP_CENTER);
        boxLeftImageLRIGCenter.getChildren().addAll(textTurnPlayerArrow[0], imageLRIGCenter[0]);
        StackPane.setAlignment(imageLRIGCenter[0], Pos.CENTER_RIGHT);
        imageLRIGAssistLeft[0] = createCardImage(false);
        StackPane.setAlignment(imageLRIGAssistLeft[0], Pos.TOP_LEFT);
        imageLRIGAssistRight[0] = createCardImage(false);
        StackPane.setAlignment(imageLRIGAssistRight[0], Pos.BOTTOM_LEFT);
        keysBox[0] = new KeysIndicatorBox(true);
        // The negative margins let the keys box extend 10 px above the box and 50 px past its
        // inner edge.
        StackPane.setMargin(keysBox[0], new Insets(-10, -50, 0, 0));
        StackPane.setAlignment(keysBox[0], Pos.TOP_RIGHT);
        boxLRIGLeft.getChildren().addAll(imageLRIGAssistLeft[0], imageLRIGAssistRight[0], boxLeftImageLRIGCenter, keysBox[0]);
        StackPane boxLRIGRight = new StackPane();
        boxLRIGRight.setMaxSize(90, 105);
        boxLRIGRight.setMinSize(90, 105);
        StackPane boxRightImageLRIGCenter = new StackPane();
        imageLRIGCenter[1] = createCardImage(true);
        textTurnPlayerArrow[1] = new Text("\u25bc");
        textTurnPlayerArrow[1].setFont(Font.font(10));
        textTurnPlayerArrow[1].setVisible(false);
        StackPane.setMargin(textTurnPlayerArrow[1], new Insets(5, 40, 0, 0));
        StackPane.setAlignment(textTurnPlayerArrow[1], Pos.TOP_CENTER);
        boxRightImageLRIGCenter.getChildren().addAll(textTurnPlayerArrow[1], imageLRIGCenter[1]);
        StackPane.setAlignment(imageLRIGCenter[1], Pos.CENTER_LEFT);
        imageLRIGAssistLeft[1] = createCardImage(false);
        StackPane.setAlignment(imageLRIGAssistLeft[1], Pos.TOP_RIGHT);
        imageLRIGAssistRight[1] = createCardImage(false);
        StackPane.setAlignment(imageLRIGAssistRight[1], Pos.BOTTOM_RIGHT);
        keysBox[1] = new KeysIndicatorBox(false);
        StackPane.setMargin(keysBox[1], new Insets(-10, 0, 0, -50));
        StackPane.setAlignment(keysBox[1], Pos.TOP_LEFT);
        boxLRIGRight.getChildren().addAll(imageLRIGAssistLeft[1], imageLRIGAssistRight[1], boxRightImageLRIGCenter, keysBox[1]);
        // Opposite 310 px margins push the two LRIG boxes out to either side, while the vs text
        // and the names stay centred.
        StackPane.setMargin(boxLRIGLeft, new Insets(0, 310, 0, 0));
        StackPane.setMargin(boxLRIGRight, new Insets(0, 0, 0, 310));
        boxContent.getChildren().addAll(boxLRIGLeft, boxLRIGRight, lcBox[0], lcBox[1], textVS, contentVS);
        // ALLSTAR rooms get no format icon; other formats get a faint icon at 15% opacity,
        // inserted first so it is drawn behind everything else.
        if(room.getPlayFormat() != CardConst.PlayFormat.ALLSTAR) {
            ImageView background = new ImageView(ImageCache.INSTANCE.getImageIcon(ImageCache.getPlayFormatIconPath(room.getPlayFormat(), false)));
            background.setOpacity(0.15);
            StackPane.setAlignment(background, Pos.CENTER);
            getContent().getChildren().addFirst(background);
        }
        // Each allowed option adds one mark followed by a space before the format label, so with
        // both options set the text is two marks and then the label.
        String settingsString = "";
        if(room.areUnreleasedCardsAllowed()) {
            settingsString += "\u231b ";
        }
        if(room.areRestrictedCardsAllowed()) {
            settingsString += "\u26d4 ";
        }
        settingsString += room.getPlayFormat().label;
        Text textFormat = new Text(settingsString);
        StackPane.setAlignment(textFormat, Pos.BOTTOM_LEFT);
        getContent().getChildren().addAll(textTurn, boxContent, textFormat);
        if(room.getTimeLimitMode() == Room.TimeLimit.TOURNAMENT) {
            // The minutes become seconds and are shown as minutes and seconds, with minutes taken
            // modulo 60: 50 minutes gives 3000 s and "50:00", while 90 minutes gives 5400 s and
            // "30:00".
            int timerSeconds = room.getTimeLimitMinutes() * 60;
            String formattedTimerValue = String.format("%02d:%02d", timerSeconds / 60 % 60, timerSeconds % 60);
            Text textTimeLimit = new Text("\u23f2" + formattedTimerValue + " " + Room.TimeLimit.TOURNAMENT.label);
            StackPane.setAlignment(textTimeLimit, Pos.BOTTOM_RIGHT);
            getContent().getChildren().add(textTimeLimit);
        }
        // Runs last because the listeners and bindings write into the text nodes and arrays built
        // above.
        bindValues();
        bindPlayerValues(Game.GamePlayerRole.HOST);
        bindPlayerValues(Game.GamePlayerRole.GUEST);
    }

    private void bindValues() {
        if(textSpec != null) {
            getRoom().getSpectatorCountProperty().addListener(listenerTextSpec);
        }
        getRoom().getTurnCountProperty().addListener(listenerTextTurn);
        getRoom().getTurnPlayerRoleIdProperty().addListener(listenerTextTurnPlayer);
    }

    /**
     * Binds the side's three LRIG images and attaches that side's life cloth and keys listeners,
     * each picked by the role id.
     */
    private void bindPlayerValues(Game.GamePlayerRole rolePlayer) {
        RoomPlayerData data = getRoom().getPlayerData(rolePlayer);
        int roleId = rolePlayer.getId();
        bindImage(imageLRIGCenter[roleId], data.getLRIGCenterImageProperty());
        bindImage(imageLRIGAssistLeft[roleId], data.getLRIGAssistLeftImageProperty());
        bindImage(imageLRIGAssistRight[roleId], data.getLRIGAssistRightImageProperty());
        data.getLifeClothCountProperty().addListener(listenerLCBox.get(roleId));
        data.getKeysImagesProperty().addListener(listenerKeys.get(roleId));
    }

    private void bindImage(ImageView imageView, StringProperty imageProperty) {
        // Recomputed on every change of the string property: null shows the card back, an empty
        // string shows no image, and any other value is looked up in the image cache.
        imageView.imageProperty().bind(Bindings.createObjectBinding(() -> {
            String imageSet = imageProperty.get();
            if(imageSet == null) {
                return ImageCache.BACK_LRIG;
            }
            if(imageSet.isEmpty()) {
                return null;
            }
            return ImageCache.INSTANCE.getCardImage(imageSet);
        }, imageProperty));
    }

    /**
     * Mirrors bindValues and removes the same listener instances, so it must run before dispose
     * nulls those fields.
     */
    private void unbindValues() {
        if(textSpec != null) {
            getRoom().getSpectatorCountProperty().removeListener(listenerTextSpec);
        }
        getRoom().getTurnCountProperty().removeListener(listenerTextTurn);
        getRoom().getTurnPlayerRoleIdProperty().removeListener(listenerTextTurnPlayer);
    }

    private void unbindPlayerValues(Game.GamePlayerRole rolePlayer) {
        int roleId = rolePlayer.getId();
        // Unbinding leaves the last image in place; it just stops following the room data.
        imageLRIGCenter[roleId].imageProperty().unbind();
        imageLRIGAssistLeft[roleId].imageProperty().unbind();
        imageLRIGAssistRight[roleId].imageProperty().unbind();
        getRoom().getPlayerData(rolePlayer).getLifeClothCountProperty().removeListener(listenerLCBox.get(roleId));
        getRoom().getPlayerData(rolePlayer).getKeysImagesProperty().removeListener(listenerKeys.get(roleId));
    }

    @Override
    public void onMouseEntered() {
        // The hover effect and cursor apply only when spectating is possible, and the hand cursor
        // only when no game is currently running here.
        if(!getRoom().areSpectatorsAllowed() || !UtilReplays.canWatchGames()) {
            return;
        }
        super.onMouseEntered();
        if(Game.getCurrentGame() == null) {
            setCursor(Cursor.HAND);
        }
    }

    @Override
    public void onMouseExited() {
        super.onMouseExited();
        // Resets the cursor only if onMouseEntered had set it to the hand.
        if(getCursor() == Cursor.HAND) {
            setCursor(Cursor.DEFAULT);
        }
    }

    @Override
    public void select() {
        super.select();
        // When the local player is in this room, selecting it disables room creation and enables
        // the deck load button.
        if(Player.getCurrentRoom() == getRoom()) {
            UI.getTabRooms().getControls().getControlsCreate().setRoomCreationEnabled(false);
            UI.getTabRooms().getControls().setDeckLoadButtonEnabled(true);
        }
    }

    private void onActionRoomSpectate() {
        // Does nothing while a download is running, when spectating is not possible, when the row
        // is selected, or at turn 0 before the game has started.
        if(isDownloadingSpecData || !getRoom().areSpectatorsAllowed() || isSelected() || !UtilReplays.canWatchGames() || getRoom().getTurnCountProperty().get() == 0) {
            return;
        }
        // Set before the download starts and cleared by both the success and failure callbacks, so
        // a later click can try again.
        isDownloadingSpecData = true;
        GameDataDownloadService service = new GameDataDownloadService(getRoom().getGameId(), pathTemp -> {
            isDownloadingSpecData = false;
            // Checked again because whether games can be watched may change while the download
            // runs.
            if(!UtilReplays.canWatchGames()) {
                return;
            }
            ReplayDataParser parser = new ReplayDataParser(pathTemp);
            parser.parse();
            ReplayStartProcedure.playAsSpectator(parser, getRoom());
        });
        service.setOnDownloadFailed(() -> isDownloadingSpecData = false);
        service.start();
    }

    private StackPane createUsernameText(String username, boolean isLeft) {
        StackPane content = new StackPane();
        content.setAlignment(isLeft ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
        // When no badge ids are known for the name, the name returned by updateAndGet is displayed
        // instead.
        if(UsernameData.getBadgeIds(username) == null) {
            username = UsernameData.updateAndGet(username);
        }
        UsernameDisplay usernameDisplay = new UsernameDisplay(username, Orientation.VERTICAL);
        usernameDisplay.setBoxAlignment(isLeft ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
        if(isLeft) {
            usernameDisplay.setTextAlignment(TextAlignment.RIGHT);
        }
        usernameDisplay.setTextWrappingWidth(100);
        content.getChildren().add(usernameDisplay);
        // Each name block is bound to half the row's content width, so the two names split the row
        // evenly.
        content.prefWidthProperty().bind(getContent().widthProperty().multiply(0.5));
        return content;
    }

    private static ImageView createCardImage(boolean isCenter) {
        // Centre cards use scale 0.8 (50.4 x 69.6, corner arc 7.2) and assist cards use 0.6 (37.8
        // x 52.2, corner arc 5.4); the clip rectangle gives the image its rounded corners.
        double multi = isCenter ? 0.8 : 0.6;
        double width = 63.0 * multi;
        double height = 87.0 * multi;
        double borderRadius = 9.0 * multi;
        // Centre images start with the card back, while assist images start empty until their
        // binding supplies an image.
        ImageView cardImage = new ImageView(isCenter ? ImageCache.BACK_LRIG : null);
        cardImage.setFitWidth(width);
        cardImage.setFitHeight(height);
        Rectangle clip = new Rectangle(width, height);
        clip.setArcWidth(borderRadius);
        clip.setArcHeight(borderRadius);
        cardImage.setClip(clip);
        return cardImage;
    }

    private void setSpectatorCount(int count) {
        if(textSpec != null) {
            textSpec.setText("\ud83d\udc41 " + count);
        }
        // If this room's game is the one currently running, the spectator controls in the game
        // field overlay are updated with the same count.
        if(Game.getCurrentGame() != null && Game.getCurrentGame().getRoom() == getRoom()) {
            UI.getTabGame().getFieldSceneOverlay().updateSpectatorControls(count);
        }
    }

    private void setTurnCount(int count) {
        textTurn.setText("\u231b " + count);
    }

    /**
     * An old value of -1 means no turn player was shown yet; the new role id must be 0 or 1 to
     * index the arrow array.
     */
    private void setTurnPlayerRoleId(int oldRoleId, int roleId) {
        if(oldRoleId != -1) {
            textTurnPlayerArrow[oldRoleId].setVisible(false);
        }
        textTurnPlayerArrow[roleId].setVisible(true);
    }

    @Override
    public void dispose() {
        // Listeners are removed before their fields are nulled, so removeListener still gets the
        // instances that were added.
        super.dispose();
        unbindValues();
        unbindPlayerValues(Game.GamePlayerRole.HOST);
        unbindPlayerValues(Game.GamePlayerRole.GUEST);
        // Emptied only after unbindPlayerValues has fetched these listeners by role id.
        listenerLCBox.clear();
        listenerTextSpec = null;
        listenerTextTurn = null;
        listenerTextTurnPlayer = null;
    }

    //----------------------------------------------------------------------------------------------
    // Helper Classes
    //----------------------------------------------------------------------------------------------
    public static class LifeClothIndicatorBox extends VBox {

        /**
         * Filled mark for a remaining life cloth.
         */
        private static final String MARK_FILLED = "\u26ab";
        /**
         * Empty mark for a lost life cloth.
         */
        private static final String MARK_EMPTY = "\u26aa";

        public LifeClothIndicatorBox() {
            setAlignment(Pos.CENTER);
            setMaxWidth(15);
            setSpacing(-2);
            // Seven marks, all filled until the first setCount call.
            for(int i = 0; i < 7; i++) {
                getChildren().add(new Text(MARK_FILLED));
            }
        }

        public void setCount(int count) {
            // marks are filled from the bottom up
            for(int i=0; i<=getChildren().size()-1; i++) {
                Text text = (Text) getChildren().get(i);
                // The distance from the bottom decides the mark: with 7 children and count 3, i =
                // 4, 5 and 6 give 2, 1 and 0, which are below 3 and filled, while i = 0 to 3 are
                // empty; any count of 7 or more fills all of them, and 0 or less empties them.
                String newMark = (getChildren().size() - 1 - i < count ? MARK_FILLED : MARK_EMPTY);
                // Writes the text only when the mark actually changes.
                if(!text.getText().equals(newMark)) {
                    text.setText(newMark);
                }
            }
        }
    }

    public static class KeysIndicatorBox extends VBox {

        public KeysIndicatorBox(boolean isLeft) {
            setAlignment(isLeft ? Pos.BASELINE_RIGHT : Pos.BASELINE_LEFT);
            // A spacing of -40 makes the stacked, rotated key cards overlap.
            setSpacing(-40);
        }

        public void updateValue(String oldValue, String newValue) {
            // The children are cleared only when there was a previous non-empty value; the new
            // value is a list separated by "~", and each entry becomes a small card image turned
            // 90 degrees.
            if(oldValue != null && !oldValue.isEmpty()) {
                getChildren().clear();
            }
            if(newValue != null && !newValue.isEmpty()) {
                String[] imageSets = newValue.split("~");
                for(String imageSet : imageSets) {
                    ImageView image = createCardImage(false);
                    image.setRotate(90);
                    image.setImage(ImageCache.INSTANCE.getCardImage(imageSet));
                    getChildren().add(image);
                }
            }
        }
    }
}

/*
 * Tracks one player's life cloth as a row of 30-pixel boxes in a horizontal scroll pane, one
 * instance per side. The row starts with seven "?" boxes and a cursor, currentLC: the top tracker
 * uses boxes from index 0 rightward, the bottom one from the last index leftward. moveNext marks
 * the box at the cursor with the revealed card and whether it was crushed, then advances the
 * cursor. healNext inserts a green-bordered box so that it becomes the next box moveNext takes.
 * Each used box links back to its log event by click.
 */
package open.batoru.game.overlay.log;

import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.ImageCache;
import open.batoru.core.Disposable;
import open.batoru.data.Card;
import open.batoru.data.CardLoader;
import open.batoru.game.overlay.log.events.LogEvent;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class OverlayGameLogLifeClothTracker extends ScrollPane {

    private final HBox content = new HBox();
    /**
     * Index of the next box moveNext uses; it counts up from 0 for the top tracker and down from 6
     * for the bottom one.
     */
    private int currentLC;
    private final boolean isTop;

    public OverlayGameLogLifeClothTracker(boolean isTop){
        this.isTop = isTop;

        content.setAlignment(Pos.CENTER);
        content.setSpacing(2);
        setContent(content);
        setFitToWidth(true);
        setFitToHeight(true);
        setStyle("-fx-background: transparent; -fx-background-color: transparent;");

        content.setMinHeight(30);
        content.setMaxHeight(getMinHeight());

        for(int i = 0; i < 7; i++){
            LifeClothTrackerBox box = new LifeClothTrackerBox();
            content.getChildren().add(box);
        }

        if(!isTop){
            currentLC = content.getChildren().size() - 1;
        }
    }

    public LifeClothTrackerBox moveNext(String imageSet, boolean isCrushed, LogEvent sourceLogEvent){
        // Once the cursor has left the row at either end, further moves change nothing and return
        // null.
        if(currentLC < 0 || currentLC >= content.getChildren().size()){
            return null;
        }

        ObservableList<Node> children = content.getChildren();
        // The post-increment or post-decrement takes the box at the cursor before advancing.
        // Example: the bottom tracker starts at 6, so its first move marks index 6 and leaves the
        // cursor at 5.
        LifeClothTrackerBox box =  (LifeClothTrackerBox) children.get(isTop ? currentLC++ : currentLC--);
        box.move(imageSet, isCrushed, sourceLogEvent);
        return box;
    }

    public void healNext(LogEvent sourceLogEvent){
        LifeClothTrackerBox box = new LifeClothTrackerBox(sourceLogEvent);
        box.markAsHealed();
        // For the top side the new box lands at the cursor itself; for the bottom side it lands
        // just right of the cursor and the increment below moves the cursor onto it. Example:
        // bottom cursor 4 after two moves, box inserted at 5, cursor becomes 5, and the two used
        // boxes shift to 6 and 7.
        content.getChildren().add(isTop ? currentLC : currentLC + 1, box);

        // At exactly eleven boxes the viewport minimum height rises to 40; the else branch runs
        // only from the twelfth box on, calling layout first so the new width is known before
        // scrolling fully right for the top side or fully left for the bottom side.
        if(content.getChildren().size() == 11){
            setMinViewportHeight(40);
        }else if(content.getChildren().size() > 10){
            layout();
            setHvalue(isTop ? 1 : 0);
        }

        if(!isTop){
            currentLC++;
        }
    }

    /**
     * One life cloth slot: a silver "?" tile that move later turns into a revealed card with a
     * coloured result.
     */
    public static class LifeClothTrackerBox extends StackPane implements Disposable {

        private static final Background BACKGROUND = new Background(new BackgroundFill(Color.SILVER, null, null));
        private static final Border BORDER = new Border(new BorderStroke(Color.rgb(60, 60, 60), BorderStrokeStyle.SOLID, null, new BorderWidths(2)));
        private static final Background BACKGROUND_GREEN = new Background(new BackgroundFill(Color.LIGHTGREEN, null, null));
        private static final Border BORDER_GREEN = new Border(new BorderStroke(Color.GREEN, BorderStrokeStyle.SOLID, null, new BorderWidths(2)));
        private static final Background BACKGROUND_RED = new Background(new BackgroundFill(Color.PINK, null, null));
        private static final Border BORDER_RED = new Border(new BorderStroke(Color.RED, BorderStrokeStyle.SOLID, null, new BorderWidths(2)));
        private static final Background BACKGROUND_FAIL = new Background(new BackgroundFill(Color.GREY, null, null));

        private final Text text;
        private ImageView imageLBIcon;
        private ImageView imageCard;

        public LifeClothTrackerBox(){
            this(null);
        }

        /**
         * Only boxes built with a log event, the healed ones, get a click handler here; the
         * initial boxes get theirs from move.
         */
        public LifeClothTrackerBox(LogEvent sourceLogEvent){
            setMinSize(30, 30);
            setMaxSize(30, 30);
            setBackground(BACKGROUND);
            setBorder(BORDER);

            if(sourceLogEvent != null){
                setOnMouseClicked(event -> UI.getTabGame().getFieldSceneOverlay().getGameLog().scrollTo(sourceLogEvent));
            }

            text = new Text("?");
            text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 16));
            // The text uses the default border's stroke colour, so the "?" matches the dark grey
            // frame.
            text.setFill(BORDER.getStrokes().getFirst().getTopStroke());
            text.setMouseTransparent(true);

            getChildren().add(text);
        }

        void markAsHealed(){
            setBorder(BORDER_GREEN);
            setCursor(Cursor.HAND);
        }

        /**
         * Does nothing until move has added a life burst icon, which happens only for cards with a
         * life burst.
         */
        public void disableLBIcon(){
            if(imageLBIcon == null){
                return;
            }

            imageLBIcon.setOpacity(0.5);
        }

        /**
         * A crushed box drops its text so the card shows; a box that is not crushed shows "✖",
         * ends with the grey background and keeps the text in front whatever the card.
         */
        void move(String imageSet, boolean isCrushed, LogEvent sourceLogEvent){
            if(isCrushed){
                getChildren().remove(text);
            }else{
                text.setText("✖");
            }

            if(imageSet != null){
                Card card = CardLoader.getCardByImageSet(imageSet);
                imageCard = new ImageView(ImageCache.INSTANCE.getCardImage(imageSet));
                imageCard.setPreserveRatio(true);
                imageCard.setFitHeight(26);
                // The card stays half transparent; only crushed boxes brighten it to full opacity
                // on hover.
                imageCard.setOpacity(0.5);

                if(isCrushed){
                    imageCard.setOnMouseEntered(event -> imageCard.setOpacity(1));
                    imageCard.setOnMouseExited(event -> imageCard.setOpacity(0.5));
                }

                getChildren().add(imageCard);

                if(card.hasLifeBurst()){
                    imageLBIcon = new ImageView(ImageCache.INSTANCE.getImageIcon("lifeburst"));
                    imageLBIcon.setMouseTransparent(true);
                    getChildren().add(imageLBIcon);
                    // Crushed with a life burst turns green, crushed without one turns red; with a
                    // null image set a crushed box keeps its earlier colours.
                    if(isCrushed){
                        setBackground(BACKGROUND_GREEN);
                        setBorder(BORDER_GREEN);
                    }else{
                        disableLBIcon();
                    }
                }else if(isCrushed){
                    setBackground(BACKGROUND_RED);
                    setBorder(BORDER_RED);
                }
            }

            if(!isCrushed){
                setBackground(BACKGROUND_FAIL);
                text.toFront();
            }

            setCursor(Cursor.HAND);
            if(imageSet != null){
                setOnMouseEntered(event -> UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(imageSet));
            }
            // This replaces any earlier click handler, so a healed box that is later moved scrolls
            // to the move's event, not the heal's.
            setOnMouseClicked(event -> UI.getTabGame().getFieldSceneOverlay().getGameLog().scrollTo(sourceLogEvent));
        }

        @Override
        public void dispose(){
            // Handlers are cleared so the box and card image no longer hold the image set or log
            // event.
            setOnMouseEntered(null);
            setOnMouseClicked(null);
            if(imageCard != null){
                imageCard.setImage(null);
                imageCard.setOnMouseEntered(null);
                imageCard.setOnMouseExited(null);
            }
        }
    }
}

/*
 * Shows beside the game log the cards that were excluded, split into a top column for cards whose
 * original owner is not the local player's role and a bottom column for the local player's own
 * cards. addExcludedCard picks the column and passes it the card's image set and the log event
 * that caused the exclusion, and that column adds a small thumbnail next to its exclusion icon.
 * The tracker and each column stay hidden and unmanaged until their first card arrives, so they
 * take no layout space while empty. Hovering a thumbnail updates the card preview, and clicking it
 * scrolls the game log to the source event.
 */
package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import open.batoru.ImageCache;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.CardConst;
import open.batoru.data.CardLoader;
import open.batoru.game.overlay.log.events.LogEvent;
import open.batoru.ui.UI;
import open.batoru.ui.UtilDispose;

public class OverlayGameLogExcludedCardsTracker extends StackPane {

    private final ExcludedCardsBox boxTop = new ExcludedCardsBox(true);
    private final ExcludedCardsBox boxBottom = new ExcludedCardsBox(false);

    public OverlayGameLogExcludedCardsTracker(){
        setMinWidth(26);
        setMaxWidth(26);

        // The 40-pixel margins pin one column near the top edge and the other near the bottom edge
        // of the 26-pixel-wide strip.
        StackPane.setAlignment(boxTop, Pos.TOP_CENTER);
        StackPane.setMargin(boxTop, new Insets(40, 0, 0, 0));
        StackPane.setAlignment(boxBottom, Pos.BOTTOM_CENTER);
        StackPane.setMargin(boxBottom, new Insets(0, 0, 40, 0));

        getChildren().addAll(boxTop, boxBottom);
        UtilDispose.TEMP.attachChildDisposeListener(boxTop);
        UtilDispose.TEMP.attachChildDisposeListener(boxBottom);

        setVisible(false);
        setManaged(false);
    }

    public void addExcludedCard(CardIndex cardIndex, LogEvent sourceLogEvent){
        // The side is decided by the original owner looked up from the card id, compared with the
        // local player's role.
        boolean isTop = CardIndex.getOriginalOwner(cardIndex.getId()) != Game.getCurrentGame().getPlayerRole();
        ExcludedCardsBox box = isTop ? boxTop : boxBottom;
        box.addCardImage(cardIndex.getImageSet(), sourceLogEvent);

        setVisible(true);
        setManaged(true);
    }

    private static class ExcludedCardsBox extends VBox implements Disposable{

        /**
         * Decides at which end new thumbnails go, so the icon stays at the outer edge of each
         * column and the newest card sits farthest from it.
         */
        private final boolean isTop;

        public ExcludedCardsBox(boolean isTop){
            this.isTop = isTop;

            setVisible(false);
            setManaged(false);
            setAlignment(Pos.CENTER);
            setSpacing(5);

            ImageView icon = new ImageView(ImageCache.INSTANCE.getImage(ImageCache.getBorderIconTexturePath(TargetFilter.TargetHint.EXCLUDE)));
            icon.setFitWidth(24);
            icon.setFitHeight(24);
            icon.setBlendMode(BlendMode.SCREEN);
            getChildren().add(icon);
            // Max height starts at the icon's 24 pixels and grows with each card, so the column
            // never stretches beyond its content.
            setMaxHeight(24);
        }

        public void addCardImage(String imageSet, LogEvent sourceLogEvent){
            // A null image set adds nothing and leaves the column's visibility unchanged.
            if(imageSet == null){
                return;
            }

            ImageView image = new ImageView(ImageCache.INSTANCE.getCardImage(imageSet));
            image.setFitWidth(21);
            image.setFitHeight(29);
            // Upright cards add their 29 fit height plus 5 spacing; horizontal cards are turned 90
            // degrees and add their 21 fit width plus 5 instead. Example: icon, one upright and
            // one horizontal card give 24 + 34 + 26 = 84.
            if(!CardConst.CardType.isCardInHorizontalOrientation(CardLoader.getCardByImageSet(imageSet).getType())){
                setMaxHeight(getMaxHeight() + image.getFitHeight() + 5);
            }else{
                image.setRotate(90);
                setMaxHeight(getMaxHeight() + image.getFitWidth() + 5);
            }

            image.setCursor(Cursor.HAND);
            image.setOnMouseEntered(event -> UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(imageSet));
            image.setOnMouseClicked(event -> UI.getTabGame().getFieldSceneOverlay().getGameLog().scrollTo(sourceLogEvent));

            if(isTop){
                getChildren().add(image);
            }else{
                getChildren().addFirst(image);
            }

            setVisible(true);
            setManaged(true);
        }

        @Override
        public void dispose(){
            // The icon is an ImageView too, so its image is cleared as well; dropping the handlers
            // releases the lambdas that hold the image set and log event.
            for(Node node : getChildren()){
                if(node instanceof ImageView imageView){
                    imageView.setImage(null);
                    node.setOnMouseEntered(null);
                    node.setOnMouseClicked(null);
                }
            }
        }
    }
}

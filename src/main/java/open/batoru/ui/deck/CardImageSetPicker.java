/*
 * Shows a card's image sets as a horizontally scrolling strip of card pictures in a small window
 * and reports the choice to an OnResultPickedHandler. The constructor builds the strip from the
 * given set names and skips sets whose mask type is DUPLICATE or CRAFT. A primary click on a card
 * passes its set name to the handler. The close button passes null, so handlers must treat null as
 * "nothing picked." dispose removes the handlers and filters and then clears the children.
 */
package open.batoru.ui.deck;

import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.ImageCache;
import open.batoru.core.Disposable;
import open.batoru.data.CardDataImageSet.MaskType;
import open.batoru.data.CardLoader;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UtilDispose;

public class CardImageSetPicker extends StackPane implements Disposable {
	
	private final HBox content = new HBox();
	private final ScrollPane scroll;
	private final Button buttonClose;
	private EventHandler<ScrollEvent> eventFilterScroll;
	private OnResultPickedHandler handler;
	
	public CardImageSetPicker(List<String> imageSets, OnResultPickedHandler handler) {
		this.handler = handler;
		
		setAlignment(Pos.BOTTOM_CENTER);
		getStyleClass().add("ui_deck_panel_window_art_header");
		
		// The window is 20 px taller than the scroll area. With bottom-center alignment this
		// leaves a strip at the top for the close button.
		double width = 677.5, height = 225.0;
		setMinSize(width, height + 20);
		setMaxSize(getMinWidth(), getMinHeight());

		scroll = new ScrollPane(content);
		scroll.setMaxSize(width, height);
		scroll.setVbarPolicy(ScrollBarPolicy.NEVER);
		
		// Turns vertical wheel movement into horizontal scrolling because the vertical bar is off.
		// Hvalue moves by deltaY divided by the content width, so a delta of 40 over 1350 px of
		// content shifts it by about 0.03 of the range.
		eventFilterScroll = e -> {
			if(e.getDeltaY() != 0) {
				scroll.setHvalue(scroll.getHvalue() - e.getDeltaY() / content.getWidth());
			}
		};
		scroll.addEventFilter(ScrollEvent.SCROLL, eventFilterScroll);
		getChildren().add(scroll);
		
		for(String imageSet : imageSets) {
			addCard(imageSet);
		}
		
		buttonClose = new Button("✖");
		// As a cancel button it also fires on the Escape key.
		buttonClose.setCancelButton(true);
		buttonClose.setFont(Font.font(10.0));
		buttonClose.getStyleClass().add("ui_deck_panel_window_art_button");
		StackPane.setAlignment(buttonClose, Pos.TOP_RIGHT);
		// The 16 px bottom margin keeps the button in the strip above the scroll area.
		StackPane.setMargin(buttonClose, new Insets(0, 0, 16, 0));
		getChildren().add(buttonClose);
		buttonClose.setOnAction(e -> handler.handle(null));
	}
	
	private void addCard(String imageSet) {
		MaskType maskType = CardLoader.getImageSetMaskType(imageSet);
		// These mask types get no tile at all.
		if(maskType == MaskType.DUPLICATE || maskType == MaskType.CRAFT) {
			return;
		}
		
		VBox cardContainer = new VBox();
		cardContainer.setPadding(new Insets(10));
		cardContainer.setAlignment(Pos.CENTER);
		cardContainer.setSpacing(10.0);
		
		ImageView cardImage = new ImageView(ImageCache.INSTANCE.getCardImage(imageSet));
		cardImage.setFitWidth(125);
		cardImage.setFitHeight(175);
		// The clip matches the 125x175 fit size and rounds the picture's corners.
		Rectangle clip = new Rectangle(125, 175);
		clip.setArcWidth(15.0); clip.setArcHeight(15.0);
		cardImage.setClip(clip);
		
		String imageSetText;
		if(maskType != MaskType.DOUBLE_FACED_UR) {
			cardContainer.getChildren().add(cardImage);
			imageSetText = imageSet;
		}
		else {
			StackPane imageContainer = new StackPane();
			Text textUR = new Text("UR");
			textUR.getStyleClass().add("ui_deck_panel_text_red");
			textUR.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 48));
			imageContainer.getChildren().addAll(cardImage, textUR);
			
			cardContainer.getChildren().add(imageContainer);
			imageSetText = imageSet.substring(1);
		}
		
		Text cardText = new Text(imageSetText);
		cardText.getStyleClass().add("ui_deck_panel_window_art_text");
		cardContainer.getChildren().add(cardText);
		
		cardContainer.setOnMouseEntered(e -> {
			cardContainer.setCursor(Cursor.HAND);
			cardContainer.getStyleClass().add("ui_deck_panel_window_art_highlight");
			// Hovering also shows this set in the deck tab's card preview.
			UI.getTabDeck().getCardPreview().update(imageSet);
		});
		
		cardContainer.setOnMouseExited(e -> {
			cardContainer.setCursor(Cursor.DEFAULT);
			cardContainer.getStyleClass().remove("ui_deck_panel_window_art_highlight");
		});
		
		cardContainer.setOnMouseClicked(e -> {
			if(e.getButton() != MouseButton.PRIMARY) {
				return;
			}
			
			handler.handle(imageSet);
		});
		
		// Registers cleanup for this tile with UtilDispose.PERM. The cleanup releases the image
		// and the three mouse handlers.
		UtilDispose.PERM.setOnDisposed(cardContainer, () -> {
			cardImage.setImage(null);
			cardContainer.setOnMouseEntered(null);
			cardContainer.setOnMouseExited(null);
			cardContainer.setOnMouseClicked(null);
		});
		
		content.getChildren().add(cardContainer);
	}
	
	@Override
	public void dispose() {
		buttonClose.setOnAction(null);
		scroll.removeEventFilter(ScrollEvent.SCROLL, eventFilterScroll);
		eventFilterScroll = null;
		handler = null;
		
		// The clear is bracketed by attaching and detaching the child dispose listener from
		// UtilDispose.PERM, so only this clear runs under it.
		UtilDispose.PERM.attachChildDisposeListener(this);
		getChildren().clear();
		UtilDispose.PERM.detachChildDisposeListener(this);
	}
	
	/**
	 * Receives the picked set name, or null when the window is closed.
	 */
	@FunctionalInterface public static interface OnResultPickedHandler {public void handle(String imageSet);}
	
}

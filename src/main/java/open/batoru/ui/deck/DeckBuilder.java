/*
 * Keeps the deck tab's card panels in step with the current deck held in Settings. Each edit goes
 * to the Deck first through addCard or removeCard. The builder then creates or removes a
 * CardContainer and updates the card count and colors count bars. It refreshes the deck status and
 * re-runs every container's restrict icons update, because counts and restriction icons depend on
 * the whole deck. Main deck cards go into the MAIN node and all others into LRIG. While isDisabled
 * is set, clearing, adding, removing, image set changes and card clicks do nothing. The art and
 * duplicate buttons are shared and moved onto whichever card the mouse is over.
 */
package open.batoru.ui.deck;

import java.util.ArrayList;
import java.util.List;

import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.ImageCache;
import open.batoru.Settings;
import open.batoru.core.Deck;
import open.batoru.core.Disposable;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class DeckBuilder {
	/**
	 * When true, clearing, adding, removing, changing image sets and card clicks all return early;
	 * it is set only through setDeckBuildingEnabled.
	 */
	private boolean isDisabled;
	/**
	 * Holds one entry per card copy shown, in insertion order, so restrict icons can be refreshed
	 * on every card after any change.
	 */
	private final List<CardContainer> cardContainers = new ArrayList<>();
	/**
	 * Only one art button and one duplicate button exist for all containers, and a JavaFX node can
	 * have only one parent. Sharing works because hover adds them to the entered card and exit
	 * removes them again.
	 */
	private final Button buttonImageSet;
	private final Button buttonDuplicate;

	public DeckBuilder() {
		buttonImageSet = new Button("\uD83C\uDFA8"); // UI/Art Emoji
		buttonImageSet.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 18));
		buttonImageSet.setPadding(Insets.EMPTY);
		buttonImageSet.setPrefSize(30, 30);
		buttonImageSet.getStyleClass().add("ui_deck_panel_button_art");
		StackPane.setAlignment(buttonImageSet, Pos.TOP_LEFT);
		StackPane.setMargin(buttonImageSet, new Insets(5));

		buttonDuplicate = new Button("\u2795"); // Duplicate Emoji
		buttonDuplicate.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 18));
		buttonDuplicate.setPadding(Insets.EMPTY);
		buttonDuplicate.setPrefSize(30, 30);
		buttonDuplicate.getStyleClass().add("ui_deck_panel_button_art");
		StackPane.setAlignment(buttonDuplicate, Pos.TOP_RIGHT);
		StackPane.setMargin(buttonDuplicate, new Insets(5));
	}

	/**
	 * Builds a container for every card in the current deck and appends each at the end of its
	 * deck node in deck list order. Status and restrict icons are then updated once for the whole
	 * deck, not per card. It neither checks isDisabled nor clears existing containers, so callers
	 * clear first, as reloadDeck does.
	 */
	public void initCards() {
		Deck currentDeck = Settings.INSTANCE.getCurrentDeck();
		List<String> deckList = currentDeck.getDeckList();
		for (String imageSet : deckList) {
			addNewCardToBuilder(imageSet); // Used to init cards, so we don't pass in the array id (we insert at the end).
		}
		UI.getTabDeck().updateDeckStatus();
		for (CardContainer cardContainer : cardContainers) {
			cardContainer.restrictIconsContainer.update();
		}
	}

	public void reloadDeck() {
		// an open image set picker holds a card of the replaced deck: close it, which enables deck building again
		if (isDisabled) UI.getTabDeck().setCardImageSetPicker(null);
		// clearAllCards returns early while disabled, so without closing the picker first the old
		// containers would stay and initCards would add the deck a second time.
		clearAllCards();
		initCards();
	}

	public void clearAllCards() {
		if (isDisabled) return;

		// The count bars are reset along with the containers because addNewCardToBuilder counts
		// each card again when the deck is rebuilt.
		UI.getTabDeck().getCardCountBar().clearAll();
		UI.getTabDeck().getColorsCountBar().clearAll();
		cardContainers.clear();
		UI.getTabDeck().getDeckContainerNode(Deck.DeckType.MAIN).getChildren().clear();
		UI.getTabDeck().getDeckContainerNode(Deck.DeckType.LRIG).getChildren().clear();
	}

	public void addNewCardToDeck(String imageSet) {
		if (isDisabled) return;

		// The id returned by the deck becomes the insertion position in the deck node. On -1 no
		// container is created, though the status and restrict icons are still refreshed.
		int arrayId = Settings.INSTANCE.getCurrentDeck().addCard(imageSet);
		if (arrayId != -1) {
			addNewCardToBuilder(imageSet, arrayId);
		}
		UI.getTabDeck().updateDeckStatus();
		for (CardContainer cardContainer : cardContainers) {
			cardContainer.restrictIconsContainer.update();
		}
	}

	private void removeCard(CardContainer cardContainer) {
		if (isDisabled || cardContainer == null || cardContainer.imageSet == null) return;

		// The deck is updated by image set name, while the view removes this exact container from
		// whichever MAIN or LRIG node it was placed in.
		Settings.INSTANCE.getCurrentDeck().removeCard(cardContainer.imageSet);
		((Pane) cardContainer.getParent()).getChildren().remove(cardContainer);
		UI.getTabDeck().getCardCountBar().removeCard(cardContainer.cardObject);
		// This mirrors addNewCardToBuilder, where only main deck cards were counted in the colors
		// bar.
		if (Deck.isMainDeckCard(cardContainer.cardObject)) {
			UI.getTabDeck().getColorsCountBar().removeCard(cardContainer.cardObject);
		}
		UI.getTabDeck().updateDeckStatus();
		// The container is dropped from the list before the loop so the detached panel is not
		// refreshed.
		cardContainers.remove(cardContainer);
		for (CardContainer cardContainerOther : cardContainers) {
			cardContainerOther.restrictIconsContainer.update();
		}
	}

	private void addNewCardToBuilder(String imageSet) {
		addNewCardToBuilder(imageSet, -1);
	}

	/**
	 * Counts the card, builds its container and inserts it into the MAIN or LRIG node. If arrayId
	 * is -1 or past the end, the card is appended. For example, with 5 children, id 2 inserts at
	 * index 2 and id 7 appends at index 5.
	 */
	private void addNewCardToBuilder(String imageSet, int arrayId) {
		Card cardObject = CardLoader.getCardByImageSet(imageSet);
		UI.getTabDeck().getCardCountBar().addCard(cardObject);
		if (Deck.isMainDeckCard(cardObject)) {
			UI.getTabDeck().getColorsCountBar().addCard(cardObject);
		}

		CardContainer cardContainer = new CardContainer(cardObject, imageSet);
		if (cardObject.getDoubleFacedCardPairObject() != null) {
			arrayId = -1; // Double-faced cards are always appended at the end.
		}
		cardContainers.add(cardContainer);
		Pane deckContainerNode = UI.getTabDeck().getDeckContainerNode(Deck.isMainDeckCard(cardObject) ? Deck.DeckType.MAIN : Deck.DeckType.LRIG);
		// The bound keeps the index within 0..size, which List.add(index, element) requires, or it
		// throws IndexOutOfBoundsException.
		deckContainerNode.getChildren().add(arrayId != -1 && arrayId < deckContainerNode.getChildren().size() ? arrayId : deckContainerNode.getChildren().size(), cardContainer);
	}

	/**
	 * Opens a picker over the card's image sets. Picking a different set replaces the card by
	 * removing this container and adding the picked set as a new card. Picking the same set or
	 * null only closes the picker.
	 */
	private void changeCardImageSet(DeckBuilder.CardContainer cardContainer) {
		if (isDisabled) return;

		// Open Card Image Set Picker dialog and implement the callback.
		final CardImageSetPicker picker = new CardImageSetPicker(cardContainer.cardObject.getImageSets().getDataArray(), (String imageSetPicked) -> {
			// If the open picker had disabled deck building, closing it here enables it again,
			// which removeCard and addNewCardToDeck need in order to run.
			UI.getTabDeck().setCardImageSetPicker(null);
			// equals is called on the container's own image set, so a null pick passes this test
			// and is then skipped below.
			if (cardContainer.imageSet.equals(imageSetPicked)) {
				return;
			}
			if (imageSetPicked != null) {
				removeCard(cardContainer);
				addNewCardToDeck(imageSetPicked);
			}
		});
		UI.getTabDeck().setCardImageSetPicker(picker);
	}

	public void setDeckBuildingEnabled(boolean isEnabled) {
		// The load, save and clear buttons are disabled here, while card clicks and hovers check
		// the flag themselves.
		isDisabled = !isEnabled;
		UI.getTabDeck().getButtonLoad().setDisable(isDisabled);
		UI.getTabDeck().getButtonSave().setDisable(isDisabled);
		UI.getTabDeck().getButtonClear().setDisable(isDisabled);
	}

	public boolean isDeckBuildingDisabled() {
		return isDisabled;
	}

	/**
	 * The panel for one card copy: a 100x140 image with rounded corners, an optional pair face,
	 * guard and life burst icons, and restrict icons at the top right. Its mouse handlers edit the
	 * deck through the outer builder.
	 */
	private class CardContainer extends StackPane implements Disposable {
		private final Card cardObject;
		private final String imageSet;
		private final StackPane cardImageContainer = new StackPane();
		private final RestrictIconsContainer restrictIconsContainer;
		private final ImageView cardImage;
		private ImageView cardImage2; // Pair face of a double-faced card, shown in the lower-right triangle.

		public CardContainer(Card cardObject, String imageSet) {
			this.cardObject = cardObject;
			this.imageSet = imageSet;
			getStyleClass().add("ui_deck_panel");
			setPadding(new Insets(5));
			cardImage = new ImageView(ImageCache.INSTANCE.getCardImage(imageSet));
			cardImage.setFitWidth(100);
			cardImage.setFitHeight(140);
			// The image is dimmed to 0.66 opacity when the game language is not "jp" and the card
			// has no translated name; otherwise it is fully opaque.
			cardImage.setOpacity(!Settings.INSTANCE.getGameLanguage().equals("jp")  && cardObject.getTranslatedName().isEmpty() ? 0.66 : 1.0);
			cardImageContainer.setMinSize(100, 140);
			cardImageContainer.setMaxSize(100, 140);
			cardImageContainer.getChildren().add(cardImage);
			getChildren().add(cardImageContainer);

			// The clip sits on the container, so the pair face, the separator line and the letters
			// added later are rounded too.
			Rectangle clip = new Rectangle(100, 140);
			clip.setArcWidth(11);
			clip.setArcHeight(11);
			cardImageContainer.setClip(clip);

			if (cardObject.getDoubleFacedCardPairObject() != null) {
				cardImage2 = new ImageView(ImageCache.INSTANCE.getCardImage(CardDataImageSet.getDoubleFacedPairImageSet(cardObject, imageSet)));
				cardImage2.setFitWidth(cardImage.getFitWidth());
				cardImage2.setFitHeight(cardImage.getFitHeight());
				// The points (100,0), (100,140) and (0,140) cover the lower-right half, leaving
				// the first image visible in the upper-left half.
				Polygon clipTriangle = new Polygon(100,0, 100,140, 0,140);
				cardImage2.setClip(clipTriangle);

				// Line to split both sides into triangles.
				Line lineClipSeparator = new Line(100, 0, 0, 140);
				lineClipSeparator.setStroke(Color.RED);
				// Setting the start X and end Y from the fit size, 100 and 140, makes the line run
				// from the top-right corner to the bottom-left corner, along the clip's edge.
				lineClipSeparator.setStartX(cardImage.getFitWidth());
				lineClipSeparator.setEndY(cardImage.getFitHeight());

				// Setup A/B text boxes positions.
				AnchorPane anchorSideText = new AnchorPane();
				anchorSideText.setMouseTransparent(true);
				// A front face labels the upper-left half A and the lower-right half B; a back
				// face swaps the letters.
				Text textA = new Text(cardObject.getCardFace() == CardConst.CardFace.FRONT ? "A" : "B");
				textA.getStyleClass().add("ui_deck_panel_text_red");
				textA.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 24));
				Text textB = new Text(cardObject.getCardFace() == CardConst.CardFace.FRONT ? "B" : "A");
				textB.getStyleClass().add("ui_deck_panel_text_red");
				textB.setFont(textA.getFont());
				anchorSideText.getChildren().addAll(textA, textB);
				AnchorPane.setTopAnchor(textA, 3.0);
				AnchorPane.setLeftAnchor(textA, 6.0);
				AnchorPane.setBottomAnchor(textB, 3.0);
				AnchorPane.setRightAnchor(textB, 6.0);

				// These are added after cardImage so they draw on top of it. The letters are mouse
				// transparent so hovering still reaches the images underneath.
				cardImageContainer.getChildren().addAll(cardImage2, lineClipSeparator, anchorSideText);
			}
			if (cardObject.canGuard()) {
				ImageView guardIcon = new ImageView(ImageCache.INSTANCE.getImageIcon("guard"));
				// The icons are mouse transparent so they do not take hover or clicks away from
				// the card.
				guardIcon.setMouseTransparent(true);
				getChildren().add(guardIcon);
			}
			if (cardObject.hasLifeBurst()) {
				ImageView lifeBurstIcon = new ImageView(ImageCache.INSTANCE.getImageIcon("lifeburst"));
				lifeBurstIcon.setMouseTransparent(true);
				getChildren().add(lifeBurstIcon);
			}

			// Restrict Icons Container
			restrictIconsContainer = new RestrictIconsContainer(imageSet);
			StackPane.setAlignment(restrictIconsContainer, Pos.TOP_RIGHT);
			this.getChildren().add(restrictIconsContainer);
			installMouseEvents();
		}

		private void installMouseEvents() {
			// Hovering highlights the panel and previews this card's image set. Holding Alt keeps
			// the current preview.
			cardImage.setOnMouseEntered(e -> {
				setCursor(Cursor.HAND);
				pseudoClassStateChanged(PseudoClass.getPseudoClass("highlight"), true);
				if (!e.isAltDown()) {
					UI.getTabDeck().getCardPreview().update(imageSet);
				}
			});
			if (cardImage2 != null) {
				// Entering the pair face previews the pair's image set instead of this card's.
				cardImage2.setOnMouseEntered(e -> {
					setCursor(Cursor.HAND);
					pseudoClassStateChanged(PseudoClass.getPseudoClass("highlight"), true);
					if (!e.isAltDown()) {
						UI.getTabDeck().getCardPreview().update(CardDataImageSet.getDoubleFacedPairImageSet(cardObject, imageSet));
					}
				});
			}
			cardImageContainer.setOnMouseEntered(e -> {
				// The art button appears only when there is more than one unique image set, and
				// the duplicate button only for main deck cards. Their actions are rebound on
				// every enter because the buttons are shared.
				if (cardObject.getImageSets().getUniqueImageSetsNum() > 1) {
					cardImageContainer.getChildren().add(buttonImageSet); // Show Card Art Button
					buttonImageSet.setOnAction(action -> changeCardImageSet(this));
				}
				if (Deck.isMainDeckCard(cardObject)) {
					cardImageContainer.getChildren().add(buttonDuplicate); // Show Card Duplicate Button
					buttonDuplicate.setOnAction(action -> addNewCardToDeck(imageSet));
				}
			});
			cardImageContainer.setOnMouseExited(e -> {
				// removeAll ignores any button that was not added.
				cardImageContainer.getChildren().removeAll(buttonImageSet, buttonDuplicate);
			});
			setOnMouseExited(e -> {
				setCursor(Cursor.DEFAULT);
				pseudoClassStateChanged(PseudoClass.getPseudoClass("highlight"), false);
			});
			// A left click removes this copy, and Control plus left click adds another copy of the
			// same image set. A right click opens the picker when there is more than one image
			// set. Other buttons are ignored.
			setOnMouseClicked(e -> {
				if (isDisabled) return;

				switch (e.getButton()) {
					case PRIMARY:
						// Control + Left Mouse: Quick duplicate card.
						if (e.isControlDown()) {
							addNewCardToDeck(imageSet);
						} else {
							removeCard(this);
						}
						break;
					case SECONDARY:
						if (cardObject.getImageSets().getUniqueImageSetsNum() > 1) {
							changeCardImageSet(this);
						}
						break;
				}
			});
		}

		@Override
		public void dispose() {
			// Clears the images and every handler installed by installMouseEvents.
			cardImage.setImage(null);
			cardImage.setOnMouseEntered(null);
			if (cardImage2 != null) {
				cardImage2.setImage(null);
				cardImage2.setOnMouseEntered(null);
			}
			cardImageContainer.setOnMouseEntered(null);
			cardImageContainer.setOnMouseExited(null);
			setOnMouseExited(null);
			setOnMouseClicked(null);
		}
	}
}

package open.batoru.catalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.Duration;

import open.batoru.ImageCache;
import open.batoru.Settings;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardConst.CardFace;
import open.batoru.data.CardConst.CardType;
import open.batoru.data.CardConst.PlayFormat;
import open.batoru.data.CardLoader;
import open.batoru.data.Cost;
import open.batoru.parsers.LanguageParser;
import open.batoru.parsers.RestrictedCardsParser;
import open.batoru.parsers.RestrictedCardsParser.RestrictType;
import open.batoru.parsers.UnreleasedCardsParser;
import open.batoru.ui.UI;
import open.batoru.ui.deck.CardImageSetPicker;

/**
 * Catalog UI displaying all existing card data from the card data storage.<br>
 * The catalog also holds a filter object used to search data based on the
 * user's preference.<br>
 * A sorting list is kept for the displayed cards and is sorted before being
 * shown in the listView.
 */
public final class CardCatalog extends StackPane implements Catalog
{
	private final Consumer<Integer> handlerCardsCount;
	private final ListView<Card> listView;
	private final Button buttonImageSet;
	private final Button buttonGrowLine;
	private SearchFilter filter;
	private List<Card> sortingList;
	private String imageSetBias;

	public CardCatalog(Consumer<Integer> handlerCardsCount)
	{
		this.handlerCardsCount = handlerCardsCount;
		listView = new ListView<>();
		imageSetBias = "";

		setPrefWidth(250.0);

		listView.getStyleClass().add("ui_deck_panel");
		listView.setFocusTraversable(false);
		listView.setSelectionModel(null); // No selection allowed
		// ListView recycles cells, so each cell builds one CatalogEntry and reuses it for
		// whichever card it is given next.
		listView.setCellFactory(view -> new ListCell<>()
		{
			private final CatalogEntry entry;

			// Anonymous class initializer
			{
				getStyleClass().add("ui_deck_panel");
				setPadding(CatalogEntry.INSETS_ENTRY);
				setFocusTraversable(false);

				entry = new CatalogEntry();
			}

			@Override
			public void updateItem(Card item, boolean empty)
			{
				super.updateItem(item, empty);

				// Empty cells must drop the graphic, the hover handlers and the highlight state,
				// or a recycled cell would keep showing the previous card's look.
				if (!empty && item != null)
				{
					setGraphic(entry);
					entry.setCard(item);

					setOnMouseEntered(e -> pseudoClassStateChanged(PseudoClass.getPseudoClass("highlight"), true));
					setOnMouseExited(e -> pseudoClassStateChanged(PseudoClass.getPseudoClass("highlight"), false));
				}
				else
				{
					setGraphic(null);

					setOnMouseEntered(null);
					setOnMouseExited(null);
					pseudoClassStateChanged(PseudoClass.getPseudoClass("highlight"), false);
				}
			}
		});

		// UI on hovering over card image

		buttonImageSet = new Button("\uD83C\uDFA8");
		buttonImageSet.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 18.0));
		buttonImageSet.setPadding(Insets.EMPTY);
		buttonImageSet.setPrefSize(30.0, 30.0);
		buttonImageSet.getStyleClass().add("ui_deck_panel_button_art");
		StackPane.setAlignment(buttonImageSet, Pos.TOP_LEFT);

		buttonGrowLine = new Button("\uD83D\uDD22");
		buttonGrowLine.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 18.0));
		buttonGrowLine.setPadding(Insets.EMPTY);
		buttonGrowLine.setPrefSize(30.0, 30.0);
		buttonGrowLine.getStyleClass().add("ui_deck_panel_button_art");
		StackPane.setAlignment(buttonGrowLine, Pos.BOTTOM_LEFT);

		// Add components and set default sorting list

		getChildren().add(listView);

		// Fills the list at construction, so the catalog shows every card before any search runs.
		resetSortingList();
	}

	/**
	 * Update the filter object with the given filter.
	 *
	 * @param filter - Latest filter instance
	 */
	public void setSearchFilter(SearchFilter filter)
	{
		this.filter = filter;
	}

	/**
	 * Return the filter object used to search data.
	 */
	public SearchFilter getSearchFilter()
	{
		return filter;
	}

	@Override
	public void resetSortingList()
	{
		// Read the original card data list directly
		sortingList = new ArrayList<>(CardLoader.getDataCardObjects());

		// No bias: random order of unique cards
		if (imageSetBias.isEmpty())
			CardSorter.sortByUniqueRandom(sortingList);
		else // Sort cards containing the same bias to the top of the list
			CardSorter.sortByImageSet(imageSetBias, sortingList);

		listView.getItems().setAll(sortingList);
	}

	@Override
	public void updateSortingList(List<Card> list)
	{
		// The given list is kept by reference and sorted in place, so the caller's list is
		// reordered too.
		sortingList = list;

		// No bias: sort by name
		if (imageSetBias.isEmpty())
			CardSorter.sortByName(sortingList);
		else // Sort cards containing the same bias to the top of the list
			CardSorter.sortByImageSet(imageSetBias, sortingList);

		listView.getItems().setAll(sortingList);
	}

	@Override
	public void resetCatalogScroll()
	{
		listView.scrollTo(0);
	}

	@Override
	public void updateCardsCountMessage(int cardsCount)
	{
		handlerCardsCount.accept(cardsCount);
	}

	@Override
	public List<Card> getSortingList()
	{
		return sortingList;
	}

	@Override
	public void setImageSetBias(String imageSetPrefix)
	{
		// Takes effect only at the next reset or update of the sorting list. Cells already showing
		// a card keep their image set until setCard receives a different card.
		this.imageSetBias = imageSetPrefix;
	}

	/**
	 * Catalog cell displaying a card's image, legality icons and data.
	 */
	private class CatalogEntry extends GridPane
	{
		private static final Insets INSETS_ENTRY = new Insets(5.0);

		private Card cardObject;
		private String displayImageSet;

		private final StackPane containerDoubleFaceSeparator;
		private final Text textFace;
		private final Text textName;
		private final Text textType;
		private final Text textColor;
		private final Text textLRIGType;
		private final Text textSIGNIClassAndCoins;
		private final Text textPowerAndLimit;
		private final Text textLevelAndCost;
		private final ImageView imageCard;
		private final ImageView iconRestrictUnreleased;
		private final ImageView iconRestrictGeneric;
		private final ImageView iconRestrictSimultaneous;
		private final Tooltip tooltipRestrictUnreleased;
		private final Tooltip tooltipRestrictGeneric;
		private final Tooltip tooltipRestrictSimultaneous;
		private final Map<PlayFormat, ImageView> mapPlayFormatIcons;

		public CatalogEntry()
		{
			containerDoubleFaceSeparator = new StackPane();
			textFace = new Text();
			textName = new Text();
			textType = new Text();
			textColor = new Text();
			textLRIGType = new Text();
			textSIGNIClassAndCoins = new Text();
			textPowerAndLimit = new Text();
			textLevelAndCost = new Text();
			imageCard = new ImageView();
			iconRestrictUnreleased = new ImageView(ImageCache.INSTANCE.getImageIcon("restrict/unreleased"));
			iconRestrictGeneric = new ImageView();
			iconRestrictSimultaneous = new ImageView(ImageCache.INSTANCE.getImageIcon("restrict/simultaneous"));
			tooltipRestrictUnreleased = new Tooltip();
			tooltipRestrictGeneric = new Tooltip();
			tooltipRestrictSimultaneous = new Tooltip();
			mapPlayFormatIcons = new HashMap<>();

			setHgap(5.0);
			setVgap(5.0);
			setCursor(Cursor.HAND);

			// Displays the card image and legality icons

			final StackPane imageContainer = new StackPane();

			// The 63 x 87 image size is repeated in the clip and in the double-face separator
			// line. Change all three together.
			imageCard.setFitWidth(63.0);
			imageCard.setFitHeight(87.0);

			final Rectangle clip = new Rectangle(63.0, 87.0);
			clip.setArcWidth(9.0);
			clip.setArcHeight(9.0);

			imageCard.setClip(clip);

			final Group groupIconsRestrict = new Group();
			final VBox containerIconsRestrict = new VBox();

			iconRestrictUnreleased.setVisible(false);
			iconRestrictUnreleased.setManaged(false);

			tooltipRestrictUnreleased.setShowDelay(Duration.ZERO);
			Tooltip.install(iconRestrictUnreleased, tooltipRestrictUnreleased);

			iconRestrictGeneric.setVisible(false);
			iconRestrictGeneric.setManaged(false);

			tooltipRestrictGeneric.setShowDelay(Duration.ZERO);
			Tooltip.install(iconRestrictGeneric, tooltipRestrictGeneric);

			iconRestrictSimultaneous.setVisible(false);
			iconRestrictSimultaneous.setManaged(false);

			tooltipRestrictSimultaneous.setShowDelay(Duration.ZERO);
			Tooltip.install(iconRestrictSimultaneous, tooltipRestrictSimultaneous);

			containerIconsRestrict.getChildren().addAll(iconRestrictUnreleased, iconRestrictGeneric, iconRestrictSimultaneous);
			StackPane.setAlignment(groupIconsRestrict, Pos.TOP_LEFT);
			groupIconsRestrict.getChildren().add(containerIconsRestrict);

			final Group groupIconsFormat = new Group();
			final VBox containerIconsFormat = new VBox();

			for (final PlayFormat playFormat : PlayFormat.values())
			{
				// Skip these formats
				if (playFormat == PlayFormat.ALLSTAR || playFormat == PlayFormat.KEY_CLASSIC)
					continue;

				final ImageView iconPlayFormat = new ImageView(ImageCache.INSTANCE.getImageIcon(ImageCache.getPlayFormatIconPath(playFormat)));

				// Inserted at the front, so the last format in enum order ends up at the top of
				// the column.
				containerIconsFormat.getChildren().addFirst(iconPlayFormat);

				iconPlayFormat.setVisible(false);
				// Hidden and unmanaged until setCard, so formats the card doesn't allow take no
				// space in the VBox.
				iconPlayFormat.setManaged(false);

				mapPlayFormatIcons.put(playFormat, iconPlayFormat);
			}

			StackPane.setAlignment(groupIconsFormat, Pos.BOTTOM_RIGHT);
			groupIconsFormat.getChildren().add(containerIconsFormat);

			// Displays the card data

			StackPane.setMargin(textFace, new Insets(3.0, 6.0, 3.0, 6.0));
			textFace.getStyleClass().add("ui_deck_panel_text_red");
			textFace.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 24.0));

			// Diagonal from the top-right to the bottom-left corner of the 63 x 87 image,
			// splitting the A and B labels.
			final Line faceSeparator = new Line(63.0, 0.0, 0.0, 87.0);
			faceSeparator.setStroke(Color.RED);
			faceSeparator.getStrokeDashArray().add(8.0); // Dashed separator line

			containerDoubleFaceSeparator.getChildren().addAll(textFace, faceSeparator);
			containerDoubleFaceSeparator.setVisible(false);

			imageContainer.getChildren().addAll(imageCard, groupIconsRestrict, groupIconsFormat, containerDoubleFaceSeparator);
			add(imageContainer, 0, 0, 1, 4);
			add(textName, 1, 0, 4, 1);
			add(textType, 1, 1);
			add(textLevelAndCost, 1, 2);
			add(textPowerAndLimit, 1, 3);
			add(textColor, 2, 1);
			add(textSIGNIClassAndCoins, 2, 2);
			add(textLRIGType, 2, 3);

			// The handlers are installed once, but they read cardObject and displayImageSet when
			// they fire, so they always act on the card currently set.
			setOnMouseEntered(e ->
			{
				// Show card preview on hovering over, unless ALT key is down
				if (!e.isAltDown())
					UI.getTabDeck().getCardPreview().update(displayImageSet);

				// Card image set selector
				if (cardObject.getImageSets().getUniqueImageSetsNum() > 1)
				{
					imageContainer.getChildren().add(buttonImageSet);

					// The action is replaced on every hover so it binds to this entry's card
					// rather than to the last entry hovered.
					buttonImageSet.setOnAction(action ->
					{
						// Do nothing if deck building disabled
						if (UI.getTabDeck().getDeckBuilder().isDeckBuildingDisabled())
							return;

						final CardImageSetPicker picker = new CardImageSetPicker(cardObject.getImageSets().getDataArray(), imageSetPicked ->
						{
							// Remove the picker UI from display
							UI.getTabDeck().setCardImageSetPicker(null);

							// Add the card to the deck as usual
							if (imageSetPicked != null)
								UI.getTabDeck().getDeckBuilder().addNewCardToDeck(imageSetPicked);
						});

						UI.getTabDeck().setCardImageSetPicker(picker);
					});
				}

				// Select & add all cards for LRIG growth line columns
				if (cardObject.getLevel() >= 1 && CardConst.CardType.isLRIG(cardObject.getType()))
				{
					imageContainer.getChildren().add(buttonGrowLine);

					buttonGrowLine.setOnAction(event ->
					{
						// Do nothing if deck building disabled
						if (UI.getTabDeck().getDeckBuilder().isDeckBuildingDisabled())
							return;

						// Set prefix of the displayed image set is preferred for the lower levels
						final String cardSet = displayImageSet.substring(0, displayImageSet.lastIndexOf("-"));
						// A null format places no format constraint on the candidates.
						final PlayFormat playFormat = filter.getFilterFormat();
						final var cacheImageSets = new ArrayList<List<String>>();

						// Cards from same growth line starting from level 0
						for (int level = 0; level < cardObject.getLevel(); ++level)
						{
							final int refLevel = level;
							final List<Card> cards = CardLoader.getDataCardObjects().stream()
									// Same LRIG type & color & supports play format
									.filter(c -> c.getLRIGType().matches(cardObject.getLRIGType()) && c.getColor().getPrimaryValue() == cardObject.getColor().getPrimaryValue() && (playFormat == null || c.isAllowedInPlayFormat(playFormat)))
									// Same level LRIG
									.filter(c -> (refLevel == 0 && c.getLevel() == 0 && c.getType() == CardConst.CardType.LRIG && c.getName().contains(cardObject.getLRIGType().getPrimaryValue().label)) || (c.getLevel() == refLevel && c.getType() == cardObject.getType()))
									.toList();

							// Only process if there are cards of the current level in the line
							if (cards.isEmpty())
								continue;

							final List<String> imageSets = cards.stream().flatMap(c -> c.getImageSets().getDataArray().stream()).toList();

							// Multiple image sets with card descriptions above level 0
							// are collected to be picked by the user later
							if (level != 0 && imageSets.size() != 1 && !cards.stream().allMatch(c -> c.getDescription().isEmpty()))
							{
								cacheImageSets.add(imageSets);
								continue;
							}

							// Prefer an image set from the displayed set, otherwise take the first one
							final String foundImageSet = imageSets.stream().filter(imageSet -> imageSet.startsWith(cardSet)).findFirst().orElse(imageSets.getFirst());

							UI.getTabDeck().getDeckBuilder().addNewCardToDeck(foundImageSet);
						}

						// Add the hovered card itself
						UI.getTabDeck().getDeckBuilder().addNewCardToDeck(displayImageSet);

						// Prompt each card requiring an image set pick
						if (!cacheImageSets.isEmpty())
							recursivePick(cacheImageSets, cacheImageSets.size() - 1);
					});
				}
			});

			setOnMouseExited(e ->
			{
				// Remove the buttons as they are available only in the hovered cell
				imageContainer.getChildren().removeAll(buttonImageSet, buttonGrowLine);
			});

			// Add the card to current list once clicked
			setOnMouseClicked(e ->
			{
				// Only a primary click adds the card, so other buttons can be used on the cell
				// without changing the deck.
				if (e.getButton() != MouseButton.PRIMARY)
					return;

				UI.getTabDeck().getDeckBuilder().addNewCardToDeck(displayImageSet);
			});
		}

		/**
		 * Set the card reference presented in the entry. Missing data will not be
		 * displayed.<br>
		 * Ignore the setting if the new card is the same as before. Displayed data
		 * should already be correct.
		 *
		 * @param cardObject - Card reference to be displayed
		 */
		public void setCard(Card cardObject)
		{
			// No update needed for same objects
			if (this.cardObject == cardObject)
				return;

			this.cardObject = cardObject;
			this.displayImageSet = cardObject.getImageSets().getImageSetByPrefixBias(imageSetBias);

			imageCard.setImage(ImageCache.INSTANCE.getCardImage(displayImageSet));

			// Translated text not available, card image opacity is lowered
			imageCard.setOpacity(!Settings.INSTANCE.getGameLanguage().equals("jp") && cardObject.getTranslatedName().isEmpty() ? 0.66 : 1.0);

			// Display the appropriate icons for play formats + unreleased & restrictions

			mapPlayFormatIcons.forEach((playFormat, icon) ->
			{
				icon.setVisible(cardObject.isAllowedInPlayFormat(playFormat));
				icon.setManaged(icon.isVisible());
			});

			// A non-null release date is what marks the card as unreleased here.
			if (cardObject.getReleaseDate() != null)
			{
				iconRestrictUnreleased.setVisible(true);
				iconRestrictUnreleased.setManaged(true);
				tooltipRestrictUnreleased.setText(UnreleasedCardsParser.formatUnreleasedTooltipText(cardObject));
			}
			else
			{
				iconRestrictUnreleased.setVisible(false);
				iconRestrictUnreleased.setManaged(false);
			}

			// The generic icon's image changes with the restriction kind, so it is set here rather
			// than at construction.
			if (cardObject.getBanlistRestriction() != RestrictType.NONE)
			{
				iconRestrictGeneric.setImage(ImageCache.INSTANCE.getImageIcon(ImageCache.getRestrictIconPath(cardObject.getBanlistRestriction())));
				iconRestrictGeneric.setVisible(true);
				iconRestrictGeneric.setManaged(true);
				tooltipRestrictGeneric.setText(RestrictedCardsParser.formatRestrictTooltipText(cardObject.getBanlistRestriction()));
			}
			else
			{
				iconRestrictGeneric.setVisible(false);
				iconRestrictGeneric.setManaged(false);
			}

			if (cardObject.getBanlistSimultaneousNum() != 0)
			{
				iconRestrictSimultaneous.setVisible(true);
				iconRestrictSimultaneous.setManaged(true);
				tooltipRestrictSimultaneous.setText(RestrictedCardsParser.formatSimultaneousRestrictTooltipText(cardObject));
			}
			else
			{
				iconRestrictSimultaneous.setVisible(false);
				iconRestrictSimultaneous.setManaged(false);
			}

			if (cardObject.getDoubleFacedCardPairObject() != null)
			{
				if (cardObject.getCardFace() == CardFace.FRONT)
				{
					textFace.setText("A");
					StackPane.setAlignment(textFace, Pos.TOP_LEFT);
				}
				else
				{
					textFace.setText("B");
					StackPane.setAlignment(textFace, Pos.BOTTOM_RIGHT);
				}

				containerDoubleFaceSeparator.setVisible(true);
				containerDoubleFaceSeparator.setManaged(true);
			}
			else
			{
				containerDoubleFaceSeparator.setVisible(false);
				containerDoubleFaceSeparator.setManaged(false);
			}

			textName.setText(cardObject.getName());
			// Required because entries are reused: a level 0 LRIG shown earlier would otherwise
			// leave its bold font on the next name.
			textName.setFont(null); // Clear the bold font set for level 0 LRIG if any

			final CardType cardType = cardObject.getType();

			textType.setText(cardType.label);
			textColor.setText(UtilCardDataFormatter.formatColor(cardObject.getColor()));

			// Arts/Spell/Key/Piece areas - Cost display
			if (cardType == CardType.ARTS || cardType == CardType.SPELL || cardType == CardType.KEY || cardType == CardType.PIECE)
			{
				textLevelAndCost.setText(UtilCardDataFormatter.formatCost(Cost.getOriginalCostAsNumber(cardObject)));
				// Fields that don't apply are set to null so text from a previously shown card
				// doesn't remain.
				textPowerAndLimit.setText(null);
				textSIGNIClassAndCoins.setText(null);
				textLRIGType.setText(UtilCardDataFormatter.formatLRIGType(cardObject.getLRIGType(), true));
			}
			// ASSIST, LRIG - Level display
			else if (cardType == CardType.LRIG || cardType == CardType.LRIG_ASSIST)
			{
				textLevelAndCost.setText(UtilCardDataFormatter.formatLevel(cardObject.getLevel()));
				textPowerAndLimit.setText(UtilCardDataFormatter.formatLimit(cardObject.getLimit(), cardType == CardType.LRIG_ASSIST));

				// Level 0 LRIG name in bold
				if (cardObject.getLevel() == 0)
					textName.setFont(Font.font(null, FontWeight.BOLD, -1.0));

				textSIGNIClassAndCoins.setText((cardObject.getCoins() > 0) ? UtilCardDataFormatter.formatCoins(cardObject.getCoins()) : null);
				textLRIGType.setText(UtilCardDataFormatter.formatLRIGType(cardObject.getLRIGType(), false));
			}
			else if (cardType != CardType.TOKEN)
			{
				textLevelAndCost.setText(UtilCardDataFormatter.formatLevel(cardObject.getLevel()));
				textPowerAndLimit.setText(UtilCardDataFormatter.formatPower(cardObject.getPower()));
				textSIGNIClassAndCoins.setText(UtilCardDataFormatter.formatSIGNIClass(cardObject.getSIGNIClass()));
				textLRIGType.setText(UtilCardDataFormatter.formatLRIGType(cardObject.getLRIGType(), true));
			}
			// Token area - Clear all
			else
			{
				textColor.setText(null);
				textLevelAndCost.setText(null);
				textPowerAndLimit.setText(null);
				textSIGNIClassAndCoins.setText(null);
				textLRIGType.setText(null);
			}
		}

		/**
		 * Prompt the user to pick an image set for each cached list, from the given
		 * index down to the first one, adding each picked card to the deck.
		 *
		 * @param cacheImageSets - All image sets grouped into separate lists
		 * @param current        - Current index for array position tracking
		 */
		private void recursivePick(List<List<String>> cacheImageSets, int current)
		{
			// Only one picker is shown at a time. The next one opens from this picker's callback
			// after it is closed, and a null pick still moves on to the next list.
			final CardImageSetPicker picker = new CardImageSetPicker(cacheImageSets.get(current), imageSetPicked ->
			{
				// Remove the picker UI from display
				UI.getTabDeck().setCardImageSetPicker(null);

				// Add the card to the deck as usual
				if (imageSetPicked != null)
					UI.getTabDeck().getDeckBuilder().addNewCardToDeck(imageSetPicked);

				// Continue with the previous list until the first one
				if (current > 0)
					recursivePick(cacheImageSets, current - 1);
			});

			UI.getTabDeck().setCardImageSetPicker(picker);
		}
	}
}

/*
 * Builds the deck-builder tab: a card preview on the left, deck buttons and filter controls on
 * top, the main and LRIG deck panes in the center and the card catalog on the right. Every filter
 * control's listener forwards its value to the catalog's SearchFilter, which is read from the
 * cardCatalog field only when a listener fires, so the catalog may be created after the filters
 * are built. Deck contents live in the current deck held by Settings.INSTANCE; updateDeckStatus
 * reads that deck and refreshes the counts, the status text, the status icon and the
 * compatible-format icons. Overlays such as the image set picker and the advanced filters picker
 * are stacked onto one shared container above the tab content.
 */
package open.batoru.ui.deck;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.ImageCache;
import open.batoru.Settings;
import open.batoru.catalog.CardCatalog;
import open.batoru.catalog.CardPreview;
import open.batoru.catalog.SearchFilter;
import open.batoru.core.Deck;
import open.batoru.data.CardConst;
import open.batoru.data.CardLoader;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;
import open.batoru.ui.UITab;
import open.batoru.ui.UtilDispose;

/** Handles the Deck builder. */
public class UITabDeck extends UITab
{
	/**
	 * Deck building logic whose cards are cleared along with the deck, and which is disabled while
	 * an image set picker overlay is shown.
	 */
	private final DeckBuilder builder;
	/**
	 * Stack root of the tab; overlay pickers are added to and removed from its children at
	 * runtime.
	 */
	private final StackPane deckContainer;
	private CardPreview cardPreview;
	private CardCatalog cardCatalog;
	/**
	 * Image set picker currently shown over the tab, or null when none is shown.
	 */
	private CardImageSetPicker picker;
	private CardCountBar countBar;
	private ColorsCountBar countBarColors;
	private FlowPane flowPaneMain, flowPaneLRIG;
	private TextField deckFileNameTextBox;
	private Button buttonLoad, buttonSave, buttonClear;
	/**
	 * Created lazily on the first press of the advanced filters button, so it stays null until
	 * then and every use checks for null.
	 */
	private AdvancedFiltersPicker pickerAdvancedFilters;
	/**
	 * Final and created in the constructor rather than in showFilterButtons, but it is only
	 * configured and placed in the grid there.
	 */
	private final TextField filterSearch;
	private ComboBox<String> filterType, filterColor, filterLRIGType, filterClass, filterSets, filterRestrict;
	private TextField filterLevel, filterPower;
	private CheckBox filterLifeBurst, filterGuard;
	private ComboBox<String> filterFormat;
	private HBox iconListCompatibleFormats;
	private ImageView iconDeckStatus;
	private Text messageDeckStatus, messageDeckInfo, messageCardsCount;

	public UITabDeck()
	{
		builder = new DeckBuilder();
		filterSearch = new TextField();
		deckContainer = new StackPane();
		// The order sets the layout: the preview, buttons, deck and catalog are each added to
		// their own tab position before the stack root is attached, and the catalog is built last,
		// after the filter listeners that use it.
		showCardPreview();
		showButtons();
		showDeck();
		showCatalog();
		addToTabRoot(deckContainer);
		// Registers the stack root with the permanent dispose helper so the same child listener
		// applies to the overlays added to it later.
		UtilDispose.PERM.attachChildDisposeListener(deckContainer);
		int lastSelectedFormat = Settings.INSTANCE.getLastSelectedDeckBuilderFormat();
		// Restores the format chosen in an earlier session; index 0 is skipped because selectFirst
		// already chose it. Selecting a different index fires the format listener, which applies
		// the format filter and stores the same index back in Settings.
		if (lastSelectedFormat > 0) filterFormat.getSelectionModel().select(lastSelectedFormat);
	}

	/** Shows the card preview module. */
	private void showCardPreview()
	{
		StackPane preview = new StackPane();
		preview.setPadding(new Insets(10));
		preview.setPrefWidth(250);
		preview.getStyleClass().add("ui_deck_panel");
		cardPreview = new CardPreview();
		preview.getChildren().add(cardPreview.getNode());
		addToTab(preview, UITab.Position.LEFT, new Insets(5));
	}

	/** Shows the deck and filter buttons. */
	private void showButtons()
	{
		BorderPane panel = new BorderPane();
		panel.setStyle("-fx-font-size: 8pt;");
		panel.setLeft(showDeckButtons());
		panel.setCenter(showFilterButtons());
		addToTab(panel, UITab.Position.TOP, new Insets(5, 5, 0, 5));
	}

	/** Shows the deck buttons and message status/info.
	 * @return The deck button panel with the status and info messages. */
	private VBox showDeckButtons()
	{
		VBox deckButtons = new VBox();
		deckButtons.setSpacing(10);
		deckButtons.getStyleClass().add("ui_deck_panel");

		HBox buttonBox = new HBox();
		buttonBox.setAlignment(Pos.CENTER_LEFT);
		buttonBox.setPadding(new Insets(5));
		buttonBox.setSpacing(5);

		Label labelDeck = new Label(LanguageParser.getString("UI_DECK_DISPLAY"));
		// Display-only field holding the current deck's source file name;
		// updateCurrentDeckFileName refreshes it after a load or save.
		deckFileNameTextBox = new TextField(Settings.INSTANCE.getCurrentDeck().getSourceFileName());
		deckFileNameTextBox.setPrefWidth(200);
		deckFileNameTextBox.setDisable(true);
		buttonLoad = new Button(LanguageParser.getString("UI_DECK_BUTTON_LOAD"));
		buttonLoad.setMinWidth(80);
		buttonLoad.setOnAction(e -> Settings.INSTANCE.loadDeckFile(Settings.DeckSource.EDIT));
		buttonSave = new Button(LanguageParser.getString("UI_DECK_BUTTON_SAVE"));
		buttonSave.setMinWidth(80);
		buttonSave.setOnAction(e -> Settings.INSTANCE.saveDeckFile());
		buttonClear = new Button(LanguageParser.getString("UI_DECK_BUTTON_CLEAR"));
		buttonClear.setMinWidth(80);
		// Clears the deck data first, then the cards held by the builder, then refreshes the
		// status, so the counts and messages show the empty deck.
		buttonClear.setOnAction(e ->
		{
			Settings.INSTANCE.getCurrentDeck().clearDeck();
			builder.clearAllCards();
			updateDeckStatus();
		});
		Button buttonSnapshot = new Button("\uD83D\uDCF7");
		// The button label is a symbol glyph, so a symbol font is loaded from the local fonts
		// folder to render it.
		buttonSnapshot.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 12.0));
		buttonSnapshot.setOnAction(e -> DeckSnapshot.saveSnapshot());
		buttonBox.getChildren().addAll(labelDeck, deckFileNameTextBox, buttonLoad, buttonSave, buttonClear, buttonSnapshot);
		
		HBox statusBox = new HBox();
		statusBox.setAlignment(Pos.CENTER_LEFT);
		statusBox.setPadding(new Insets(5));
		statusBox.setSpacing(5);
		iconDeckStatus = new ImageView();
		messageDeckStatus = new Text();
		messageDeckStatus.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
		// Starts with the green style; updateDeckStatus adds or removes the red style class over
		// it to match the validity of the deck.
		messageDeckStatus.getStyleClass().add("ui_deck_panel_text_green");
		statusBox.getChildren().addAll(iconDeckStatus, messageDeckStatus);

		// Row of play-format icons, rebuilt from scratch on every updateDeckStatus call.
		iconListCompatibleFormats = new HBox();
		iconListCompatibleFormats.setAlignment(Pos.CENTER_LEFT);
		iconListCompatibleFormats.setSpacing(5);
		statusBox.getChildren().add(iconListCompatibleFormats);
		
		HBox infoBox = new HBox();
		infoBox.setAlignment(Pos.CENTER_LEFT);
		infoBox.setPadding(new Insets(5));
		infoBox.setSpacing(5);
		messageDeckInfo = new Text();
		messageDeckInfo.setFont(Font.font(LanguageParser.getString("UI_FONT"), 12));
		// Wrapping keeps the two-line count summary from widening the top panel.
		messageDeckInfo.setWrappingWidth(360);
		infoBox.getChildren().add(messageDeckInfo);

		deckButtons.getChildren().addAll(buttonBox, statusBox, infoBox);

		return deckButtons;
	}

	/** Shows the filter buttons to modify the {@link CardCatalog}.
	 * <p> All filters are applied through the {@link SearchFilter} from {@link CardCatalog#getSearchFilter()}.
	 * @return The filter button panel. */
	private GridPane showFilterButtons()
	{
		GridPane grid = new GridPane();
		grid.setAlignment(Pos.CENTER_RIGHT);
		grid.setPadding(new Insets(5));
		grid.setHgap(5);
		grid.setVgap(5);
		grid.getStyleClass().add("ui_deck_panel");

		// Grid row 0: Type, Color, LRIG Type, Sets.
		// Grid row 1: Level, Power, Class, Restriction.
		// Grid row 2: Reset, Lifeburst, Guard, Format, cards count.
		// Grid row 3: Advanced filters, Search bar.
		
		Label labelType = new Label(LanguageParser.getString("UI_DECK_FILTER_TYPE"));
		filterType = new ComboBox<String>(OptionFilters.getTypeList());
		filterType.getSelectionModel().selectFirst();
		filterType.setPrefWidth(100);
		filterType.valueProperty().addListener((observable, oldValue, newValue) ->
		{
			// Enables or disables the dependent filters for the chosen type inside
			// applyFiltersInLockedState, because disabling a field fires its own disable listener,
			// which calls the search filter again. The type filter itself is applied after that.
			cardCatalog.getSearchFilter().applyFiltersInLockedState(filter -> toggleFiltersByCardType(CardConst.CardType.getTypeByLabel(newValue)));
			cardCatalog.getSearchFilter().filterType(CardConst.CardType.getTypeByLabel(newValue));
		});
		
		Label labelColor = new Label(LanguageParser.getString("UI_DECK_FILTER_COLOR"));
		HBox boxFilterColor = new HBox();
		VBox boxColor = new VBox();
		filterColor = new ComboBox<String>(OptionFilters.getColorList());
		filterColor.getSelectionModel().selectFirst();
		filterColor.setPrefWidth(90);
		filterColor.valueProperty().addListener((observable, oldValue, newValue) -> cardCatalog.getSearchFilter().filterColor(CardConst.CardColor.getColorByLabel(newValue)));
		
		ToggleButton buttonToggleColor2 = new ToggleButton("+");
		buttonToggleColor2.setMaxWidth(10);
		
		ComboBox<String> filterColor2 = new ComboBox<String>(OptionFilters.getColorList());
		// Removing the last option before selecting the first keeps the removed option out of the
		// second color choice.
		filterColor2.getItems().removeLast(); // The second color list leaves out the last option.
		filterColor2.getSelectionModel().selectFirst();
		filterColor2.setPrefWidth(90);
		filterColor2.valueProperty().addListener((observable, oldValue, newValue) -> cardCatalog.getSearchFilter().filterColor2(CardConst.CardColor.getColorByLabel(newValue)));
		// Binding both visible and managed to the toggle means the hidden second combo takes no
		// layout space in the box.
		filterColor2.visibleProperty().bind(buttonToggleColor2.selectedProperty());
		filterColor2.managedProperty().bind(buttonToggleColor2.selectedProperty());

		boxColor.getChildren().addAll(filterColor, filterColor2);
		buttonToggleColor2.setOnAction(e ->
		{
			boolean isSelected = buttonToggleColor2.isSelected();
			// When shown, the toggle button grows to twice the first combo's height so it spans
			// both stacked combos; a min height of 0 lets it shrink back.
			buttonToggleColor2.setMinHeight(isSelected ? filterColor.getHeight() * 2 : 0);
			// Resetting to the first option on hide fires the second color listener, so a hidden
			// combo passes the search filter the same value it started with.
			if (!isSelected) filterColor2.getSelectionModel().selectFirst();
		});

		boxFilterColor.getChildren().addAll(boxColor, buttonToggleColor2);

		Label labelTypeLRIG = new Label(LanguageParser.getString("UI_DECK_FILTER_LRIG"));
		filterLRIGType = new ComboBox<String>(OptionFilters.getLRIGTypeList());
		filterLRIGType.getSelectionModel().selectFirst();
		filterLRIGType.setPrefWidth(100);
		filterLRIGType.valueProperty().addListener((observable, oldValue, newValue) -> cardCatalog.getSearchFilter().filterLRIGType(CardConst.CardLRIGType.getLRIGTypeByLabel(newValue)));
		
		Label labelSets = new Label(LanguageParser.getString("UI_DECK_FILTER_SETS"));
		filterSets = new ComboBox<String>(OptionFilters.getSetsList());
		filterSets.getSelectionModel().selectFirst();
		filterSets.setPrefWidth(100);
		filterSets.valueProperty().addListener((observable, oldValue, newValue) -> cardCatalog.getSearchFilter().filterSets(OptionFilters.parseSetOptionFilter(newValue)));
		
		grid.add(labelType,    0, 0);
		grid.add(filterType,   1, 0);
		grid.add(labelColor,   2, 0);
		grid.add(boxFilterColor, 3, 0);
		grid.add(labelTypeLRIG,4, 0);
		grid.add(filterLRIGType,5,0);
		grid.add(labelSets,    6, 0);
		grid.add(filterSets,   7, 0);

		Label labelLevel = new Label(LanguageParser.getString("UI_DECK_FILTER_LEVEL"));
		filterLevel = new TextField();
		filterLevel.setPrefWidth(10);
		// The numeric formatter limits what can be typed; the typed text is parsed by
		// parseNumberOptionFilter on every change.
		filterLevel.setTextFormatter(OptionFilters.formatterNumerical());
		filterLevel.textProperty().addListener((observable, oldValue, newValue)    -> cardCatalog.getSearchFilter().filterLevel(OptionFilters.parseNumberOptionFilter(newValue)));
		// When the field is disabled, the filter gets an empty string, as for a cleared field.
		// When it is enabled again, the text still in the box is applied again, so typed input is
		// kept but ignored while disabled.
		filterLevel.disableProperty().addListener((observable, oldValue, newValue) -> cardCatalog.getSearchFilter().filterLevel(OptionFilters.parseNumberOptionFilter(newValue ? "" : filterLevel.getText())));
		
		Label labelPower = new Label(LanguageParser.getString("UI_DECK_FILTER_POWER"));
		filterPower = new TextField();
		// The prompt shows that the entered power is scaled by 1000.
		filterPower.setPromptText("×1000");
		filterPower.setTextFormatter(OptionFilters.formatterNumerical());
		filterPower.setPrefWidth(10);
		filterPower.textProperty().addListener((observable, oldValue, newValue)    -> cardCatalog.getSearchFilter().filterPower(OptionFilters.parseNumberOptionFilter(newValue)));
		filterPower.disableProperty().addListener((observable, oldValue, newValue) -> cardCatalog.getSearchFilter().filterPower(OptionFilters.parseNumberOptionFilter(newValue ? "" : filterPower.getText())));
		
		Label labelClass = new Label(LanguageParser.getString("UI_DECK_FILTER_CLASS"));
		filterClass = new ComboBox<String>(OptionFilters.getSIGNIClassList());
		filterClass.getSelectionModel().selectFirst();
		filterClass.setPrefWidth(100);
		filterClass.valueProperty().addListener((observable, oldValue, newValue) -> cardCatalog.getSearchFilter().filterClass(CardConst.CardSIGNIClass.getSIGNIClassByLabel(newValue)));
		// While disabled, the class filter gets the first entry of the class list; when enabled
		// again, it gets the combo's current selection.
		filterClass.disableProperty().addListener((observable, oldValue, newValue) -> cardCatalog.getSearchFilter().filterClass(CardConst.CardSIGNIClass.getSIGNIClassByLabel(newValue ? OptionFilters.getSIGNIClassList().getFirst() : filterClass.getSelectionModel().getSelectedItem())));

		Label labelRestrict = new Label(LanguageParser.getString("UI_DECK_FILTER_RESTRICT"));
		filterRestrict = new ComboBox<String>(OptionFilters.getRestrictList());
		filterRestrict.getSelectionModel().selectFirst();
		filterRestrict.setPrefWidth(100);
		// One restriction label feeds two parsed values, a normal restriction and a special one,
		// in a single filterRestrict call.
		filterRestrict.valueProperty().addListener((observable, oldValue, newValue) -> cardCatalog.getSearchFilter().filterRestrict(OptionFilters.parseRestrictOptionFilter(newValue), OptionFilters.parseSpecialRestrictOptionFilter(newValue)));

		grid.add(labelLevel,    0, 1);
		grid.add(filterLevel,   1, 1);
		grid.add(labelPower,    2, 1);
		grid.add(filterPower,   3, 1);
		grid.add(labelClass,    4, 1);
		grid.add(filterClass,   5, 1);
		grid.add(labelRestrict, 6, 1);
		grid.add(filterRestrict,7, 1);

		Button buttonReset = new Button(LanguageParser.getString("UI_DECK_FILTER_BUTTON_RESET"));
		buttonReset.setPrefWidth(100);
		// Every control reset below fires its own listener, so the whole reset runs inside
		// applyFiltersInLockedState. The second color combo is only reset when it is visible,
		// because hiding it already selects its first option.
		buttonReset.setOnAction(e -> UI.getTabDeck().getCardCatalog().getSearchFilter().applyFiltersInLockedState(filter ->
		{
			filterType.getSelectionModel().selectFirst();
			filterColor.getSelectionModel().selectFirst();
			if (buttonToggleColor2.isSelected()) filterColor2.getSelectionModel().selectFirst();
			filterLRIGType.getSelectionModel().selectFirst();
			filterSets.getSelectionModel().selectFirst();
			filterLevel.clear();
			filterPower.clear();
			filterClass.getSelectionModel().selectFirst();
			filterRestrict.getSelectionModel().selectFirst();
			// Indeterminate is the starting state of both three-state checkboxes, set when they
			// are built.
			filterLifeBurst.setIndeterminate(true);
			filterGuard.setIndeterminate(true);
			filterSearch.clear();
			if (pickerAdvancedFilters != null) pickerAdvancedFilters.clear();
		}));
		
		filterLifeBurst = new CheckBox(LanguageParser.getString("UI_DECK_FILTER_CHECKBOX_LIFEBURST"));
		filterLifeBurst.setAllowIndeterminate(true);
		filterLifeBurst.setIndeterminate(true);
		// Three listeners cover the three states of the box. A change to selected passes false and
		// the new value, and a change to indeterminate passes true and the new value. On disable,
		// both arguments become true whatever the box shows; on enable, the box's current
		// indeterminate and selected states are passed again.
		filterLifeBurst.selectedProperty().    addListener((observable, oldValue, newValue) -> cardCatalog.getSearchFilter().filterLifeBurst(false, newValue));
		filterLifeBurst.indeterminateProperty().addListener((observable, oldValue, newValue) -> cardCatalog.getSearchFilter().filterLifeBurst(true, newValue));
		filterLifeBurst.disableProperty().     addListener((observable, oldValue, newValue) -> cardCatalog.getSearchFilter().filterLifeBurst(newValue || filterLifeBurst.isIndeterminate(), newValue || filterLifeBurst.isSelected()));
		
		filterGuard = new CheckBox(LanguageParser.getString("UI_DECK_FILTER_CHECKBOX_GUARD"));
		filterGuard.setAllowIndeterminate(true);
		filterGuard.setIndeterminate(true);
		// Same three-listener pattern as the LifeBurst checkbox, applied to the guard filter.
		filterGuard.selectedProperty().    addListener((observable, oldValue, newValue) -> cardCatalog.getSearchFilter().filterGuard(false, newValue));
		filterGuard.indeterminateProperty().addListener((observable, oldValue, newValue) -> cardCatalog.getSearchFilter().filterGuard(true, newValue));
		filterGuard.disableProperty().     addListener((observable, oldValue, newValue) -> cardCatalog.getSearchFilter().filterGuard(newValue || filterGuard.isIndeterminate(), newValue || filterGuard.isSelected()));

		Label labelFormat = new Label(LanguageParser.getString("UI_DECK_FILTER_FORMAT"));
		filterFormat = new ComboBox<String>(OptionFilters.getFormatList());
		filterFormat.getSelectionModel().selectFirst();
		filterFormat.setPrefWidth(120);
		filterFormat.getStyleClass().add("ui_deck_panel_filter_special");
		filterFormat.valueProperty().addListener((observable, oldValue, newValue) ->
		{
			// Saves the selected index, not the label, so the constructor can restore the choice
			// by index on the next start.
			Settings.INSTANCE.setLastSelectedDeckBuilderFormat(filterFormat.getSelectionModel().getSelectedIndex());
			cardCatalog.getSearchFilter().filterFormat(OptionFilters.parseFormatOptionFilter(newValue));
		});
		
		messageCardsCount = new Text();
		GridPane.setHalignment(messageCardsCount, HPos.CENTER);
		// Shows the full count from CardLoader until the catalog reports a filtered count through
		// the callback it receives in showCatalog.
		updateCardsCountMessage(CardLoader.getTotalCards());
		
		HBox checkBoxFilterContainer = new HBox();
		checkBoxFilterContainer.setAlignment(Pos.CENTER_LEFT);
		checkBoxFilterContainer.setSpacing(20);
		checkBoxFilterContainer.getChildren().addAll(filterLifeBurst, filterGuard, labelFormat, filterFormat);
		grid.add(buttonReset,       1,2);
		// Spans columns 3 to 6 of row 2, leaving column 7 for the card count.
		grid.add(checkBoxFilterContainer, 3,2,4,1);
		grid.add(messageCardsCount, 7,2);
		
		ToggleButton buttonAdvanced = new ToggleButton(LanguageParser.getString("UI_DECK_FILTER_BUTTON_ADVANCED"));
		buttonAdvanced.setPrefWidth(100);
		buttonAdvanced.setOnAction(e ->
		{
			// The picker is built on first use and reused afterward, so its filter state survives
			// when it is hidden and shown again.
			if (pickerAdvancedFilters == null)
			{
				pickerAdvancedFilters = new AdvancedFiltersPicker(buttonAdvanced);
				StackPane.setMargin(pickerAdvancedFilters, new Insets(30, 0, 0, 0));
			}
			// Each press toggles the picker in or out of the stack root, drawing it over the tab
			// content with a 30 pixel top margin.
			if (deckContainer.getChildren().contains(pickerAdvancedFilters))
			{
				deckContainer.getChildren().remove(pickerAdvancedFilters);
			}
			else deckContainer.getChildren().add(pickerAdvancedFilters);
		});
		
		Label labelSearch = new Label(LanguageParser.getString("UI_DECK_FILTER_SEARCH"));
		filterSearch.setPromptText(LanguageParser.getString("UI_DECK_FILTER_SEARCH_HINT"));
		filterSearch.setPrefWidth(100);
		filterSearch.textProperty().addListener((observable, oldValue, newValue) -> cardCatalog.getSearchFilter().search(newValue));
		
		grid.add(buttonAdvanced,    1,3);
		grid.add(labelSearch,       2,3);
		// The search field spans columns 3 to 7 of the last row.
		grid.add(filterSearch,      3,3,5,1);

		return grid;
	}

	/** Shows the deck containers (MAIN/LRIG) and its containing {@link CardCountBar} and {@link ColorsCountBar}. */
	private void showDeck()
	{
		VBox content = new VBox();
		content.setSpacing(2);

		countBar = new CardCountBar();
		// Negative margins pull the count bar and the colors bar against the edges of the panes
		// beside them.
		VBox.setMargin(countBar, new Insets(0, 1, -3, 1));
		countBarColors = new ColorsCountBar();
		BorderPane.setMargin(countBarColors, new Insets(0, -1, 1, 1));

		BorderPane containerMain = new BorderPane();
		flowPaneMain = new FlowPane();
		flowPaneMain.getStyleClass().add("ui_deck_panel");
		ScrollPane scrollMain = new ScrollPane(flowPaneMain);
		scrollMain.setFitToWidth(true);
		scrollMain.setFitToHeight(true);
		scrollMain.setBackground(UIConst.Style.BACKGROUND_TRANSPARENT);
		VBox.setVgrow(scrollMain, Priority.ALWAYS);
		containerMain.setCenter(scrollMain);
		// The colors bar sits to the left of the scrollable main deck pane.
		containerMain.setLeft(countBarColors);
		VBox.setVgrow(containerMain, Priority.ALWAYS);
		// Card nodes added to the main pane later are covered by this child dispose listener.
		UtilDispose.PERM.attachChildDisposeListener(flowPaneMain);

		flowPaneLRIG = new FlowPane();
		flowPaneLRIG.getStyleClass().add("ui_deck_panel");
		ScrollPane scrollLRIG = new ScrollPane(flowPaneLRIG);
		scrollLRIG.setFitToWidth(true);
		scrollLRIG.setFitToHeight(true);
		scrollLRIG.setBackground(UIConst.Style.BACKGROUND_TRANSPARENT);
		// Setting the max height to the min height fixes the LRIG pane at 152, so all extra height
		// goes to the main deck pane.
		scrollLRIG.setMinHeight(152);
		scrollLRIG.setMaxHeight(scrollLRIG.getMinHeight());
		UtilDispose.PERM.attachChildDisposeListener(flowPaneLRIG);

		content.getChildren().addAll(countBar, containerMain, scrollLRIG);
		addToTab(content, UITab.Position.CENTER, new Insets(5));
	}

	/** Shows the catalog module. */
	private void showCatalog()
	{
		// The catalog reports its shown card count through updateCardsCountMessage. Its
		// SearchFilter is set afterward because the filter is built from the catalog.
		cardCatalog = new CardCatalog(this::updateCardsCountMessage);
		cardCatalog.setSearchFilter(new SearchFilter(cardCatalog));
		addToTab(cardCatalog, UITab.Position.RIGHT, new Insets(5));
	}

	/** Shows/hides the {@link CardImageSetPicker} on top of the Deck tab.
	 * @param picker The new image set picker to show. Use {@code null} to hide it and re-enable deck building. */
	public void setCardImageSetPicker(CardImageSetPicker picker)
	{
		// The old picker is removed before the new one is added, so at most one image set picker
		// is on the stack at a time.
		if (this.picker != null) deckContainer.getChildren().remove(this.picker);
		if (picker != null)
		{
			deckContainer.getChildren().add(picker);
			picker.requestFocus();
		}
		this.picker = picker;
		// Deck building is turned off while a picker is shown and turned back on when null clears
		// it.
		getDeckBuilder().setDeckBuildingEnabled(picker == null);
	}
	
	public DeckBuilder getDeckBuilder() { return builder; }
	public CardPreview getCardPreview() { return cardPreview; }
	public CardCatalog getCardCatalog() { return cardCatalog; }

	private void updateCardsCountMessage(int count)
	{
		// Writes the label and the count, for example the cards-number text followed by a space
		// and 150.
		messageCardsCount.setText(LanguageParser.getString("UI_DECK_INFO_CARDS_NUM") + " " + count);
	}
	
	public void updateDeckInfo(int countMain, int countLRIG, int countLifeBurst)
	{
		// Builds two lines with fixed limits of 40 main cards and 20 LifeBurst cards, and the LRIG
		// limit taken from the deck. For example, main 38, LRIG 10 and LifeBurst 19 give the main
		// label with 38 / 40, then the LifeBurst label with 19 / 20 in brackets, then a new line
		// with the LRIG label, 10 and the deck's LRIG limit.
		messageDeckInfo.setText
		(
			LanguageParser.getString("UI_DECK_INFO_CARDS_NUM_MAIN") + " " + countMain + " / " + 40 + " " +
			"(" + LanguageParser.getString("UI_DECK_INFO_CARDS_NUM_LIFEBURST") + " " + countLifeBurst + " / " + 20 + ")\n" +
			LanguageParser.getString("UI_DECK_INFO_CARDS_NUM_LRIG") + " " + countLRIG + " / " + Settings.INSTANCE.getCurrentDeck().getLRIGCardsLimit()
		);
	}

	/** Updates the current deck status message and icon based on the current deck building rules. */
	public void updateDeckStatus()
	{
		Deck currentDeck = Settings.INSTANCE.getCurrentDeck();
		// The count summary is refreshed on every call, before the validity status is checked.
		updateDeckInfo(currentDeck.getTotalCards(Deck.DeckType.MAIN), currentDeck.getTotalCards(Deck.DeckType.LRIG), currentDeck.getLifeBurstCount());
		
		Deck.DeckStatus deckStatus = currentDeck.getValidStatus();
		// Each deck status selects one localized message; the limit cases format their fixed
		// numbers into the text, and the LRIG limit case asks the current deck for its own limit.
		switch (deckStatus)
		{
			case ZEROLRIG:
				messageDeckStatus.setText(LanguageParser.getString("UI_DECK_STATUS_ZEROLRIG"));
				break;
			case CARDLIMIT_LIFEBURST:
				messageDeckStatus.setText(LanguageParser.getFormattedString("UI_DECK_STATUS_COUNT_LIFEBURST", 20));
				break;
			case CARDLIMIT_MAIN:
				messageDeckStatus.setText(LanguageParser.getFormattedString("UI_DECK_STATUS_COUNT_MAIN", 40));
				break;
			case CARDLIMIT_LRIG:
				messageDeckStatus.setText(LanguageParser.getFormattedString("UI_DECK_STATUS_COUNT_LRIG", Settings.INSTANCE.getCurrentDeck().getLRIGCardsLimit()));
				break;
			case CARDLIMIT_PIECE_LRIG:
				messageDeckStatus.setText(LanguageParser.getString("UI_DECK_STATUS_PIECE_LRIG"));
				break;
			case CARDLIMIT_PIECE:
				messageDeckStatus.setText(LanguageParser.getFormattedString("UI_DECK_STATUS_PIECE_COUNT", 2));
				break;
			case CARDLIMIT_PIECE_TEAM:
				messageDeckStatus.setText(LanguageParser.getFormattedString("UI_DECK_STATUS_PIECE_COUNT_TEAM", 1));
				break;
			case RESTRICTED_SPECIAL:
				messageDeckStatus.setText(LanguageParser.getString("UI_DECK_STATUS_RESTRICTED"));
				break;
			case RESTRICTED:
				messageDeckStatus.setText(LanguageParser.getString("UI_DECK_STATUS_READY_RESTRICTED"));
				break;
			case UNRELEASED:
				messageDeckStatus.setText(LanguageParser.getString("UI_DECK_STATUS_READY_UNRELEASED"));
				break;
			case READY:
				messageDeckStatus.setText(LanguageParser.getString("UI_DECK_STATUS_READY"));
				break;
		}
		// Update format list icons.
		iconListCompatibleFormats.getChildren().clear();
		// Skips ALLSTAR and any format the deck is not compatible with. A compatible format whose
		// cards include format-restricted ones gets a 16 pixel warning badge stacked on the bottom
		// left of its icon.
		for (CardConst.PlayFormat playFormat : CardConst.PlayFormat.values())
		{
			if (playFormat == CardConst.PlayFormat.ALLSTAR || !currentDeck.isPlayFormatCompatible(playFormat)) continue;
			ImageView iconFormat = new ImageView(ImageCache.INSTANCE.getImageIcon(ImageCache.getPlayFormatIconPath(playFormat)));
			if (!currentDeck.containsFormatRestrictedCards(playFormat)) iconListCompatibleFormats.getChildren().add(iconFormat);
			else
			{
				StackPane containerIcon = new StackPane();
				ImageView iconWarn = new ImageView(ImageCache.INSTANCE.getImageIcon("restrict/special"));
				iconWarn.setPreserveRatio(true);
				iconWarn.setFitWidth(16);
				StackPane.setAlignment(iconWarn, Pos.BOTTOM_LEFT);
				containerIcon.getChildren().addAll(iconFormat, iconWarn);
				iconListCompatibleFormats.getChildren().add(containerIcon);
			}
		}
		// Update status icon.
		if (deckStatus == Deck.DeckStatus.READY || deckStatus == Deck.DeckStatus.UNRELEASED)
		{
			iconDeckStatus.setImage(ImageCache.INSTANCE.getImageIcon("ui/good"));
			// The red style class is appended on each bad status, so it can appear several times;
			// removeAll drops every copy at once.
			messageDeckStatus.getStyleClass().removeAll("ui_deck_panel_text_red");
		}
		else
		{
			iconDeckStatus.setImage(ImageCache.INSTANCE.getImageIcon("ui/bad"));
			messageDeckStatus.getStyleClass().add("ui_deck_panel_text_red");
		}
	}

	/** Applies the UI theme.
	 * @param isUsingDarkTheme {@code true} when using dark theme. */
	public void syncWithTheme(boolean isUsingDarkTheme)
	{
		cardPreview.syncWithTheme(isUsingDarkTheme);
		// The advanced filters picker only exists after its first use, so it is only synced when
		// it exists.
		if (pickerAdvancedFilters != null) pickerAdvancedFilters.syncWithTheme(isUsingDarkTheme);
	}

	public CardCountBar getCardCountBar() { return countBar; }
	public ColorsCountBar getColorsCountBar() { return countBarColors; }
	public FlowPane getDeckContainerNode(Deck.DeckType deckType)
	{
		// Any deck type other than MAIN returns the LRIG pane.
		return deckType == Deck.DeckType.MAIN ? flowPaneMain : flowPaneLRIG;
	}
	
	/** Updates the current deck file name shown in the toolbar text box. */
	public void updateCurrentDeckFileName()
	{ deckFileNameTextBox.setText(Settings.INSTANCE.getCurrentDeck().getSourceFileName()); }

	/**
	 * These buttons are exposed so other code can reach the load, save and clear controls
	 * directly.
	 */
	public Button getButtonLoad()  { return buttonLoad; }
	public Button getButtonSave()  { return buttonSave; }
	public Button getButtonClear() { return buttonClear; }

	/** Disables/enables filters depending on the current card's {@code cardType} value.
	 * @param filterType The {@link CardConst.CardType} to filter. Use {@code null} to enable all filters again. */
	private void toggleFiltersByCardType(CardConst.CardType filterType)
	{
		// Null enables every filter. Otherwise, level stays enabled for LRIG, LRIG_ASSIST, SIGNI
		// and RESONA; power and class for SIGNI and RESONA; LifeBurst for SIGNI and SPELL; and
		// guard only for SIGNI. For example, SPELL disables level, power, class and guard but
		// keeps LifeBurst. Each setDisable that changes a field's state fires that field's disable
		// listener.
		filterLevel.setDisable(filterType != null
				&& filterType != CardConst.CardType.LRIG
				&& filterType != CardConst.CardType.LRIG_ASSIST
				&& filterType != CardConst.CardType.SIGNI
				&& filterType != CardConst.CardType.RESONA);
		filterPower.setDisable(filterType != null
				&& filterType != CardConst.CardType.SIGNI
				&& filterType != CardConst.CardType.RESONA);
		filterClass.setDisable(filterType != null
				&& filterType != CardConst.CardType.SIGNI
				&& filterType != CardConst.CardType.RESONA);
		filterLifeBurst.setDisable(filterType != null
				&& filterType != CardConst.CardType.SIGNI
				&& filterType != CardConst.CardType.SPELL);
		filterGuard.setDisable(filterType != null
				&& filterType != CardConst.CardType.SIGNI);
		// Passes the same type on to the advanced picker, if it has been created, so its own
		// filters follow the same rule.
		if (pickerAdvancedFilters != null) pickerAdvancedFilters.toggleFiltersByCardType(filterType);
	}
}

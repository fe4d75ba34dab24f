/*
 * Builds the deck builder's advanced filter panel. A top bar holds a pair of cost range fields,
 * and below it a two-column grid of keyword options each pairs a three-state check box with a
 * rendered description. Each option wraps a SearchFilter.AdvancedKeywordFilter. The check box's
 * action applies that filter to the catalog's search filter (inverted while indeterminate) or
 * removes it, and the panel's enabledFilters count is shown on the source toggle button. The cost
 * fields push parsed bounds to the same search filter on each edit and send an empty bound while
 * disabled. clear resets the fields, boxes, counter and button, then drops all keyword filters.
 */
package open.batoru.ui.deck;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import open.batoru.Settings;
import open.batoru.catalog.SearchFilter;
import open.batoru.catalog.description.DescriptionDisplay;
import open.batoru.data.CardConst;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class AdvancedFiltersPicker extends StackPane {

    /**
     * Built once, by the first panel constructed, from the game language at that moment. After
     * that every instance shares it, and a later language change does not rebuild it.
     */
    private static Function<String, Boolean> checkerFuncIsCrossedText; //checks whether a description mentions the cross keyword
    /**
     * Matches text between ASCII or full-width angle brackets. The lazy group stops at the first
     * closing bracket, so "<A> and <B>" yields two matches instead of one spanning both. Only the
     * presence of a match is tested.
     */
    private static final Pattern patternSIGNIClass = Pattern.compile("[<＜](.*?)[>＞]");

    private final GridPane grid = new GridPane();
    private final ToggleButton sourceButton; //used for showing display state of the panel
    /**
     * Number of options currently counted as on. It drives the number shown on sourceButton; the
     * enabled style class is added when the count reaches 1 and removed when it falls to 0 or on
     * clear.
     */
    private int enabledFilters;

    /**
     * Starts as null, so the first syncWithTheme call always pushes a mode to the options.
     */
    private DescriptionDisplay.DisplayMode lastDisplayMode; //used for checks to changing CSS cards display mode on the panel
    private final TextField filterCostLower;
    private final TextField filterCostHigher;

    private final List<AdvancedFilterOption> listFilterOptions = new ArrayList<>();

    public AdvancedFiltersPicker(ToggleButton sourceButton) {
        this.sourceButton = sourceButton;

        getStyleClass().add("ui_deck_panel_window_advanced_filters");
        setMinSize(400, 465);
        // The maximum is pinned to the minimum, so the panel keeps a fixed 400x465 size inside the
        // StackPane.
        setMaxSize(getMinWidth(), getMinHeight());
        setPadding(new Insets(10));

        //grid
        grid.setPadding(new Insets(30, 0, 0, 0));
        grid.setHgap(10);
        grid.setVgap(5);

        //local static
        if (checkerFuncIsCrossedText == null) {
            //simple case
            if (!Settings.INSTANCE.getGameLanguage().equals("jp")) {
                // The keyword is lower-cased once here while descriptions are searched unchanged,
                // so only a lower-case occurrence in the description matches.
                String textCross = LanguageParser.getString("CARD_TEXT_CROSS").toLowerCase();
                checkerFuncIsCrossedText = description -> description.contains(textCross);
            }
            //version for JP, matches the word only when it is not part of a longer katakana word
            else {
                // The lookbehind and lookahead reject a match whose neighbouring character on
                // either side falls in the Unicode Katakana block.
                Pattern patternIsolatedCross = Pattern.compile("(?<!\\p{InKatakana})" +
                        LanguageParser.getString("CARD_TEXT_CROSS") + "(?!\\p{InKatakana})");

                checkerFuncIsCrossedText = description -> patternIsolatedCross.matcher(description).find();
            }
        }

        //number filter
        Label labelCost = new Label(LanguageParser.getString("CARD_INFO_COST"));

        filterCostLower = new TextField();
        filterCostLower.setPromptText("X\u2264");
        filterCostLower.setTextFormatter(OptionFilters.formatterNumerical());
        filterCostLower.setPrefWidth(30);

        filterCostHigher = new TextField();
        filterCostHigher.setPromptText("\u2264X");
        filterCostHigher.setTextFormatter(OptionFilters.formatterNumerical());
        filterCostHigher.setPrefWidth(filterCostLower.getPrefWidth());

        HBox boxFilter = new HBox();
        boxFilter.setAlignment(Pos.BASELINE_CENTER);
        boxFilter.setSpacing(5);
        boxFilter.getChildren().addAll(filterCostLower, labelCost, filterCostHigher);

        //listeners
        filterCostLower.textProperty().addListener((ov, oldValue, newValue) -> {
            // Each edit re-parses the whole text, so the search filter always holds the field's
            // current value.
            UI.getTabDeck().getCardCatalog().getSearchFilter().filterCostLower(
                    OptionFilters.parseNumberOptionFilter(newValue));
        });
        // On disable the bound is set from an empty string. On re-enable it is set from the text
        // still in the field, so a typed value survives a disable cycle.
        filterCostLower.disableProperty().addListener((ov, oldValue, newValue) -> {
            //clear the filter while disabled
            UI.getTabDeck().getCardCatalog().getSearchFilter().filterCostLower(
                    OptionFilters.parseNumberOptionFilter(newValue ? "" : filterCostLower.getText()));
        });

        filterCostHigher.textProperty().addListener((ov, oldValue, newValue) -> {
            UI.getTabDeck().getCardCatalog().getSearchFilter().filterCostHigher(
                    OptionFilters.parseNumberOptionFilter(newValue));
        });
        filterCostHigher.disableProperty().addListener((ov, oldValue, newValue) -> {
            //clear the filter while disabled
            UI.getTabDeck().getCardCatalog().getSearchFilter().filterCostHigher(
                    OptionFilters.parseNumberOptionFilter(newValue ? "" : filterCostHigher.getText()));
        });

        //top bar
        BorderPane containerControls = new BorderPane();
        containerControls.setRight(boxFilter);
        // Limits the top bar to the grid's 30px top padding, so it overlays only that reserved
        // strip and not the options.
        containerControls.setMaxHeight(grid.getPadding().getTop());

        StackPane.setAlignment(containerControls, Pos.TOP_CENTER);
        // The grid is added first so the top bar is drawn above it.
        getChildren().addAll(grid, containerControls);

        //finalize
        populate();
    }

    private void populate() {
        // Call order fixes the grid placement. Entries without a lambda pass null as the
        // alternative check.
        addFilter("@C");
        addFilter("{C");
        addFilter("@U");
        addFilter("{U");
        addFilter("@E");
        addFilter("{E");
        addFilter("@A");
        addFilter("{A");

        // Besides its own code, this option's extra check also looks for "$T2" in the description.
        addFilter("$T1",
                (card) -> card.getDescription().contains("$T2"));
        addFilter("$G1");
        //use timing flags
        addFilter("-M", (card) ->
                (card.getUseTiming() & CardConst.UseTiming.MAIN) != 0);
        addFilter("-A", (card) ->
                (card.getUseTiming() & CardConst.UseTiming.ATTACK) != 0);
        addFilter("-S", (card) ->
                (card.getUseTiming() & CardConst.UseTiming.SPELLCUTIN) != 0);
        addFilter("&E");
        // The extension only lengthens the rendered label; the keyword filter still receives "=R"
        // alone.
        addFilter("=R", "/ &R", (card) ->
                card.getDescription().contains("&R"));
        addFilter("=H");
        // Also matches when the cross keyword appears, through the language-dependent checker
        // built in the constructor.
        addFilter("=X", "/ #H", (card) ->
                card.getDescription().contains("#H") || checkerFuncIsCrossedText.apply(card.getDescription()));
        addFilter("=I", "/ " + LanguageParser.getString("CARD_TEXT_DRIVE"), (card) ->
                card.getDescription().contains(LanguageParser.getString("CARD_TEXT_DRIVE").toLowerCase()) ||
                card.getDescription().contains("\\C") || card.getDescription().contains("\\U"));
        addFilter("=T");

        // Matches cards that have coins, or that have any cost entry containing "C".
        addFilter(" #C", (card) ->
                card.getCoins() > 0 || card.getCost().getDataArray().stream().anyMatch(s -> s.contains("C")));
        addFilter("=E");
        addFilter(" #D");
        addFilter(" #S", (card) -> (card.getCardFlags() & CardConst.CardFlag.DISSONA) != 0);

        addFilter(" #F", (card) ->
                (card.getCardFlags() & CardConst.CardFlag.SONG_FRAGMENT) != 0);

        /* COST COLOR FILTERS */
        addFilter("%X", (card) -> card.getCost().getDataArray().stream().anyMatch(
                s -> s.contains(String.valueOf(CardConst.CardColor.COLORLESS.shortLabel))));
        addFilter("%W", (card) -> card.getCost().getDataArray().stream().anyMatch(
                s -> s.contains(String.valueOf(CardConst.CardColor.WHITE.shortLabel))));
        addFilter("%R", (card) -> card.getCost().getDataArray().stream().anyMatch(
                s -> s.contains(String.valueOf(CardConst.CardColor.RED.shortLabel))));
        addFilter("%B", (card) -> card.getCost().getDataArray().stream().anyMatch(
                s -> s.contains(String.valueOf(CardConst.CardColor.BLUE.shortLabel))));
        addFilter("%G", (card) -> card.getCost().getDataArray().stream().anyMatch(
                s -> s.contains(String.valueOf(CardConst.CardColor.GREEN.shortLabel))));
        addFilter("%K", (card) -> card.getCost().getDataArray().stream().anyMatch(
                s -> s.contains(String.valueOf(CardConst.CardColor.BLACK.shortLabel))));

        // The label comes from the language file, so its text differs by language.
        addFilter(LanguageParser.getString("UI_DECK_FILTER_CHECKBOX_ADVANCED_PARTNER"), (card) ->
                (card.getCardFlags() & CardConst.CardFlag.PARTNER) != 0);

        // The extra check passes for any bracketed class in the description, whichever class it
        // is.
        addFilter("<" + LanguageParser.getString("UI_GAME_WINDOW_COMBOBOX_SORT_CLASS") + ">", (card) ->
                patternSIGNIClass.matcher(card.getDescription()).find()); //class mentioned in description

        addFilter(LanguageParser.getString("ABILITY_ACTION_HINT_EXCEED"));
    }

    /**
     * A dark theme maps to GAME mode and a light theme to UI. Options are refreshed only when the
     * mode actually changes.
     */
    public void syncWithTheme(boolean isUsingDarkTheme) {
        //do the pick
        DescriptionDisplay.DisplayMode currentDisplayMode = isUsingDarkTheme ?
                DescriptionDisplay.DisplayMode.GAME : DescriptionDisplay.DisplayMode.UI;

        //skip further checks if the mode has not changed
        if (lastDisplayMode == currentDisplayMode) return;

        //update mode
        lastDisplayMode = currentDisplayMode;
        //update cards display
        for (AdvancedFilterOption filterOption : listFilterOptions) {
            filterOption.updateDescriptionDisplayMode();
        }
    }

    private void addFilter(String filterText) {
        addFilter(filterText, null);
    }

    private void addFilter(String filterText, SearchFilter.AlternativeCardFilter flagCheckFunction) {
        addFilter(filterText, null, flagCheckFunction);
    }

    private void addFilter(String filterText, String filterExtension, SearchFilter.AlternativeCardFilter flagCheckFunction) {
        AdvancedFilterOption filterOption =
                new AdvancedFilterOption(filterText, filterExtension, flagCheckFunction);

        //fill two columns row by row
        if (filterText.isEmpty()) filterOption.setVisible(false);
        // The size is read before the add that follows, so it equals the new option's index. For
        // example, the fourth option has index 3 and lands in column 3 % 2 = 1, row 3 / 2 = 1.
        grid.add(filterOption, listFilterOptions.size() % 2, listFilterOptions.size() / 2);

        listFilterOptions.add(filterOption);
    }

    private void addSeparator() {
        addFilter("");
    }

    public void toggleFiltersByCardType(CardConst.CardType filterType) {
        // A null type counts as not SIGNI, so the cost fields are enabled again.
        final boolean set = filterType != null && CardConst.CardType.isSIGNI(filterType);
        // Disabling fires the disable listeners, which send empty bounds to the search filter.
        filterCostLower.setDisable(set);
        filterCostHigher.setDisable(set);
    }

    public void clear() {
        // Clearing the text fires the text listeners, which reset both cost bounds.
        filterCostLower.clear();
        filterCostHigher.clear();

        listFilterOptions.forEach(filterOption -> {
            // setSelected and setIndeterminate do not fire the action handler, so the counter, the
            // button and the keyword filters are reset by hand below.
            filterOption.checkBox.setSelected(false);
            filterOption.checkBox.setIndeterminate(false);
        });

        enabledFilters = 0;
        //set the button's text in manner of syncing state in case of quick reset
        sourceButton.setText(LanguageParser.getString("UI_DECK_FILTER_BUTTON_ADVANCED"));
        sourceButton.getStyleClass().remove("ui_deck_panel_window_advanced_filters_button_enabled");

        // Drops every keyword filter in one call instead of removing them option by option.
        UI.getTabDeck().getCardCatalog().getSearchFilter().clearKeywordFilter();
    }

    public class AdvancedFilterOption extends HBox {

        private final CheckBox checkBox;
        private final DescriptionDisplay descriptionDisplay;
        private final SearchFilter.AdvancedKeywordFilter advancedFilter;

        public AdvancedFilterOption(String filterText, String filterExtension, SearchFilter.AlternativeCardFilter flagCheckFunction) {
            setAlignment(Pos.CENTER);
            setSpacing(5);
            setMinSize(185, 20);
            setMaxSize(getMinWidth(), getMinHeight());

            // Only filterText goes into the keyword filter; filterExtension only affects the
            // label.
            advancedFilter = new SearchFilter.AdvancedKeywordFilter(filterText, flagCheckFunction);

            checkBox = new FilterCheckBox();
            checkBox.setAllowIndeterminate(true);
            checkBox.setOnAction(e -> {
                // When both flags are clear the option is off, so its filter is removed and the
                // count goes down.
                if (!checkBox.isSelected() && !checkBox.isIndeterminate()) {
                    UI.getTabDeck().getCardCatalog().getSearchFilter().removeKeywordFilter(advancedFilter);

                    --enabledFilters;

                    if (enabledFilters > 0) {
                        sourceButton.setText(LanguageParser.getString("UI_DECK_FILTER_BUTTON_ADVANCED")
                                + " [" + enabledFilters + "]");
                    } else {
                        sourceButton.setText(LanguageParser.getString("UI_DECK_FILTER_BUTTON_ADVANCED"));
                        sourceButton.getStyleClass().remove("ui_deck_panel_window_advanced_filters_button_enabled");
                    }
                } else {
                    //manage indeterminate state
                    advancedFilter.isInverted = checkBox.isIndeterminate();
                    // Applied in both the indeterminate and selected states. isInverted is set
                    // first, so the filter carries the current mode when it is applied.
                    UI.getTabDeck().getCardCatalog().getSearchFilter().applyKeywordFilter(advancedFilter);

                    //ignore when toggling indeterminate state
                    if (checkBox.isSelected()) {
                        // Only the selected state is counted; the indeterminate state applies the
                        // filter without touching the count.
                        ++enabledFilters;

                        sourceButton.setText(LanguageParser.getString("UI_DECK_FILTER_BUTTON_ADVANCED")
                                + " [" + enabledFilters + "]");
                        // The style class is added only on the step from 0 to 1, so it is not
                        // added twice.
                        if (enabledFilters == 1) {
                            sourceButton.getStyleClass().add("ui_deck_panel_window_advanced_filters_button_enabled");
                        }
                    }
                }
            });

            // The initial mode is read from the settings; later changes arrive through
            // updateDescriptionDisplayMode.
            descriptionDisplay = new DescriptionDisplay(Settings.INSTANCE.isUsingDarkTheme() ?
                    DescriptionDisplay.DisplayMode.GAME :
                    DescriptionDisplay.DisplayMode.UI);
            descriptionDisplay.setMinSize(160, 20);
            // Minimum and maximum are both 160x20 and the scrollbars are off, so a long label is
            // clipped to that fixed view.
            descriptionDisplay.setMaxSize(160, 20);
            descriptionDisplay.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            descriptionDisplay.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

            StringBuilder description = new StringBuilder(filterText);

            //extension for more descriptive labels
            if (filterExtension != null) {
                description.append(filterExtension);
            }

            descriptionDisplay.display(description.toString());

            getChildren().addAll(checkBox, descriptionDisplay);
        }

        /**
         * Reads the enclosing panel's lastDisplayMode, so it should run after syncWithTheme has
         * stored that mode.
         */
        public final void updateDescriptionDisplayMode() {
            //apply the display mode picked by the panel
            descriptionDisplay.setDisplayMode(lastDisplayMode);
        }
    }

    /**
     * A check box whose fire steps through the off, indeterminate and selected states itself
     * before handing over to CheckBox.fire.
     */
    public static class FilterCheckBox extends CheckBox {

        @Override
        public void fire() {
            if (!isDisabled()) {
                //false -> indeterminate
                if (!isSelected() && !isIndeterminate()) {
                    setIndeterminate(true);
                }
                //indeterminate -> true
                else if (isIndeterminate()) {
                    setSelected(true);
                    setIndeterminate(false);
                }
                //true -> false
                else if (isSelected() && !isIndeterminate()) {
                    setSelected(false);
                    setIndeterminate(false);
                }
            }

            super.fire();
        }
    }
}

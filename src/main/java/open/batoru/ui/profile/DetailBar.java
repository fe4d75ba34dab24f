/*
 * Draws a win/loss progress bar for one set of counts and overlays a marker at the win rate of
 * other players. The constructor builds a fixed stack: the bar at the back, the marker box, wins
 * on the left, losses on the right and the centered win rate with its game count. update fills
 * every text, colours the bar through a pseudo-class, places the marker by binding its offset to
 * the bar width and returns the win-rate difference. The hover text it stores is shown by mouse
 * handlers set in the constructor, and dispose removes that binding and those handlers.
 */
package open.batoru.ui.profile;

import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.Disposable;
import open.batoru.parsers.LanguageParser;

public class DetailBar extends StackPane implements Disposable {

    private final ProgressBar bar;
    private final Text textWins;
    private final Text textLosses;
    private final Text textWinrate;
    private final Text textGames;
    private final HBox barGlobal;
    private final StackPane lineGlobal;
    private final Text textGlobal;

    /**
     * Toggled in update so a stylesheet can colour the bar differently when the win rate is below
     * one half.
     */
    private static final PseudoClass NEGATIVE = PseudoClass.getPseudoClass("negative");

    /**
     * Written by update and read by the hover handlers; until an update with globalGames above
     * zero runs, both strings are null.
     */
    private String stringHover;
    private String stringDefault;

    public DetailBar() {
        bar = new ProgressBar();
        textWins = new Text();
        textLosses = new Text();
        textWinrate = new Text();
        textGames = new Text();
        barGlobal = new HBox();
        lineGlobal = new StackPane();
        textGlobal = new Text();

        setPadding(new Insets(5));
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        textWins.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 15));
        textLosses.setFont(textWins.getFont());
        textWinrate.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 21));
        textGames.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));

        StackPane.setAlignment(textWins, Pos.CENTER_LEFT);
        StackPane.setMargin(textWins, new Insets(0, 0, 0, 5));
        StackPane.setAlignment(textLosses, Pos.CENTER_RIGHT);
        StackPane.setMargin(textLosses, new Insets(0, 5, 0, 0));

        var boxWinrate = new VBox();
        boxWinrate.setAlignment(Pos.CENTER);
        boxWinrate.setSpacing(2);
        // In JavaFX a negative-infinity maximum means use the preferred size, so the stack centers
        // the box instead of stretching it.
        boxWinrate.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        boxWinrate.getChildren().addAll(textWinrate, textGames);

        barGlobal.setSpacing(3);
        barGlobal.setAlignment(Pos.TOP_LEFT);
        // Keeps the marker box at its preferred width, which the offset binding for high rates
        // reads.
        barGlobal.setMaxWidth(Double.NEGATIVE_INFINITY);
        // The line is pinned at two pixels; the right-side offset adds this width back so the line
        // still starts at the rate point.
        lineGlobal.setPrefWidth(2);
        lineGlobal.setMaxWidth(2);
        textGlobal.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 10));
        // Hovering the marker text swaps the difference for the detailed global stats
        textGlobal.setOnMouseEntered(e -> textGlobal.setText(stringHover));
        textGlobal.setOnMouseExited(e -> textGlobal.setText(stringDefault));

        StackPane.setAlignment(barGlobal, Pos.CENTER_LEFT);

        bar.getStyleClass().add("ui_profile_panel_bar");
        bar.setMaxSize(Double.MAX_VALUE,Double.MAX_VALUE);

        // Child order is paint order: the bar first, the marker over it, the labels on top.
        getChildren().addAll(bar, barGlobal, textWins, boxWinrate, textLosses);
    }

    /**
     * Rate is wins over games in 0..1; returns that rate minus the other players' rate, or -1.0
     * when globalGames is zero. Example: 6 of 10 against 45 of 100 gives 0.6 - 0.45 = 0.15.
     */
    double update(int wins, int games, int globalWins, int globalGames) {
        final double wr = (double) wins / games;
        // Two decimals plus a literal percent sign, so 0.6 becomes "60.00%".
        final String stringWinrate = String.format("%.02f%%", wr * 100);

        bar.setProgress(wr);
        bar.pseudoClassStateChanged(NEGATIVE, wr < 0.5);
        textWins.setText(LanguageParser.getString("UI_PROFILE_STATS_WINS") + " " + wins);
        textLosses.setText(LanguageParser.getString("UI_PROFILE_STATS_LOSSES") + " " + (games - wins));
        textWinrate.setText(stringWinrate);
        textGames.setText(games + " " + LanguageParser.getString("UI_PROFILE_STATS_INFO_GAMES"));

        // With no other games the marker is hidden and unmanaged, and the method returns early,
        // leaving both stored strings as the previous call set them.
        if (globalGames == 0) {
            barGlobal.setVisible(false);
            barGlobal.setManaged(false);
            return -1.0;
        } else {
            barGlobal.setVisible(true);
            barGlobal.setManaged(true);
        }
        final double wrOtherPlayers = (double) globalWins / globalGames;
        final String stringWinrateOtherPlayers = String.format("%.02f", wrOtherPlayers * 100);
        // Exact comparison of doubles; only identical rates get "=" and the neutral styles. setAll
        // replaces the style classes so a class from an earlier call never lingers.
        if (wrOtherPlayers != wr) {
            final String stringWinrateDiff = String.format("%.02f", Math.abs((wr - wrOtherPlayers) * 100));
            final boolean isNegative = wrOtherPlayers > wr;
            lineGlobal.getStyleClass().setAll(isNegative ? "ui_profile_panel_bar_global_negative" : "ui_profile_panel_bar_global_positive");
            stringDefault = (isNegative ? "▼" : "▲") + stringWinrateDiff + "pp";
            textGlobal.getStyleClass().setAll(isNegative ? "ui_profile_panel_bar_global_text_negative" : "ui_profile_panel_bar_global_text_positive");
        } else {
            lineGlobal.getStyleClass().setAll("ui_profile_panel_bar_global_neutral");
            stringDefault = "=";
            textGlobal.getStyleClass().setAll("ui_profile_panel_bar_global_text_neutral");
        }
        textGlobal.setText(stringDefault);
        if (wrOtherPlayers <= 0.79) {
            barGlobal.getChildren().setAll(lineGlobal, textGlobal);
            barGlobal.translateXProperty().bind(bar.widthProperty().multiply(wrOtherPlayers));
        } else {
            barGlobal.getChildren().setAll(textGlobal, lineGlobal);
            barGlobal.translateXProperty().bind(bar.widthProperty().multiply(wrOtherPlayers).subtract(barGlobal.widthProperty()).add(lineGlobal.widthProperty()));
        }

        // Includes this player's games: (45 + 6) / (100 + 10) = 51/110, shown as "46.36".
        final double wrGlobalAll = ((double) globalWins + wins) / (globalGames + games);
        final String stringWinrateGlobalAll = String.format("%.02f", wrGlobalAll * 100);
        stringHover = LanguageParser.getString("UI_PROFILE_STATS_INFO_GLOBAL") + " " + stringWinrateGlobalAll + "% (" + (globalGames + games) + " " + LanguageParser.getString("UI_PROFILE_STATS_INFO_GAMES") + ")\n" +
                LanguageParser.getString("UI_PROFILE_STATS_INFO_OTHERS") + " " + stringWinrateOtherPlayers + "% (" + globalGames + " " + LanguageParser.getString("UI_PROFILE_STATS_INFO_GAMES") + ")";

        return wr - wrOtherPlayers;
    }

    @Override
    public void dispose() {
        // Detaches the marker offset from the width expressions it was bound to.
        barGlobal.translateXProperty().unbind();
        textGlobal.setOnMouseEntered(null);
        textGlobal.setOnMouseExited(null);
    }

}

/*
 * Shows one card as a collapsible pane that groups a MatchupDetail row for each second card it was
 * played against. addGame routes each game into the row for its image-set pair and creates that
 * row on first use. display recounts every row for a history range, sums their wins and games,
 * writes a header with the win rate and its difference from other players, and reorders the rows.
 * The expanded state is read from and written back to ProfileUser per format and image set. The
 * hide flags are pushed down to every row before the group settles its own visibility, which also
 * depends on whether any row is still visible.
 */
package open.batoru.ui.profile;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Pair;

import open.batoru.ImageCache;
import open.batoru.core.Disposable;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardLoader;
import open.batoru.parsers.LanguageParser;

public class LRIGMatchupGroup extends TitledPane implements Disposable {

    /**
     * Keyed by the pair given to addGame; only the second image set reaches the row, and display
     * pairs this group's imageSet with it to look up the global stats.
     */
    private final Map<Pair<String,String>, MatchupDetail> matchupDetails;
    private final VBox details;

    private final CardConst.PlayFormat playFormat;
    private final Card cardObject;
    private final String imageSet;
    /**
     * Turns a range index into a time window; every row receives the same provider.
     */
    private final IntFunction<ProfileUser.HistoryRange> historyRangeProvider;

    /**
     * Totals from the last display, counting only games inside the chosen range.
     */
    private int wins;
    private int games;
    /**
     * Games of other players with this card: the global count minus this player's games.
     */
    private int globalGames;

    private boolean shouldHide1GameMatchups;
    private boolean shouldHideLowLevelLRIGs;
    private ChangeListener<Boolean> listenerExpanded;

    public LRIGMatchupGroup(CardConst.PlayFormat playFormat, final String imageSet, IntFunction<ProfileUser.HistoryRange> historyRangeProvider) {
        this.matchupDetails = new HashMap<>();
        details = new VBox();

        this.playFormat = playFormat;
        cardObject = CardLoader.getCardByImageSet(imageSet);
        this.imageSet = imageSet;
        this.historyRangeProvider = historyRangeProvider;

        HBox content = new HBox();
        setContent(content);
        setCollapsible(true);
        // The preference stores a collapse flag, so the expanded state is its negation both ways.
        // The listener is kept in a field so dispose can remove it.
        setExpanded(!ProfileUser.getShouldCollapseLRIGMatchup(playFormat, imageSet));
        listenerExpanded = (observable, oldValue, newValue) -> ProfileUser.setShouldCollapseLRIGMatchup(playFormat, imageSet, !newValue);
        expandedProperty().addListener(listenerExpanded);

        HBox colorIcons = new HBox();
        colorIcons.setSpacing(2);
        // One icon per card colour, in list order, each 16 pixels wide with its aspect ratio kept.
        List<CardConst.CardColor> cardColors = cardObject.getColor().getValue();
        for (CardConst.CardColor color : cardColors) {
            ImageView iconColor = new ImageView(ImageCache.INSTANCE.getImageIcon(ImageCache.getColorIconPath(color)));
            iconColor.setFitWidth(16);
            iconColor.setPreserveRatio(true);
            colorIcons.getChildren().add(iconColor);
        }
        setGraphic(colorIcons);

        details.setPadding(new Insets(0, 0, 5, 5));
        details.setSpacing(5);
        HBox.setHgrow(details, Priority.ALWAYS);

        ImageView cardImage = createCardImage(imageSet);

        content.getChildren().addAll(cardImage, details);
    }

    private MatchupDetail getMatchupDetail(String imageSet1, String imageSet2) {
        // Creates the row only once per pair; repeated pairs reuse it, so its game list keeps
        // growing.
        return matchupDetails.computeIfAbsent(new Pair<>(imageSet1, imageSet2), k -> new MatchupDetail(playFormat, imageSet2, historyRangeProvider));
    }

    void addGame(String imageSet1, String imageSet2, boolean isWin, long timestamp) {
        MatchupDetail matchupDetail = getMatchupDetail(imageSet1, imageSet2);
        matchupDetail.addGame(isWin, timestamp);
    }

    /**
     * Totals come from the rows after each has recounted. Example: global 70 wins in 120 games,
     * own 12 wins in 20 games leaves others 58 of 100, so 0.58 against 0.6 and the header shows
     * "60.00% ▲2.00pp".
     */
    void display(int range, ProfileFormatMatchups.GlobalLRIGStats globalLRIGStats, Map<Pair<String, String>, ProfileFormatMatchups.GlobalLRIGMatchupStats> mapGlobalLRIGMatchupStats) {
        wins = 0;
        games = 0;
        for (MatchupDetail matchupDetail : matchupDetails.values()) {
            matchupDetail.display(range, mapGlobalLRIGMatchupStats.get(new Pair<>(imageSet, matchupDetail.getImageSet())));
            wins += matchupDetail.getWins();
            games += matchupDetail.getGames();
        }
        this.globalGames = globalLRIGStats.globalGames() - games;

        double wr = (double) wins / games;
        double wrGlobal = ((double)globalLRIGStats.globalWins() - wins) / globalGames;
        String stringWinrate = String.format("%.02f",wr * 100);
        // With no other games the suffix is empty; equal rates show "=", otherwise an arrow and
        // the gap in percentage points.
        String stringWrDiff = globalGames > 0 ? (wr != wrGlobal ?
                String.format(" %s%.02fpp", wrGlobal > wr ? "▼" : "▲", Math.abs((wr - wrGlobal) * 100)) :
                "=") : "";
        setText(cardObject.getName() + " [" + LanguageParser.getString("UI_PROFILE_STATS_GAMES") + " " + games +
                ", " + LanguageParser.getString("UI_PROFILE_STATS_WINS") + " " + wins + " (" + stringWinrate + "%" + stringWrDiff + ")"
                + ", " + LanguageParser.getString("UI_PROFILE_STATS_LOSSES") + " " + (games - wins) + "]");

        // reversed applies to the whole chain, so every key sorts descending: most games first,
        // then wins, then the bar's rate difference, then global games.
        List<MatchupDetail> sorted = matchupDetails.values().stream()
                .sorted(Comparator.comparing(MatchupDetail::getGames)
                        .thenComparing(MatchupDetail::getWins)
                        .thenComparing(MatchupDetail::getPerformance)
                        .thenComparing(MatchupDetail::getGlobalGames)
                        .reversed())
                .toList();
        // Replacing all children makes the on-screen order follow this sort each time.
        details.getChildren().setAll(sorted);

        // Runs after the rows are refreshed because it reads their visibility.
        updateVisibility();
    }

    /**
     * Rows hide themselves first so updateVisibility sees their new state.
     */
    void setHide1GameMatchups(boolean hide) {
        shouldHide1GameMatchups = hide;
        for (MatchupDetail matchupDetail : matchupDetails.values()) {
            matchupDetail.setHide1GameMatchups(hide);
        }
        updateVisibility();
    }

    void setHideLowLevelLRIGs(boolean hide) {
        shouldHideLowLevelLRIGs = hide;
        for (MatchupDetail matchupDetail : matchupDetails.values()) {
            matchupDetail.setHideLowLevelLRIGs(hide);
        }
        updateVisibility();
    }

    private void updateVisibility() {
        // Levels below this count as low-level; the threshold depends on the format
        int lowLevel = playFormat == CardConst.PlayFormat.KEY || playFormat == CardConst.PlayFormat.KEY_CLASSIC || playFormat == CardConst.PlayFormat.ALLSTAR ? 4 : 3;
        // Hidden when the range has no games, when only one game and that filter is on, when the
        // card level is low and that filter is on, or when no row is visible.
        final boolean hideSelf = games == 0 || (shouldHide1GameMatchups && games == 1) || (shouldHideLowLevelLRIGs && cardObject.getLevel() < lowLevel) ||
                matchupDetails.values().stream().noneMatch(Node::isVisible);
        setVisible(!hideSelf);
        setManaged(!hideSelf);
    }

    String getImageSet() {
        return imageSet;
    }

    int getWins() {
        return wins;
    }

    int getGames() {
        return games;
    }

    int getGlobalGames() {
        return globalGames;
    }

    @Override
    public void dispose() {
        // Removes the preference listener, then disposes every row and empties the map.
        expandedProperty().removeListener(listenerExpanded);
        listenerExpanded = null;
        for (MatchupDetail matchupDetail : matchupDetails.values()) {
            matchupDetail.dispose();
        }
        matchupDetails.clear();
    }

    /**
     * Card image fitted to 63 by 87 and clipped to a rectangle of that size with corners of arc 9.
     */
    private static ImageView createCardImage(String imageSet) {
        ImageView cardImage = new ImageView(ImageCache.INSTANCE.getCardImage(imageSet));
        cardImage.setFitWidth(63);
        cardImage.setFitHeight(87);
        Rectangle clip = new Rectangle(63, 87);
        clip.setArcWidth(9);
        clip.setArcHeight(9);
        cardImage.setClip(clip);
        return cardImage;
    }

}

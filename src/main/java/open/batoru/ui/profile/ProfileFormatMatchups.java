/*
 * Shows one play format's win and loss record in a collapsible pane, grouped by the player's LRIG
 * imageSet. Callers feed games through addGame and server-wide figures for each history range
 * through the two addGlobal methods, then call display(range). display has each group show its own
 * figures for that range, adds the group totals into the title, and sorts the groups. The hide
 * toggles are passed on to every group, after which the pane hides itself when nothing would be
 * visible. The expanded state is saved per format through ProfileUser.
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
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import open.batoru.ImageCache;
import open.batoru.core.Disposable;
import open.batoru.data.CardConst;
import open.batoru.parsers.LanguageParser;

public class ProfileFormatMatchups extends TitledPane implements Disposable {

    /**
     * Server-wide figures for a single imageSet and for an ordered pair of imageSets.
     */
    public record GlobalLRIGStats(String imageSet, int globalWins, int globalGames) {}
    public record GlobalLRIGMatchupStats(String imageSet1, String imageSet2, int globalWins, int globalGames) {}

    /**
     * Keyed by the first imageSet given to addGame; each group is created the first time its
     * imageSet appears.
     */
    public final Map<String, LRIGMatchupGroup> matchupGroups = new HashMap<>();

    /**
     * Outer key is the history range passed to display; the matchup map uses the ordered pair, so
     * (A,B) and (B,A) are separate entries.
     */
    public final Map<Integer, Map<String, GlobalLRIGStats>> globalLRIGStats = new HashMap<>();
    public final Map<Integer, Map<Pair<String, String>, GlobalLRIGMatchupStats>> globalLRIGMatchupStats = new HashMap<>();

    private final VBox content = new VBox();

    private final CardConst.PlayFormat playFormat;
    private final IntFunction<ProfileUser.HistoryRange> historyRangeProvider;

    /**
     * Totals from the latest display call; both are zero before the first one.
     */
    private int wins, games;

    /**
     * Stored because updateVisibility reads it; the low-level flag only matters inside the groups.
     */
    private boolean shouldHide1GameMatchups;

    private ChangeListener<Boolean> listenerExpanded;

    public ProfileFormatMatchups(CardConst.PlayFormat playFormat, IntFunction<ProfileUser.HistoryRange> historyRangeProvider) {
        super();

        this.playFormat = playFormat;
        this.historyRangeProvider = historyRangeProvider;

        content.setPadding(new Insets(5));
        content.setSpacing(5);

        setContent(content);
        setCollapsible(true);
        // The saved preference is applied before the listener is attached, so this initial value
        // is not written back.
        setExpanded(!ProfileUser.getShouldCollapseFormat(playFormat));

        // Remember the collapsed state per play format
        listenerExpanded = (observable, oldValue, newValue) -> ProfileUser.setShouldCollapseFormat(playFormat, !newValue);
        expandedProperty().addListener(listenerExpanded);
    }

    private LRIGMatchupGroup getLRIGMatchupGroup(String imageSet) {
        return matchupGroups.computeIfAbsent(
                imageSet,
                k -> new LRIGMatchupGroup(
                        playFormat,
                        imageSet,
                        historyRangeProvider
                )
        );
    }

    public void addGame(String imageSet1, String imageSet2, boolean isWin, long timestamp) {
        // Only the first imageSet picks the group; both are passed on.
        getLRIGMatchupGroup(imageSet1).addGame(imageSet1, imageSet2, isWin, timestamp);
    }

    public void addGlobalLRIGStats(String imageSet, int range, int globalWins, int globalGames) {
        // A later call for the same range and imageSet replaces the earlier record.
        globalLRIGStats.computeIfAbsent(
                range,
                k -> new HashMap<>()
        ).put(
                imageSet,
                new GlobalLRIGStats(imageSet, globalWins, globalGames)
        );
    }

    public void addGlobalLRIGMatchupStats(String imageSet1, String imageSet2, int range, int globalWins, int globalGames) {
        globalLRIGMatchupStats.computeIfAbsent(
                range,
                k -> new HashMap<>()
        ).put(
                new Pair<>(imageSet1, imageSet2),
                new GlobalLRIGMatchupStats(imageSet1, imageSet2, globalWins, globalGames)
        );
    }

    public void display(int range) {
        if (playFormat != CardConst.PlayFormat.ALLSTAR) {
            final ImageView iconFormat = new ImageView(ImageCache.INSTANCE.getImageIcon(
                    ImageCache.getPlayFormatIconPath(playFormat, true)
            ));
            iconFormat.setFitWidth(16);
            iconFormat.setPreserveRatio(true);
            setGraphic(iconFormat);
        }

        // Reset so that calling display again with another range does not add to the old totals.
        wins = 0;
        games = 0;

        for (LRIGMatchupGroup matchupGroup : matchupGroups.values()) {
            // Each group receives its own global stats plus the whole pair map for the range, so
            // global stats must be added for a range before it is displayed.
            matchupGroup.display(
                    range,
                    globalLRIGStats.get(range).get(matchupGroup.getImageSet()),
                    globalLRIGMatchupStats.get(range)
            );
            wins += matchupGroup.getWins();
            games += matchupGroup.getGames();
        }

        // Win percentage with two decimals, e.g. 7 wins in 12 games gives 58.33.
        final String stringWinrate = String.format("%.02f", ((double) wins / games) * 100.0);
        setText(
                playFormat.label +
                        " [" +
                        LanguageParser.getString("UI_PROFILE_STATS_GAMES") + " " + games + ", " +
                        LanguageParser.getString("UI_PROFILE_STATS_WINS") + " " + wins + " (" + stringWinrate + "%), " +
                        LanguageParser.getString("UI_PROFILE_STATS_LOSSES") + " " + (games - wins) +
                        "]"
        );

        // reversed() applies to the whole chain: most games first, then more wins, then more
        // global games; e.g. (10 games, 6 wins), (10, 4), (3, 3) stay in that order.
        final List<LRIGMatchupGroup> sorted = matchupGroups.values().stream()
                .sorted(
                        Comparator.comparing(LRIGMatchupGroup::getGames)
                                .thenComparing(LRIGMatchupGroup::getWins)
                                .thenComparing(LRIGMatchupGroup::getGlobalGames)
                                .reversed()
                )
                .toList();

        content.getChildren().setAll(sorted);

        // Runs after the groups have displayed, because the check reads each group's visibility.
        updateVisibility();
    }

    public void setHide1GameMatchups(boolean hide) {
        shouldHide1GameMatchups = hide;

        for (LRIGMatchupGroup matchupGroup : matchupGroups.values()) {
            matchupGroup.setHide1GameMatchups(hide);
        }

        updateVisibility();
    }

    public void setHideLowLevelLRIGs(boolean hide) {
        for (LRIGMatchupGroup matchupGroup : matchupGroups.values()) {
            matchupGroup.setHideLowLevelLRIGs(hide);
        }

        updateVisibility();
    }

    private void updateVisibility() {
        // The pane hides when there are no games, when single-game hiding is on and the total is
        // exactly one, or when every group is hidden.
        final boolean hideSelf =
                games == 0 ||
                (shouldHide1GameMatchups && games == 1) ||
                matchupGroups.values().stream().noneMatch(Node::isVisible);

        setVisible(!hideSelf);
        // Setting managed to false as well stops the hidden pane from taking space in its parent's
        // layout.
        setManaged(!hideSelf);
    }

    public int getWins() {
        return wins;
    }

    public int getGames() {
        return games;
    }

    @Override
    public void dispose() {
        // The listener is removed so a disposed pane no longer writes the collapse preference.
        expandedProperty().removeListener(listenerExpanded);
        listenerExpanded = null;

        for (LRIGMatchupGroup matchupGroup : matchupGroups.values()) {
            matchupGroup.dispose();
        }
        matchupGroups.clear();
        globalLRIGStats.clear();
        globalLRIGMatchupStats.clear();
    }
}

/*
 * Shows one matchup row against a single card. The row keeps every recorded game with its
 * timestamp and, on display, recounts wins and games inside the selected history window. Its name,
 * DetailBar and card image are built the first time the window holds a game and are refreshed on
 * later displays. The difference the bar returns is kept as the performance value that sorting
 * reads. Visibility follows from the count and the two hide flags.
 */
package open.batoru.ui.profile;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import open.batoru.ImageCache;
import open.batoru.core.Disposable;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardLoader;
import open.batoru.parsers.LanguageParser;

public class MatchupDetail extends BorderPane implements Disposable {

    /**
     * One game: its result and the timestamp tested against the window bounds.
     */
    private record GameRecord(boolean isWin, long timestamp) {}

    private final List<GameRecord> gameRecords;

    private final CardConst.PlayFormat playFormat;
    private final Card cardObject;
    private final String imageSet;
    private final IntFunction<ProfileUser.HistoryRange> historyRangeProvider;

    /**
     * addGame raises these as running totals; display overwrites them with the counts inside the
     * window.
     */
    private int wins;
    private int games;
    private int globalGames;

    /**
     * Last value returned by DetailBar.update, -1.0 when there were no other games; it keeps its
     * old value when the window is empty, as update is then skipped.
     */
    private double wrDiff;

    private DetailBar detailBar;

    private boolean shouldHide1GameMatchups;
    private boolean shouldHideLowLevelLRIGs;

    public MatchupDetail(CardConst.PlayFormat playFormat, final String imageSet, final IntFunction<ProfileUser.HistoryRange> historyRangeProvider) {
        gameRecords = new ArrayList<>();

        this.playFormat = playFormat;
        this.cardObject = CardLoader.getCardByImageSet(imageSet);
        this.imageSet = imageSet;
        this.historyRangeProvider = historyRangeProvider;
    }

    /**
     * Records are kept so later displays can filter them by time.
     */
    void addGame(boolean isWin, long timestamp) {
        if (isWin)
            wins++;
        games++;
        gameRecords.add(new GameRecord(isWin, timestamp));
    }

    void display(final int range, ProfileFormatMatchups.GlobalLRIGMatchupStats globalLRIGMatchupStats) {
        wins = 0;
        games = 0;
        // A null window means every record counts.
        final ProfileUser.HistoryRange historyRange = historyRangeProvider.apply(range);
        for (GameRecord record : gameRecords) {
            // The window includes its start and excludes its end, and an end of 0 means no upper
            // bound. Example: from 1000 to 2000 counts 1000 and 1999 but skips 2000; with end 0 a
            // record at 5000 counts.
            if (historyRange != null && (record.timestamp < historyRange.timestampFrom() || (historyRange.timestampTo() != 0 && record.timestamp >= historyRange.timestampTo())))
                continue;
            if (record.isWin)
                wins++;
            games++;
        }
        // Subtracting this player's games, like the wins passed below, makes the bar compare
        // against other players only.
        this.globalGames = globalLRIGMatchupStats.globalGames() - games;
        if (games > 0) {
            // The row's nodes are built once; later displays only refresh the bar.
            if (detailBar == null) {
                ImageView cardImage = createCardImage(imageSet);
                detailBar = new DetailBar();

                Text textLRIGName = new Text(cardObject.getName());
                textLRIGName.setFont(Font.font(LanguageParser.getString("UI_FONT"), 10));
                BorderPane.setAlignment(textLRIGName, Pos.CENTER_RIGHT);

                setBottom(textLRIGName);
                setCenter(detailBar);
                setRight(cardImage);
            }
            this.wrDiff = detailBar.update(wins, games, globalLRIGMatchupStats.globalWins() - wins, globalGames);
        }
        // An empty window hides the row while the bar keeps its old figures.
        updateVisibility();
    }

    void setHide1GameMatchups(boolean hide) {
        shouldHide1GameMatchups = hide;
        updateVisibility();
    }

    void setHideLowLevelLRIGs(boolean hide) {
        shouldHideLowLevelLRIGs = hide;
        updateVisibility();
    }

    private void updateVisibility() {
        // Levels below this count as low-level; the threshold depends on the format
        int lowLevel = playFormat == CardConst.PlayFormat.KEY || playFormat == CardConst.PlayFormat.KEY_CLASSIC || playFormat == CardConst.PlayFormat.ALLSTAR ? 4 : 3;
        // Hidden with no games in the window, with a single game when that filter is on, or with a
        // low-level card when that filter is on.
        final boolean hideSelf = games == 0 || (shouldHide1GameMatchups && games == 1) || (shouldHideLowLevelLRIGs && cardObject.getLevel() < lowLevel);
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

    /**
     * The difference from other players that the group sorts on.
     */
    double getPerformance() {
        return wrDiff;
    }

    @Override
    public void dispose() {
        if (detailBar != null) {
            detailBar.dispose();
            detailBar = null;
        }
        gameRecords.clear();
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

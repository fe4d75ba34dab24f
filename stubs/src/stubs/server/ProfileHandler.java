/*
 * Stand-in for the game's server (not the real server): written only from what the client sends and expects.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import open.batoru.core.Game.GamePlayerRole;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The profile service ({@code POST /game/service/profile.php}), computed from the finished games
 * ({@link GameHistory}) and the users' badges.
 * <p>
 * With {@code username} and {@code keyHash} it answers the Profile tab's lines:
 * {@code USER|registerTime|activeBadges|inactiveBadges}, {@code HISTORY|range|label|from|to} for the history
 * slider's ranges 1 to 3 (range 0 is all time), {@code GAME|formatId|ownLRIG|opponentLRIG|1 or 0|endTime} per game
 * with a result, and for every range the statistics of all players that the tab compares with:
 * {@code GLOBAL_LRIG|formatId|lrig|range|wins|games} for each of the user's LRIGs and
 * {@code GLOBAL_MATCHUP|formatId|lrig|opponentLRIG|range|wins|games} for each of the user's matchups
 * (a game counts once for each side that played the LRIG). Times are epoch seconds.
 * A wrong key hash is answered {@code ERROR|...}.
 * <p>
 * With {@code badgeEdit=true}, {@code badges} and {@code badgesInactive} (both {@code @id@id}) it sets the badges
 * shown after the user's name; the first line is {@code !1} when done, {@code !5} for a wrong key hash.
 */
public final class ProfileHandler implements HttpHandler {

    /** The path of the service after the host, as the client builds it. */
    public static final String PATH = "/game/service/profile.php";

    /** The history slider's ranges 1 to 3: the last this many days. */
    private static final int[] HISTORY_DAYS = {30, 7, 1};
    private static final String[] HISTORY_LABELS = {"30 days", "7 days", "24 hours"};

    private final Users users;

    /**
     * Constructs the service.
     * @param users - The accounts, sessions and badges
     */
    public ProfileHandler(Users users) {
        this.users = users;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        AuthHandler.sendText(exchange, answer(AuthHandler.readPostForm(exchange), Instant.now().getEpochSecond()));
    }

    /**
     * Works out the answer to one profile request.
     * @param form - The form fields
     * @param now - The current time in epoch seconds, where the history ranges end
     * @return The answer lines
     */
    String answer(Map<String, String> form, long now) {
        String username = form.get("username");
        boolean isSignedIn = users.getSession(username, form.get("keyHash")) != null;
        if ("true".equals(form.get("badgeEdit"))) {
            if (!isSignedIn) return "!5\n";
            users.getBadges().edit(username, form.get("badges"), form.get("badgesInactive"));
            return "!1\n";
        }
        if (!isSignedIn) return "ERROR|invalid login\n";

        StringBuilder answer = new StringBuilder();
        Badges badges = users.getBadges();
        line(answer, "USER", users.getRegisterTime(username), badges.getActive(username), badges.getInactive(username));

        long[][] ranges = new long[HISTORY_DAYS.length + 1][];
        ranges[0] = new long[]{0, 0};
        for (int i = 0; i < HISTORY_DAYS.length; i++) {
            ranges[i + 1] = new long[]{now - HISTORY_DAYS[i] * 86_400L, 0};
            line(answer, "HISTORY", i + 1, HISTORY_LABELS[i], ranges[i + 1][0], ranges[i + 1][1]);
        }

        List<GameHistory.FinishedGame> all = new ArrayList<>();
        for (GameHistory.FinishedGame game : GameHistory.getGames())
            if (hasResult(game)) all.add(game);

        Set<List<Object>> lrigs = new LinkedHashSet<>();
        Set<List<Object>> matchups = new LinkedHashSet<>();
        for (GameHistory.FinishedGame game : all) {
            GamePlayerRole role = game.roleOf(username);
            if (role == null) continue;
            String own = game.lrigOf(role);
            String opponent = game.lrigOf(GamePlayerRole.getOpponentRole(role));
            line(answer, "GAME", game.playFormatId(), own, opponent, game.winner() == role ? 1 : 0, game.endTime());
            lrigs.add(List.of(game.playFormatId(), own));
            matchups.add(List.of(game.playFormatId(), own, opponent));
        }

        for (int range = 0; range < ranges.length; range++) {
            for (List<Object> lrig : lrigs) {
                int[] stats = count(all, ranges[range], (Integer) lrig.get(0), (String) lrig.get(1), null);
                line(answer, "GLOBAL_LRIG", lrig.get(0), lrig.get(1), range, stats[0], stats[1]);
            }
            for (List<Object> matchup : matchups) {
                int[] stats = count(all, ranges[range], (Integer) matchup.get(0), (String) matchup.get(1),
                    (String) matchup.get(2));
                line(answer, "GLOBAL_MATCHUP", matchup.get(0), matchup.get(1), matchup.get(2), range, stats[0], stats[1]);
            }
        }
        return answer.toString();
    }

    /** A game counts when it has a winner and both LRIGs are known. */
    private static boolean hasResult(GameHistory.FinishedGame game) {
        return game.winner() != null && game.hostLRIG() != null && !game.hostLRIG().isEmpty()
            && game.guestLRIG() != null && !game.guestLRIG().isEmpty();
    }

    /**
     * Counts the wins and games of every side that played an LRIG (against another one) within a range,
     * as the client filters its own games: from inclusive, to exclusive, 0 for open.
     * @return {wins, games}
     */
    private static int[] count(List<GameHistory.FinishedGame> games, long[] range, int playFormatId, String lrig,
                               String opponentLRIG) {
        int[] stats = new int[2];
        for (GameHistory.FinishedGame game : games) {
            if (game.playFormatId() != playFormatId || game.endTime() < range[0]
                || (range[1] != 0 && game.endTime() >= range[1])) continue;
            for (GamePlayerRole side : GamePlayerRole.values()) {
                if (!game.lrigOf(side).equals(lrig) || (opponentLRIG != null
                    && !game.lrigOf(GamePlayerRole.getOpponentRole(side)).equals(opponentLRIG))) continue;
                if (game.winner() == side) stats[0]++;
                stats[1]++;
            }
        }
        return stats;
    }

    private static void line(StringBuilder answer, String token, Object... fields) {
        answer.append(token);
        for (Object field : fields) answer.append('|').append(field);
        answer.append('\n');
    }
}

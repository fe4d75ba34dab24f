package stubs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import open.batoru.core.Game.GamePlayerRole;

/**
 * The profile service's answers: the user's games and everyone's statistics per history range, and the badge edit.
 */
class ProfileHandlerTest
{
    private static final String PASSWORD = "secret123";

    private final Users users = new Users();
    private final ProfileHandler handler = new ProfileHandler(users);

    private String signIn(final String name)
    {
        users.register(name, PASSWORD);
        return users.logIn(name, PASSWORD).getKeyHash();
    }

    private static void addGame(final int formatId, final String host, final String hostLRIG, final String guest,
            final String guestLRIG, final GamePlayerRole winner)
    {
        final RoomInfo room = new RoomInfo(0, "", 0, formatId, 0, 0, 0, host);
        room.setGuestUsername(guest);
        GameHistory.add(-2000 - GameHistory.getGames().size(), room, hostLRIG, guestLRIG, winner, 5);
    }

    private static List<String> lines(final String answer, final String token)
    {
        return answer.lines().filter(l -> l.startsWith(token + "|")).toList();
    }

    @Test
    void profileCountsTheUsersGamesAndEveryonesPerRange()
    {
        final String key = signIn("rule_me");
        addGame(2, "rule_me", "RULE-A", "rule_op", "RULE-B", GamePlayerRole.HOST);
        addGame(2, "rule_op", "RULE-A", "rule_me", "RULE-A", GamePlayerRole.HOST); // a mirror match, lost
        addGame(2, "rule_op", "RULE-A", "rule_x", "RULE-B", GamePlayerRole.GUEST); // others: B beats A
        addGame(1, "rule_me", "RULE-A", "rule_op", "RULE-B", GamePlayerRole.GUEST); // another format
        addGame(2, "rule_me", "RULE-A", "rule_op", "RULE-B", null); // no result
        final long end = GameHistory.getGames().getLast().endTime();

        final String answer = handler.answer(Map.of("username", "rule_me", "keyHash", key), end);
        assertTrue(answer.startsWith("USER|" + users.getRegisterTime("rule_me") + "||@1@2@3\n"), answer);
        assertEquals(List.of("HISTORY|1|30 days|" + (end - 30 * 86400) + "|0", "HISTORY|2|7 days|" + (end - 7 * 86400) + "|0",
                "HISTORY|3|24 hours|" + (end - 86400) + "|0"), lines(answer, "HISTORY"));
        final List<String> games = lines(answer, "GAME");
        assertEquals(List.of("GAME|2|RULE-A|RULE-B|1", "GAME|2|RULE-A|RULE-A|0", "GAME|1|RULE-A|RULE-B|0"),
                games.stream().map(l -> l.substring(0, l.lastIndexOf('|'))).toList());
        // both sides of the mirror match count
        assertTrue(lines(answer, "GLOBAL_LRIG").containsAll(List.of("GLOBAL_LRIG|2|RULE-A|0|2|4", "GLOBAL_LRIG|2|RULE-A|3|2|4",
                "GLOBAL_LRIG|1|RULE-A|2|0|1")), answer);
        assertTrue(lines(answer, "GLOBAL_MATCHUP").containsAll(List.of("GLOBAL_MATCHUP|2|RULE-A|RULE-B|1|1|2",
                "GLOBAL_MATCHUP|2|RULE-A|RULE-A|0|1|2")), answer);

        // two days later the games are out of the last 24 hours
        final String later = handler.answer(Map.of("username", "rule_me", "keyHash", key), end + 2 * 86400);
        assertTrue(lines(later, "GLOBAL_LRIG").containsAll(List.of("GLOBAL_LRIG|2|RULE-A|2|2|4", "GLOBAL_LRIG|2|RULE-A|3|0|0")), later);

        assertEquals("ERROR|invalid login\n", handler.answer(Map.of("username", "rule_me", "keyHash", "0"), end));
    }

    @Test
    void badgeEditTakesOnlyTheUsersOwnBadges()
    {
        final String key = signIn("rule_badges");
        final Map<String, String> form = Map.of("username", "rule_badges", "keyHash", key, "badgeEdit", "true");

        assertEquals("!1\n", handler.answer(with(form, "@3@1", "@2"), 0));
        assertEquals("rule_badges@3@1", users.getBadges().withBadges("rule_badges"));
        assertEquals("!3\n", handler.answer(with(form, "@3@9", "@2@1"), 0)); // not a badge
        assertEquals("!3\n", handler.answer(with(form, "@3", "@2"), 0)); // one missing
        assertEquals("!3\n", handler.answer(with(form, "@3@3", "@2@1"), 0)); // twice
        assertEquals("!5\n", handler.answer(Map.of("username", "rule_badges", "keyHash", "0", "badgeEdit", "true",
                "badges", "@1", "badgesInactive", "@2@3"), 0));
        assertEquals("rule_badges@3@1", users.getBadges().withBadges("rule_badges"));
    }

    private static Map<String, String> with(final Map<String, String> form, final String badges, final String inactive)
    {
        final Map<String, String> all = new HashMap<>(form);
        all.put("badges", badges);
        all.put("badgesInactive", inactive);
        return all;
    }
}

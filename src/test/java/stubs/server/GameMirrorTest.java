package stubs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.core.Game.GamePlayerRole;
import open.batoru.data.CardLoader;

/**
 * The rules the stand-in server's answers rest on: deck split and shuffle, draw count, life cloth order, refresh
 * and the grow target.
 */
class GameMirrorTest
{
    private static List<String> deck;

    @BeforeAll
    static void loadCards() throws Exception
    {
        if (CardLoader.getTotalCards() == 0)
            CardLoader.load();
        deck = Files.readAllLines(Path.of("decks/WX24D1_WhiteAltHope.deck"));
    }

    private static GameMirror newGame(final long seed)
    {
        return new GameMirror(deck, deck, GamePlayerRole.HOST, new Random(seed));
    }

    @Test
    void deckSplitsIntoLRIGAndShuffledMainDeck()
    {
        final GameMirror game = newGame(1);
        final GameMirror.Side host = game.side(GamePlayerRole.HOST);
        final GameMirror.Side guest = game.side(GamePlayerRole.GUEST);

        assertEquals(4, host.getLRIGDeck().size());
        assertEquals("OBS-D1-001", host.getImageSet(host.getLRIGDeck().getFirst()), "the level 0 LRIG comes first");
        assertEquals(host.getCenter(), host.getLRIGDeck().getFirst());
        assertTrue(host.getAssists().isEmpty());
        assertEquals(40, host.getDeck().size());
        assertTrue(host.getDeck().stream().allMatch(id -> id > 4 && id <= 44), "host ids are positive");
        assertTrue(guest.getDeck().stream().allMatch(id -> id < -4 && id >= -44), "guest ids are negative");
        assertEquals(new HashSet<>(host.getDeck()), new HashSet<>(newGame(2).side(GamePlayerRole.HOST).getDeck()));
        assertNotEquals(host.getDeck(), newGame(2).side(GamePlayerRole.HOST).getDeck(), "each game shuffles");
        assertNotEquals(List.copyOf(host.getDeck()), guest.getDeck().stream().map(id -> -id).toList(), "each deck shuffles");
    }

    @Test
    void firstTurnDrawsOneThenPlayersAlternateDrawingTwo()
    {
        assertEquals(GamePlayerRole.HOST, GameMirror.chooseFirstPlayer(1, new Random()));
        assertEquals(GamePlayerRole.GUEST, GameMirror.chooseFirstPlayer(2, new Random()));

        final GameMirror game = new GameMirror(deck, deck, GamePlayerRole.GUEST, new Random(3));
        assertEquals(1, game.startNextTurn());
        assertEquals(GamePlayerRole.GUEST, game.getTurnPlayer());
        assertEquals(2, game.startNextTurn());
        assertEquals(GamePlayerRole.HOST, game.getTurnPlayer());
        assertEquals(2, game.startNextTurn());
        assertEquals(GamePlayerRole.GUEST, game.getTurnPlayer());
    }

    @Test
    void lifeClothTakesSevenDeckCardsAndIsCrushedFromTheLastPut()
    {
        final GameMirror.Side side = newGame(4).side(GamePlayerRole.HOST);
        final List<Integer> hand = side.draw(5);
        final List<Integer> dealt = new ArrayList<>(side.getDeck().subList(0, 7));
        side.setLifeCloth();

        assertEquals(hand, side.getHand());
        assertEquals(28, side.getDeck().size());
        assertEquals(dealt.getLast(), side.crush(), "the seventh card lies on top");
        assertEquals(dealt.get(5), side.crush());
        assertEquals(List.of(dealt.get(6), dealt.get(5)), side.getEner());
        for (int i = 0; i < 5; i++)
            side.crush();
        assertEquals(0, side.crush(), "nothing left to crush");
    }

    @Test
    void refreshTurnsTheTrashIntoTheDeckAndOwesTheTopLifeCloth()
    {
        final GameMirror.Side side = newGame(5).side(GamePlayerRole.HOST);
        side.draw(5);
        side.setLifeCloth();
        final List<Integer> trashed = new ArrayList<>(side.getDeck().subList(0, 27));
        trashed.forEach(id -> side.move(id, side.getTrash()));
        final int last = side.getDeck().getFirst();

        assertFalse(side.refreshIfEmpty(), "no refresh while the deck has cards");
        assertEquals(List.of(last), side.draw(2), "the draw stops when the deck runs out");
        assertEquals(new HashSet<>(trashed), new HashSet<>(side.getDeck()));
        assertNotEquals(trashed, side.getDeck(), "the new deck is shuffled");
        assertTrue(side.getTrash().isEmpty());
        assertTrue(side.isRefreshPenaltyPending());

        final int top = side.getLifeCloth().getFirst();
        assertEquals(top, side.takeRefreshPenalty());
        assertEquals(List.of(top), side.getTrash());
        assertEquals(6, side.getLifeCloth().size());
        assertFalse(side.isRefreshPenaltyPending());
    }

    @Test
    void growTargetIsTheNextLevelOfTheSameLRIGType()
    {
        final GameMirror.Side side = newGame(6).side(GamePlayerRole.GUEST);
        side.openLRIG();
        final int level1 = side.findGrowTarget();
        assertEquals("OBS-D1-002", side.getImageSet(level1));
        side.grow(level1);
        assertEquals("OBS-D1-003", side.getImageSet(side.findGrowTarget()));
        assertFalse(side.getLRIGDeck().contains(level1));
    }
}

/*
 * Checks Deck against the cards from CardLoader and the settings: the default deck file's status,
 * counts and saved form, the copy limits of addCard and removeCard, and which DeckStatus
 * getValidStatus gives as each deck rule is broken and then mended.
 */
package open.batoru.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.Settings;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardLoader;
import open.batoru.data.cards.Token_LimitUpper;
import open.batoru.parsers.RestrictedCardsParser;
import open.batoru.parsers.RestrictedCardsParser.RestrictType;

class DeckTest
{
    @BeforeAll
    static void loadCards() {
        CardLoader.load();
        Settings.INSTANCE.init();
    }

    /** Loads the deck named by the DECK setting, as Settings does (once), and returns a copy to edit. */
    private static Deck loadSettingsDeck() {
        // Settings loads the play deck only once, so it is loaded here only while its list is
        // still empty, which lets every test call this helper.
        if (Settings.INSTANCE.getCurrentPlayDeck().getDeckList().isEmpty()) {
            Settings.INSTANCE.loadDeckCards(Settings.DeckSource.PLAY);
        }
        return new Deck(Settings.INSTANCE.getCurrentPlayDeck());
    }

    @Test
    void theDefaultDeckFileLoadsReadyAndSavesBackAsItWas() throws IOException {
        Deck deck = loadSettingsDeck();
        Path deckFile = deck.getSourceFile().toPath();
        // A relative path, resolved against the repo root that the tests run from.
        assertEquals(Path.of("decks", "WX24D1_WhiteAltHope.deck"), deckFile);

        assertEquals(Deck.DeckStatus.READY, deck.getValidStatus());
        assertEquals(40, deck.getTotalCards(Deck.DeckType.MAIN));
        assertEquals(4, deck.getTotalCards(Deck.DeckType.LRIG));

        // Save writes getDeckList(), one image set per line: LRIG deck first, then the sorted main deck
        assertEquals(Files.readAllLines(deckFile), deck.getDeckList());
    }

    @Test
    void addingAndRemovingCardsKeepsTheCopyLimits() {
        // The cast picks the File constructor: a deck with no source file.
        Deck deck = new Deck((File) null);
        // An image set with no loaded card is refused with -1.
        assertEquals(-1, deck.addCard("OBS-D1-999"));

        for (int i = 0; i < 4; ++i) {
            assertNotEquals(-1, deck.addCard("OBS-D1-013"));
        }
        // The fifth copy of the same card is refused: four is the most this deck takes.
        assertEquals(-1, deck.addCard("OBS-D1-013"));
        assertNotEquals(-1, deck.addCard("OBS-D1-004"));
        assertEquals(-1, deck.addCard("OBS-D1-004"));
        // OBS-D1-004 went to the LRIG deck, and its second copy was refused.
        assertEquals(List.of("OBS-D1-004"), deck.getDeckList(Deck.DeckType.LRIG));

        deck.removeCard("OBS-D1-013");
        // removeCard takes away a single copy: 4 - 1 = 3.
        assertEquals(3, deck.getCardCount(CardLoader.getCardByImageSet("OBS-D1-013")));

        // restricted.list marks the tokens 'T': they cannot be added
        RestrictedCardsParser.load();
        assertEquals(-1, deck.addCard(Token_LimitUpper.IMAGE_SET));
    }

    @Test
    void theDeckStatusFollowsTheDeckRules() {
        Deck deck = loadSettingsDeck();

        deck.removeCard("OBS-D1-006");
        // One main card short of 40 gives CARDLIMIT_MAIN; each rule is mended before the next one
        // is broken, so only one status is in play at a time.
        assertEquals(Deck.DeckStatus.CARDLIMIT_MAIN, deck.getValidStatus());
        deck.addCard("OBS-D1-006");

        deck.removeCard("OBS-D1-001");
        assertEquals(Deck.DeckStatus.ZEROLRIG, deck.getValidStatus());
        deck.addCard("OBS-D1-001");

        // 4 LRIG and 7 ARTS: more than 10 LRIG deck cards with a single level 0 LRIG
        for (int i = 1; i <= 7; ++i) {
            deck.addCard("TST-T1-00" + i);
        }
        assertEquals(Deck.DeckStatus.CARDLIMIT_LRIG, deck.getValidStatus());
        // 4 + 7 = 11 LRIG deck cards is over the limit; 4 + 6 = 10 is READY again.
        deck.removeCard("TST-T1-007");
        assertEquals(Deck.DeckStatus.READY, deck.getValidStatus());

        Card card = CardLoader.getCardByImageSet("OBS-D1-010");
        // The card is the one CardLoader holds, so finally puts its restriction back to NONE even
        // when an assertion fails.
        try {
            // "Up to two" only limits the DIVA format; a disabled card makes the deck restricted
            card.setBanlistRestriction(RestrictType.UP_TO_TWO);
            assertEquals(Deck.DeckStatus.READY, deck.getValidStatus());
            assertTrue(deck.containsFormatRestrictedCards(CardConst.PlayFormat.DIVA));

            card.setBanlistRestriction(RestrictType.DISABLED);
            assertEquals(Deck.DeckStatus.RESTRICTED, deck.getValidStatus());
        } finally {
            card.setBanlistRestriction(RestrictType.NONE);
        }
    }
}

/*
 * Stand-in for the game's server (not the real server): written only from what the client sends and expects.
 */
package stubs.server;

import open.batoru.core.Deck;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.GameConst.CardLocation;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The stand-in server's plain mirror of one game's hidden information: card ids, deck orders, hands, life cloth,
 * trash, ener, LRIG decks and the turn player. It does not play the rules; it only follows what the clients'
 * packets show, so that the server can answer what the clients ask.
 * Card ids are assigned as the client expects them: host cards positive, guest cards negative.
 */
public final class GameMirror {

    private final Map<GamePlayerRole, Side> sides = new EnumMap<>(GamePlayerRole.class);
    private final Random random;
    private final GamePlayerRole firstPlayer;
    private GamePlayerRole turnPlayer;
    private int turn;

    /**
     * Builds the mirror of a new game: splits both decks, assigns card ids and shuffles the main decks.
     * @param hostCards - The host's uploaded image sets, one per card
     * @param guestCards - The guest's uploaded image sets, one per card
     * @param firstPlayer - The player who takes the first turn
     * @param random - The source of every shuffle of this game
     */
    public GameMirror(List<String> hostCards, List<String> guestCards, GamePlayerRole firstPlayer, Random random) {
        this.random = random;
        this.firstPlayer = firstPlayer;
        sides.put(GamePlayerRole.HOST, new Side(GamePlayerRole.HOST, hostCards));
        sides.put(GamePlayerRole.GUEST, new Side(GamePlayerRole.GUEST, guestCards));
    }

    /**
     * Returns the first player as the room's starting player setting says.
     * @param startingPlayerId - 0 random, 1 host, 2 guest
     * @param random - The source of the random choice
     * @return The first player
     */
    public static GamePlayerRole chooseFirstPlayer(int startingPlayerId, Random random) {
        return switch (startingPlayerId) {
            case 1 -> GamePlayerRole.HOST;
            case 2 -> GamePlayerRole.GUEST;
            default -> random.nextBoolean() ? GamePlayerRole.HOST : GamePlayerRole.GUEST;
        };
    }

    /**
     * Splits an uploaded deck into its LRIG deck and its main deck, as the client's deck builder does.
     * @param imageSets - The uploaded image sets, one per card
     * @return Two lists: the LRIG deck, then the main deck
     */
    public static List<List<String>> splitDeck(List<String> imageSets) {
        List<String> lrig = new ArrayList<>();
        List<String> main = new ArrayList<>();
        for (String imageSet : imageSets) {
            Card card = CardLoader.getCardByImageSet(imageSet);
            (card != null && Deck.isMainDeckCard(card) ? main : lrig).add(imageSet);
        }
        return List.of(lrig, main);
    }

    /**
     * Returns one player's side.
     * @param role - The player
     * @return The side of that player
     */
    public Side side(GamePlayerRole role) {
        return sides.get(role);
    }

    /** @return The player who takes the first turn */
    public GamePlayerRole getFirstPlayer() {
        return firstPlayer;
    }

    /** @return The turn player, or null before the first turn */
    public GamePlayerRole getTurnPlayer() {
        return turnPlayer;
    }

    /** @return The number of the current turn, 0 before the first */
    public int getTurn() {
        return turn;
    }

    /**
     * Starts the next turn (a Draw phase is the only place the client draws by the rules): the first player takes
     * turn 1, then the players alternate.
     * @return The number of cards the new turn player draws: 1 on the first turn, 2 afterwards
     */
    public int startNextTurn() {
        turn++;
        turnPlayer = turn == 1 ? firstPlayer : GamePlayerRole.getOpponentRole(turnPlayer);
        return turn == 1 ? GameConst.GAME_HAND_TURNDRAW_FIRST : GameConst.GAME_HAND_TURNDRAW;
    }

    /**
     * Finds the side that owns a card id.
     * @param id - The card id
     * @return The owner's side (host ids are positive, guest ids negative)
     */
    public Side owner(int id) {
        return sides.get(id > 0 ? GamePlayerRole.HOST : GamePlayerRole.GUEST);
    }

    /**
     * One player's cards as the server last knows them. Lists of stacks hold the top card first.
     */
    public final class Side {
        private final GamePlayerRole role;
        private final Map<Integer, String> imageSets = new LinkedHashMap<>();
        private final List<Integer> lrigDeck = new ArrayList<>();
        private final List<Integer> deck = new ArrayList<>();
        private final List<Integer> hand = new ArrayList<>();
        private final List<Integer> lifeCloth = new ArrayList<>();
        private final List<Integer> trash = new ArrayList<>();
        private final List<Integer> ener = new ArrayList<>();
        private final List<Integer> assists = new ArrayList<>();
        private int center;
        private int currentLRIG;
        private boolean refreshPenaltyPending;

        private Side(GamePlayerRole role, List<String> cards) {
            this.role = role;
            int sign = role == GamePlayerRole.HOST ? 1 : -1;
            int next = 1;
            List<List<String>> split = splitDeck(cards);
            List<Integer> lrigCards = new ArrayList<>();
            for (String imageSet : split.get(0)) {
                imageSets.put(sign * next, imageSet);
                lrigCards.add(sign * next++);
            }
            for (String imageSet : split.get(1)) {
                imageSets.put(sign * next, imageSet);
                deck.add(sign * next++);
            }
            center = lrigCards.stream().filter(id -> isLevelZero(id, CardConst.CardType.LRIG)).findFirst().orElse(0);
            lrigCards.stream().filter(id -> isLevelZero(id, CardConst.CardType.LRIG_ASSIST)).limit(2).forEach(assists::add);
            if (assists.size() < 2) assists.clear();
            if (center != 0) lrigDeck.add(center);
            lrigDeck.addAll(assists);
            lrigCards.stream().filter(id -> !lrigDeck.contains(id)).forEach(lrigDeck::add);
            currentLRIG = center;
            Collections.shuffle(deck, random);
        }

        private boolean isLevelZero(int id, CardConst.CardType type) {
            Card card = CardLoader.getCardByImageSet(imageSets.get(id));
            return card != null && card.getType() == type && card.getLevel() == 0;
        }

        /** @return The LRIG deck in the order sent at order 1: center LRIG, assists, the rest */
        public List<Integer> getLRIGDeck() { return lrigDeck; }
        /** @return The main deck, top card first */
        public List<Integer> getDeck() { return deck; }
        /** @return The hand */
        public List<Integer> getHand() { return hand; }
        /** @return The life cloth, top card first */
        public List<Integer> getLifeCloth() { return lifeCloth; }
        /** @return The trash */
        public List<Integer> getTrash() { return trash; }
        /** @return The ener zone */
        public List<Integer> getEner() { return ener; }
        /** @return The level 0 center LRIG, or 0 when the deck has none */
        public int getCenter() { return center; }
        /** @return The two level 0 assist LRIGs, or an empty list when the player uses none */
        public List<Integer> getAssists() { return assists; }
        /** @return The LRIG on top of the LRIG zone */
        public int getCurrentLRIG() { return currentLRIG; }

        /**
         * Returns the image set of one of this side's cards.
         * @param id - The card id
         * @return The image set, or null for an id not of this side
         */
        public String getImageSet(int id) {
            return imageSets.get(id);
        }

        /**
         * Returns the short card spec {@code id~img} the client's short parser assigns.
         * @param id - The card id
         * @return The short spec
         */
        public String shortSpec(int id) {
            return id + "~" + CardDataImageSet.compressImageSetData(imageSets.get(id));
        }

        /**
         * Returns the hidden zone a card is in as far as the server knows, or null when it is in a public zone.
         * @param id - The card id
         * @return DECK_MAIN, DECK_LRIG, HAND or LIFE_CLOTH, or null
         */
        public CardLocation hiddenLocation(int id) {
            if (hand.contains(id)) return CardLocation.HAND;
            if (deck.contains(id)) return CardLocation.DECK_MAIN;
            if (lrigDeck.contains(id)) return CardLocation.DECK_LRIG;
            if (lifeCloth.contains(id)) return CardLocation.LIFE_CLOTH;
            return null;
        }

        /**
         * Returns a card as the other player's full parser needs it: {@code id~img~LOC} while the card is hidden,
         * the cached {@code id} otherwise.
         * @param id - The card id
         * @return The full or cached spec
         */
        public String fullSpec(int id) {
            return spec(id, null);
        }

        /**
         * Returns a card as one player's full parser needs it: the cached {@code id} when that player knows the card
         * (a public zone, or its own hand or LRIG deck), {@code id~img~LOC} otherwise.
         * @param id - The card id
         * @param receiver - The player the spec is for, or null for the spectators
         * @return The full or cached spec
         */
        public String spec(int id, GamePlayerRole receiver) {
            CardLocation location = hiddenLocation(id);
            return location == null || receiver == role && (location == CardLocation.HAND
                    || location == CardLocation.DECK_LRIG) ? String.valueOf(id) : shortSpec(id) + "~" + location.shortLabel;
        }

        /**
         * Moves a card out of whatever zone the server knows it in, into another zone.
         * @param id - The card id
         * @param to - The list of the destination zone, or null when the card leaves the tracked zones
         */
        public void move(int id, List<Integer> to) {
            Integer boxed = id;
            for (List<Integer> zone : List.of(lrigDeck, deck, hand, lifeCloth, trash, ener))
                zone.remove(boxed);
            if (to != null) to.add(boxed);
        }

        /** Shuffles the main deck. */
        public void shuffle() {
            Collections.shuffle(deck, random);
        }

        /**
         * Draws from the top of the main deck into the hand, and refreshes when that empties the deck.
         * @param count - The number of cards to draw
         * @return The drawn card ids, fewer when the deck runs out
         */
        public List<Integer> draw(int count) {
            List<Integer> drawn = new ArrayList<>();
            while (drawn.size() < count && !deck.isEmpty()) {
                int id = deck.removeFirst();
                hand.add(id);
                drawn.add(id);
            }
            refreshIfEmpty();
            return drawn;
        }

        /**
         * Puts chosen hand cards back for the mulligan, reshuffles and draws as many.
         * @param returned - The ids the player returns
         * @return The replacement card ids, in the order of the returned ones
         */
        public List<Integer> mulligan(List<Integer> returned) {
            for (int id : returned) move(id, deck);
            shuffle();
            return draw(returned.size());
        }

        /**
         * Puts the top seven deck cards face down into the life cloth one by one, as the client's field does, so the
         * seventh card ends on top.
         */
        public void setLifeCloth() {
            for (int i = 0; i < GameConst.GAME_LIFECLOTH_START && !deck.isEmpty(); i++)
                lifeCloth.addFirst(deck.removeFirst());
        }

        /**
         * Crushes the top life cloth card; it goes to the ener zone.
         * @return The crushed card id, or 0 when the life cloth is empty
         */
        public int crush() {
            if (lifeCloth.isEmpty()) return 0;
            int id = lifeCloth.removeFirst();
            ener.add(id);
            return id;
        }

        /**
         * Refreshes when the main deck is empty and the trash is not: the trash becomes the deck and is shuffled,
         * and the next life cloth trash is owed as the refresh's penalty.
         * @return Whether a refresh happened
         */
        public boolean refreshIfEmpty() {
            if (!deck.isEmpty() || trash.isEmpty()) return false;
            deck.addAll(trash);
            trash.clear();
            shuffle();
            refreshPenaltyPending = true;
            return true;
        }

        /** @return Whether a refresh's life cloth penalty is still owed */
        public boolean isRefreshPenaltyPending() {
            return refreshPenaltyPending;
        }

        /**
         * Pays the refresh penalty: the top life cloth card goes to the trash.
         * @return The trashed card id, or 0 when the life cloth is empty
         */
        public int takeRefreshPenalty() {
            refreshPenaltyPending = false;
            if (lifeCloth.isEmpty()) return 0;
            int id = lifeCloth.removeFirst();
            trash.add(id);
            return id;
        }

        /**
         * Finds the LRIG the current LRIG grows into, as the grower's client does: the first LRIG of the LRIG deck
         * (in the order of order 1) of the next level that shares an LRIG type with the current one.
         * @return The grow target id, or 0 when there is none
         */
        public int findGrowTarget() {
            Card current = CardLoader.getCardByImageSet(imageSets.get(currentLRIG));
            if (current == null) return 0;
            for (int id : lrigDeck) {
                Card card = CardLoader.getCardByImageSet(imageSets.get(id));
                if (card != null && card.getType() == CardConst.CardType.LRIG && card.getLevel() == current.getLevel() + 1
                        && card.getLRIGType().matches(current.getLRIGType()))
                    return id;
            }
            return 0;
        }

        /**
         * Grows into an LRIG: it leaves the LRIG deck and becomes the current LRIG.
         * @param id - The new LRIG's id
         */
        public void grow(int id) {
            lrigDeck.remove(Integer.valueOf(id));
            currentLRIG = id;
        }

        /**
         * Takes a level 0 LRIG out of the LRIG deck onto the field at the game start.
         */
        public void openLRIG() {
            lrigDeck.remove(Integer.valueOf(center));
            lrigDeck.removeAll(assists);
        }
    }
}

/*
 * Stand-in for the game's server (not the real server): written only from what the client sends and expects.
 */
package stubs.server;

import open.batoru.data.CardDataImageSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A player of a game on the stand-in server: the account and the deck uploaded with {@code DK}.
 */
public final class PlayerInfo {

    private final String username;
    private final String keyHash;
    private final List<String> imageSets;

    /**
     * Constructs a player from the deck data the client uploaded.
     * @param username - The username
     * @param keyHash - The key hash of the login
     * @param compressedDeckData - The joined DK chunk texts, as {@code Deck.exportAsCompressedData} built them
     */
    public PlayerInfo(String username, String keyHash, String compressedDeckData) {
        this.username = username;
        this.keyHash = keyHash;
        this.imageSets = List.copyOf(parseImageSets(compressedDeckData.isEmpty()
            ? "" : CardDataImageSet.decompressImageSetData(compressedDeckData)));
    }

    /** @return The username */
    public String getUsername() { return username; }
    /** @return The key hash of the login */
    public String getKeyHash() { return keyHash; }
    /** @return The deck's image sets, one per card, in the order of the deck data (LRIG deck first, then main deck) */
    public List<String> getImageSets() { return imageSets; }

    /**
     * Expands the deck string {@code P1=n,n:2,…|P2=…} into one image set {@code P1-n} per card.
     * @param deckData - The decompressed deck string
     * @return The image sets in the order given
     */
    public static List<String> parseImageSets(String deckData) {
        List<String> list = new ArrayList<>();
        if (deckData.isEmpty()) return list;
        for (String group : deckData.split("\\|")) {
            int eq = group.indexOf('=');
            if (eq == -1) continue;
            String prefix = group.substring(0, eq);
            for (String entry : group.substring(eq + 1).split(",")) {
                int colon = entry.indexOf(':');
                String number = colon == -1 ? entry : entry.substring(0, colon);
                int count = colon == -1 ? 1 : Integer.parseInt(entry.substring(colon + 1));
                for (int i = 0; i < count; i++) list.add(prefix + "-" + number);
            }
        }
        return list;
    }
}

/*
 * Holds per-player counters (coins, subscribers, collabo livers) and a lazily made list of student
 * bond image sets. It also maps a card location to the matching zone of a player's field in the
 * game UI. Only coins are clamped; the other setters store any value.
 */
package open.batoru.game;

import java.util.ArrayList;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.ui.UI;

public class FieldData
{
    private int coins;
    private int subscribers;

    private int collaboLivers;

    private ArrayList<String> studentBonds;

    public int setCoins(int value)
    {
        // Clamps to 0..GAME_MAX_COINS and returns what was stored; e.g. with a max of 5,
        // setCoins(7) returns 5 and setCoins(-2) returns 0.
        coins = Math.max(0, Math.min(GameConst.GAME_MAX_COINS, value));
        return coins;
    }

    public int getCoins() { return coins; }

    public void setSubscribers(int value)
    {
        subscribers = value;
    }

    public int getSubscribers() { return subscribers; }

    public void setCollaboLivers(int value)
    {
        collaboLivers = value;
    }

    public int getCollaboLivers() { return collaboLivers; }

    public void gainStudentBond(String imageSet)
    {
        // Created on first gain; duplicates are kept, so one image set added twice counts twice in
        // the total.
        if (studentBonds == null) studentBonds = new ArrayList<>();
        studentBonds.add(imageSet);
    }

    /**
     * A list that was never created reads as empty.
     */
    public boolean hasStudentBond(String imageSet) { return studentBonds != null && studentBonds.contains(imageSet); }
    public int getTotalStudentBonds() { return studentBonds != null ? studentBonds.size() : 0; }

    public static Zone getZoneByLocation(Game.GamePlayerRole playerRole, GameConst.CardLocation location)
    {
        // Reaches the field through the game tab's scene, so that UI must already be built.
        final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(playerRole);
        final Zone deckZone;

        deckZone = switch (location)
        {
            case DECK_MAIN -> field.getDeckZone(Deck.DeckType.MAIN);
            case DECK_LRIG -> field.getDeckZone(Deck.DeckType.LRIG);
            case TRASH -> field.getTrashZone(Deck.DeckType.MAIN);
            case TRASH_LRIG -> field.getTrashZone(Deck.DeckType.LRIG);
            case HAND -> field.getHand();
            case ENER -> field.getEnerZone();
            case CHECK_ZONE -> field.getCheckZone();
            case LIFE_CLOTH -> field.getLifeClothZone();
            case LRIG -> field.getLRIGZone();
            case LRIG_ASSIST_LEFT -> field.getLRIGAssistZoneLeft();
            case LRIG_ASSIST_RIGHT -> field.getLRIGAssistZoneRight();
            case KEY -> field.getKeyZone();
            case SIGNI_LEFT -> field.getSIGNIZone(GameConst.SIGNIZonePosition.LEFT);
            case SIGNI_CENTER -> field.getSIGNIZone(GameConst.SIGNIZonePosition.CENTER);
            case SIGNI_RIGHT -> field.getSIGNIZone(GameConst.SIGNIZonePosition.RIGHT);
            case REVEALED -> field.getRevealZone();
            case LOOKED -> field.getLookZone();
            case CHEER -> field.getCheerZone();

            // Locations with no field zone give null, which callers must handle.
            default -> null;
        };

        return deckZone;
    }
}

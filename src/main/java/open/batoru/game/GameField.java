/*
 * Builds and owns the two player fields of the 3D board: the bottom one for the local player's
 * role and the top one for the other role. initField must run before the other instance methods,
 * since it creates both fields and puts 40 cards into each main deck, and clearAll disposes them.
 * The static highlight methods colour the fields for whichever role is acting, through the UI's
 * game tab, and may switch the running player timer.
 */
package open.batoru.game;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.rooms.Room;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;
import open.batoru.ui.UI;
import open.batoru.ui.UtilDispose;

public class GameField extends Group3D {

    private PlayerField playerFieldTop;
    private PlayerField playerFieldBottom;

    /**
     * Shared by all instances; while it is null, highlightPlayerField falls back to the turn
     * player.
     */
    private static Game.GamePlayerRole roleHighlightDefaultPlayer;

    public void initField() {
        getChildren().clear();

        playerFieldTop    = new PlayerField(true);
        playerFieldBottom = new PlayerField(false);
        playerFieldTop   .initZoneHighlighter();
        playerFieldTop   .initVisualStateCoordinator();
        playerFieldBottom.initZoneHighlighter();
        playerFieldBottom.initVisualStateCoordinator();

        initMainDeckCards(playerFieldTop);
        initMainDeckCards(playerFieldBottom);

        getChildren().addAll(playerFieldTop, playerFieldBottom);
        // Extra nodes are installed only after both fields have become children of this group.
        playerFieldTop.installExtraNodes();
        playerFieldBottom.installExtraNodes();

        UtilDispose.TEMP.attachChildDisposeListener(playerFieldTop);
        UtilDispose.TEMP.attachChildDisposeListener(playerFieldBottom);
    }

    public void clearAll() {
        playerFieldTop.dispose();
        playerFieldBottom.dispose();
    }

    /**
     * Each player starts with 40 cards in the main deck zone.
     */
    private void initMainDeckCards(PlayerField field) {
        for (int i = 0; i < 40; i++) {
            initCard(field, Deck.DeckType.MAIN);
        }
    }

    public Card3D initLRIGDeckCard(PlayerField field) {
        return initCard(field, Deck.DeckType.LRIG);
    }

    /**
     * Position and rotation are read from the zone before the card joins its list, so each new
     * card takes the next slot on top. The card's index is linked back to this 3D card.
     */
    private Card3D initCard(PlayerField field, Deck.DeckType deckType) {
        Card3D card3D = new Card3D(deckType);
        card3D.getCardIndex().setSourceCard3D(card3D);
        ZoneDeck zone = field.getDeckZone(deckType);
        card3D.setTranslate(zone.getNextCardOrigin());
        card3D.setRotate(zone.getNextCardRotation());
        field.getChildren().add(card3D);
        zone.addCardToZoneList(card3D, Zone.ZonePosition.TOP);
        return card3D;
    }

    /**
     * Stores the player role whose field is highlighted by default when no
     * role is given, and highlights that player's field.
     *
     * @param rolePlayer  the default player role to highlight
     */
    public static void setHighlightDefaultPlayer(Game.GamePlayerRole rolePlayer) {
        roleHighlightDefaultPlayer = rolePlayer;
        highlightPlayerField(rolePlayer);
    }

    public static Game.GamePlayerRole getHighlightDefaultPlayer() {
        return roleHighlightDefaultPlayer;
    }

    /**
     * Does nothing when no game is running. For a null role the stored default is used, or the
     * turn player's role if no default is stored. The chosen field gets the own or opponent colour
     * depending on whether it is the local player's role, and the other field is dimmed. In an
     * active game with a per-turn or per-game limit, the timer switches to that role.
     */
    public static void highlightPlayerField(Game.GamePlayerRole rolePlayer) {
        if (Game.getCurrentGame() == null) {return;}
        if (rolePlayer == null) {
            rolePlayer = (roleHighlightDefaultPlayer == null) ?
                    Game.getCurrentGame().getGameRules().getTurnPlayer() : roleHighlightDefaultPlayer;
        }
        UI.getTabGame().getFieldScene().getGameField()
                .getPlayerFieldByRole(rolePlayer).setZoneColor(rolePlayer ==
                    Game.getCurrentGame().getPlayerRole() ?
                        FieldConst.FIELD_COLOR_OWN : FieldConst.FIELD_COLOR_OPPONENT);
        UI.getTabGame().getFieldScene().getGameField()
                .getPlayerFieldByRole(Game.GamePlayerRole.getOpponentRole(rolePlayer))
                    .setZoneColor(FieldConst.FIELD_COLOR_DIMMED);
        if (Game.getCurrentGame().isActiveGame()) {
            Room.TimeLimit timeLimitMode = Game.getCurrentGame().getRoom().getTimeLimitMode();
            if (timeLimitMode == Room.TimeLimit.PER_TURN || timeLimitMode == Room.TimeLimit.PER_GAME) {
                Game.getCurrentGame().switchPlayerTimer(rolePlayer);
            }
        }
    }

    public PlayerField getTopPlayerField() {
        return playerFieldTop;
    }

    public PlayerField getBottomPlayerField() {
        return playerFieldBottom;
    }

    public PlayerField getPlayerFieldByZoneFlip(boolean isFlipped) {
        return isFlipped ? getTopPlayerField() : getBottomPlayerField();
    }

    public PlayerField getPlayerFieldByRole(Game.GamePlayerRole role) {
        // The local player's role maps to the bottom field and any other role maps to the top one.
        if (role == null) {throw new IllegalArgumentException();}
        return (role == Game.getCurrentGame().getPlayerRole()) ?
                playerFieldBottom : playerFieldTop;
    }
}

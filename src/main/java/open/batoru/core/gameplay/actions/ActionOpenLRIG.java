/*
 * Sets up both players' LRIG decks at the start of a game and places each center LRIG, plus the
 * assist LRIGs where used, onto the field. The first dispatch shows the disconnected screen and
 * requests data. onDataReceived then parses the packet, builds the bottom player's LRIG cards,
 * caches the ones to move, records the assist flags and sets the starting player. The next
 * dispatch hides the screen, enters PRE_GAME, creates the top player's LRIG cards and starts the
 * move animations.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Deck.DeckType;
import open.batoru.core.Game;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game.GameField;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

import static open.batoru.core.Deck.DeckType.LRIG;
import static open.batoru.core.Game.GameState.PRE_GAME;

public class ActionOpenLRIG extends GameAction<Void>
{
    /**
     * Number of LRIG deck cards to create for the top player, read from argument 1 or argument 2
     * depending on the packet form.
     */
    private int numOPLRIGDeckCards;
    private boolean isOwnUsingAssistLRIG;
    private boolean isOPUsingAssistLRIG;

    private Card3D cacheOwnCard3DCenterLRIG;
    /**
     * Null unless the bottom player uses assist LRIGs; in that case it holds the left and right
     * assist cards, in that order.
     */
    private Card3D[] cacheOwnCard3DAssistLRIG;

    @Override
    protected void dispatch()
    {
        // Screen toggling is skipped when the speed multiplier is exactly 0.01.
        boolean isNotFF = Game.getCurrentGame().getGameSpeedController().getMultiplier() != 0.01;
        if(isNotFF)
            UI.getTabGame().getFieldSceneOverlay().showDisconnectedScreen();

        if(!isDataReceived())
        {
            requestData(3);
            return;
        }
        if(isNotFF)
            UI.getTabGame().getFieldSceneOverlay().hideDisconnectedScreen();

        Game.getCurrentGame().setGameState(PRE_GAME);
        GameField field = UI.getTabGame().getFieldScene().getGameField();

        // Players without assist LRIGs have their assist zones collapsed before any card is moved.
        if(!isOPUsingAssistLRIG)
            UI.getTabGame().getFieldScene().getGameField().getTopPlayerField().collapseLRIGAssistZones();
        if(!isOwnUsingAssistLRIG)
            UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().collapseLRIGAssistZones();

        for(int i = 0; i < numOPLRIGDeckCards; i++)
            field.initLRIGDeckCard(field.getTopPlayerField());

        // The top player's top LRIG card goes to the LRIG zone. With assists, the cards at top
        // indices 1 and 2 go to the left and right assist zones.
        AnimationCardMove aniTop = new AnimationCardMove(field.getTopPlayerField().getDeckZone(LRIG).getTopCard(),
                field.getTopPlayerField().getDeckZone(LRIG), field.getTopPlayerField().getLRIGZone());
        aniTop.play();
        if(isOPUsingAssistLRIG)
        {
            for(int i = 0; i < 2; i++)
            {
                aniTop = new AnimationCardMove(field.getTopPlayerField().getDeckZone(LRIG).getTopCard(i + 1),
                        field.getTopPlayerField().getDeckZone(LRIG), i == 0 ? field.getTopPlayerField()
                        .getLRIGAssistZoneLeft() : field.getTopPlayerField().getLRIGAssistZoneRight());
                aniTop.play();
            }
        }

        AnimationCardMove aniBottom = new AnimationCardMove(cacheOwnCard3DCenterLRIG,
                field.getBottomPlayerField().getDeckZone(LRIG), field.getBottomPlayerField().getLRIGZone());
        aniBottom.play();
        if(cacheOwnCard3DAssistLRIG != null)
        {
            for(int i = 0; i < 2; i++)
            {
                aniBottom = new AnimationCardMove(cacheOwnCard3DAssistLRIG[i],
                        field.getBottomPlayerField().getDeckZone(LRIG), i == 0 ? field.getBottomPlayerField()
                        .getLRIGAssistZoneLeft() : field.getBottomPlayerField().getLRIGAssistZoneRight());
                aniBottom.play();
            }
        }

        // Completion does not wait for the animations started above.
        setAsCompleted();
    }

    @Override
    protected void onDataReceived(PacketParser pp)
    {
        // When argument 2 contains '~', it is read as card data for the own center LRIG. Argument
        // 1 then gives the opponent's deck size, and arguments 3 up to n-4 give the rest of the
        // own cards; for example, with 8 arguments these are arguments 3 and 4.
        if(pp.getDataArgument(2).contains("~"))
        {
            numOPLRIGDeckCards = Integer.parseInt(pp.getDataArgument(1));

            cacheOwnCard3DCenterLRIG = prepareOwnLRIGCard(pp.getDataArgument(2));

            for(int i = 3; i < pp.getDataArgsNum() - 3; i++)
                prepareOwnLRIGCard(pp.getDataArgument(i));
        }
        else
        {
            // Otherwise the game switches to a neutral perspective. Argument 1 gives the own deck
            // size, filled with cards that carry no data (for example, 4 creates the center card
            // plus 3 more), and argument 2 gives the opponent's deck size.
            Game.getCurrentGame().setAsNeutralPerspectiveGame();

            int numOwnLRIGDeckCards = Integer.parseInt(pp.getDataArgument(1));

            cacheOwnCard3DCenterLRIG = prepareOwnLRIGCard(null);

            for(int i = 1; i < numOwnLRIGDeckCards; i++)
                prepareOwnLRIGCard(null);

            numOPLRIGDeckCards = Integer.parseInt(pp.getDataArgument(2));
        }

        // In both packet forms, the last three arguments are the own assist flag, the opponent's
        // assist flag and the starting player's role id, and "1" means true.
        isOwnUsingAssistLRIG = pp.getDataArgument(pp.getDataArgsNum() - 3).equals("1");
        if(isOwnUsingAssistLRIG)
        {
            cacheOwnCard3DAssistLRIG = new Card3D[2];
            // The assist cards are taken from bottom indices 1 and 2 of the own LRIG deck, so this
            // must run after all own LRIG cards have been created above.
            cacheOwnCard3DAssistLRIG[0] = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField()
                    .getDeckZone(DeckType.LRIG).getBottomCard(1);
            cacheOwnCard3DAssistLRIG[1] = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField()
                    .getDeckZone(DeckType.LRIG).getBottomCard(2);
        }

        isOPUsingAssistLRIG = pp.getDataArgument(pp.getDataArgsNum() - 2).equals("1");
        // In an active game, the opponent's assist image properties are cleared when the opponent
        // uses assists.
        if(isOPUsingAssistLRIG && Game.getCurrentGame().isActiveGame())
        {
            Game.getCurrentGame().getRoom().getPlayerData(GamePlayerRole.getOpponentRole(Game.getCurrentGame()
                    .getPlayerRole())).getLRIGAssistLeftImageProperty().set(null);
            Game.getCurrentGame().getRoom().getPlayerData(GamePlayerRole.getOpponentRole(Game.getCurrentGame()
                    .getPlayerRole())).getLRIGAssistRightImageProperty().set(null);
        }

        GamePlayerRole rolePlayerFirst = GamePlayerRole.getRoleById(Integer.parseInt(pp.getDataArgument(pp
                .getDataArgsNum() - 1)));
        Game.getCurrentGame().getGameRules().setStartingPlayer(rolePlayerFirst);
    }

    /**
     * Creates one more LRIG card in the bottom player's deck and assigns its identity only when
     * data is given.
     */
    private Card3D prepareOwnLRIGCard(String data)
    {
        Card3D card3D = UI.getTabGame().getFieldScene().getGameField().initLRIGDeckCard(UI.getTabGame()
                .getFieldScene().getGameField().getBottomPlayerField());

        if(data != null)
            CardIndex.assignCardFromShortPacketData(data, card3D);

        return card3D;
    }
}

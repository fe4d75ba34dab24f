package open.batoru.core.gameplay.actions;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneDeck;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.CardViewUnderCardsButton;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.ui.UI;

/**
 * Refresh: moves all cards from a player's trash back into the deck.
 */
public class ActionRefresh extends GameAction<Void>
{
    private final Game.GamePlayerRole rolePlayer;
    
    public ActionRefresh(Game.GamePlayerRole rolePlayer)
    {
        this.rolePlayer = rolePlayer;
    }

    @Override
    protected void dispatch()
    {
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);

        // show the trash contents before they are moved
        if (Game.getCurrentGame().isActiveGame() && Game.getCurrentGame().getGameSpeedController().getMultiplier() != 0.01)
        {
            CardViewUnderCardsButton.showViewDeckWindow(field.getTrashZone(Deck.DeckType.MAIN));
        }

        // refresh deck zone
        ZoneDeck zoneDeck = field.getDeckZone(Deck.DeckType.MAIN);
        ZoneDeck zoneTrash = field.getTrashZone(Deck.DeckType.MAIN);
        
        // move all cards in trash to deck
        AnimationTracker tracker = new AnimationTracker(zoneTrash.getTotalCards());
        tracker.setOnTrackerAllFinished(this::setAsCompleted);
        
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);
        
        // iterate backwards; from last card to first: so we keep clustered order
        for (int i = zoneTrash.getTotalCards() - 1; i >= 0; i--)
        {
            // Cards are read by index while the moves are queued; they only play after the loop.
            Card3D card3D = zoneTrash.getZoneCardList().get(i);
            AnimationCardMove aniMove = new AnimationCardMove(card3D, zoneDeck);
            aniMove.setAnimationTracker(tracker);
            seqAni.getAnimationList().add(aniMove);
        }
        
        seqAni.play();
    }
}

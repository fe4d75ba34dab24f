/*
 * Deals the opening five-card hand to both players from their main decks, after first receiving
 * the identities of the bottom player's cards in a data packet.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Deck.DeckType;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game.GameField;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionOpenHand extends GameAction<Void>
{
    @Override
    protected void dispatch()
    {
        // The first dispatch only requests data. Dealing runs on a dispatch made after the data is
        // received.
        if(!isDataReceived())
        {
            requestData();
            return;
        }

        // Ten tracker slots match the five cards moved for each of the two players, so completion
        // fires after the tenth animation.
        AnimationTracker tracker = new AnimationTracker(10);
        tracker.setOnTrackerAllFinished(this::setAsCompleted);

        GameField field = UI.getTabGame().getFieldScene().getGameField();
        // List 0 holds the top player's moves and list 1 the bottom player's.
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker, 2);
        for(int i = 0; i < 5; i++)
        {
            Card3D card3DTop = field.getTopPlayerField().getDeckZone(DeckType.MAIN).getTopCard(i);
            AnimationCardMove aniTop = new AnimationCardMove(card3DTop, field.getTopPlayerField().getHand());
            aniTop.setAnimationTracker(tracker);
            seqAni.getAnimationList(0).add(aniTop);

            Card3D card3DBottom = field.getBottomPlayerField().getDeckZone(DeckType.MAIN).getTopCard(i);
            AnimationCardMove aniBottom = new AnimationCardMove(card3DBottom, field.getBottomPlayerField().getHand());
            aniBottom.setAnimationTracker(tracker);
            seqAni.getAnimationList(1).add(aniBottom);
        }

        seqAni.play();
    }

    @Override
    protected void onDataReceived(PacketParser pp)
    {
        // Argument 0 is skipped, and argument i names the bottom player's deck card at top index i
        // - 1, so argument 1 fills the top card. The top player's cards get no identity here.
        for(int i = 1; i < pp.getDataArgsNum(); i++)
            CardIndex.assignCardFromShortPacketData(pp.getDataArgument(i), UI.getTabGame().getFieldScene().getGameField()
                    .getBottomPlayerField().getDeckZone(DeckType.MAIN).getTopCard(i - 1));
    }
}

/*
 * Draws cards into a hand in two steps: the draw data is always requested first, and dispatch then
 * animates the cards. Data either names each drawn card, for the bottom player's own draw, or
 * gives only a count and a player, for a hidden draw. Both paths take cards from the reveal zone,
 * then the look zone, and then the main deck top. Draw and move events are raised only after every
 * animation has finished.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.events.EventDraw;
import open.batoru.data.ability.events.EventMove;
import open.batoru.game.GameField;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneLook;
import open.batoru.game.ZoneReveal;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.events.LogEventMove;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionDraw extends GameAction<CardIndex> {

    /**
     * Set only when the packet names each card; null marks a hidden draw resolved in dispatch.
     */
    private Card3D[] listCards;
    private int numToDraw;
    /**
     * The player whose hidden draw is animated, set from a "~" packet.
     */
    private Game.GamePlayerRole rolePlayerPrivate;

    @Override
    protected void dispatch() {
        if (!isDataReceived()) {
            requestData();
            return;
        }
        // A count of zero or less ends the action with a single null entry.
        if (numToDraw <= 0) {
            getDataTable().add(null);
            setAsCompleted();
            return;
        }

        AnimationTracker tracker = new AnimationTracker(numToDraw);
        // Runs once all draw animations finish. It raises a draw and a move event per card, marked
        // with its position, and then resolves waiting effects.
        tracker.setOnTrackerAllFinished(() -> {
            for (int index = 0; index < getDataTable().size(); index++) {
                EventDraw eventDraw = new EventDraw(getDataTable().get(index), getSourceCardIndex(), getSourceAbility());
                eventDraw.setAtOnce(index, getDataTable().size());
                EventMove eventMove = new EventMove(getDataTable().get(index), getSourceCardIndex(), getSourceAbility(), getSourceCost(), GameConst.CardLocation.HAND);
                eventMove.setAtOnce(index, getDataTable().size());
                setLogEvent(new LogEventMove(eventDraw, GameConst.CardLocation.DECK_MAIN, GameConst.CardLocation.HAND, AbilityConst.ActionHint.DRAW));
                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventDraw, eventMove);
            }
            Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
            setAsCompleted();
        });

        GameField field = UI.getTabGame().getFieldScene().getGameField();
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);

        if (listCards == null) {
            // Cards already moved from the main deck to the reveal or look zone are taken first
            int numDrawnFromAltLocation = 0;
            for (int i = 0; i < numToDraw; i++) {
                Card3D card3D;

                // Without a role, the top player field is used.
                PlayerField playerField = rolePlayerPrivate == null ? field.getTopPlayerField() : field.getPlayerFieldByRole(rolePlayerPrivate);

                ZoneReveal zoneReveal = playerField.getRevealZone();
                if (zoneReveal.getTotalCards() > 0 && i < zoneReveal.getTotalCards() && zoneReveal.getZoneCardList().get(i).getCardIndex().getPreviousLocation() == GameConst.CardLocation.DECK_MAIN) {
                    card3D = zoneReveal.getZoneCardList().get(i);
                    numDrawnFromAltLocation++;
                }
                else {
                    ZoneLook zoneLook = playerField.getLookZone();
                    if (zoneLook.getTotalCards() > 0 && i < zoneLook.getTotalCards() && zoneLook.getZoneCardList().get(i).getCardIndex().getPreviousLocation() == GameConst.CardLocation.DECK_MAIN) {
                        card3D = zoneLook.getZoneCardList().get(i);
                        numDrawnFromAltLocation++;
                    }
                    else {
                        // The deck offset skips cards already taken from other zones. With one
                        // deck card in the reveal zone and 3 to draw, the reveal zone supplies
                        // card 0, and the deck supplies top cards 0 and 1.
                        card3D = playerField.getDeckZone(Deck.DeckType.MAIN).getTopCard(i - numDrawnFromAltLocation);
                    }
                }

                // If no card is found the loop stops, so fewer cards than numToDraw may be
                // recorded.
                if (card3D == null) {
                    break;
                }
                getDataTable().add(card3D.getCardIndex());

                AnimationCardMove aniMove = new AnimationCardMove(card3D, playerField.getHand());
                aniMove.setAnimationTracker(tracker);
                seqAni.getAnimationList().add(aniMove);
            }
        }
        else {
            // Named cards were resolved in onDataReceived and always go to the bottom player's
            // hand.
            for (int i = 0; i < numToDraw; i++) {
                Card3D card3D = listCards[i];
                getDataTable().add(card3D.getCardIndex());

                AnimationCardMove aniMove = new AnimationCardMove(card3D, field.getBottomPlayerField().getHand());
                // The card preview shows each card as its move starts.
                aniMove.setOnAnimationStarted(() -> UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(card3D.getCardIndex()));
                aniMove.setAnimationTracker(tracker);
                seqAni.getAnimationList().add(aniMove);
            }
        }

        seqAni.play();
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // A "~"-prefixed first argument carries only the number of drawn cards; otherwise each argument carries one card
        if (pp.getDataArgsNum() >= 2 && pp.getDataArgument(1).startsWith("~")) {
            numToDraw = Integer.parseInt(pp.getDataArgument(1).substring(1));
            if (pp.getDataArgsNum() == 2) {
                // With no role argument, the drawing player is the opponent of the current player.
                rolePlayerPrivate = Game.GamePlayerRole.getOpponentRole(Game.getCurrentGame().getPlayerRole());
            }
            else {
                rolePlayerPrivate = Game.GamePlayerRole.getRoleById(Integer.parseInt(pp.getDataArgument(2)));
            }
        }
        else {
            // A single "0" argument means nothing was drawn, and dispatch then ends with a null
            // entry.
            if (pp.getDataArgument(1).equals(String.valueOf(0))) {
                numToDraw = 0;
                return;
            }

            // Every argument after the first names one card, so numToDraw is the argument count
            // minus one.
            numToDraw = pp.getDataArgsNum() - 1;
            listCards = new Card3D[numToDraw];
            PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();

            int numDrawnFromAltLocation = 0;
            for (int i = 0; i < listCards.length; i++) {
                Card3D card3D;
                ZoneReveal zoneReveal = field.getRevealZone();
                if (zoneReveal.getTotalCards() > 0 && i < zoneReveal.getTotalCards() && zoneReveal.getZoneCardList().get(i).getCardIndex().getPreviousLocation() == GameConst.CardLocation.DECK_MAIN) {
                    card3D = zoneReveal.getZoneCardList().get(i);
                    numDrawnFromAltLocation++;
                }
                else {
                    ZoneLook zoneLook = field.getLookZone();
                    if (zoneLook.getTotalCards() > 0 && i < zoneLook.getTotalCards() && zoneLook.getZoneCardList().get(i).getCardIndex().getPreviousLocation() == GameConst.CardLocation.DECK_MAIN) {
                        card3D = zoneLook.getZoneCardList().get(i);
                        numDrawnFromAltLocation++;
                    }
                    else {
                        card3D = field.getDeckZone(Deck.DeckType.MAIN).getTopCard(i - numDrawnFromAltLocation);
                    }
                }
                // The packet data is assigned to the card object that will move, so the animated
                // card shows the drawn identity.
                CardIndex.assignCardFromShortPacketData(pp.getDataArgument(i + 1), card3D);
                listCards[i] = card3D;
            }
        }
    }
}

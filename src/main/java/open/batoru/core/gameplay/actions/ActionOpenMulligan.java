/*
 * Runs the opening mulligan and then sets up the field for the first turn. dispatch highlights
 * every card in the local (bottom) hand, opens a card window and registers a CardPicker that
 * accepts any number of those cards. Confirming sends the picked card ids to the server and waits
 * for a reply that carries the same order id. The reply reveals LRIG cards and, in one layout,
 * replacement cards for the picked ones. The handler then removes the borders, picker and window
 * and calls dispatchOpenField, which deals seven cards from each main deck into life cloth, flips
 * the LRIGs, queues coin gains and starts the game.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import open.batoru.Log;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game.GameField;
import open.batoru.game.PlayerField;
import open.batoru.game.PlayerHand;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.animations.AnimationCardFlip;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCard;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class ActionOpenMulligan extends GameAction<Void> {

    @Override
    protected void dispatch() {
        PlayerHand hand = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getHand();
        // The borders are kept in this list so the picker can use them and the reply handler can
        // stop them all with one stopAll call.
        List<AnimationBorderIcon> listAniBorder = new ArrayList<>();

        for (Card3D card3D : hand.getZoneCardList()) {
            AnimationBorderIcon aniBorder = new AnimationBorderIcon(card3D, TargetFilter.TargetHint.GENERIC);
            aniBorder.play();
            listAniBorder.add(aniBorder);
        }

        // The minimum is 0 and the maximum is the hand size, so the player may keep the whole hand
        // or return every card; the picker below uses the same bounds.
        OverlayWindowCard window = new OverlayWindowCard(LanguageParser.getString("UI_GAME_WINDOW_MULLIGAN_TITLE"),
                LanguageParser.getString("UI_GAME_WINDOW_MULLIGAN_DESC"), 0, hand.getTotalCards());
        window.setShowPickedCount(false);
        // Tells the player whether they go first, based on isOwnTurn at the time the window opens.
        Text textTurnPlayer = OverlayWindow.createText(Color.KHAKI, 14, LanguageParser.getString(Game.getCurrentGame().getGameRules().isOwnTurn()
                ? "UI_GAME_WINDOW_MULLIGAN_DESC_TURN_FIRST" : "UI_GAME_WINDOW_MULLIGAN_DESC_TURN_SECOND"));
        window.addTextToButtonsContainer(textTurnPlayer);

        CardPicker picker = new CardPicker(0, hand.getTotalCards(), listAniBorder);
        // Only cards that are still in the local hand can be picked.
        picker.setOnPickValidate(hand::isCardInHand);
        picker.setOnPickHandled((card3D, wasAdded) -> {
            window.updatePickedCount(picker.getPickedCount());
            // A picked card keeps its hover animation locked until the reply is applied; unpicking
            // the card releases the lock.
            hand.setHoverAnimationLock(card3D, wasAdded);
        });
        // Registering the picker sends the player's card clicks to it; it is set back to null once
        // the reply has been handled.
        Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);

        window.getConfirmButton().setOnAction(e -> {
            // The window and the picker are locked so the selection cannot change while the
            // request is pending.
            window.setLocked(true);
            Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLocked(true);

            // Picked ids are joined with "|": ids 12 and 30 give "12|30", and with no picks no ids
            // are sent.
            StringJoiner packetData = new StringJoiner("|");
            for (Card3D card3D : picker.getPickedList()) {
                // Picked cards are marked as back in the main deck before sending; replacement
                // cards are set to HAND again when the reply is applied.
                card3D.getCardIndex().setLocation(GameConst.CardLocation.DECK_MAIN);
                packetData.add(String.valueOf(card3D.getCardIndex().getId()));
            }

            try {
                GameSendActionAttempt attempt = new GameSendActionAttempt("SELC",
                        getOrderId(), packetData.toString());
                // Only a reply with at least four arguments whose first argument matches this
                // action's order id reaches the handler below.
                Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt,
                        pp -> pp.getDataArgsNum() >= 4 && pp.getDataArgument(0).equals(String.valueOf(getOrderId())),
                        pp -> {
                    // Two reply layouts are handled, and the branch is chosen by whether argument
                    // 2 contains a tilde.
                    if (pp.getDataArgument(2).contains("~")) {
                        Integer.parseInt(pp.getDataArgument(1));
                        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getTopPlayerField();
                        // Argument 2 is the top player's main LRIG, and each assist LRIG that is
                        // present, left then right, takes the next argument. The hand data start
                        // index therefore moves with them: with only a left assist, hand data
                        // starts at 4.
                        CardIndex.assignCardFromShortPacketData(pp.getDataArgument(2), field.getLRIGZone().getTopCard());
                        int handDataStartArgId = 3;
                        if (field.getLRIGAssistZoneLeft().getTopCard() != null) {
                            CardIndex.assignCardFromShortPacketData(pp.getDataArgument(handDataStartArgId++), field.getLRIGAssistZoneLeft().getTopCard());
                        }
                        if (field.getLRIGAssistZoneRight().getTopCard() != null) {
                            CardIndex.assignCardFromShortPacketData(pp.getDataArgument(handDataStartArgId++), field.getLRIGAssistZoneRight().getTopCard());
                        }
                        if (!picker.getPickedList().isEmpty()) {
                            // Each remaining argument is paired in order with a picked card:
                            // argument start+k goes to picked card k, which loses its selection
                            // texture and hover lock and moves to HAND.
                            for (int i = handDataStartArgId; i < pp.getDataArgsNum(); i++) {
                                Card3D card3D = picker.getPickedList().get(i - handDataStartArgId);
                                card3D.getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.alias);
                                hand.setHoverAnimationLock(card3D, false);
                                CardIndex.assignCardFromShortPacketData(pp.getDataArgument(i), card3D);
                                card3D.getCardIndex().setLocation(GameConst.CardLocation.HAND);
                            }
                        }
                    } else {
                        Integer.parseInt(pp.getDataArgument(1));
                        Integer.parseInt(pp.getDataArgument(2));
                        // In this layout both players' LRIGs are read from argument 3 on: host
                        // main, then host assists if present, then guest main, then guest assists,
                        // with each present assist taking one argument. A host with both assists
                        // and a guest with none reads arguments 3 to 6.
                        PlayerField fieldHost = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Game.GamePlayerRole.HOST);
                        PlayerField fieldGuest = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Game.GamePlayerRole.GUEST);

                        CardIndex.assignCardFromShortPacketData(pp.getDataArgument(3), fieldHost.getLRIGZone().getTopCard());
                        int nextDataArgId = 4;
                        if (fieldHost.getLRIGAssistZoneLeft().getTopCard() != null) {
                            CardIndex.assignCardFromShortPacketData(pp.getDataArgument(nextDataArgId++), fieldHost.getLRIGAssistZoneLeft().getTopCard());
                        }
                        if (fieldHost.getLRIGAssistZoneRight().getTopCard() != null) {
                            CardIndex.assignCardFromShortPacketData(pp.getDataArgument(nextDataArgId++), fieldHost.getLRIGAssistZoneRight().getTopCard());
                        }
                        CardIndex.assignCardFromShortPacketData(pp.getDataArgument(nextDataArgId++), fieldGuest.getLRIGZone().getTopCard());
                        if (fieldGuest.getLRIGAssistZoneLeft().getTopCard() != null) {
                            CardIndex.assignCardFromShortPacketData(pp.getDataArgument(nextDataArgId++), fieldGuest.getLRIGAssistZoneLeft().getTopCard());
                        }
                        if (fieldGuest.getLRIGAssistZoneRight().getTopCard() != null) {
                            CardIndex.assignCardFromShortPacketData(pp.getDataArgument(nextDataArgId), fieldGuest.getLRIGAssistZoneRight().getTopCard());
                        }
                    }

                    // Teardown runs after either layout: the borders stop, the picker is cleared
                    // and the window closes before the field-opening animations start.
                    AnimationBorderIcon.stopAll(listAniBorder);
                    Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
                    OverlayWindow.close(window);
                    dispatchOpenField();
                });
                attempt.send();
            } catch (UnknownHostException ex) {
                // If the send fails, the exception is only logged.
                Log.printMessage(ex);
            }
        });

        OverlayWindow.display(window);
    }

    /**
     * Moves seven cards from each main deck to life cloth and, once every move has finished,
     * reveals the LRIGs and starts the first turn; the mulligan action completes only at that
     * point.
     */
    private void dispatchOpenField() {
        GameField field = UI.getTabGame().getFieldScene().getGameField();
        // 14 is the number of tracked moves: the loop below adds one move per side for each of 7
        // cards, and the finish callback fires after all of them.
        AnimationTracker tracker = new AnimationTracker(14);
        tracker.setOnTrackerAllFinished(() -> {
            // Index 0 holds the main LRIG, and indexes 1 and 2 hold the left and right assists;
            // empty assist slots stay null and are not flipped.
            Card3D[] card3DTopLRIGLevel0 = new Card3D[3];
            card3DTopLRIGLevel0[0] = field.getTopPlayerField().getLRIGZone().getTopCard();
            card3DTopLRIGLevel0[1] = field.getTopPlayerField().getLRIGAssistZoneLeft().getTopCard();
            card3DTopLRIGLevel0[2] = field.getTopPlayerField().getLRIGAssistZoneRight().getTopCard();
            Card3D[] card3DBottomLRIGLevel0 = new Card3D[3];
            card3DBottomLRIGLevel0[0] = field.getBottomPlayerField().getLRIGZone().getTopCard();
            card3DBottomLRIGLevel0[1] = field.getBottomPlayerField().getLRIGAssistZoneLeft().getTopCard();
            card3DBottomLRIGLevel0[2] = field.getBottomPlayerField().getLRIGAssistZoneRight().getTopCard();

            for (int i = 0; i < 3; i++) {
                if (card3DTopLRIGLevel0[i] != null) {
                    AnimationCardFlip aniTop = new AnimationCardFlip(card3DTopLRIGLevel0[i]);
                    aniTop.play();
                }
            }
            // The background colour is taken from the main LRIG without a null check, so slot 0
            // must hold a card.
            field.getTopPlayerField().getFieldBackground().playAnimation(600, null,
                    card3DTopLRIGLevel0[0].getCardIndex().getIndexedInstance().getColor().getPrimaryValue());
            for (int i = 0; i < 3; i++) {
                if (card3DBottomLRIGLevel0[i] != null) {
                    AnimationCardFlip aniBottom = new AnimationCardFlip(card3DBottomLRIGLevel0[i]);
                    aniBottom.play();
                }
            }
            field.getBottomPlayerField().getFieldBackground().playAnimation(600, null,
                    card3DBottomLRIGLevel0[0].getCardIndex().getIndexedInstance().getColor().getPrimaryValue());

            Game.GamePlayerRole rolePlayerFirst = Game.getCurrentGame().getGameRules().getTurnPlayer();
            // The bottom field is the local player's side, so when the local role is the turn
            // player, the bottom LRIG is first and the top LRIG second; each player gains their
            // card's coins only if that count is above zero.
            Card3D cardLRIGFirst = (rolePlayerFirst == Game.getCurrentGame().getPlayerRole())
                    ? card3DBottomLRIGLevel0[0] : card3DTopLRIGLevel0[0];
            if (cardLRIGFirst.getCardIndex().getCardReference().getCoins() > 0) {
                ActionGainCoins action = new ActionGainCoins(rolePlayerFirst, cardLRIGFirst.getCardIndex().getCardReference().getCoins());
                action.setSourceCardIndex(cardLRIGFirst.getCardIndex());
                Game.getCurrentGame().getActionQueue().addAction(action);
            }
            Card3D cardLRIGSecond = (rolePlayerFirst == Game.getCurrentGame().getPlayerRole())
                    ? card3DTopLRIGLevel0[0] : card3DBottomLRIGLevel0[0];
            if (cardLRIGSecond.getCardIndex().getCardReference().getCoins() > 0) {
                ActionGainCoins action = new ActionGainCoins(Game.GamePlayerRole.getOpponentRole(rolePlayerFirst),
                        cardLRIGSecond.getCardIndex().getCardReference().getCoins());
                action.setSourceCardIndex(cardLRIGSecond.getCardIndex());
                Game.getCurrentGame().getActionQueue().addAction(action);
            }

            // The state switches to IN_PROGRESS only after the coin actions are queued, and the
            // first turn and the duration timer start before this action completes.
            Game.getCurrentGame().setGameState(Game.GameState.IN_PROGRESS);
            Game.getCurrentGame().getGameRules().initFirstTurn();
            UI.getTabGame().getFieldSceneOverlay().getGameControls().startGameDurationTimer();

            setAsCompleted();
        });

        // List 0 holds the top player's moves and list 1 the bottom player's, taking the cards at
        // depths 0 to 6 of each main deck.
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker, 2);
        for (int i = 0; i < 7; i++) {
            Card3D card3DTop = field.getTopPlayerField().getDeckZone(Deck.DeckType.MAIN).getTopCard(i);
            Card3D card3DBottom = field.getBottomPlayerField().getDeckZone(Deck.DeckType.MAIN).getTopCard(i);

            AnimationCardMove aniLCTop = new AnimationCardMove(card3DTop,
                    field.getTopPlayerField().getDeckZone(Deck.DeckType.MAIN),
                    field.getTopPlayerField().getLifeClothZone());
            aniLCTop.setAnimationTracker(tracker);
            seqAni.getAnimationList(0).add(aniLCTop);
            AnimationCardMove aniLCBottom = new AnimationCardMove(card3DBottom,
                    field.getBottomPlayerField().getDeckZone(Deck.DeckType.MAIN),
                    field.getBottomPlayerField().getLifeClothZone());
            aniLCBottom.setAnimationTracker(tracker);
            seqAni.getAnimationList(1).add(aniLCBottom);
        }
        seqAni.play();
    }
}

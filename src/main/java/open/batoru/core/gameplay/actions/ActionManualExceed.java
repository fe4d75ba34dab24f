/*
 * Lets the local player choose cards to exceed from the bottom player's LRIG zone and any occupied
 * LRIG assist zones. dispatch collects candidates through addExceedableCards. If there are fewer
 * than numToExceed it completes with a null result; otherwise it opens a card list window.
 * Confirming sends an "EXCEED" packet of the picked card ids. The redirected reply either
 * dispatches an ActionExceed child with those cards or, with no picks, adds null and completes,
 * and then the window is closed.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import open.batoru.Log;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.AbilityConst;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneLRIG;
import open.batoru.game._3d.Card3D;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCardList;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 First fetches the cards to be exceeded manually, then dispatches the action with those cards.
 Useful to have a "fetch" and proceed sequence in behavior.
 */
public class ActionManualExceed extends GameAction<CardIndex> {
    /**
     * Chooses the window's first count argument: 0 for an effect, numToExceed for a cost. The
     * second count argument is numToExceed in both cases.
     */
    private final boolean isEffect;
    private final int numToExceed;

    /**
     * Action constructor.
     *
     * @param isEffect true if effect, false if cost.
     * @param numToExceed number of cards to exceed.
     */
    public ActionManualExceed(boolean isEffect, int numToExceed) {
        this.isEffect = isEffect;
        this.numToExceed = numToExceed;
    }


    @Override
    protected void dispatch() {
        List<Card3D> listCards = new ArrayList<>();
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();

        addExceedableCards(listCards, field.getLRIGZone());
        // The main LRIG zone is always scanned, but the assist zones are scanned only when
        // occupied.
        if (FieldZone.isOccupied(field.getLRIGAssistZoneLeft())) {
            addExceedableCards(listCards, field.getLRIGAssistZoneLeft());
        }
        if (FieldZone.isOccupied(field.getLRIGAssistZoneRight())) {
            addExceedableCards(listCards, field.getLRIGAssistZoneRight());
        }

        // For example, with numToExceed 2 and one candidate, the result is null and no window
        // opens.
        if (listCards.size() < numToExceed) {
            // Not enough cards to exceed, continue without exceeding
            getDataTable().add(null);
            setAsCompleted();
            return;
        }

        OverlayWindowCardList window = new OverlayWindowCardList(LanguageParser.getString("UI_GAME_WINDOW_EXCEED_TITLE"),
                null, listCards, null, null, null,
                !isEffect ? numToExceed : 0, numToExceed, AbilityConst.ChoiceLogic.BOOLEAN);

        window.getConfirmButton().setOnAction(event -> {
            // Lock the window immediately, and proceed.
            window.setLocked(true);

            // Picked ids are joined by "|", so cards 5 and 9 give "5|9". With no picks,
            // setEmptyValue makes the packet "0".
            StringJoiner packetData = new StringJoiner("|");
            packetData.setEmptyValue(String.valueOf(0));
            for (int i = 0; i < window.getPickedCount(); i++) {
                packetData.add(String.valueOf(window.getPickedList().get(i).getCardIndex().getId()));
            }

            try {
                GameSendActionAttempt attempt = new GameSendActionAttempt("EXCEED", this, packetData.toString());
                // The callback runs only for the reply to this action's order id.
                Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt,
                        RedirectedReceiver.RedirectValidator.ofGameAction(getOrderId()), pp -> {
                            // Dispatch separate action for validated execution of Exceed command.
                            // Set as child action so it is considered as part of the parent action.
                            if (window.getPickedCount() > 0) {
                                // The picked cards are copied into a CardIndex array in picked
                                // order for the child ActionExceed.
                                CardIndex[] listCardIndexes = new CardIndex[window.getPickedCount()];
                                for (int i = 0; i < window.getPickedCount(); i++) {
                                    Card3D card3D = window.getPickedList().get(i);
                                    listCardIndexes[i] = card3D.getCardIndex();
                                }

                                ActionExceed actionExceed = new ActionExceed(listCardIndexes);
                                actionExceed.dispatchAsChild(this);
                            } else {
                                // Cancel dispatching of any Exceed
                                getDataTable().add(null);
                                setAsCompleted();
                            }

                            OverlayWindow.close(window);
                        }
                );
                attempt.send();
            } catch (UnknownHostException ex) {
                Log.printMessage(ex);
            }
        });

        OverlayWindow.display(window);
    }

    /**
     * The loop stops before the zone's last list entry. A zone holding one card adds nothing, and
     * a zone of three checks only indices 0 and 1. Only cards whose under type is UNDER_GENERIC
     * are added.
     */
    private void addExceedableCards(List<Card3D> listCards, ZoneLRIG zoneLRIG) {
        for (int i = 0; i < zoneLRIG.getTotalCards() - 1; i++) {
            Card3D card3D = zoneLRIG.getZoneCardList().get(i);
            if (card3D.getCardIndex().getUnderType() == GameConst.CardUnderType.UNDER_GENERIC) {
                listCards.add(card3D);
            }
        }
    }
}

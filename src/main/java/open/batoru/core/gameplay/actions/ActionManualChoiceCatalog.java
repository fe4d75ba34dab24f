/*
 * Opens a card catalog window where the player picks cards, and returns the picked cards'
 * image-set strings. dispatch creates the window and its search filter. It applies the locked
 * filters if given, otherwise it resets sorting. addWindowActions then wires the confirm button
 * and displays the window. On confirm, the picks are sent as one "PLCH" packet; the reply stores
 * each pick and completes. Subclasses call addWindowActions with their own window.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.StringJoiner;

import open.batoru.Log;
import open.batoru.catalog.SearchFilter;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCardCatalog;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;

public class ActionManualChoiceCatalog extends GameAction<String> {

    private final int minPicks;
    private final SearchFilter.LockedFiltersAction handlerFilters;

    public ActionManualChoiceCatalog(int minPicks, SearchFilter.LockedFiltersAction handlerFilters) {
        this.minPicks = minPicks;
        this.handlerFilters = handlerFilters;
    }

    @Override
    protected void dispatch() {
        // minPicks goes to the window as its lower bound on picks.
        OverlayWindowCardCatalog window = new OverlayWindowCardCatalog(null, LanguageParser.getString("UI_GAME_WINDOW_CATALOG_DESC"), minPicks);
        window.setSearchFilter(new SearchFilter(window));
        // assign filters if needed
        if (handlerFilters != null) {
            window.getSearchFilter().applyFiltersInLockedState(handlerFilters);
        } else {
            window.resetSortingList();
        }
        addWindowActions(window);
    }

    /**
     * Package-private and final, so subclasses in this package reuse the same confirm flow.
     */
    final void addWindowActions(OverlayWindowCardCatalog window) {
        window.getConfirmButton().setOnAction(e -> {
            window.setLocked(true);
            Game.getCurrentGame().getPlayerControl().setLocked(true);
            // Picks are joined with "|"; picking A and B sends "A|B".
            StringJoiner packetData = new StringJoiner("|");
            for (String imageSet : window.getPickedCards()) {
                packetData.add(imageSet);
            }
            try {
                GameSendActionAttempt attempt = new GameSendActionAttempt("PLCH", this, packetData.toString());
                Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt, RedirectedReceiver.RedirectValidator.ofGameAction(getOrderId()), pp -> {
                    Game.getCurrentGame().getPlayerControl().setLocked(false);
                    // assign data
                    for (String imageSet : window.getPickedCards()) {
                        getDataTable().add(imageSet);
                    }
                    OverlayWindow.close(window);
                    // finish
                    setAsCompleted();
                });
                attempt.send();
            } catch (UnknownHostException ex) {
                Log.printMessage(ex);
            }
        });
        // Displayed only after the confirm handler is set, so the first click is always handled.
        OverlayWindow.display(window);
    }
}

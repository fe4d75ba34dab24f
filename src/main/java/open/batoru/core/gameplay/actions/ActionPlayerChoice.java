package open.batoru.core.gameplay.actions;

import javafx.scene.paint.Color;

import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game.overlay.OverlayAlertMessage;
import open.batoru.networking.PacketParser;
import open.batoru.parsers.LanguageParser;

/**
 * Base class for actions that ask a player for data. The first dispatch requests the data. A later
 * dispatch, once data exists, either runs the success path or just completes.
 */
public abstract class ActionPlayerChoice<T> extends GameAction<T> {

    private final TargetFilter filter;

    // param filter Filter determining the pickings, passing null will just ask the player for any valid version of data requested
    public ActionPlayerChoice(TargetFilter filter) {
        this.filter = filter;
    }

    public TargetFilter getFilter() {
        return filter;
    }

    @Override
    protected void dispatch() {
        // Received data or a non-empty table means a reply was already handled, so no new request
        // is sent.
        if (isDataReceived() || !getDataTable().isEmpty()) {
            if (isSuccessful()) {
                dispatchOnSuccess();
                return;
            } else {
                // The target alert appears only for targeted actions. The filter must be null, or
                // targeted and not hinting at LOOKED or HAND locations.
                if (isTargeted() && (filter == null || (filter.isTargeted() &&
                        !filter.getHintLocationsData().contains(GameConst.CardLocation.LOOKED) &&
                        !filter.getHintLocationsData().contains(GameConst.CardLocation.HAND)))) {
                    OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_TARGETS"), Color.RED, 600);
                }
            }
            setAsCompleted();
            return;
        }
        requestData();
    }

    protected abstract void dispatchOnSuccess();

    /**
     * Subclasses return false to suppress the target alert.
     */
    protected boolean isTargeted() {
        return true;
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // An empty argument 1 means no choice, so nothing is parsed.
        if (!pp.getDataArgument(1).isEmpty()) {
            processReceivedData(pp);
        }
        if (getDataTable().isEmpty()) {
            // Null data is added in case the player did not make a choice or chose not to
            // Checking if the data table is empty will thus serve as an indicator that this
            // action did get data back on previous dispatched attempts
            getDataTable().add(null);
        }
    }

    protected abstract void processReceivedData(PacketParser pp);
}

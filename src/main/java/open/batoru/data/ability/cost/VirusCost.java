/*
 * Cost paid by removing virus objects from the SIGNI zones of the payer's opponent. canBePaid
 * reads the opponent's field through the UI field scene and counts infected SIGNI zones. pay lets
 * the payer pick infected opponent SIGNI zones, manually or through a player choice action. It
 * then queues one ActionZoneRemoveObject per picked zone, each linked to the previous removal.
 */
package open.batoru.data.ability.cost;

import java.util.Arrays;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionManualTargetZone;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceZone;
import open.batoru.core.gameplay.actions.ActionZoneRemoveObject;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game.FieldStackZone;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.ui.UI;

public class VirusCost extends AbilityCost {

    /**
     * No filter or condition is given; zone choice uses a filter built inside pay.
     */
    public VirusCost(int countMin) {
        super(countMin, countMin, null, null);
    }

    public VirusCost(int countMin, int countMax) {
        super(countMin, countMax, null, null);
    }

    @Override
    public boolean canBePaid() {
        PlayerField field = UI.getTabGame().getFieldScene().getGameField()
                .getPlayerFieldByRole(Game.GamePlayerRole.getOpponentRole(getPayerRole()));
        // Each SIGNI zone counts once, however many viruses it holds, and the tally is compared
        // against the minimum. For example, 2 infected zones satisfy a minimum of 2 but not 3.
        return Arrays.stream(GameConst.SIGNIZonePosition.values())
                .filter(zonePosition -> field.getSIGNIZone(zonePosition).hasZoneObject(GameConst.CardUnderType.ZONE_VIRUS))
                .count() >= getCostMinCount();
    }

    @Override
    protected void pay() {
        TargetFilter filter = new TargetFilter().OP().SIGNI().infected();
        // The filter's target role is set to the payer before either choice action uses it.
        filter.setTargetRole(getPayerRole());
        GameAction<FieldZone> action;
        if (PlayerControl.isChoosingPlayer(getPayerRole())) {
            action = new ActionManualTargetZone(getCostMinCount(), getCostMaxCount(), filter, null);
        } else {
            action = new ActionPlayerChoiceZone(filter);
        }
        addAction(action);
        // A null choice table means no zone was picked, so no virus is removed.
        if (action.getDataTable().get() != null) {
            ActionZoneRemoveObject prevAction = null;
            for (int i = 0; i < action.getDataTable().size(); i++) {
                // Each chosen zone is cast to FieldStackZone, and one ZONE_VIRUS object is removed
                // from it. The removal is linked to the previous one with index i and the total
                // count.
                ActionZoneRemoveObject actionRemove = new ActionZoneRemoveObject((FieldStackZone) action.getDataTable().get(i),
                        GameConst.CardUnderType.ZONE_VIRUS);
                actionRemove.setAtOnce(prevAction, i, action.getDataTable().size());
                prevAction = actionRemove;
                addAction(actionRemove);
            }
        }
    }
}

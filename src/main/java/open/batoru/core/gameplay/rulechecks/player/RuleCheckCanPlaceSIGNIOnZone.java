/*
 * Decides, zone by zone, where a SIGNI may be placed by folding the DENY results of the registered
 * checks into a bitmask keyed by zone id. It then adjusts the mask for hidden zones and placement
 * costs and converts it back to a group. The field is read through the UI and the costs through
 * the current game, so both must exist when check runs.
 */
package open.batoru.core.gameplay.rulechecks.player;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.SIGNIZoneRuleCheck;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneSIGNI;
import open.batoru.ui.UI;

public final class RuleCheckCanPlaceSIGNIOnZone extends SIGNIZoneRuleCheck<SIGNIZoneRuleCheck.SIGNIZonePositionGroup> {

    public RuleCheckCanPlaceSIGNIOnZone() {
        super(data -> new SIGNIZonePositionGroup(SIGNIZonePositionGroup.SIGNIZonePositionState.ALLOW));
    }

    @Override
    public SIGNIZonePositionGroup check(PlayerRuleCheckData data) {
        int result = 0;

        // Walks from the last check down to index 1, so index 0 is never consulted; any DENY sets
        // that zone's bit, e.g. a denied zone with id 1 gives 0b10.
        for (int i = getRuleChecksNum() - 1; i >= 1; i--) {
            SIGNIZonePositionGroup group = getRuleCheck(i).getResult(data);

            for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()) {
                if (group.getState(zonePosition) == SIGNIZonePositionGroup.SIGNIZonePositionState.DENY) {
                    result |= 1 << zonePosition.getId();
                }
            }
        }

        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(data.getPlayerRole());

        // All 32 bits flip, so denied zones become allowed and the rest become denied.
        if (getRuleChecksNum() > 2 && field.getSIGNICount(false) == 0) {
            result ^= 0xffffffff;
        }
        
        int deleted = result;
        
        for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()) {
            ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);

            // A hidden zone is marked in deleted; otherwise, with at most two checks, a zone whose
            // placement cost list is non-empty is cleared in both masks and so allowed.
            if (!zoneSIGNI.getNode().isVisible()) {
                deleted |= 1 << zonePosition.getId();
                
            } else if (getRuleChecksNum() <= 2 && !((AbilityCost) Game.getCurrentGame()
                .getGameRules()
                .getPlayerRuleChecks(data.getPlayerRole())
                .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.COST_TO_PLACE_SIGNI_ON_ZONE)
                .check(data.getPlayerRole(), data.getSourceCardIndex(), data.getSourceAbility(), data.getSourceCardIndex(), zonePosition))
                .getSourceCostList()
                .getDataArray().isEmpty()) {

                    result &= ~(1 << zonePosition.getId());
                    deleted &= ~(1 << zonePosition.getId());
                }
        }
        
        // If deleted and result together cover every bit and deleted is not 0b111, deleted bits
        // are toggled out of result; otherwise they are added. After a full inversion both masks
        // are 0xffffffff, so result becomes 0 and every zone is allowed.
        if((~(deleted | result)) == 0 && deleted != 0b111) result ^= deleted;
        else result |= deleted;

        SIGNIZonePositionGroup group = new SIGNIZonePositionGroup(SIGNIZonePositionGroup.SIGNIZonePositionState.ALLOW);

        for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()) {
            group.setState(zonePosition, (result & (1 << zonePosition.getId())) != 0 ? SIGNIZonePositionGroup.SIGNIZonePositionState.DENY : SIGNIZonePositionGroup.SIGNIZonePositionState.ALLOW);
        }

        return group;
    }

    /**
     * Passes the zone as the only generic argument and reports whether that zone came out ALLOW.
     */
    public static boolean matchesResult(RuleCheckCanPlaceSIGNIOnZone ruleCheck, Game.GamePlayerRole rolePlayerUser, CardIndex cardIndex, Ability sourceAbility, GameConst.SIGNIZonePosition zonePosition) {
        return ruleCheck.check(new PlayerRuleCheckData(rolePlayerUser, cardIndex, sourceAbility, zonePosition))
            .getState(zonePosition) == SIGNIZonePositionGroup.SIGNIZonePositionState.ALLOW;
    }
}

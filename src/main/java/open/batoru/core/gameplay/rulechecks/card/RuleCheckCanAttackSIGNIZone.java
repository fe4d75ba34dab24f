/*
 * Works out which SIGNI zone positions a card may attack, as a position group that holds an
 * allow/deny state per position plus an extra attack zone state. The default handler denies every
 * position except the one opposite the card's own SIGNI position. mergeState overrides the
 * parent's hook and folds a group into the result one position at a time.
 */
package open.batoru.core.gameplay.rulechecks.card;

import java.util.EnumMap;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.CardRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.RuleCheckData;
import open.batoru.core.gameplay.rulechecks.SIGNIZoneRuleCheck;

public class RuleCheckCanAttackSIGNIZone extends SIGNIZoneRuleCheck<RuleCheckCanAttackSIGNIZone.SIGNIZoneAttackPositionGroup> {

    public static final class SIGNIZoneAttackPositionGroup extends SIGNIZoneRuleCheck.SIGNIZonePositionGroup {

        public static enum AttackZoneState {
            DEFAULT,
            ZONE,
            CHOICE
        }

        /**
         * Positions with no entry read as DEFAULT through getAttackState.
         */
        private final EnumMap<GameConst.SIGNIZonePosition, AttackZoneState> mapAtk;

        /**
         * Leaves mapAtk empty, so every position reads DEFAULT.
         */
        public SIGNIZoneAttackPositionGroup(SIGNIZonePositionState defaultState) {
            super(defaultState);

            mapAtk = new EnumMap<>(GameConst.SIGNIZonePosition.class);
        }

        public SIGNIZoneAttackPositionGroup(SIGNIZonePositionState defaultState, AttackZoneState defaultStateAtk) {
            super(defaultState);

            mapAtk = new EnumMap<>(GameConst.SIGNIZonePosition.class);
            // Fills an attack state for every position.
            for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()) {
                setAttackState(zonePosition, defaultStateAtk);
            }
        }

        public void setState(GameConst.SIGNIZonePosition zonePosition, SIGNIZonePositionState state, AttackZoneState stateAtk) {
            super.setState(zonePosition, state);
            setAttackState(zonePosition, stateAtk);
        }

        public void setAttackState(GameConst.SIGNIZonePosition zonePosition, AttackZoneState stateAtk) {
            // A null position or state is ignored, and any earlier value stays.
            if (zonePosition == null || stateAtk == null) {
                return;
            }
            mapAtk.put(zonePosition, stateAtk);
        }

        public AttackZoneState getAttackState(GameConst.SIGNIZonePosition zonePosition) {
            return mapAtk.getOrDefault(zonePosition, AttackZoneState.DEFAULT);
        }

    }

    private static final RuleCheck.RuleCheckHandler<SIGNIZoneAttackPositionGroup, RuleCheckData> DEFAULT_HANDLER = data -> {
        CardIndex cardIndex = ((CardRuleCheckData) data).getCardIndex();
        // The position is null when the card's location is not a SIGNI zone. In that case the
        // result denies every position.
        GameConst.SIGNIZonePosition zonePosition = GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(cardIndex.getLocation());
        SIGNIZoneAttackPositionGroup result = new SIGNIZoneAttackPositionGroup(SIGNIZoneRuleCheck.SIGNIZonePositionGroup.SIGNIZonePositionState.DENY);

        if (zonePosition != null) {
            // Example: a card in a SIGNI zone is allowed to attack only the position opposite its
            // own.
            result.setState(GameConst.SIGNIZonePosition.getOppositeSIGNIPosition(zonePosition), SIGNIZoneRuleCheck.SIGNIZonePositionGroup.SIGNIZonePositionState.ALLOW);
        }

        return result;
    };

    public RuleCheckCanAttackSIGNIZone() {
        super(DEFAULT_HANDLER);
    }

    @Override
    protected void mergeState(SIGNIZoneAttackPositionGroup result, SIGNIZoneAttackPositionGroup group, GameConst.SIGNIZonePosition zonePosition, SIGNIZoneRuleCheck.SIGNIZonePositionGroup.SIGNIZonePositionState state) {
        SIGNIZoneAttackPositionGroup.AttackZoneState stateAtk = group.getAttackState(zonePosition);

        // IGNORE leaves the result's allow/deny state for this position untouched. Only a CHOICE
        // attack state is carried over, and any other attack state is dropped.
        if (state == SIGNIZoneRuleCheck.SIGNIZonePositionGroup.SIGNIZonePositionState.IGNORE) {
            if (stateAtk == SIGNIZoneAttackPositionGroup.AttackZoneState.CHOICE) {
                result.setAttackState(zonePosition, stateAtk);
            }
            return;
        }

        // Otherwise both states from the group overwrite the result's states for this position.
        result.setState(zonePosition, state, stateAtk);
    }

}

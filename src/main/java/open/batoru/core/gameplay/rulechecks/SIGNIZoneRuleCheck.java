/*
 * Decides a state for every SIGNI zone position, starting from the default handler's group and
 * letting added handlers override positions. Handlers run from the newest down to index 1, and the
 * last write wins. As a result, for each position the oldest handler with a non-IGNORE state
 * decides. The group returned by the default handler is written into directly, and subclasses can
 * change how a single position is merged.
 */
package open.batoru.core.gameplay.rulechecks;

import java.util.EnumMap;

import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;

public abstract class SIGNIZoneRuleCheck<T extends SIGNIZoneRuleCheck.SIGNIZonePositionGroup> extends RuleCheck<T, RuleCheckData>
		implements CardRuleCheckRegistry.CardRuleCheck<T>, PlayerRuleCheckRegistry.PlayerRuleCheck<T> {

	public SIGNIZoneRuleCheck(RuleCheckHandler<T, RuleCheckData> defaultRuleCheck) {
		super(defaultRuleCheck);
	}

	@Override
	public T check(CardRuleCheckData data) {
		return checkGeneric(data);
	}

	@Override
	public T check(PlayerRuleCheckData data) {
		return checkGeneric(data);
	}

	private T checkGeneric(RuleCheckData data) {
		T result = getDefault().getResult(data);
		
		if (getRuleChecksNum() == 1)
			return result;
		
		// Example: handler 2 sets a position to DENY and handler 1 sets it to ALLOW. Handler 2
		// runs first, then handler 1 overwrites it, so the result is ALLOW.
		for (int i = getRuleChecksNum() - 1; i >= 1; i--) {
			T group = getRuleCheck(i).getResult(data);
			
			for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()) {
				// Every position is visited, so each added handler must return a group, which by
				// construction covers all positions.
				SIGNIZonePositionGroup.SIGNIZonePositionState state = group.getState(zonePosition);
				mergeState(result, group, zonePosition, state);
			}
		}
		
		return result;
	}

	protected void mergeState(T result, T group, GameConst.SIGNIZonePosition zonePosition, SIGNIZonePositionGroup.SIGNIZonePositionState state) {
		// IGNORE keeps whatever state the position already has.
		if (state == SIGNIZonePositionGroup.SIGNIZonePositionState.IGNORE)
			return;

		result.setState(zonePosition, state);
	}

	public static GameConst.SIGNIZonePosition getDataZoneSIGNIPosition(RuleCheckData data) {
		// The zone position being checked is read from the first generic data slot.
		return (GameConst.SIGNIZonePosition) data.getGenericData(0);
	}
	
	public static class SIGNIZonePositionGroup {
		private final EnumMap<GameConst.SIGNIZonePosition, SIGNIZonePositionState> map;
		
		public SIGNIZonePositionGroup(SIGNIZonePositionState defaultState) {
			this.map = new EnumMap<>(GameConst.SIGNIZonePosition.class);

			// Every position starts with the given state, so getState returns that state rather
			// than null until it is changed.
			for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()) {
				map.put(zonePosition, defaultState);
			}
		}
		
		public void setState(GameConst.SIGNIZonePosition zonePosition, SIGNIZonePositionState state) {
			// A null position is skipped without any change.
			if (zonePosition == null)
				return;

			map.put(zonePosition, state);
		}
		
		public SIGNIZonePositionState getState(GameConst.SIGNIZonePosition zonePosition) {
			return map.get(zonePosition);
		}
		
		public enum SIGNIZonePositionState {
			ALLOW, DENY, IGNORE;
		}
	}
}

/*
 * Reorders the not-yet-resolved effects of an effect bucket from a list of integers that arrives
 * by packet. Each entry but the last is an offset moving one pending effect, and the last entry is
 * a flag where 1 means "reorder at once". `dispatch` first requests the data and, once it has
 * arrived, validates the offsets as a permutation. It then rebuilds the bucket's ability and event
 * lists in step and tells the effects sidebar. Effects before `getCompletedEffectsNum()` are never
 * touched.
 */
package open.batoru.core.gameplay.actions;

import java.util.HashMap;
import java.util.Map;

import open.batoru.core.Game;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.GameField;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionEffectWaitReorder extends GameAction<Integer> {
	private final EffectBucket sourceBucket;

	public ActionEffectWaitReorder(EffectBucket sourceBucket) {
		this.sourceBucket = sourceBucket;
	}

	@Override
	protected void dispatch() {
		treatAsMidEffAction();
		GameField.highlightPlayerField(sourceBucket.getOwner());

		// Fewer than two entries means there is no offset, only the flag or nothing, so there is
		// nothing to reorder.
		if(!isDataReceived() && getDataTable().size() < 2) {
			requestData();
		}
		else if(getDataTable().size() < 2) {
			setAsCompleted();
		}
		else {
			int numCompleted = sourceBucket.getCompletedEffectsNum();
			if(!isValidReorder(numCompleted)) {
				GameField.highlightPlayerField(null);
				setAsCompleted();
				return;
			}
			// Keys are positions relative to the first pending effect. For example, with
			// numCompleted 2 and data [1, -1, 1], old index 2 goes to key 1 and old index 3 to key
			// 0, swapping the two pending effects.
			Map<Integer, Ability> mapOrderedAbilities = new HashMap<>();
			Map<Integer, GameEvent> mapOrderedEvents = new HashMap<>();
			for(int i = 0; i < getDataTable().size()-1; i++) {
				int oldIndex = numCompleted + i;
				int newIndex = oldIndex + getDataTable().get(i);
				mapOrderedAbilities.put(newIndex - numCompleted, sourceBucket.getAbilityList().get(oldIndex));
				mapOrderedEvents.put(newIndex - numCompleted, sourceBucket.getEventList().get(oldIndex));
			}

			// Only a top-level action stores the at-once preference on the owner's player data.
			if(!isChildAction()) {
				boolean shouldReorderAtOnce = (getDataTable().get(getDataTable().size()-1) == 1);
				Game.getCurrentGame().getPlayerGameData(sourceBucket.getOwner()).setShouldReorderEffectsAtOnce(shouldReorderAtOnce);
			}

			GameField.highlightPlayerField(null);
			UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().reorderEffects(sourceBucket, getDataTable());

			// Validation proved the offsets form a permutation, so every key 0..count-1 is present
			// and no slot is written as null.
			for(int i = 0; i < getDataTable().size()-1; i++) {
				sourceBucket.getAbilityList().set(numCompleted + i, mapOrderedAbilities.get(i));
				sourceBucket.getEventList().set(numCompleted + i, mapOrderedEvents.get(i));
			}

			setAsCompleted();
		}
	}

	/**
	 * Accepts only when the pending range fits inside both lists and every offset lands on a
	 * distinct slot in 0..count-1. The widening to long keeps i + offset from overflowing int.
	 */
	private boolean isValidReorder(int numCompleted) {
		int count = getDataTable().size()-1;
		if(numCompleted < 0 || numCompleted + count > sourceBucket.getAbilityList().size() || numCompleted + count > sourceBucket.getEventList().size()) {
			return false;
		}
		boolean[] used = new boolean[count];
		for(int i = 0; i < count; i++) {
			Integer offset = getDataTable().get(i);
			if(offset == null) {
				return false;
			}
			long target = (long) i + offset;
			if(target < 0 || target >= count || used[(int) target]) {
				return false;
			}
			used[(int) target] = true;
		}
		return true;
	}

	@Override
	protected void onDataReceived(PacketParser pp) {
		// Argument 0 is skipped; `Integer.parseInt` throws NumberFormatException on any
		// non-numeric argument.
		for(int i = 1; i < pp.getDataArgsNum(); i++) {
			getDataTable().add(Integer.parseInt(pp.getDataArgument(i)));
		}
	}
}

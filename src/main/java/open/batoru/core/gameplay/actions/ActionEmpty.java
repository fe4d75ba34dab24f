/*
 * A no-op action that completes as soon as it is dispatched, adding no data.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.gameplay.GameAction;

public class ActionEmpty<T> extends GameAction<T> {
	@Override
	protected void dispatch() {
		setAsCompleted();
	}
}

package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.actions.override.OverrideResult;
import open.batoru.core.gameplay.callback.CallbackGameAction;
import open.batoru.core.gameplay.callback.OverrideCallbackThread;

/**
 * Start the custom thread {@link OverrideCallbackThread}. This will also attempt to halt any ongoing thread tasks.
 */
public class ActionCallThreadedOverride extends CallbackGameAction {
	/**
	 * One shared static lock means every override thread marks the same busy state.
	 * resetIsInOverrideState clears it.
	 */
	private static final Object BUSY_LOCK = new Object();
	private final OverrideResult overrideResult;
	
	/**
	 * Initializes the {@link ActionCallThreadedOverride} instance necessary data.
	 * 
	 * @param overrideResult the {@link OverrideResult} instance to make the callback with
	 */
	public ActionCallThreadedOverride(OverrideResult overrideResult) {
		this.overrideResult = overrideResult;
	}
	
	@Override
	protected void dispatch() {
		treatAsMidEffAction();
		// Any running callback action is halted before the new thread starts.
		haltCurrentCallbackAction(getCallbackAction());		
		// Busy is marked before the original action is marked idle. This way the coordinator never
		// sees both as idle in between.
		Game.getCurrentGame().getIdleStateCoordinator().markAsBusy(BUSY_LOCK);
		Game.getCurrentGame().getIdleStateCoordinator().markAsIdle(overrideResult.getSourceOriginalAction());
		startCallbackThread(new OverrideCallbackThread(this, overrideResult));
		// Completes at once; the override thread keeps running on its own.
		setAsCompleted();
	}
	
	/**
	 * Resets the override state by notifying the {@link IdleStateCoordinator}.
	 */
	public static void resetIsInOverrideState() {
		Game.getCurrentGame().getIdleStateCoordinator().markAsIdle(BUSY_LOCK);
	}
}

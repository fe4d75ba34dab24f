/*
 * Runs a stored override result on its own callback thread, then resumes the action queue's
 * suspended actions, clears the in-override state and finally wakes the halted source action.
 */
package open.batoru.core.gameplay.callback;

import open.batoru.core.Game;
import open.batoru.core.gameplay.actions.ActionCallThreadedOverride;
import open.batoru.core.gameplay.actions.override.OverrideResult;

public class OverrideCallbackThread extends CallbackThread
{
	private final OverrideResult overrideResult;
	
	public OverrideCallbackThread(ActionCallThreadedOverride sourceAction, OverrideResult overrideResult)
	{
		super(sourceAction);
		this.overrideResult = overrideResult;
	}
	
	@Override
	public void run()
	{
		this.overrideResult.execThreadedActionOverride(getSourceAction());
		Game.getCurrentGame().getActionQueue().resumeSuspendedActions();
		ActionCallThreadedOverride.resetIsInOverrideState();
		// This comes last, so the waiting action only continues once the queue and override state
		// have been restored.
		getSourceAction().resumeHaltedCallback();
	}

}

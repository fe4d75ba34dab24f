/*
 * Base of each turn phase: it runs the phase's start and end in a fixed order and leaves onStart,
 * onEnd, onIdle and onBusy to subclasses. A start or end first ticks the chrono scheduler,
 * refreshes constant abilities and collects abilities for the phase event, then runs the rule
 * processor. When the rules finish, waiting effects may be resolved before the subclass hook runs.
 * The end additionally queues ActionPhaseAdvanceStart after onEnd.
 */
package open.batoru.core.gameplay.phases;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionPhaseAdvanceStart;
import open.batoru.data.ability.events.EventPhaseEnd;
import open.batoru.data.ability.events.EventPhaseStart;

public abstract class Phase
{
	private final GameConst.GamePhase id;
	private final boolean shouldCallEffects;
	/**
	 * Null means no override, and shouldCallEffects decides.
	 */
	private Boolean shouldForceCallNextEffects;

	public Phase(GameConst.GamePhase id)
	{
		this(id, true);
	}

	public Phase(GameConst.GamePhase id, boolean shouldCallEffects)
	{
		this.id = id;
		this.shouldCallEffects = shouldCallEffects;
	}

	public GameConst.GamePhase getId()
	{
		return id;
	}

	/**
	 * Overrides, for the next phase start or end only, whether waiting effects are resolved before continuing.
	 *
	 * @param set true to resolve waiting effects, false to skip them
	 */
	public final void setShouldForceCallNextEffects(boolean set)
	{
		shouldForceCallNextEffects = set;
	}

	public final void internalOnStart()
	{
		Game.getCurrentGame().getChronoScheduler().tick(Game.getCurrentGame().getGameRules().getTurnPlayer(), getId(), false);
		Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();
		Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(new EventPhaseStart(id));
		Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() ->
		{
			// Waiting effects are resolved when there is no override and shouldCallEffects is
			// true, or when the override is true. An override of false skips them even if
			// shouldCallEffects is true.
			if (shouldCallEffects && shouldForceCallNextEffects == null || shouldForceCallNextEffects != null && shouldForceCallNextEffects)
			{
				// The override is cleared in both branches, so it affects only one start or end.
				shouldForceCallNextEffects = null;
				Game.getCurrentGame().getGameRules().getEffectProcessor().setOnEffectProcessingFinished(() ->
				{
					// Rules are processed again after the effects resolve and before onStart runs.
					Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(this::onStart);
					Game.getCurrentGame().getGameRules().getRuleProcessor().process();
				});
				Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
			}
			else
			{
				shouldForceCallNextEffects = null;
				onStart();
			}
		});
		Game.getCurrentGame().getGameRules().getRuleProcessor().process();
	}

	public final void internalOnEnd()
	{
		Game.getCurrentGame().getChronoScheduler().tick(Game.getCurrentGame().getGameRules().getTurnPlayer(), getId(), true);
		Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();
		Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(new EventPhaseEnd(id));
		Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() ->
		{
			if (shouldCallEffects && shouldForceCallNextEffects == null || shouldForceCallNextEffects != null && shouldForceCallNextEffects)
			{
				shouldForceCallNextEffects = null;
				Game.getCurrentGame().getGameRules().getEffectProcessor().setOnEffectProcessingFinished(() ->
				{
					// In both branches onEnd runs before the next phase start is queued.
					onEnd();
					Game.getCurrentGame().getActionQueue().addAction(new ActionPhaseAdvanceStart());
				});
				Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
			}
			else
			{
				shouldForceCallNextEffects = null;
				onEnd();
				Game.getCurrentGame().getActionQueue().addAction(new ActionPhaseAdvanceStart());
			}
		});
		Game.getCurrentGame().getGameRules().getRuleProcessor().process();
	}

	public final void internalOnIdle()
	{
		// Clears private card image sets before each subclass idle hook.
		Game.getCurrentGame().getGameData().processClearPrivateCardImageSets();
		onIdle();
	}

	abstract void onStart();

	void onEnd()
	{

	}

	public void onIdle()
	{

	}

	public void onBusy()
	{

	}
}

/*
 * Resolves an ability once it is ready to take effect. When no cut-in response is active and the
 * source card's owner is not already highlighted, the field highlight moves to that owner and a
 * flag records the change. One of three flash animations plays, and when it finishes the action
 * registers itself with CardAbilities and starts an EffectCallbackThread. The source event and the
 * highlight flag are available through getters.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.callback.CallbackGameAction;
import open.batoru.core.gameplay.callback.EffectCallbackThread;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.GameField;
import open.batoru.game.animations.AnimationFlashEffect;
import open.batoru.game.animations.AnimationFlashEffectNegate;
import open.batoru.game.animations.AnimationFlashEffectRecollect;

public class ActionEffectActivateResolve extends CallbackGameAction {

	private final GameEvent sourceEvent;
	/**
	 * Set only when dispatch moved the highlight; it stays false otherwise.
	 */
	private boolean hasChangedHighlightOwner;

	public ActionEffectActivateResolve(Ability ability, GameEvent event) {
		this.setSourceAbility(ability);
		this.sourceEvent = event;
		// Every instance is marked as a mid-effect action from the moment it is built.
		treatAsMidEffAction();
	}

	@Override
	protected void dispatch() {
		if (GameField.getHighlightDefaultPlayer()
				!= getSourceCardIndex().getCurrentOwnerSafe()
				&& Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse() == null) {
			GameField.setHighlightDefaultPlayer(getSourceCardIndex().getCurrentOwnerSafe());
			hasChangedHighlightOwner = true;
		}
		AnimationFlashEffect aniFlash;
		// A fulfilled recollect takes priority over everything else. Next, a disabled ability
		// whose flags include the IGNORE_DISABLE bit gets the negate flash. All other abilities
		// get the plain flash.
		if (getSourceAbility().hasRecollect() && getSourceAbility().isRecollectFulfilled()) {
			aniFlash = new AnimationFlashEffectRecollect(getSourceAbility());
		} else if (getSourceAbility().isDisabled()
				&& (getSourceAbility().getFlags().getValue() & Ability.AbilityFlag.IGNORE_DISABLE) != 0) {
			aniFlash = new AnimationFlashEffectNegate(getSourceAbility());
		} else {
			aniFlash = new AnimationFlashEffect(getSourceAbility());
		}
		aniFlash.setOnAnimationFinished(this::dispatchEffectCallback);
		aniFlash.play();
	}

	private void dispatchEffectCallback() {
		CardAbilities.setEffectCallbackAction(this);
		startCallbackThread(new EffectCallbackThread(this));
		// The action completes as soon as the thread is started, not when the effect finishes.
		setAsCompleted();
	}

	public GameEvent getSourceEvent() {
		return sourceEvent;
	}

	public boolean hasChangedHighlightOwner() {
		return hasChangedHighlightOwner;
	}

}

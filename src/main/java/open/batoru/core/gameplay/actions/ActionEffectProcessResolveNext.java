/*
 * Resolves the next ability of one effect bucket, if it has one. An ability without the
 * RESOLVE_BEFORE_RULE_PROC bit waits for rule processing to finish, while a flagged ability
 * resolves immediately.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.Ability;

public class ActionEffectProcessResolveNext extends GameAction<Void> {

	private final EffectBucket sourceBucket;

	public ActionEffectProcessResolveNext(EffectBucket sourceBucket) {
		this.sourceBucket = sourceBucket;
	}

	@Override
	protected void dispatch() {
		if (sourceBucket.hasNextAbility()) {
			Ability nextAbility = sourceBucket.getNextAbility();
			if ((nextAbility.getFlags().getValue() & Ability.AbilityFlag.RESOLVE_BEFORE_RULE_PROC) == 0) {
				Game.getCurrentGame().getGameRules().getRuleProcessor()
						.setOnRuleProcessingFinished(() -> {
					// If this bucket's owner is not the turn player and no cut-in response is
					// active, the opponent's bucket resolves first when it has a pending ability.
					if (sourceBucket.getOwner() != Game.getCurrentGame().getGameRules()
							.getTurnPlayer() && Game.getCurrentGame().getGameRules()
							.getEffectProcessor().getCutInResponse() == null) {
						EffectBucket sourceBucketOP = Game.getCurrentGame().getGameRules()
								.getEffectProcessor().getPlayerBucket(
								Game.GamePlayerRole.getOpponentRole(sourceBucket.getOwner()));
						if (sourceBucketOP.hasNextAbility()) {
							sourceBucketOP.resolveNext();
							return;
						}
					}
					sourceBucket.resolveNext();
				});
				Game.getCurrentGame().getGameRules().getRuleProcessor().process();
			} else {
				sourceBucket.resolveNext();
			}
		}
		// Completes right away, including when the bucket is empty or resolution is still waiting
		// on rule processing.
		setAsCompleted();
	}
}

/*
 * Cancels the first not-yet-cancelled CheckZoneAbility of a card in the check zone. It then
 * records the card, overlays a disabled texture, and queues a trash action followed by an
 * end-cut-in response.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.game._3d.textures.UtilTextureLayer;

/**
 * Cancels a given {@link CardIndex} {@link CheckZoneAbility}.
 */
public class ActionCancel extends GameAction<CardIndex> {
	private final CardIndex cardIndex;
	
	/**
	 * Initializes the {@link ActionCancel} instance necessary data.
	 * 
	 * @param cardIndex the {@link CardIndex} to cancel
	 */
	public ActionCancel(CardIndex cardIndex) {
		this.cardIndex = cardIndex;
	}
	
	@Override
	protected void dispatch() {
		// Any other case completes with an empty data table.
		if (cardIndex != null && cardIndex.getLocation() == GameConst.CardLocation.CHECK_ZONE) {
			cardIndex.getIndexedInstance().getAbilityList().stream().filter(ability -> {
				return ability instanceof CheckZoneAbility && !ability.isCancelled();
			}).findFirst().ifPresent(ability -> {
				ability.cancel();
				getDataTable().add(cardIndex);
				cardIndex.getSourceCard3D().getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.DISABLED));
				treatAsMidEffAction();
				ActionTrash actionTrash = new ActionTrash(cardIndex);
				actionTrash.treatAsMidEffAction();
				Game.getCurrentGame().getActionQueue().addAction(actionTrash);
				if (getSourceAbility() instanceof CheckZoneAbility) {
					// When this action comes from a CheckZoneAbility, the end-cut-in response is
					// deferred to the next idle state instead of being queued now.
					Game.getCurrentGame().getIdleStateCoordinator().setOnNextIdle(() ->
					Game.getCurrentGame().getActionQueue().addAction(new ActionEffectEndCutInResponse()));
				} else {
					Game.getCurrentGame().getActionQueue().addAction(new ActionEffectEndCutInResponse());
				}
			});
			setAsCompleted();
		} else {
			setAsCompleted();
		}		
	}
}

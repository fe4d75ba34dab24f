/*
 * Builds a constant ability that sets the CANT_ATTACK attack flag. Through its enable and disable
 * callbacks it adds and removes the CANTATK texture layer on the card's 3D face.
 */
package open.batoru.data.ability.stock;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.modifiers.AttackModifier;
import open.batoru.game._3d.textures.UtilTextureLayer;

/**
 * Стандартная способность «Не может атаковать».
 * <p>
 * Пока способность действует, на лицевой стороне карты показывается соответствующая метка.
 */

public final class StockAbilityCantAttack extends StockAbility
{
	public StockAbilityCantAttack()
	{
		final ConstantAbility ability = new ConstantAbility(new AttackModifier(GameConst.AttackModifierFlag.CANT_ATTACK));
		setAbility(ability);
		
		ability.setOnAbilityEnabled(cardIndex -> cardIndex.getSourceCard3D().getCardMeshFace()
				.addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.CANTATK)));
		// Removal goes by the texture type's alias.
		ability.setOnAbilityDisabled(cardIndex -> cardIndex.getSourceCard3D().getCardMeshFace()
				.removeTextureLayer(UtilTextureLayer.TextureType.CANTATK.alias));
	}
}

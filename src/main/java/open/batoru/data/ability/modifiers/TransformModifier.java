/*
 * Switches a card to the given image set while enabled and restores it on disable. It uses the
 * TransformData that ActionTransform returns, stored per card.
 */
package open.batoru.data.ability.modifiers;

import java.util.HashMap;
import java.util.Map;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.actions.ActionTransform;

/**
 * TransformModifier заменяет набор изображений карты на заданный на время своего действия
 * и восстанавливает прежний при отключении.
 */

public class TransformModifier extends ConstantModifier
{
	private final String imageSet;
	private final Map<CardIndex, ActionTransform.TransformData> mapTransformData;
	
	public TransformModifier(final String imageSet)
	{
		mapTransformData = new HashMap<>();
		
		this.imageSet = imageSet;
		
		// Priority is raised twice.
		increasePriority();
		increasePriority();
	}
	
	
	@Override
	public boolean shouldForceUpdate(final CardIndex cardIndex)
	{
		// True when the card shows imageSet but has no original image set recorded.
		return cardIndex.getIndexedInstance().getOriginalImageSet() == null && cardIndex.getImageSet().equals(imageSet);
	}
	
	@Override
	void internalEnable(final CardIndex cardIndex)
	{
		mapTransformData.put(cardIndex, ActionTransform.transform(cardIndex, imageSet));
	}
	
	@Override
	void internalDisable(final CardIndex cardIndex)
	{
		// Passes back the data stored when this card was transformed.
		ActionTransform.resetTransform(cardIndex, mapTransformData.get(cardIndex));
	}
}

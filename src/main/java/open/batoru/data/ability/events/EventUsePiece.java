/*
 * Records a piece use as a game event carrying only the caller; source, ability and cost are all
 * null.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;

public final class EventUsePiece extends GameEvent
{
	public EventUsePiece(CardIndex caller)
	{
		super(GameConst.GameEventId.USE_PIECE, caller, null, null, null);	
	}
}

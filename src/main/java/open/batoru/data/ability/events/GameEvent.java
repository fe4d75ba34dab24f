/*
 * Base of the game events: it holds the event id, snapshots of the calling and source cards, the
 * source ability and a non-effect cost, plus at-once data telling where the event sits within a
 * batch of events raised together. One of the setAtOnce overloads is called after construction,
 * and isAtOnce and isExactAtOnce then answer true only on the batch's last event.
 */
package open.batoru.data.ability.events;

import java.util.Objects;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.CardIndexSnapshot;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.AbilityCost;

public abstract class GameEvent
{
	private final GameConst.GameEventId id;
	
	private final CardIndexSnapshot caller;
	
	private final CardIndexSnapshot source;
	
	private final Ability sourceAbility;
	
	private final AbilityCost sourceCost;
	
	private GameAction<?> sourceActionDataHolder;
	
	private int numAtOnce = 1;
	
	private boolean isFirstAtOnce = true, isLastAtOnce = true;
	
	public GameEvent(GameConst.GameEventId id, CardIndex caller, CardIndex source, Ability sourceAbility, AbilityCost cost)
	{
		this.id = id;
		// Caller and source are wrapped in snapshots when the event is built; getCallerCardIndex
		// and getSourceCardIndex unwrap them back to the index, or give null.
		this.caller = caller != null ? new CardIndexSnapshot(caller) : null;
		this.source = source != null ? new CardIndexSnapshot(source) : null;
		this.sourceAbility = sourceAbility;
		// A cost that reports itself as an effect is dropped, so getSourceCost returns only a
		// non-effect cost, or null.
		this.sourceCost = cost != null && !cost.isEffect() ? cost : null;
	}
	
	public final GameConst.GameEventId getId()
	{
		return id;
	}
	
	public final CardIndexSnapshot getCaller()
	{
		return caller;
	}
	
	public final CardIndexSnapshot getSource()
	{
		return source;
	}
	
	public final CardIndex getCallerCardIndex()
	{
		return caller != null ? caller.getSourceCardIndex() : null;
	}
	
	public final CardIndex getSourceCardIndex()
	{
		return source != null ? source.getSourceCardIndex() : null;
	}
	
	public final Ability getSourceAbility()
	{
		return sourceAbility;
	}
	
	public final AbilityCost getSourceCost()
	{
		return sourceCost;
	}
	
	/**
	 * At-once fields
	 */
	
	public void setAtOnce(GameAction<?> sourceActionDataHolder, int numCurrent, int numTotal)
	{
		this.sourceActionDataHolder = sourceActionDataHolder;
		// Once a data holder is set, getNumAtOnce counts the holder's non-null data entries
		// instead of using numAtOnce; numCurrent is zero-based.
		isFirstAtOnce = numCurrent == 0;
		isLastAtOnce = numCurrent == numTotal - 1;
	}
	
	public void setAtOnce(GameAction<?> action)
	{
		numAtOnce = action.getNumAtOnce();
		isFirstAtOnce = action.getPrevAtOnceAction() == null;
		isLastAtOnce = action.isLastAtOnce();
	}
	
	public void setAtOnce(int numCurrent, int numTotal)
	{
		// numCurrent is zero-based: numCurrent 2 of numTotal 3 gives numAtOnce 3, not first, and
		// last.
		numAtOnce = numCurrent + 1;
		isFirstAtOnce = numCurrent == 0;
		isLastAtOnce = numAtOnce == numTotal;
	}
	
	/**
	 * @return total number of action at-once
	 */
	int getNumAtOnce()
	{
		return sourceActionDataHolder == null ? numAtOnce : (int) sourceActionDataHolder.getDataTable().stream().filter(Objects::nonNull).count();
	}
	
	public boolean isFirstAtOnce()
	{
		return isFirstAtOnce;
	}
	
	public boolean isLastAtOnce()
	{
		return isLastAtOnce;
	}
	
	public final boolean isAtOnce(int num)
	{
		// On the last of three events, isAtOnce(2) is true while isExactAtOnce(2) is false; any
		// event that is not last answers false.
		return isLastAtOnce && getNumAtOnce() >= num;
	}
	
	public final boolean isExactAtOnce(int num)
	{
		return isLastAtOnce && getNumAtOnce() == num;
	}
}

/*
 * Common input passed to every rule check handler: the card and ability that caused the check, any
 * cost involved, the action's class, and extra positional values. Everything is fixed at
 * construction except sourceAbilityRC. The rule checks overwrite it before calling each handler so
 * the handler knows which ability registered it.
 */
package open.batoru.core.gameplay.rulechecks;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.AbilityCost;

public abstract class RuleCheckData {
	private final CardIndex source;
	private final Ability sourceAbility;
	/**
	 * Mutable and shared by all handlers within one check, so it holds the ability of the handler
	 * currently running or of the last one called.
	 */
	private Ability sourceAbilityRC;
	private final AbilityCost sourceCost;
	private final Class<?> sourceActionClass;
	private final Object[] data;
	
	public RuleCheckData(CardIndex source, Ability sourceAbility, AbilityCost sourceCost, GameAction<?> sourceAction, Object... data) {
		this.source = source;
		this.sourceAbility = sourceAbility;
		this.sourceCost = sourceCost;
		// Only the class of the action is kept, not the action itself.
		this.sourceActionClass = sourceAction != null ? sourceAction.getClass() : null;
		this.data = data;
	}
	
	public CardIndex getSourceCardIndex() {
		return source;
	}
	
	public Ability getSourceAbility() {
		return sourceAbility;
	}
	
	public AbilityCost getSourceCost() {
		return sourceCost;
	}
	
	public Class<?> getSourceActionClass() {
		return sourceActionClass;
	}
	
	public void setSourceAbilityRC(Ability ability) {
		this.sourceAbilityRC = ability;
	}
	
	public Ability getSourceAbilityRC() {
		return sourceAbilityRC;
	}
	
	public Object getGenericData(int arrayId) {
		// No bounds check: an index past the values given to the constructor throws
		// ArrayIndexOutOfBoundsException.
		return data[arrayId];
	}
}

/*
 * Base for an ordered list of result handlers, each optionally tied to the ability that added it.
 * Index 0 always holds the default handler given at construction, and added handlers follow in
 * insertion order. Subclasses decide in which direction to walk the handlers and how to combine
 * their results. The data from the last check can be stored here for later reading.
 */
package open.batoru.core.gameplay.rulechecks;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.Disposable;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ConstantAbilityShared;

public abstract class RuleCheck<T, V extends RuleCheckData> implements Disposable {
	private final List<RuleCheckEntry<T, V>> entries;
	private RuleCheckData lastRuleCheckData;
	
	public RuleCheck(RuleCheckHandler<T, V> defaultRuleCheck) {
		this.entries = new ArrayList<>();

		entries.add(new RuleCheckEntry<T, V>(defaultRuleCheck, null));
	}
	
	public final void addRuleCheck(RuleCheckHandler<T, V> ruleCheck, Ability sourceAbility) {
		// Null handlers are ignored. A handler from a ConstantAbilityShared is added only if no
		// equal handler is already present, while other abilities may add the same handler
		// repeatedly.
		if (ruleCheck == null || (sourceAbility instanceof ConstantAbilityShared && entries.stream().anyMatch(e -> e.handler.equals(ruleCheck))))
			return;
		
		entries.add(new RuleCheckEntry<T, V>(ruleCheck, sourceAbility));
	}
	
	public final void removeRuleCheck(RuleCheckHandler<T, V> ruleCheck) {
		if (ruleCheck == null)
			return;
		
		// Removes only the first matching entry, so a handler added twice must be removed twice;
		// the default can also be matched and removed.
		entries.stream()
			.filter(e -> e.handler.equals(ruleCheck))
			.findFirst()
			.ifPresent(entries::remove);
	}
	
	public final RuleCheckHandler<T, V> getDefault() {
		return getRuleCheck(0);
	}
	
	public final RuleCheckHandler<T, V> getRuleCheck(int arrayId) {
		return entries.get(arrayId).handler;
	}
	
	public final Ability getRuleCheckSourceAbility(int arrayId) {
		return entries.get(arrayId).sourceAbility;
	}
	
	public final int getRuleChecksNum() {
		return entries.size();
	}
	
	public void setLastRuleCheckData(RuleCheckData data) {
		this.lastRuleCheckData = data;
	}
	
	public RuleCheckData getLastRuleCheckData() {
		return lastRuleCheckData;
	}
	
	@Override
	public void dispose() {
		// Also drops the default, so after disposal getDefault throws IndexOutOfBoundsException.
		entries.clear();
	}

	@FunctionalInterface
	public interface RuleCheckHandler<T, V extends RuleCheckData> {
		T getResult(V data);
	}
	
	public enum RuleCheckState {
		OK, BLOCK, IGNORE;

		/**
		 * OK and BLOCK swap; IGNORE, and null, map to IGNORE.
		 */
		public static RuleCheckState getInverted(RuleCheckState state) {
			if (state == OK)
				return BLOCK;
			else if (state == BLOCK)
				return OK;		
			
			return IGNORE;
		}
	}
	
	public record RuleCheckEntry<T, V extends RuleCheckData>(RuleCheckHandler<T, V> handler, Ability sourceAbility) {}
}

package open.batoru.data.ability.stock;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.Disposable;
import open.batoru.data.ability.Ability;

public abstract class StockAbility implements Disposable
{
	private Ability ability;
	private String abilityDescription;
	
	/**
	 * Устанавливает выделенную способность для текущей стандартной способности.
	 */
	protected final void setAbility(final Ability ability)
	{
		// Also links the ability back to this stock ability. Subclasses call this from their
		// constructor before using getAbility.
		this.ability = ability;
		ability.setSourceStockAbility(this);
	}
	
	/**
	 * Возвращает выделенную способность для текущей стандартной способности.
	 */
	public final Ability getAbility() { return ability; }

	/**
	 * Устанавливает шаблон для описания стандартной способности.
	 */
	protected final void setAbilityDescription(final String description) { abilityDescription = description; }
	
	/**
	 * Возвращает описание стандартной способности, вычисленное на основе шаблона, или пустую строку, если шаблона нет.
	 */
	public String getAbilityDescription()
	{
		// The template is evaluated against the current ability on every call, so the text follows
		// its live state.
		return abilityDescription != null
				? DescriptionParser.getDynamicAbilityDescription(ability, abilityDescription)
				: "";
	}
	
	@Override
	public void dispose() { ability = null; }
}

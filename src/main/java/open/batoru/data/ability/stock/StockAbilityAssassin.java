/*
 * Builds a constant ability whose AttackModifier grants the ASSASSIN flag. With an added
 * condition, it applies only while the opposite SIGNI meets that condition. Without a condition
 * the description is the localized text. With one, the description is rebuilt on ability init by
 * pulling the bracketed part out of the description of this ability or of its parent.
 */
package open.batoru.data.ability.stock;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AbilityConditionWithSource;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.modifiers.AttackModifier;
import open.batoru.parsers.LanguageParser;

/**
 * Стандартная способность «Ассасин».
 * <p>
 * Если задано дополнительное условие, способность действует только тогда, когда напротив есть SIGNI,
 * удовлетворяющий этому условию.
 */

public final class StockAbilityAssassin extends StockAbility
{
	private AbilityConditionWithSource addCondition;
	/**
	 * Compiled on first use and shared by every instance; it depends only on the localized text.
	 */
	private static Pattern PATTERN_ASSASSIN_TEXT;
	
	public StockAbilityAssassin() { this(null, null); }
	
	public StockAbilityAssassin(final AbilityConditionWithSource addCondition) { this(addCondition, null); }
	
	/**
	 * Создает дочернюю способность. В текст дочерней способности будет вставлен текст способности-родителя.
	 */
	public StockAbilityAssassin(final StockAbilityAssassin sourceAbilityRef) { this(sourceAbilityRef.addCondition, sourceAbilityRef); }
	
	/**
	 * sourceAbilityRef is null except for child abilities.
	 */
	private StockAbilityAssassin(final AbilityConditionWithSource addCondition, final StockAbilityAssassin sourceAbilityRef)
	{
		this.addCondition = addCondition;
		
		final ConstantAbility ability = new ConstantAbility(new AttackModifier(GameConst.AttackModifierFlag.ASSASSIN));
		setAbility(ability);
		
		final String textAssassin = LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_ASSASSIN");
		
		if( addCondition == null )
			setAbilityDescription(textAssassin);
		else
		{
			ability.setOnAbilityInit(() -> {
				// A child takes its text from the parent's ability, and from the ability that
				// attached it when there is one.
				final Ability abilityRef = sourceAbilityRef == null ? ability : sourceAbilityRef.getAbility();
				
				final String sourceDescription = DescriptionParser.getAbilityDescription(abilityRef.getSourceAttachAbility() != null
						? abilityRef.getSourceAttachAbility()
						: abilityRef);
				
				// The localized text must contain '[', otherwise substring(0, -1) throws. Example:
				// for text "H [[A]]" the header is "H ", the start is "[[A", and the pattern
				// matches "[[A" followed by the shortest run up to "]]".
				final int tokenStart = textAssassin.indexOf('[');
				final String textConstHeader = textAssassin.substring(0, tokenStart);
				final String textLancerStart = textAssassin.substring(tokenStart, textAssassin.length() - 2);
				if( PATTERN_ASSASSIN_TEXT == null )
					PATTERN_ASSASSIN_TEXT = Pattern.compile(Pattern.quote(textLancerStart) + "(.*?)]]");
				final Matcher matcher = PATTERN_ASSASSIN_TEXT.matcher(sourceDescription);
				
				// When the source description has no match, the plain localized text is used.
				setAbilityDescription(matcher.find()
						? textConstHeader + matcher.group()
						: textAssassin);
			});
			// The condition is attached only when addCondition is set, so onConstEffCond never
			// sees it null.
			ability.setCondition(this::onConstEffCond);
		}
	}
	
	private AbilityCondition.ConditionState onConstEffCond()
	{
		final CardIndex source = getAbility().getSourceCardIndex();
		// Returns BAD both when there is no opposite SIGNI and when that SIGNI fails the
		// condition.
		return source.getIndexedInstance().getOppositeSIGNI() != null
				&& addCondition.getState(source.getIndexedInstance().getOppositeSIGNI()) == AbilityCondition.ConditionState.OK
				? AbilityCondition.ConditionState.OK
				: AbilityCondition.ConditionState.BAD;
	}
	
	@Override
	public void dispose()
	{
		addCondition = null;
		
		super.dispose();
	}
}

/*
 * Stops its source card from being targeted by abilities owned by anyone but the card's current
 * owner, by answering BLOCK to CAN_BE_TARGETED rule checks. With an addCondition, the block covers
 * only abilities that have a source card passing the condition and no attaching player role.
 * Otherwise the check answers IGNORE. The display text is either the plain localized text or, with
 * a condition, the matching shadow text found in the card's description at init. A texture layer
 * marks the card while the ability is enabled.
 */
package open.batoru.data.ability.stock;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.CardRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AbilityConditionWithSource;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.modifiers.RuleCheckModifier;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.parsers.LanguageParser;

public final class StockAbilityShadow extends StockAbility {
    /**
     * Optional check on the targeting ability's source card. A null value means every foreign
     * ability is blocked. It is cleared in dispose.
     */
    private AbilityConditionWithSource addCondition;

    public StockAbilityShadow() {
        this(null);
    }

    public StockAbilityShadow(AbilityConditionWithSource addCondition) {
        this(addCondition, 0);
    }

    /**
     * offsetAbilityId selects which shadow text in the description belongs to this ability: 0 is
     * the first, 1 the second.
     */
    public StockAbilityShadow(AbilityConditionWithSource addCondition, int offsetAbilityId) {
        this(addCondition, null, offsetAbilityId);
    }

    public StockAbilityShadow(AbilityConditionWithSource addCondition, Ability.DynamicAbilityDescriptionHandler handlerDynamicDescription) {
        this(addCondition, handlerDynamicDescription, 0);
    }

    public StockAbilityShadow(AbilityConditionWithSource addCondition, Ability.DynamicAbilityDescriptionHandler handlerDynamicDescription, int offsetAbilityId) {
        this.addCondition = addCondition;

        ConstantAbility ability = new ConstantAbility(new RuleCheckModifier<>(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_TARGETED, this::onConstEffModRuleCheck));
        // The handler is null when one of the shorter constructors is used.
        ability.setDynamicAbilityDescription(handlerDynamicDescription);
        setAbility(ability);

        String textShadow = LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_SHADOW");

        if (addCondition == null)
            setAbilityDescription(textShadow);

        else ability.setOnAbilityInit(() -> {
                // An attached ability searches the description of the ability that attached it.
                String sourceDescription = DescriptionParser.getAbilityDescription((ability.getSourceAttachAbility() != null)? ability.getSourceAttachAbility() : ability);
                // The text is split like Lancer's. For "H[[S]]", the header is "H" and the literal
                // prefix is "[[S", which is followed by a lazy group and "]]".
                int tokenStart = textShadow.indexOf('[');
                String textConstHeader = textShadow.substring(0, tokenStart);
                String textShadowStart = textShadow.substring(tokenStart, textShadow.length() - 2);

                // Compiled once from the localized text and shared by every instance through the
                // static field.
                if (PATTERN_SHADOW_TEXT == null)
                    PATTERN_SHADOW_TEXT = Pattern.compile(Pattern.quote(textShadowStart) + "(.*?)]]");

                Matcher matcher = PATTERN_SHADOW_TEXT.matcher(sourceDescription);
                // Advance to the shadow text matching this ability's offset
                for (int i = 0; i <= offsetAbilityId && matcher.find(); i++);
                // If the matcher reached the end of the input, the plain text is used. Otherwise
                // the header is joined to the matched text.
                setAbilityDescription(matcher.hitEnd()? textShadow : textConstHeader + matcher.group());
        });

        ability.setOnAbilityEnabled((cardIndex) -> cardIndex.getSourceCard3D().getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.SHADOW)));
        ability.setOnAbilityDisabled((cardIndex) -> cardIndex.getSourceCard3D().getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SHADOW.alias));
    }

    private RuleCheck.RuleCheckState onConstEffModRuleCheck(CardRuleCheckData data) {
        // TargetFilter's default sources are set to this card and ability on every check, before
        // addCondition is evaluated below.
        TargetFilter.setDefaultSources(getAbility().getSourceCardIndex(), getAbility());

        // An ability of the card's own current owner gives IGNORE. A foreign ability gives BLOCK
        // when there is no addCondition. With one, the foreign ability must also have a source
        // card, have no attaching player role, and pass the condition.
        return (data.getSourceAbility() != null && data.getSourceAbility().getAbilityOwner() != getAbility().getSourceCardIndex().getIndexedInstance().getCurrentOwner() &&
                (addCondition == null || (data.getSourceCardIndex() != null && data.getSourceAbility().getSourceAttachPlayerRole() == null && addCondition.getState(data.getSourceCardIndex()) == AbilityCondition.ConditionState.OK)))?
                RuleCheck.RuleCheckState.BLOCK : RuleCheck.RuleCheckState.IGNORE;
    }

    @Override
    public void dispose() {
        addCondition = null;

        super.dispose();
    }

    private static Pattern PATTERN_SHADOW_TEXT;
}

/*
 * Triggers on BANISH events and crushes the opponent when the last event was caused directly by
 * this ability's source card and not by an ability. The condition steps aside when an active
 * SLancer is on the same card, when a Lancer from the same card is still pending in the effect
 * bucket, or when the optional addCondition fails for the banished card. With an addCondition, the
 * display text is taken from the card's own lancer text at init. A texture layer marks the card
 * while the ability is enabled.
 */
package open.batoru.data.ability.stock;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AbilityConditionNoSource;
import open.batoru.data.ability.AbilityConditionWithSource;
import open.batoru.data.ability.AbilityEffectWithSource;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.parsers.LanguageParser;

public final class StockAbilityLancer extends StockAbility {
    /**
     * Optional extra check, run on the banished card (the event's caller). A null value means no
     * extra check. It is cleared in dispose.
     */
    private AbilityConditionWithSource addCondition;

    public StockAbilityLancer() {
        this(null, null, 0);
    }

    public StockAbilityLancer(AbilityConditionWithSource addCondition) {
        this(addCondition, null, 0);
    }

    public StockAbilityLancer(int power) {
        this(power, 0);
    }

    /**
     * The condition is OK only when the banished card's power is at most the given value. With
     * 8000, a 7000-power card passes and a 9000-power card fails.
     */
    public StockAbilityLancer(int power, int offsetAbilityId) {
        this((cardIndexSource) -> (cardIndexSource.getIndexedInstance().getPower().getValue() <= power)? AbilityCondition.ConditionState.OK : AbilityCondition.ConditionState.BAD, null, offsetAbilityId);
    }

    /**
     * Reuses the other ability's condition, and at init takes the description from that ability's
     * source instead of this one.
     */
    public StockAbilityLancer(StockAbilityLancer sourceAbilityRef) {
        this(sourceAbilityRef.addCondition, sourceAbilityRef, 0);
    }

    private StockAbilityLancer(AbilityConditionWithSource addCondition, StockAbilityLancer sourceAbilityRef, int offsetAbilityId) {
        this.addCondition = addCondition;

        LancerAbility ability = new LancerAbility(this::onLancerEffCond, this::onLancerEff);
        setAbility(ability);

        String textLancer = LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_LANCER");

        // With no extra condition the plain localized text is enough. Otherwise the matching
        // conditional text is looked up at init, when the source ability is known.
        if (addCondition == null)
            setAbilityDescription(textLancer);

        else ability.setOnAbilityInit(() -> {
                Ability abilityRef = (sourceAbilityRef == null)? ability : sourceAbilityRef.getAbility();
                // If this ability was attached by another ability, that attaching ability's
                // description is searched instead.
                String sourceDescription = DescriptionParser.getAbilityDescription((abilityRef.getSourceAttachAbility() != null)? abilityRef.getSourceAttachAbility() : abilityRef);
                // The localized text is split into a header before the first '[' and a bracket
                // part with its last two characters dropped. For "H[[L]]", the header is "H" and
                // the prefix is "[[L", so the pattern matches "[[L...]]".
                int tokenStart = textLancer.indexOf('[');
                String textConstHeader = textLancer.substring(0, tokenStart);
                String textLancerStart = textLancer.substring(tokenStart, textLancer.length() - 2);

                // The pattern is compiled on first use, cached in the static field and shared by
                // every instance afterwards.
                if (PATTERN_LANCER_TEXT == null)
                    PATTERN_LANCER_TEXT = Pattern.compile(Pattern.quote(textLancerStart) + "(.*?)]]");

                Matcher matcher = PATTERN_LANCER_TEXT.matcher(sourceDescription);
                // Advance to the lancer text matching this ability's offset
                for (int i = 0; i <= offsetAbilityId && matcher.find(); i++);
                // When the matcher reached the end of the input, the plain localized text is used.
                // Otherwise the header is joined to the matched text.
                setAbilityDescription(matcher.hitEnd()? textLancer : textConstHeader + matcher.group());
        });

        ability.setOnAbilityEnabled((cardIndex) -> cardIndex.getSourceCard3D().getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.LANCER)));
        ability.setOnAbilityDisabled((cardIndex) -> cardIndex.getSourceCard3D().getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.LANCER.alias));
    }

    private AbilityCondition.ConditionState onLancerEffCond() {
        if (EffectBucket.getLastEvent().getSourceCardIndex() == getAbility().getSourceCardIndex() && EffectBucket.getLastEvent().getSourceAbility() == null) {

            for (Ability ability : getAbility().getSourceCardIndex().getIndexedInstance().getAbilityList()) {
                // An active SLancer on the same card, neither muted nor disabled, takes
                // precedence, so this Lancer stays silent.
                if (ability.getSourceStockAbility() instanceof StockAbilitySLancer && !ability.isMuted() && !ability.isDisabled())
                    return AbilityCondition.ConditionState.BAD;
            }

            EffectBucket sourceBucket = Game.getCurrentGame().getGameRules().getEffectProcessor().getSourceBucket(getAbility());

            // Only the entries from the completed count up to the total are scanned, which are the
            // ones still pending. A pending Lancer from the same source card makes this one BAD.
            for (int i = sourceBucket.getCompletedEffectsNum(); i < sourceBucket.getAbilitiesNum(); i++) {
                Ability ability = sourceBucket.getAbilityList().get(i);

                if (ability.getSourceStockAbility() instanceof StockAbilityLancer && ability.getSourceCardIndex() == getAbility().getSourceCardIndex())
                    return AbilityCondition.ConditionState.BAD;
            }

            // addCondition is checked against the event's caller, the banished card, not against
            // the source.
            return (addCondition != null && addCondition.getState(EffectBucket.getLastEvent().getCallerCardIndex()) != AbilityCondition.ConditionState.OK)?
                    AbilityCondition.ConditionState.BAD : AbilityCondition.ConditionState.OK;
        }

        return AbilityCondition.ConditionState.BAD;
    }

    private void onLancerEff(CardIndex caller) {
        // The caller argument is unused; the crush always hits the source's opponent.
        getAbility().getSourceCardIndex().getIndexedInstance().crush(getAbility().getSourceCardIndex().getIndexedInstance().getOpponent());
    }

    @Override
    public void dispose() {
        addCondition = null;

        super.dispose();
    }

    /**
     * Package-visible so that SLancer can reuse it. It fires on BANISH and is gated by the
     * condition given to it.
     */
    static class LancerAbility extends Ability {
        public LancerAbility(AbilityConditionNoSource condition, AbilityEffectWithSource effect) {
            setEffect(effect);
            setCondition(condition);

            setActiveEvent(GameConst.GameEventId.BANISH);
        }
    }

    private static Pattern PATTERN_LANCER_TEXT;
}

/*
 * Disables abilities on each enabled card, or only the ones a handler accepts, and re-enables
 * exactly those on disable. An ability qualifies when it is not already disabled and is a base
 * ability of the card. It also qualifies when it, or the constant ability that attached it, was
 * last enabled before this modifier's source ability. Without a handler the card face also gets a
 * disabled texture layer, applied through FX.run.
 */
package open.batoru.data.ability.modifiers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityFunctionalConditionalHandler;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.ui.FX;

public class DisableAllAbilitiesModifier extends ConstantModifier{
    
    private final AbilityFunctionalConditionalHandler handlerAbility;
    /**
     * The abilities this modifier turned off on each card; internalDisable turns back on only
     * these.
     */
    private final Map<CardIndex, List<Ability>> disabledAbilities = new HashMap();
    /**
     * Abilities skipped because the card's rule check blocked disabling. They stay here until
     * disabling goes through or the card is disabled.
     */
    private final Set<Ability> previouslyBlockedAbilityDisables = new HashSet();
    
    public DisableAllAbilitiesModifier(){
        this(null);
    }
    
    public DisableAllAbilitiesModifier(AbilityFunctionalConditionalHandler handlerAbility){
        this.handlerAbility = handlerAbility;
        // Priority starts at 0, so this modifier sits at -1.
        decreasePriority();
    }
    
    @Override
    public boolean shouldForceUpdate(CardIndex cardIndex){
        // An update is forced whenever any ability on the card would qualify now, such as one
        // gained after enable.
        return cardIndex.getIndexedInstance().getAbilityList().stream().anyMatch(ability -> shouldDisableAbility(cardIndex, ability));
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        for (Ability ability : cardIndex.getIndexedInstance().getAbilityList()){
            // The rule check takes the card and the source ability, not the single ability. A
            // BLOCK therefore skips and records every ability of the card in this pass.
            if (cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_ABILITY_BE_DISABLED).
                    check(cardIndex, getSourceAbility()) == RuleCheck.RuleCheckState.BLOCK){
                previouslyBlockedAbilityDisables.add(ability);
                continue;
            }
            if (previouslyBlockedAbilityDisables.remove(ability)){
                // Once disabling is no longer blocked, an ability that was recorded earlier takes
                // the source ability's last-enabled timestamp before the check below.
                ability.inheritLastEnabledTimestamp(getSourceAbility());
            }
            if (!shouldDisableAbility(cardIndex, ability)){
                continue;
            }
            disabledAbilities.computeIfAbsent(cardIndex, c -> new ArrayList()).add(ability);
            ability.disable();
        }
        // The texture is added only when this card has an entry, that is, when some ability was
        // disabled on it.
        if (handlerAbility == null && disabledAbilities.containsKey(cardIndex)){
            FX.run(() -> cardIndex.getSourceCard3D().getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.DISABLED)));
        }
    }

    private boolean shouldDisableAbility(CardIndex cardIndex, Ability ability){
        // Example: an ability whose id is below the card's total base abilities qualifies whatever
        // its timestamp. An ability gained later, with a newer timestamp and no older attaching
        // constant ability, does not.
        return !ability.isDisabled() && (handlerAbility == null || handlerAbility.handle(ability)) && 
                (ability.getAbilityId() < cardIndex.getIndexedInstance().getTotalBaseAbilities() || 
                 ability.getLastEnabledTimestamp() < getSourceAbility().getLastEnabledTimestamp() || 
                 (ability.getSourceAttachAbility() instanceof ConstantAbility sourceAttachedConst && 
                  sourceAttachedConst.getLastEnabledTimestamp() < getSourceAbility().getLastEnabledTimestamp()));
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        // Returning null removes the card's entry. A card with no entry skips both the re-enable
        // and the texture removal.
        disabledAbilities.computeIfPresent(cardIndex, (c, listDisabledAbilities) -> {
            for (Ability ability : listDisabledAbilities){
                previouslyBlockedAbilityDisables.remove(ability);
                ability.enable();
            }
            if (handlerAbility == null){
                FX.run(() -> cardIndex.getSourceCard3D().getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.DISABLED.alias));
            }
            return null;
        });
    }

    @Override
    public void dispose() {
        disabledAbilities.clear();
        previouslyBlockedAbilityDisables.clear();
        super.dispose();
    }
    
}

/*
 * Disables the abilities of one card that pass an optional filter, for a ChronoDuration, through a
 * chrono record. The record's added callback disables the abilities, shows a disabled texture when
 * no filter is given, and can block ability gain. Its expiry callback removes the texture and that
 * block. In an at-once group, members other than the last flag cards they newly disabled with
 * TRANSIENT_PERSIST_EFFECT, and the last member clears that flag from every successful member's
 * card. The card is stored as the result only when neither rule check blocks.
 */
package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.ChronoRecordScheduler;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.CardRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.AbilityFunctionalConditionalHandler;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.ui.FX;

/**
 * A game action that can disable all abilities of a {@code CardIndex} in temporary state.
 */
public class ActionDisableAllAbilities extends GameAction<CardIndex>
{
    private final CardIndex cardIndex;
    /**
     * A null handler selects every ability of the card.
     */
    private final AbilityFunctionalConditionalHandler handlerAbility;
    /**
     * Only BLOCK adds a CAN_ABILITY_BE_ATTACHED rule check for the duration.
     */
    private final AbilityConst.AbilityGain abilityGain;
    private final ChronoDuration chronoDuration;

    /**
     * Constructs an action that will disable all abilities of a given {@code CardIndex}
     * that passes a specified functional interface {@code AbilityFunctionalConditionalHandler}.
     * @param cardIndex CardIndex whose Abilities to disable.
     * @param handlerAbility functional interface for Ability filtering.
     * @param abilityGain choices for blocking ability gain during the effect duration.
     * @param chronoDuration duration for resetting state.
     */
    public ActionDisableAllAbilities(CardIndex cardIndex, AbilityFunctionalConditionalHandler handlerAbility,
        AbilityConst.AbilityGain abilityGain, ChronoDuration chronoDuration)
    {
        this.cardIndex = cardIndex;
        this.handlerAbility = handlerAbility;
        this.abilityGain = abilityGain;
        this.chronoDuration = chronoDuration;
    }

    @Override
    protected void dispatch()
    {
        // Only disable effects if target can be affected.
        if (cardIndex == null || cardIndex.getIndexedInstance() == null ||
                cardIndex.getIndexedInstance().getRCRegistry()
                        .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).check(cardIndex, this) == RuleCheck.RuleCheckState.BLOCK ||
            cardIndex.getIndexedInstance().getRCRegistry()
                        .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_ABILITY_BE_DISABLED).check(cardIndex, this) == RuleCheck.RuleCheckState.BLOCK)
        {
            resetTransientFlags();
            setAsCompleted();
            return;
        }

        getDataTable().add(cardIndex);

        // True when at least one matching ability was not already disabled. Already disabled
        // matches are still added to the list.
        boolean wasNewlyDisabled = false;
        List<Ability> listDisabled = new ArrayList<>();

        for (final Ability ability : cardIndex.getIndexedInstance().getAbilityList())
        {
            if (handlerAbility == null || handlerAbility.handle(ability))
            {
                if (!wasNewlyDisabled && !ability.isDisabled())
                    wasNewlyDisabled = true;

                listDisabled.add(ability);
            }
        }

        // Only non-last members set the flag; the last member clears it in resetTransientFlags
        // right after.
        if (wasNewlyDisabled && !isLastAtOnce())
            cardIndex.getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.TRANSIENT_PERSIST_EFFECT);

        // The record is added before the flags are reset, so the last member's own disabling is
        // scheduled first.
        addChronoRecord(listDisabled);
        resetTransientFlags();
        setAsCompleted();
    }

    private void addChronoRecord(List<Ability> listDisabled)
    {
        // The handler is null unless abilityGain is BLOCK, and then it blocks every check
        // unconditionally.
        RuleCheck.RuleCheckHandler<RuleCheck.RuleCheckState, CardRuleCheckData> handlerRCAbilityGain =
                abilityGain == AbilityConst.AbilityGain.BLOCK ? data -> RuleCheck.RuleCheckState.BLOCK : null;

        ChronoRecordScheduler.ChronoRecord record = new ChronoRecordScheduler.ChronoRecord(cardIndex, chronoDuration);
        // A source ability is required here; it is dereferenced without a null check.
        record.assignOwner(getSourceAbility().getAbilityOwner());

        // Abilities are disabled only when the scheduler adds the record, each with the same
        // duration.
        record.setOnChronoRecordAdded(() ->
        {
            for (Ability ability : listDisabled)
                ability.disable(chronoDuration);

            // The texture is shown only when all abilities were targeted (no filter) and at least
            // one exists.
            if (handlerAbility == null && !listDisabled.isEmpty())
            {
                FX.run(() -> cardIndex.getSourceCard3D().getCardMeshFace()
                        .addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.DISABLED)));
            }

            if (handlerRCAbilityGain != null)
            {
                // The raw cast is used to add the handler to the registry's rule check.
                RuleCheck<RuleCheck.RuleCheckState, CardRuleCheckData> ruleCheck = (RuleCheck)
                        cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_ABILITY_BE_ATTACHED);
                ruleCheck.addRuleCheck(handlerRCAbilityGain, getSourceAbility());
            }
        });

        // Expiry undoes only the texture and the attach block; the abilities were disabled with
        // their own duration.
        record.setOnChronoRecordExpired(() ->
        {
            if (handlerAbility == null && !listDisabled.isEmpty())
            {
                FX.run(() -> cardIndex.getSourceCard3D().getCardMeshFace()
                        .removeTextureLayer(UtilTextureLayer.TextureType.DISABLED.alias));
            }

            if (handlerRCAbilityGain != null)
            {
                RuleCheck<RuleCheck.RuleCheckState, CardRuleCheckData> ruleCheck = (RuleCheck)
                        cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_ABILITY_BE_ATTACHED);
                ruleCheck.removeRuleCheck(handlerRCAbilityGain);
            }
        });

        Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
    }

    private void resetTransientFlags()
    {
        // Only the last member of a group larger than one walks the chain. Example: for three
        // members, member 3 clears the flag on the cards of members 3, 2 and 1.
        if (getTotalNumAtOnce() > 1 && isLastAtOnce())
        {
            ActionDisableAllAbilities action = this;

            // The walk starts with this action and follows getPrevAtOnceAction until it returns
            // null.
            do
            {
                // Only successful members have their stored card read.
                if (action.isSuccessful())
                {
                    CardIndex cardIndexResult = action.getDataTable().get();

                    // The indexed instance may be gone by now, so it is checked before the flag is
                    // read and removed.
                    if (cardIndexResult.getIndexedInstance() != null &&
                        cardIndexResult.getIndexedInstance().isState(GameConst.CardStateFlag.TRANSIENT_PERSIST_EFFECT))
                    {
                        cardIndexResult.getIndexedInstance()
                                .getCardStateFlags().removeValue(GameConst.CardStateFlag.TRANSIENT_PERSIST_EFFECT);
                    }
                }
            }
            while ((action = (ActionDisableAllAbilities) action.getPrevAtOnceAction()) != null);
        }
    }
}

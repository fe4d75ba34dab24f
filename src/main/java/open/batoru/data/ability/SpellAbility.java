/*
 * Handles the end of a check-zone spell. The card is trashed, or excluded if it is a craft, and
 * any stolen marker is cleared; the glow on its 3D card is then removed. Crafted spells take their
 * use timing from the card's own flags at init, while other spells keep whatever timing the base
 * class sets. A static lookup returns a card's first spell ability.
 */
package open.batoru.data.ability;

import java.util.Optional;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionExclude;
import open.batoru.core.gameplay.actions.ActionTrash;
import open.batoru.ui.FX;

public class SpellAbility extends CheckZoneAbility
{
    public SpellAbility(CheckZoneFunctionalHandler handlerPreTarget, AbilityEffectNoSource effect)
    {
        super(handlerPreTarget, effect);
        setActiveEvent(GameConst.GameEventId.USE_SPELL);
    }

    @Override
    public void onAbilityEnd()
    {
        // All zone handling is skipped when the card index no longer points at an instance.
        if (getSourceCardIndex().getIndexedInstance() != null)
        {
            // Only a card still in the check zone is moved; a craft is excluded instead of being
            // trashed.
            if (getSourceCardIndex().getLocation() == GameConst.CardLocation.CHECK_ZONE)
            {
                if (!getSourceCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.IS_CRAFT))
                {
                    ActionTrash action = new ActionTrash(getSourceCardIndex());

                    // The stolen flag is removed in the completion callback, so it stays set until
                    // the trash action finishes.
                    if (getSourceCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.STOLEN))
                        action.setOnActionCompleted(() -> getSourceCardIndex().getIndexedInstance().getCardStateFlags().removeValue(GameConst.CardStateFlag.STOLEN));

                    Game.getCurrentGame().getActionQueue().addAction(action);
                }
                else
                    Game.getCurrentGame().getActionQueue().addAction(new ActionExclude(getSourceCardIndex()));
            }
            else if (getSourceCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.STOLEN))
                getSourceCardIndex().getIndexedInstance().getCardStateFlags().removeValue(GameConst.CardStateFlag.STOLEN);
        }

        // Glow removal is handed to FX.run rather than done inline, and it is skipped when the
        // card has no 3D view.
        if (getSourceCardIndex().getSourceCard3D() != null)
            FX.run(() -> getSourceCardIndex().getSourceCard3D().removeGlow());

        super.onAbilityEnd();
    }

    @Override
    public void onAbilityInit()
    {
        // Uses the card reference's craft check, not the instance's IS_CRAFT state that
        // onAbilityEnd reads.
        if (getSourceCardIndex().getCardReference().isCraft())
            setActiveUseTiming(getSourceCardIndex().getIndexedInstance().getUseTimingFlags().getValue());

        super.onAbilityInit();
    }

    public static Optional<SpellAbility> findSpellAbility(CardIndex cardIndex)
    {
        return cardIndex.getIndexedInstance().getAbilityList().stream()
                .filter(SpellAbility.class::isInstance)
                .findFirst()
                .map(SpellAbility.class::cast);
    }
}

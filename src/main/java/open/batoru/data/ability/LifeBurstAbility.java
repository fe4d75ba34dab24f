/*
 * Life burst ability, active from the check zone on ABILITY_LIFEBURST events raised by itself. Its
 * wrapped effect first processes and waits for the abilities triggered by an EventLifeBurst for
 * it. It then runs the card's effect unless the ability was disabled meanwhile. Muting or ending
 * marks the card KILL_ME, unless another burst of the same card is still queued.
 */
package open.batoru.data.ability;

import open.batoru.core.Game;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.events.EventLifeBurst;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.overlay.log.OverlayGameLogLifeClothTracker;

/**
 * Represents a Life burst ability.
 */
public class LifeBurstAbility extends Ability {

    /**
     * Game-log overlay box for the Life cloth this burst came from; cleared on dispose.
     */
    private OverlayGameLogLifeClothTracker.LifeClothTrackerBox sourceLifeClothTrackerBox;

    public LifeBurstAbility(AbilityEffectNoSource effect) {
        // Triggered abilities resolve before the burst effect, and isDisabled is checked
        // afterwards, so a reaction that disables this ability cancels the effect.
        setEffect(() -> {
            // Process abilities triggered by this Life burst first:
            Game.getCurrentGame().getGameRules().getEffectProcessor()
                    .processAbilitiesAndWait(new EventLifeBurst(this));
            if (!isDisabled()) {
                effect.handle();
            }
        });
        setActiveEvent(GameConst.GameEventId.ABILITY_LIFEBURST);
        setActiveLocation(GameConst.CardLocation.CHECK_ZONE);
        getFlags().addValue(AbilityFlag.IGNORE_DISABLE);
    }

    /**
     * Life burst ability muting logic: replaces card state flag 128 with flag 256.
     */
    @Override
    public void mute() {
        super.mute();
        // Acts only if the card still has an indexed instance and is still marked undecided.
        if (getSourceCardIndex().getIndexedInstance() != null &&
                getSourceCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.UNDECIDED_LIFEBURST)) {
            getSourceCardIndex().getIndexedInstance().getCardStateFlags().removeValue(GameConst.CardStateFlag.UNDECIDED_LIFEBURST);
            getSourceCardIndex().getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.KILL_ME);
        }
    }

    /**
     * Only active for events whose source ability is this ability.
     */
    @Override
    public boolean isActiveDuringEvent(GameEvent event) {
        return super.isActiveDuringEvent(event) && event.getSourceAbility() == this;
    }

    @Override
    public void onAbilityEnd() {

        // Check if another Life burst ability is queued for same source card:
        if (getSourceCardIndex().getLocation() == GameConst.CardLocation.CHECK_ZONE) {
            EffectBucket sourceBucket = Game.getCurrentGame().getGameRules().getEffectProcessor()
                    .getSourceBucket(this);
            // Scans the bucket's abilities not yet completed for another LifeBurstAbility of the
            // same card index. Example: with two bursts, the first finds the second and returns
            // early; the second finds none and sets KILL_ME. The early return also skips
            // super.onAbilityEnd().
            for (int i = sourceBucket.getCompletedEffectsNum(); i < sourceBucket.getAbilitiesNum(); i++) {
                Ability ability = sourceBucket.getAbilityList().get(i);
                if (ability instanceof LifeBurstAbility && ability.getSourceCardIndex() == getSourceCardIndex()) {
                    return; // Proceed without resetting Life burst/cloth flags
                }
            }

            getSourceCardIndex().getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.KILL_ME);
        }

        super.onAbilityEnd();
    }

    public void setSourceLifeClothTrackerBox(OverlayGameLogLifeClothTracker.LifeClothTrackerBox lifeClothTrackerBox) {
        this.sourceLifeClothTrackerBox = lifeClothTrackerBox;
    }

    public OverlayGameLogLifeClothTracker.LifeClothTrackerBox getSourceLifeClothTrackerBox() {
        return sourceLifeClothTrackerBox;
    }

    @Override
    public void dispose() {
        sourceLifeClothTrackerBox = null;
        super.dispose();
    }
}

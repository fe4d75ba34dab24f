package open.batoru.data.ability;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndexSnapshot;
import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.ChronoRecordScheduler;
import open.batoru.core.gameplay.actions.override.OverrideAction;
import open.batoru.core.gameplay.actions.override.OverrideActionList;
import open.batoru.data.CardConst;
import open.batoru.game.FieldZoneBarrierIndicators;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

/**
 * Contains parameters for blocking damage.
 */
public class DamageBlockParams {

    /**
     * Any field left null falls back to the default in its getter or check below.
     */
    private ChronoRecordScheduler.ChronoRecord record;
    private AtomicInteger counterInstances;
    private Runnable functionBarrierIndicatorAdd;
    private Runnable functionBarrierIndicatorRemove;
    private BooleanSupplier conditionExpire;
    private BooleanSupplier conditionReplace;
    private CardSnapshotFunctionalConditionalHandler conditionSource;
    private Runnable handlerOnDamageBlocked;
    private OverrideAction.ActionOverrideHandler handlerActionOverride;
    private FieldZoneBarrierIndicators zoneBarrierIndicators;

    /**
     * Sets the duration of the block.
     * @param duration - **ChronoDuration** of the barrier
     * @return DamageBlockParams instance
     */
    public DamageBlockParams withDuration(ChronoDuration duration) {
        return withDuration(new ChronoRecordScheduler.ChronoRecord(duration));
    }

    /**
     * Sets the duration of the block.
     * @param record - custom duration record
     * @return DamageBlockParams instance
     */
    public DamageBlockParams withDuration(ChronoRecordScheduler.ChronoRecord record) {
        this.record = record;
        return this;
    }

    /**
     * Sets that barrier consists of multiple instances; each expiry check consumes one instance.
     * @param instances - amount of barriers active
     * @return DamageBlockParams instance
     */
    public DamageBlockParams withInstances(int instances) {
        // Replaces any earlier expireWhen(), and a later expireWhen() replaces this counter. Each
        // expiry check uses up one instance; with 3 instances, the third check returns true.
        // Expects at least 1.
        this.counterInstances = new AtomicInteger(instances);
        return expireWhen(() -> {
            if (functionBarrierIndicatorRemove != null) {
                // Indicator removal is queued on the FX thread, while the counter drops at once on
                // the calling thread.
                FX.run(() -> functionBarrierIndicatorRemove.run());
            }
            return counterInstances.decrementAndGet() == 0;
        });
    }

    /**
     * Registers the custom GFX (visual indicators) to display in UI.
     * @param alias - key for GFX
     * @param textureName - resource name for texture
     * @param colorRGB - indicator color in RGB [0; 255]
     * @return DamageBlockParams instance
     */
    public DamageBlockParams withGFX(String alias, String textureName, int[] colorRGB) {
        // zoneBarrierIndicators is set only in attachGFX(), so these lambdas must not run before
        // it.
        this.functionBarrierIndicatorAdd = () ->
                zoneBarrierIndicators.addIndicator(alias, colorRGB, "indicator_custom", textureName, true);
        this.functionBarrierIndicatorRemove = () -> zoneBarrierIndicators.removeIndicator(alias);
        return this;
    }

    /**
     * Sets the condition for barrier expiry.
     * @param conditionExpire - functional value that represents whether the barrier expired
     * @return DamageBlockParams instance
     */
    public DamageBlockParams expireWhen(BooleanSupplier conditionExpire) {
        this.conditionExpire = conditionExpire;
        return this;
    }

    /**
     * Sets the condition for barrier to prevent specific sources.
     * @param conditionSource - functional value for **CardSnapshot** of damage source
     * @return DamageBlockParams instance
     */
    public DamageBlockParams blockIf(CardSnapshotFunctionalConditionalHandler conditionSource) {
        this.conditionSource = conditionSource;
        return this;
    }

    /**
     * Sets the condition for whether the barrier replaces the damage.
     * @param conditionReplace - functional value for whether the barrier replaces the damage
     * @return DamageBlockParams instance
     */
    public DamageBlockParams replaceIf(BooleanSupplier conditionReplace) {
        this.conditionReplace = conditionReplace;
        return this;
    }

    /**
     * Sets the custom handler for occurrence of block damage.
     * @param handlerOnDamageBlocked - called when the damage gets blocked
     * @return DamageBlockParams instance
     */
    public DamageBlockParams whenBlocked(Runnable handlerOnDamageBlocked) {
        this.handlerOnDamageBlocked = handlerOnDamageBlocked;
        return this;
    }

    /**
     * Sets the custom action override for `replaceIf()`.
     * @param handlerActionOverride - **ActionOverrideHandler** instance
     * @return DamageBlockParams instance
     */
    public DamageBlockParams replaceWith(OverrideAction.ActionOverrideHandler handlerActionOverride) {
        this.handlerActionOverride = handlerActionOverride;
        return this;
    }

    /**
     * @return whether the GFX was configured
     */
    protected boolean hasGFX() {
        return functionBarrierIndicatorAdd != null;
    }

    /**
     * Attaches the configured damage block-related GFX (visual indicators) to the player's Life cloth zone.
     * @param rolePlayer - game role of a player
     */
    protected void attachGFX(Game.GamePlayerRole rolePlayer) {
        if (functionBarrierIndicatorAdd == null) {
            return;
        }
        zoneBarrierIndicators = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer)
                .getLifeClothZone().getZoneBarrierIndicators();
        FX.run(() -> {
            // The count is read when the FX task runs: one indicator per remaining instance, or 1
            // without instances.
            int instances = counterInstances == null ? 1 : counterInstances.get();
            for (int i = 0; i < instances; i++) {
                functionBarrierIndicatorAdd.run();
            }
        });
    }

    protected void detachGFX() {
        if (functionBarrierIndicatorRemove == null) {
            return;
        }
        FX.run(() -> {
            int instances = counterInstances == null ? 1 : counterInstances.get();
            for (int i = 0; i < instances; i++) {
                functionBarrierIndicatorRemove.run();
            }
        });
    }

    /**
     * @return configured duration record or default (till end of turn)
     */
    protected ChronoRecordScheduler.ChronoRecord getDuration() {
        // A new turn-end record is created on each call while none is set.
        return record != null ? record : new ChronoRecordScheduler.ChronoRecord(ChronoDuration.turnEnd());
    }

    /**
     * @param source - **CardSnapshot** of source card
     * @return whether specific damage source should be blocked
     */
    protected boolean shouldBlockDamage(CardIndexSnapshot source) {
        // With no source condition, damage from every source is blocked.
        return conditionSource == null || conditionSource.check(source);
    }

    /**
     * @return whether the damage is intended to be replaced with something else.
     */
    @Deprecated
    protected boolean shouldReplaceDamage() {
        // With no replace condition, damage is always treated as replaced.
        return conditionReplace == null || conditionReplace.getAsBoolean();
    }

    protected boolean shouldExpire() {
        // With no expiry condition, the block expires on its first check.
        return conditionExpire == null || conditionExpire.getAsBoolean();
    }

    protected void callOnDamageBlocked() {
        if (handlerOnDamageBlocked != null) {
            handlerOnDamageBlocked.run();
        }
    }

    protected void callOnDamageReplaced(OverrideActionList list, Ability sourceAbilityRC) {
        if (handlerActionOverride != null) {
            handlerActionOverride.handle(list, sourceAbilityRC);
        }
    }

    /**
     * Preset that blocks damage from SIGNI sources only and shows a matching indicator.
     */
    public static DamageBlockParams ofSIGNI() {
        return new DamageBlockParams()
                .blockIf(source -> CardConst.CardType.isSIGNI(source.getCardReference().getType()))
                .withGFX("SIGNI", "SIGNI", new int[]{50, 205, 100});
    }

    /**
     * Preset that blocks damage from LRIG sources only and shows a matching indicator.
     */
    public static DamageBlockParams ofLRIG() {
        return new DamageBlockParams()
                .blockIf(source -> CardConst.CardType.isLRIG(source.getCardReference().getType()))
                .withGFX("LRIG", "LRIG", new int[]{100, 205, 100});
    }

}

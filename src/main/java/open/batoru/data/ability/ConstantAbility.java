package open.batoru.data.ability;

import java.util.Arrays;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.modifiers.ConstantModifier;
import open.batoru.game.FieldZoneAttachedAbilitiesIndicator;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

/**
 * ConstantAbility is a child Ability class for abilities that remain operational while
 * the card is in an active zone, applying the supplied modifiers.
 */
public class ConstantAbility extends Ability implements ConstantEffect {

    private ConstantModifier[] listModifiers;
    private boolean lastMasterState;
    private int priority;
    private boolean mustUpdateLastEnabledTimestamp = true;

    /**
     * Supply ConstantModifier objects for use in the Constant update cycle.
     *
     * @param listModifiers - the constant modifiers. Must be at least one.
     */
    public ConstantAbility(ConstantModifier... listModifiers) {
        // At least one modifier is required, since update and disable act only through modifiers.
        if (listModifiers.length == 0) throw new IllegalArgumentException();
        this.listModifiers = listModifiers;
        // Priority is the negated sum of the modifier priorities. For example, priorities 2 and 3
        // give -5.
        for (ConstantModifier modifier : listModifiers) priority -= modifier.getPriority();
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void onAbilityInit() {
        // Modifiers need their source ability before the base class init, which may call update.
        setModifiersSourceAbility();
        super.onAbilityInit();
    }

    public void setModifiersSourceAbility() {
        for (ConstantModifier modifier : listModifiers) modifier.setSourceAbility(this);
    }

    @Override
    public void update() {
        /*-- UPDATING PROCESS --*/
        processLastEnabledTimestamp();
        // get the current state of the source
        final boolean masterState = getState();
        // update modifiers
        for (ConstantModifier modifier : listModifiers) {
            // get the current state of modifiers
            boolean state = masterState && modifier.getCondition().getState(getSourceCardIndex()) != AbilityCondition.ConditionState.BAD;
            // get the last state tracker of the modifier
            boolean lastState = modifier.getLastState(getSourceCardIndex());
            // force update modifier
            if (state && lastState && modifier.shouldForceUpdate(getSourceCardIndex())) {
                modifier.disable(getSourceCardIndex());
                lastState = false;
            }
            // State changed
            if (state != lastState) {
                if (state) modifier.enable(getSourceCardIndex());
                else modifier.disable(getSourceCardIndex());
            }
        }
        // update the state for the attached player zone abilities
        updatePlayerAttachedState(masterState);
        // track the last state of the source
        lastMasterState = masterState;
    }

    private void updatePlayerAttachedState(boolean masterState) {
        // The indicator changes only on a state transition, and only for abilities attached to a
        // player zone that have nested descriptions and an offset.
        if (masterState != lastMasterState && getSourceAttachPlayerRole() != null
                && getSourceAttachAbility().getTotalNestedAbilityDescriptions() > 0
                && getNestedDescriptionOffset() != -1) {
            // The indicator is a UI widget, so it is changed on the FX thread, after this call
            // returns.
            FX.run(() -> {
                final FieldZoneAttachedAbilitiesIndicator indicator =
                        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getSourceAttachPlayerRole())
                                .getLRIGZone().getZoneAttachedAbilitiesIndicator();
                if (masterState) indicator.addAbility(ConstantAbility.this);
                else indicator.removeAbility(ConstantAbility.this);
            });
        }
    }

    protected final void processLastEnabledTimestamp() {
        if (mustUpdateLastEnabledTimestamp && isActivated()) {
            updateLastEnabledTimestamp();
            mustUpdateLastEnabledTimestamp = false;
        }
    }

    @Override
    public void enable() {
        // The timestamp refresh and the update happen only when internalEnable returns true.
        if (internalEnable()) {
            mustUpdateLastEnabledTimestamp = true;
            update();
        }
    }

    @Override
    public void disable() {
        // disable all enabled listModifiers
        Arrays.stream(listModifiers).filter(modifier -> modifier.getLastState(getSourceCardIndex()))
                .forEach(modifier -> modifier.disable(getSourceCardIndex()));
        // Close the attached ability widget to the player zone
        updatePlayerAttachedState(false);
        // Save flags
        internalDisable();
    }

    private boolean getState() {
        return isActivated() && getConditionState(getSourceCardIndex()) != AbilityCondition.ConditionState.BAD;
    }

    /**
     * A disabled constant ability is still treated as enabled while its card is in state 2048
     * and the ability lacks flag 0x4000, unless its attach source on the same card is disabled.
     *
     * @return true if the ability is in a possible reactivation pipeline.
     */
    protected boolean isEnabled() {
        return !isDisabled() ||
                (getSourceCardIndex().getIndexedInstance() != null &&
                        (getFlags().getValue() & AbilityFlag.RETAIN_DISABLED_WHILE_TRANSIENT) == 0 &&
                        getSourceCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.TRANSIENT_PERSIST_EFFECT) &&
                        (getSourceAttachAbility() == null || !getSourceAttachAbility().isDisabled()
                                || getSourceAttachAbility().getSourceCardIndex() != getSourceCardIndex()));
    }

    @Override
    public boolean isActivated() {
        return isEnabled() && !isMuted() && getSourceCardIndex().isFaceUp() &&
                (!isBonded() || getSourceCardIndex().getIndexedInstance().hasActiveBond()) &&
                isInActiveLocation();
    }

    //-------------------------------------------------------------//

    protected final ConstantModifier[] getListModifiers() {
        return listModifiers;
    }

    @Override
    public void dispose() {
        // The null check lets dispose be called more than once.
        if (listModifiers != null) {
            for (ConstantModifier listModifier : listModifiers) listModifier.dispose();
            listModifiers = null;
        }
        super.dispose();
    }
}

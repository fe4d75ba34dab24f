/*
 * Base class for effects that a constant ability applies to single cards. enable and disable each
 * update the game's active-modifier cache, record the per-card state, call the subclass hook and
 * then the source ability's handler. Subclasses supply internalEnable and internalDisable and may
 * override shouldForceUpdate. Callers read the condition, the priority and the ignore-unaffected
 * flag. A source ability must be set before enable or disable runs, because both use it.
 */
package open.batoru.data.ability.modifiers;

import java.util.HashSet;
import java.util.Set;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.Token;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AbilityConditionWithSource;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.stock.StockPlayerAbilityToken;

public abstract class ConstantModifier implements Disposable{
    
    private ConstantAbility sourceAbility;
    /**
     * This condition is kept when the no-argument constructor is used.
     */
    private AbilityCondition condition = AbilityConditionWithSource.ALWAYS_TRUE;
    /**
     * Holds the cards this modifier is currently enabled on; getLastState reads it.
     */
    private final Set<CardIndex> cacheLastState = new HashSet();
    private int priority;
    private boolean ignoreUnaffected;

    public ConstantModifier(){
    }

    public ConstantModifier(AbilityCondition condition){
        this.condition = condition;
    }
    
    public final void setSourceAbility(ConstantAbility ability){
        sourceAbility = ability;
    }
    
    public final ConstantAbility getSourceAbility(){
        return sourceAbility;
    }

    public final AbilityCondition getCondition(){
        return condition;
    }

    final void increasePriority(){
        priority++;
    }

    final void decreasePriority(){
        priority--;
    }

    public final int getPriority(){
        return priority;
    }

    final void ignoreUnaffected(){
        ignoreUnaffected = true;
    }

    public final boolean shouldIgnoreUnaffected(){
        return ignoreUnaffected;
    }

    public boolean shouldForceUpdate(CardIndex cardIndex){
        return false;
    }
    
    public final void enable(CardIndex cardIndex){
        Game.getCurrentGame().getGameData().addToActiveModifiersCache(this);
        cacheLastState.add(cardIndex);
        internalEnable(cardIndex);
        // The handler is skipped only when the source ability is muted and its stock ability is a
        // StockPlayerAbilityToken. Every other combination calls it.
        if (!sourceAbility.isMuted() || !(sourceAbility.getSourceStockAbility() instanceof StockPlayerAbilityToken)){
            sourceAbility.callOnAbilityEnabledHandler(cardIndex);
        }
    }
    
    public final void disable(CardIndex cardIndex){
        Game.getCurrentGame().getGameData().removeFromActiveModifiersCache(this);
        cacheLastState.remove(cardIndex);
        // The subclass undo runs only when the card still has an indexed instance or its reference
        // is a Token. Otherwise only the bookkeeping above is cleared.
        if (cardIndex.getIndexedInstance() != null || cardIndex.getCardReference() instanceof Token){
            internalDisable(cardIndex);
        }
        if (!sourceAbility.isMuted() || !(sourceAbility.getSourceStockAbility() instanceof StockPlayerAbilityToken)){
            sourceAbility.callOnAbilityDisabledHandler(cardIndex);
        }
    }

    public final boolean getLastState(CardIndex cardIndex){
        return cacheLastState.contains(cardIndex);
    }
    
    abstract void internalEnable(CardIndex cardIndex);
    abstract void internalDisable(CardIndex cardIndex);

    @Override
    public void dispose() {
        sourceAbility = null;
        condition = null;
        cacheLastState.clear();
    }
    
}

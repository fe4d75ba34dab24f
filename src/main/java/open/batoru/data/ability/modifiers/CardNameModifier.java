/*
 * Adds a name to each enabled card, taken from the original name of a card picked by a target
 * filter, and removes that name again on disable. The filter's exported data is read once and then
 * cached. A per-card map keeps the name handles that removal needs.
 */
package open.batoru.data.ability.modifiers;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.DataTable;
import open.batoru.data.ModifiableVariable;

import java.util.HashMap;
import java.util.Map;

public class CardNameModifier extends ConstantModifier{
    
    private TargetFilter filter;
    private DataTable<CardIndex> cachedData;
    private int lastSize;
    private final Map<CardIndex, ModifiableVariable.ModifiableValueReference<String>> valueReferences = new HashMap<>();

    public CardNameModifier(TargetFilter filter){
        this.filter = filter;
    }

    @Override
    public boolean shouldForceUpdate(CardIndex cardIndex) {
        // lastSize stays 0 until some call sees a non-empty result, so this forces one update the
        // first time the filter yields any card: sizes 0 then 2 give true once, then false.
        if (lastSize == 0){
            lastSize = filter.getExportedData().size();
            return lastSize != 0;
        }
        return false;
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        if (cachedData == null){
            cachedData = filter.getExportedData();
        }
        // With no matching card nothing is added, so a later disable finds no handle and does
        // nothing.
        if (cachedData.isEmpty()){
            return;
        }
        lastSize = cachedData.size();
        valueReferences.put(cardIndex, cardIndex.getIndexedInstance().getName().addValue(cachedData.get().getCardReference().getOriginalName()));
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        ModifiableVariable.ModifiableValueReference<String> reference = valueReferences.remove(cardIndex);
        if (reference != null){
            cardIndex.getIndexedInstance().getName().removeValue(reference);
        }
    }

    @Override
    public void dispose() {
        filter = null;
        cachedData = null;
        valueReferences.clear();
        super.dispose();
    }

}

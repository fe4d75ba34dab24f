/*
 * Remembers which card instances a target table held when it was built. Later it prunes that same
 * table to entries whose instance still exists and has a recorded ID.
 */
package open.batoru.data;

import java.util.HashSet;
import java.util.Set;

import open.batoru.core.gameplay.CardIndex;

public class TargetData {

    private final DataTable<CardIndex> data;

    private Set<Integer> dataInstanceIds;


    public TargetData(DataTable<CardIndex> data) {
        this.data = data;

        // If data is null, empty or starts with null, no IDs are recorded and the set stays null.
        // updateAndGet uses the same test, so it never reads a null set.
        if (data != null && !data.isEmpty() && data.get() != null) {
            dataInstanceIds = new HashSet<>();
            for (int i = 0; i < data.size(); i++) {
                CardIndex cardIndex = data.get(i);
                if (cardIndex.getIndexedInstance() != null) {
                    dataInstanceIds.add( cardIndex.getIndexedInstance().getInstanceId() );
                }
            }
        }
    }


    public DataTable<CardIndex> updateAndGet() {
        // Filters the shared DataTable in place, so every holder of it sees the removal.
        return (this.data == null || this.data.isEmpty() || this.data.get() == null) ?
               this.data :
               this.data.andRemoveIf(c -> c.getIndexedInstance() == null || !dataInstanceIds.contains(c.getIndexedInstance().getInstanceId()));
    }

}

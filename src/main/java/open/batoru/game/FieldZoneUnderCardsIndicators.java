package open.batoru.game;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.ZoneUnderTypeIndicator;

/**
 * Manages the display of indicators in the field zone that show if a particular
 * card effect is being applied to that zone.
 *
 */
public class FieldZoneUnderCardsIndicators extends Group3D {

    private final Map<GameConst.CardUnderType, ZoneUnderTypeIndicator> mapIndicators = new HashMap<>();

    /**
     * Removes all card indicators in this zone whose under category is not
     * {@link GameConst.CardUnderCategory#ZONE}. This should be followed by
     * calls to {@link #addUnderType(GameConst.CardUnderType)} to re-apply
     * needed symbols.
     */
    public void clearAllCardIndicators() {
        // An explicit iterator lets entries be removed during the loop without a
        // ConcurrentModificationException. Indicators in the ZONE category are kept.
        Iterator<GameConst.CardUnderType> iterator = mapIndicators.keySet().iterator();
        while (iterator.hasNext()) {
            GameConst.CardUnderType underType = iterator.next();
            if (underType.underCategory != GameConst.CardUnderCategory.ZONE) {
                getChildren().remove(mapIndicators.get(underType));
                iterator.remove();
            }
        }
    }

    public void clearAll() {
        getChildren().clear();
        mapIndicators.clear();
    }

    /**
     * NONE is ignored. Each type has at most one indicator, and add() is called on it every time,
     * including the first.
     */
    public void addUnderType(GameConst.CardUnderType underType) {
        if (underType != GameConst.CardUnderType.NONE) {
            if (!mapIndicators.containsKey(underType)) {
                mapIndicators.put(underType, new ZoneUnderTypeIndicator(underType));
                getChildren().add(mapIndicators.get(underType));
            }
            mapIndicators.get(underType).add();
        }
    }

    public void removeUnderType(GameConst.CardUnderType underType) {
        if (underType != GameConst.CardUnderType.NONE && mapIndicators.get(underType) != null) {
            // The indicator is removed from the children and the map only once its remove()
            // returns 0.
            if (mapIndicators.get(underType).remove() == 0) {
                getChildren().remove(mapIndicators.get(underType));
                mapIndicators.remove(underType);
            }
        }
    }

    public boolean hasUnderType(GameConst.CardUnderType underType) {
        return mapIndicators.containsKey(underType);
    }
}

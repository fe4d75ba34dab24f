package open.batoru.game.gfx;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.Card;
import open.batoru.data.DataTable;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

/**
 * Attaches GFX controls on filter-specified instances of cards.
 * Any change in location or indexed instance of a card detaches and reattaches its GFX.
 */
public class GFXTrackedCardDecorator extends GFX
{
    @Override
    protected void onAttached()
    {
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer)
            .getVisualStateCoordinator().addGFXTracker(gfxTracker);
    }

    @Override
    protected void onDetached()
    {
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer)
            .getVisualStateCoordinator().removeGFXTracker(gfxTracker);
    }

    private final Game.GamePlayerRole rolePlayer;
    private final GFXTracker gfxTracker;

    public GFXTrackedCardDecorator(Game.GamePlayerRole rolePlayer, TargetFilter filter, Function<CardIndex, GFX> handlerSample)
    {
        this.rolePlayer = rolePlayer;

        // Restrict the filter to cards of the specified player.

        filter.setTargetRole(rolePlayer);
        // OR keeps any hint flags the caller already set.
        filter.setHintFilterFlags(filter.getHintFilterFlags() | TargetFilter.FilterFlag.IS_GFX);
        // setTargetRole above changes the caller's filter object. ownedBy returns the filter that
        // is actually tracked.
        filter = filter.ownedBy(rolePlayer);

        this.gfxTracker = new GFXTracker(filter, handlerSample);
    }

    /**
     * Tracks the cards matched by a filter and keeps a GFX attached to each of them.
     */
    public static class GFXTracker
    {
        private final TargetFilter filter;
        private final Function<CardIndex, GFX> handlerSample;
        /**
         * Weak keys: an entry whose CardIndex is collected disappears without its GFX being
         * detached.
         */
        private final Map<CardIndex, TrackedCardData> map = new WeakHashMap<>();

        public GFXTracker(TargetFilter filter, Function<CardIndex, GFX> handlerSample)
        {
            this.filter = filter;
            this.handlerSample = handlerSample;
        }

        private static class TrackedCardData
        {
            private final GFX gfx;
            private GameConst.CardLocation lastLocation;
            private Card.IndexedInstance lastIndexedInstance;

            public TrackedCardData(GFX gfx, GameConst.CardLocation location, Card.IndexedInstance indexedInstance)
            {
                this.gfx = gfx;
                this.lastLocation = location;
                this.lastIndexedInstance = indexedInstance;
            }
        }

        /**
         * Updates tracking all targets via the predetermined filter.
         *
         * Use this method when any card has been either moved, removed or added to locations.
         */
        public void update()
        {
            // Attach a GFX to new cards, and reattach it if a card location has changed.

            DataTable<CardIndex> data = filter.getExportedData(true);

            for(int i = 0; i < data.size(); i++)
            {
                CardIndex cardIndex = data.get(i);
                // A GFX is created and attached only the first time a card is seen. The entry
                // records the current state, so it is not reattached on the same pass.
                TrackedCardData trackedCardData = map.computeIfAbsent(cardIndex, key ->
                {
                    GFX gfx = handlerSample.apply(cardIndex);
                    gfx.attach();
                    return new TrackedCardData(gfx, cardIndex.getLocation(), cardIndex.getIndexedInstance());
                });

                // Both checks compare references, so a new IndexedInstance object triggers a
                // reattach even if it is equivalent.
                if(trackedCardData.lastLocation != cardIndex.getLocation()
                    || trackedCardData.lastIndexedInstance != cardIndex.getIndexedInstance())
                {
                    // The same GFX object is reattached, so its onAttached runs again against the
                    // card's current placement.
                    trackedCardData.gfx.detach();
                    trackedCardData.gfx.attach();

                    trackedCardData.lastLocation = cardIndex.getLocation();
                    trackedCardData.lastIndexedInstance = cardIndex.getIndexedInstance();
                }
            }

            // Remove a GFX if a card has been removed entirely.

            Iterator<CardIndex> it = map.keySet().iterator();
            while (it.hasNext())
            {
                CardIndex cardIndex = it.next();
                // Removal goes through the iterator so that modifying the map does not break the
                // iteration.
                if (!data.contains(cardIndex))
                {
                    map.get(cardIndex).gfx.detach();
                    it.remove();
                }
            }
        }

        public void clearAll()
        {
            // Every GFX is detached before the map is emptied.
            map.values().forEach(data -> data.gfx.detach());
            map.clear();
        }
    }

    /**
     * Forces the GFX trackers of both player fields to update.
     */
    public static void forceUpdate()
    {
        // Both fields are updated, whatever role any single decorator was created for.
        FX.run(() ->
        {
            UI.getTabGame().getFieldScene().getGameField().getTopPlayerField()
                .getVisualStateCoordinator().updateGFXTrackers();

            UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField()
                .getVisualStateCoordinator().updateGFXTrackers();
        });
    }
}

/*
 * Applies a constant ability's modifiers to every card found by a target filter, and turns each
 * modifier on or off per card as conditions change. Each update() first rebuilds the target list
 * with updateTargets. That method searches the filter's hinted zones of the own and/or opposing
 * player, disables modifiers on cards that dropped out, and calls the lost-card handler. A
 * TrackedCardData per card remembers the last master state, location and indexed instance, so a
 * card that moved or became a new instance has its modifiers re-applied. disable() refreshes
 * targets the same way before switching off every modifier still on.
 */
package open.batoru.data.ability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.Card;
import open.batoru.data.ability.modifiers.ConstantModifier;
import open.batoru.game.FieldData;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;

/**
 * CONSTANT ability type that can be shared by multiple targets.<br>
 * Shared constant ability supports targeting all game entities associated with CardIndex, via target filter.
 */
public class ConstantAbilityShared extends ConstantAbility {

    /**
     * Supplies owner flags, hinted locations, target context and pick validity; set to null by
     * dispose.
     */
    private TargetFilter filter;
    /**
     * Cleared and rebuilt on every updateTargets call, so it holds only the latest pass's targets.
     */
    private final List<CardIndex> listFilterTargets = Collections.synchronizedList(new ArrayList<>());
    /**
     * Records what the previous update applied per card; entries are created lazily in update and
     * pruned by updateTargets to the current targets.
     */
    private final Map<CardIndex, TrackedCardData> mapTrackedFilterTargets = new ConcurrentHashMap<>();
    /**
     * Optional callback, run for each tracked card that stops being a target or whose 3D card
     * reports shouldClearImageSet.
     */
    private CardFunctionalHandler handlerOnTrackedCardLost;

    public ConstantAbilityShared(TargetFilter filter, ConstantModifier... listModifiers) {
        super(listModifiers);
        this.filter = filter;
    }

    @Override
    public void setModifiersSourceAbility() {
        super.setModifiersSourceAbility();
        // Gives the filter this ability as its source, alongside the modifier setup done by the
        // parent.
        filter.setSourceAbility(this);
    }

    public void setOnTrackedCardLost(CardFunctionalHandler handler) {
        handlerOnTrackedCardLost = handler;
    }

    @Override
    public void update() {
        processLastEnabledTimestamp();

        // Update targets:
        updateTargets();

        for (CardIndex cardIndex : listFilterTargets) {

            // Master state gates every modifier for this card: the ability is activated, the card
            // is face up and the ability's condition is not BAD.
            boolean masterState = getState(cardIndex);

            // Check that card can normally be affected by constant abilities (not locked from them):
            boolean canBeAffected = cardIndex.getIndexedInstance().getRCRegistry()
                    .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED)
                    .check(cardIndex, this) == RuleCheck.RuleCheckState.OK;

            // A new record starts with lastState false, so every modifier whose state is true is
            // enabled on first sight. Location and instance are captured now, so the moved or
            // replaced check does not fire on that pass.
            TrackedCardData data = mapTrackedFilterTargets.computeIfAbsent(cardIndex,
                    c -> new TrackedCardData(false, c.getLocation(), c.getIndexedInstance()));

            for (ConstantModifier modifier : getListModifiers()) {

                // Each modifier also needs its own condition not BAD, plus either an affectable
                // card or shouldIgnoreUnaffected. For example, a card locked from constant
                // abilities still gets a modifier that ignores that lock.
                boolean state = masterState &&
                        modifier.getCondition().getState(cardIndex) != AbilityCondition.ConditionState.BAD &&
                        (canBeAffected || modifier.shouldIgnoreUnaffected());
                // Counts as previously on only if both the card record and the modifier's own last
                // state say so; a modifier disabled elsewhere reads as off.
                boolean lastState = data.lastState && modifier.getLastState(cardIndex);

                // A modifier that stays on is turned off first when it asks for a forced update or
                // the card changed location or instance. lastState becomes false so the next block
                // re-enables it against the current card.
                if (state && lastState && (modifier.shouldForceUpdate(cardIndex) ||
                        cardIndex.getLocation() != data.lastLocation ||
                        cardIndex.getIndexedInstance() != data.lastIndexedInstance)) {
                    modifier.disable(cardIndex);
                    lastState = false;
                }

                // Only transitions call enable or disable; equal states leave the modifier
                // untouched, so it is never enabled twice.
                if (state != lastState) {
                    if (state) {
                        modifier.enable(cardIndex);
                    } else {
                        modifier.disable(cardIndex);
                    }
                }
                // Else, maintain modifier state

            }

            // Stores the card-level master state only; per-modifier state is read back from
            // modifier.getLastState.
            data.lastState = masterState;
            data.lastLocation = cardIndex.getLocation();
            data.lastIndexedInstance = cardIndex.getIndexedInstance();
        }
    }

    private void updateTargets() {
        listFilterTargets.clear();

        // Gather targets from the source player and/or the opponent, as hinted by the filter:
        if ((filter.getHintOwnerFlags() & TargetFilter.HINT_OWNER_OWN) != 0) {
            // HINT_OWNER_OWN searches the filter's source role and HINT_OWNER_OP its opponent;
            // with both bits set, both players are searched.
            gatherTargetsByRole(filter.getSourceTargetRole());
        }
        if ((filter.getHintOwnerFlags() & TargetFilter.HINT_OWNER_OP) != 0) {
            gatherTargetsByRole(Game.GamePlayerRole.getOpponentRole(filter.getSourceTargetRole()));
        }

        // Check targets that have been lost (no longer valid):
        for (CardIndex cardIndex : mapTrackedFilterTargets.keySet()) {
            // A card is lost when absent from the fresh list, or when present but its 3D card
            // reports shouldClearImageSet. In the second case retainAll keeps its record.
            if (!listFilterTargets.contains(cardIndex) ||
                    cardIndex.getSourceCard3D().shouldClearImageSet()) {

                // Clean-up modifiers:
                for (ConstantModifier modifier : getListModifiers()) {
                    // Only modifiers currently applied to this card are disabled.
                    if (modifier.getLastState(cardIndex)) {
                        modifier.disable(cardIndex);
                    }
                }

                // Call custom clean-up:
                if (handlerOnTrackedCardLost != null) {
                    handlerOnTrackedCardLost.handle(cardIndex);
                }
            }
        }
        // Drops records of cards no longer targeted, so a card that returns later starts again
        // with lastState false.
        mapTrackedFilterTargets.keySet().retainAll(listFilterTargets);
    }

    private void gatherTargetsByRole(Game.GamePlayerRole rolePlayer) {
        // Only locations hinted by the filter are searched; missing or empty zones are skipped.
        for (GameConst.CardLocation location : filter.getHintLocationsData()) {
            Zone zone = FieldData.getZoneByLocation(rolePlayer, location);
            if (zone == null || zone.getZoneCardList().isEmpty()) {
                continue;
            }

            // Handle SIGNI specifically:
            if (GameConst.CardLocation.isSIGNI(location)) {
                FieldZone zoneField = (FieldZone) zone;
                if (filter.getTargetContext() == TargetFilter.TargetContext.CARD &&
                        (!FieldZone.isOccupied(zoneField) || !filter.isPickValid(zoneField.getTopCard()))) {
                    continue;
                } else if (filter.getTargetContext() == TargetFilter.TargetContext.ZONE &&
                        !filter.isPickValid(zoneField)) {
                    continue;
                }
                // The top card's index is added even in ZONE context, because modifiers act on
                // card indexes.
                listFilterTargets.add(zoneField.getTopCard().getCardIndex());

                continue;
            }

            // In other zones each card is checked. CARD context needs an indexed instance and a
            // valid pick. ZONE context checks the zone only when it is a FieldZone, otherwise
            // every card passes.
            for (int i = 0; i < zone.getTotalCards(); i++) {
                Card3D card3D = zone.getZoneCardList().get(i);
                if ((filter.getTargetContext() != TargetFilter.TargetContext.CARD || (card3D.getCardIndex().getIndexedInstance() != null
                        && filter.isPickValid(card3D)))
                        && (filter.getTargetContext() != TargetFilter.TargetContext.ZONE
                        || !(zone instanceof FieldZone) || filter.isPickValid((FieldZone) zone))) {
                    listFilterTargets.add(card3D.getCardIndex());
                }
            }
        }
    }

    /**
     * Disables the ability and all modifiers.
     */
    @Override
    public void disable() {
        // Refreshing first runs the lost-card clean-up for departed cards; the loop then disables
        // the rest.
        updateTargets();
        for (Map.Entry<CardIndex, TrackedCardData> entry : mapTrackedFilterTargets.entrySet()) {
            CardIndex cardIndex = entry.getKey();
            TrackedCardData data = entry.getValue();
            // Records whose master state was off are skipped along with all their modifiers.
            if (data.lastState) {
                for (ConstantModifier modifier : getListModifiers()) {
                    if (modifier.getLastState(cardIndex)) {
                        modifier.disable(cardIndex);
                    }
                }
                data.lastState = false;
            }
        }

        internalDisable();
    }

    /**
     * Shared by every modifier of a card in update.
     */
    private boolean getState(CardIndex cardIndex) {
        return isActivated() && cardIndex.isFaceUp()
                && getConditionState(cardIndex) != AbilityCondition.ConditionState.BAD;
    }

    /**
     * Get a list of suitable target indexes gathered by hint filter - ideally used for debugging
     */
    public List<CardIndex> getCachedTargetsList() {
        return List.copyOf(listFilterTargets);
    }

    @Override
    public void dispose() {
        // Clears local state before the parent's disposal.
        filter = null;
        listFilterTargets.clear();
        mapTrackedFilterTargets.clear();
        super.dispose();
    }

    /**
     * Snapshot of what the previous update saw for one card, compared on the next pass.
     */
    private static class TrackedCardData {
        private boolean lastState;
        private GameConst.CardLocation lastLocation;
        private Card.IndexedInstance lastIndexedInstance;

        public TrackedCardData(boolean state,
                               GameConst.CardLocation location,
                               Card.IndexedInstance indexedInstance) {
            this.lastState = state;
            this.lastLocation = location;
            this.lastIndexedInstance = indexedInstance;
        }

    }
}

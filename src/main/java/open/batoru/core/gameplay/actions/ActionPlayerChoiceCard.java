/*
 * Holds the cards a player picked for an effect or cost and applies them once the choice succeeds.
 * processReceivedData looks up each packet argument after the first as a card and stores its index
 * in the data table. dispatchOnSuccess marks each usable card as a target of the source ability,
 * records it in the sidebar or log depending on the filter and cost, and flashes each field zone
 * that holds one. When zones were flashed and the filter is targeted, one target event per card
 * goes through the effect processor before the flashes play. The action completes when the flashes
 * finish, or at once if no zone was flashed.
 */
package open.batoru.core.gameplay.actions;

import java.util.HashSet;
import java.util.Set;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.events.EventTarget;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game.animations.AnimationTexturedMeshFlash;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.events.LogEventTarget;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionPlayerChoiceCard extends ActionPlayerChoice<CardIndex> {

    public ActionPlayerChoiceCard() {
        super(null);
    }

    // param filter Filter determining the pickings, passing null will just ask the player for any valid version of data requested
    public ActionPlayerChoiceCard(TargetFilter filter) {
        super(filter);
    }

    @Override
    protected void dispatchOnSuccess() {
        AnimationTracker tracker = new AnimationTracker(0);
        tracker.setOnTrackerAllFinished(this::setAsCompleted);
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);
        // Without a filter, the role comes from the source card's current owner, so a source card
        // index must be set in that case.
        Game.GamePlayerRole sourceTargetRole = (this.getFilter() != null)
                ? this.getFilter().getSourceTargetRole() : this.getSourceCardIndex().getIndexedInstance().getCurrentOwner();

        Set<Zone> flashedZones = new HashSet<>();

        for (int i = 0; i < this.getDataTable().size(); i++) {
            CardIndex cardIndex = this.getDataTable().get(i);
            // Null placeholders and cards that have no instance and are off the field are skipped.
            if (cardIndex == null || (cardIndex.getIndexedInstance() == null
                    && !GameConst.CardLocation.isOnField(cardIndex.getLocation()))) {
                continue;
            }

            if (this.getFilter() != null) {
                if (this.getFilter().isTargeted()) {
                    UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenTarget(
                            this.getSourceAbility(), sourceTargetRole, cardIndex);
                }
                // A log entry is written only when the choice does not come from a cost.
                if (this.getSourceCost() == null) {
                    setLogEvent(new LogEventTarget(cardIndex, this.getSourceCardIndex(), sourceTargetRole));
                }
            }

            if (this.getSourceAbility() != null) {
                this.getSourceAbility().markTarget(cardIndex);
            }

            if (GameConst.CardLocation.isOnField(cardIndex.getLocation())) {
                FieldZone zone = (FieldZone) cardIndex.getZoneByLocation();
                // The set's add call returns false for a zone it already holds, so each zone
                // flashes once: two targets in the same zone give one flash.
                if (flashedZones.add(zone)) {
                    AnimationTexturedMeshFlash aniFlash = new AnimationTexturedMeshFlash(zone.getZoneMesh(), zone.getDefaultColor(),
                            zone.isFlipped() ? Color.GREEN : Color.RED, true);
                    aniFlash.setAnimationTracker(tracker);
                    seqAni.getAnimationList().add(aniFlash);
                }
            }
        }

        if (!flashedZones.isEmpty()) {
            // The tracker starts at 0 and is set to the flash count here, so completion fires
            // after the last flash.
            tracker.setMaxCount(flashedZones.size());

            // Only process targeted event when zones are flashed
            if (this.getFilter() != null && this.getFilter().isTargeted()) {
                for (int i = 0; i < this.getDataTable().size(); i++) {
                    EventTarget event = new EventTarget(this.getDataTable().get(i), this.getSourceCardIndex(),
                            this.getSourceAbility(), this.getSourceCost(), sourceTargetRole);
                    // Each event learns its position among the chosen cards: three cards give
                    // (0,3), (1,3) and (2,3).
                    event.setAtOnce(i, this.getDataTable().size());
                    Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(event);
                }
                // Waiting effects are resolved only after every target event has been processed.
                Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
            }

            seqAni.play();
        } else {
            this.setAsCompleted();
        }
    }

    @Override
    protected void processReceivedData(PacketParser pp) {
        // Argument 0 is skipped, and arguments that match no card are dropped.
        for (int i = 1; i < pp.getDataArgsNum(); i++) {
            CardIndex.getCardFromPacketData(pp.getDataArgument(i)).ifPresent(card3D -> this.getDataTable().add(card3D.getCardIndex()));
        }
    }
}

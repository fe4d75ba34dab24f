/*
 * Lets a player pick field zones by resolving each location label in the reply against one
 * player's field. The owner comes from the reply when there is no filter or both sides are
 * allowed, otherwise from the filter's source target role, switched to the opponent when only the
 * opponent side is allowed. On success each chosen non-null zone flashes in sequence before the
 * action completes.
 */
package open.batoru.core.gameplay.actions;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game.FieldData;
import open.batoru.game.FieldZone;
import open.batoru.game.animations.AnimationTexturedMeshFlash;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.events.LogEventZone;
import open.batoru.networking.PacketParser;

/**
 * Requests the player to choose zones.
 * The filter shall have a {@link TargetFilter#getSourceTargetRole()} specified.
 */
public class ActionPlayerChoiceZone extends ActionPlayerChoice<FieldZone> {

    /**
     * The zone target context is set only when a filter is given; with a null filter the reply
     * must carry the owner role.
     */
    public ActionPlayerChoiceZone(TargetFilter filter) {
        super(filter);
        if (filter != null)
            getFilter().setTargetContext(TargetFilter.TargetContext.ZONE);
    }

    @Override
    protected void dispatchOnSuccess() {
        AnimationTracker tracker = new AnimationTracker(getDataTable().size());
        tracker.setOnTrackerAllFinished(this::setAsCompleted);
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);

        for (int i = 0; i < getDataTable().size(); i++) {
            final FieldZone zone = getDataTable().get(i);
            if (zone != null) { // zone can be null
                // Flipped zones flash green and other zones red, starting from the zone's default
                // color.
                AnimationTexturedMeshFlash aniFlash =
                        new AnimationTexturedMeshFlash(zone.getZoneMesh(),
                                zone.getDefaultColor(), zone.isFlipped() ? Color.GREEN : Color.RED, true);
                aniFlash.setAnimationTracker(tracker);
                seqAni.getAnimationList().add(aniFlash);
            }
        }

        // With no non-null zones nothing plays, so the action completes at once instead of waiting
        // on the tracker.
        if (!seqAni.getAnimationList().isEmpty())
            seqAni.play();
        else setAsCompleted();
    }

    @Override
    protected void processReceivedData(PacketParser pp) {
        // A first argument of "!1" leaves the data table empty.
        if (!pp.getDataArgument(1).equals("!1")) {
            Game.GamePlayerRole rolePlayer;
            int i = 1;
            // Here argument 1 holds the role id and zone labels start at argument 2; in the other
            // branch every argument from 1 is a zone label.
            if (getFilter() == null || getFilter().getHintOwnerFlags() == (TargetFilter.HINT_OWNER_OWN | TargetFilter.HINT_OWNER_OP)) {
                rolePlayer = Game.GamePlayerRole.getRoleById(Integer.parseInt(pp.getDataArgument(1)));
                i = 2;
            } else {
                rolePlayer = getFilter().getSourceTargetRole();
                if (getFilter().getHintOwnerFlags() == TargetFilter.HINT_OWNER_OP)
                    rolePlayer = Game.GamePlayerRole.getOpponentRole(rolePlayer);
            }

            for (; i < pp.getDataArgsNum(); i++) {
                FieldZone fieldZone = (FieldZone) FieldData.getZoneByLocation(rolePlayer,
                        GameConst.CardLocation.getLocationByShortLabel(pp.getDataArgument(i)));
                getDataTable().add(fieldZone);
                // The log event is replaced for each zone, so only the last chosen zone ends up
                // logged.
                if (getSourceCardIndex() != null)
                    setLogEvent(new LogEventZone(fieldZone.getZoneLocation(), rolePlayer, getSourceCardIndex().getCurrentOwnerSafe()));
            }
        }
    }
}

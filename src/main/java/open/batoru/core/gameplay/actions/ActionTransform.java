/*
 * Changes a card on the field into the card of another image set for a given duration, and undoes
 * the change when that duration runs out. Dispatch checks the target and plays a
 * lift-flip-flip-lift animation. Midway through it, dispatch schedules a protected chrono record:
 * the record's added callback calls the static transform, and its expiry callback calls
 * resetTransform with the TransformData saved by transform. Both static methods swap the card
 * index's id and image set through the index registry, carry masked state flags and the under type
 * across, and queue view refreshes on the JavaFX thread. The action completes after all four
 * tracked animations finish and the transform event has been processed.
 */
package open.batoru.core.gameplay.actions;

import javafx.application.Platform;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.ChronoRecordScheduler;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.Card;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.events.EventTransform;
import open.batoru.game.Zone;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardFlip;
import open.batoru.game.animations.AnimationCardLift;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.ui.FX;

public class ActionTransform extends GameAction<Card.IndexedInstance> {

    private final CardIndex target;
    /**
     * Not final because dispatch may append a suffix before the lookup, and the record's added
     * callback later uses the adjusted value.
     */
    private String imageSetSource;
    private final ChronoDuration chronoDuration;

    /**
     * Set by the chrono record's added callback and read by its expiry callback. It stays null if
     * the record was disabled when added, and expiry then does nothing.
     */
    private TransformData transformData;

    /**
     * Snapshot of what transform overwrites, so that resetTransform can put back the id, the image
     * set and the under type.
     */
    public record TransformData(
            int oldId,
            String oldImageSet,
            GameConst.CardUnderType oldUnderType) {
    }

    public ActionTransform(CardIndex target, String imageSetSource, ChronoDuration chronoDuration) {
        this.target = target;
        this.imageSetSource = imageSetSource;
        this.chronoDuration = chronoDuration;
    }

    @Override
    protected void dispatch() {
        // A missing target or instance still adds one null entry to the data table, so callers see
        // a failed result.
        if (target == null || target.getIndexedInstance() == null) {
            getDataTable().add(null);
            setAsCompleted();
            return;
        }

        // For targets whose image set has the DOUBLE_FACED_UR mask type, "U" is appended to the
        // source image set before it is looked up.
        if (CardLoader.getImageSetMaskType(target.getImageSet()) == CardDataImageSet.MaskType.DOUBLE_FACED_UR) {
            imageSetSource += "U";
        }

        // Fails with a null result when no card exists for the (possibly suffixed) image set, or
        // when the target's CAN_BE_AFFECTED check blocks this action.
        if (CardLoader.getCardByImageSet(imageSetSource) == null
                || target.getIndexedInstance().getRCRegistry()
                .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED)
                .check(target, this) == RuleCheck.RuleCheckState.BLOCK) {
            getDataTable().add(null);
            setAsCompleted();
            return;
        }

        Zone zone = target.getZoneByLocation();
        Card3D card3D = target.getSourceCard3D();

        // Hides the SIGNI zone numbers and detaches the zone's listeners for this card during the
        // change; transform later calls resetListeners on the zone.
        if (zone instanceof ZoneSIGNI zoneSIGNI) {
            zoneSIGNI.getZoneNumbers().setVisible(false);
            zoneSIGNI.removeListeners(target);
        }

        // The count of four matches the four entries added to the sequence below.
        AnimationTracker tracker = new AnimationTracker(4);
        tracker.setOnTrackerAllFinished(() -> {
            EventTransform event = new EventTransform(target, getSourceAbility());
            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(event);
            if (isLastAtOnce()) Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
            setAsCompleted();
        });

        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);

        AnimationCardLift aniLift = new AnimationCardLift(card3D);
        aniLift.setAnimationTracker(tracker);
        seqAni.getAnimationList().add(aniLift);

        AnimationCardFlip aniFlip = new AnimationCardFlip(card3D, false);
        aniFlip.setAnimationTracker(tracker);
        seqAni.getAnimationList().add(aniFlip);
        // The same flip object is added twice, giving two flip steps in a row.
        seqAni.getAnimationList().add(aniFlip);

        seqAni.getAnimationList().add(aniLift);

        // When the second tracked animation (the first flip) ends, three things happen: the lift
        // is reversed before it replays as the last step, the chrono record whose added callback
        // swaps the card is scheduled, and the target's instance goes into the data table. The
        // count check makes later finish events do nothing here.
        seqAni.setOnTrackerFinished(ani -> {
            if (tracker.getFinishedCount() != 2) return;
            aniLift.reverse();
            addChronoRecord();
            getDataTable().add(target.getIndexedInstance());
        });

        seqAni.play();
    }


    private void addChronoRecord() {
        // A permanent duration gets no owner; any other duration is tied to the owner of the
        // source ability. The record is marked protected before it is scheduled.
        ChronoRecordScheduler.ChronoRecord record = new ChronoRecordScheduler.ChronoRecord(target, chronoDuration);
        if (chronoDuration != ChronoDuration.permanent())
            record.assignOwner(getSourceAbility().getAbilityOwner());
        record.setIsProtected(true);

        // Skips the swap when the record is disabled, which leaves transformData null.
        record.setOnChronoRecordAdded(() -> {
            if (record.isDisabled()) return;
            transformData = transform(target, imageSetSource);
        });

        // Does nothing if the card no longer has an instance or the swap never happened. Otherwise
        // it restores the old card and recomputes constant abilities.
        record.setOnChronoRecordExpired(() -> {
            if (target.getIndexedInstance() == null || transformData == null) return;
            resetTransform(target, transformData);
            Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();
        });

        Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
    }

    /**
     * Old abilities are disabled first, and the masked state flags are captured before resetStats
     * wipes them. Returns the snapshot that resetTransform needs.
     */
    public static TransformData transform(CardIndex cardIndex, String imageSet) {
        TransformData transformData = new TransformData(cardIndex.getId(), cardIndex.getImageSet(), cardIndex.getUnderType());

        cardIndex.getIndexedInstance().getAbilityList().forEach(Ability::disable);

        // state flags that are carried over to the transformed card
        int oldFlags = cardIndex.getIndexedInstance().getCardStateFlags().getValue() & GameConst.CardStateFlag.MASK_STATE_FLAGS;

        cardIndex.getIndexedInstance().resetStats(true);

        // A fresh index is created for the current owner and location only to obtain a new id. The
        // target then takes that id and the new image set and is registered under it. After that,
        // its instance refreshes, rebuilds its abilities and points them at the new id.
        CardIndex cardIndex2 = Game.getCurrentGame().getIndexRegistry().createFreeIndex(cardIndex.getIndexedInstance().getCurrentOwner(), cardIndex.getLocation());
        cardIndex2.setImageSet(cardIndex2.getId(), imageSet);

        cardIndex.setImageSet(cardIndex2.getId(), imageSet);
        Game.getCurrentGame().getIndexRegistry().addIndex(cardIndex.getId(), cardIndex);

        cardIndex.getIndexedInstance().updateCardIndex();
        cardIndex.getIndexedInstance().updateInstanceId();
        cardIndex.getIndexedInstance().initCardAbilities();
        cardIndex.getIndexedInstance().getAbilityList().forEach(ability -> ability.setSourceCardId(cardIndex.getId()));

        // IS_CRAFT is cleared first, and then the captured flags are added back. The old under
        // type is restored unless it was NONE, and the old image set is kept as the original image
        // set.
        if (cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.IS_CRAFT))
            cardIndex.getIndexedInstance().getCardStateFlags().removeValue(GameConst.CardStateFlag.IS_CRAFT);

        if (oldFlags != 0) cardIndex.getIndexedInstance().getCardStateFlags().addValue(oldFlags);

        if (transformData.oldUnderType != GameConst.CardUnderType.NONE) cardIndex.setUnderType(transformData.oldUnderType);
        cardIndex.getIndexedInstance().setOriginalImageSet(transformData.oldImageSet);

        // The 3D card and the zone refresh on the JavaFX thread. Adding 0 to power and updating
        // the zone are queued one step later still, after the listeners have been reset.
        FX.run(() -> {
            cardIndex.getSourceCard3D().updateImageSet();
            Zone zone = cardIndex.getZoneByLocation();
            if (zone instanceof ZoneSIGNI zoneSIGNI) {
                zoneSIGNI.resetListeners();
                Platform.runLater(() -> {
                    cardIndex.getIndexedInstance().getPower().addValue(0d);
                    zoneSIGNI.updateZone(null);
                });
            }
        });

        return transformData;
    }

    /**
     * Reverses transform using the snapshot: the card index gets its old id and image set back and
     * is re-registered under the old id. Null arguments return at once.
     */
    public static void resetTransform(CardIndex cardIndex, TransformData transformData) {
        if (cardIndex == null || transformData == null) return;

        // Listeners are removed now and rebuilt later on the JavaFX application thread.
        if (cardIndex.getZoneByLocation() instanceof ZoneSIGNI zoneSIGNI) {
            zoneSIGNI.removeListeners(cardIndex);
            Platform.runLater(zoneSIGNI::resetListeners);
        }

        cardIndex.getIndexedInstance().getAbilityList().forEach(Ability::disable);

        // Captured before resetStats, which is called with true just as in transform.
        int oldFlags = cardIndex.getIndexedInstance().getCardStateFlags().getValue() & GameConst.CardStateFlag.MASK_STATE_FLAGS;

        cardIndex.getIndexedInstance().resetStats(true);

        cardIndex.setImageSet(transformData.oldId, transformData.oldImageSet);

        Game.getCurrentGame().getIndexRegistry().addIndex(transformData.oldId, cardIndex);
        cardIndex.getIndexedInstance().updateCardIndex();
        cardIndex.getIndexedInstance().updateInstanceId();

        Platform.runLater(() -> {
            cardIndex.getSourceCard3D().updateImageSet();
            cardIndex.getZoneByLocation().updateZone(null);
        });

        // The carried IS_CRAFT bit is dropped unless the restored card's reference is itself a
        // craft.
        if (!cardIndex.getCardReference().isCraft()) oldFlags = oldFlags & ~GameConst.CardStateFlag.IS_CRAFT;

        if (oldFlags != 0) cardIndex.getIndexedInstance().getCardStateFlags().addValue(oldFlags);

        if (transformData.oldUnderType != GameConst.CardUnderType.NONE) cardIndex.setUnderType(transformData.oldUnderType);

        // Undoes the setOriginalImageSet call made by transform.
        cardIndex.getIndexedInstance().setOriginalImageSet(null);
    }
}

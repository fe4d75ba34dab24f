/*
 * Plays TrackableAnimations in one or more queues that run side by side, each queue playing its
 * animations one after another. Callers fill the live lists returned by getAnimationList, and each
 * animation must carry this same tracker, because progress is driven entirely by the tracker's
 * per-animation finish callback. A queue with a delay of N steps starts when the N-th finish event
 * arrives, counting finishes across all queues. Queues are removed once they run empty.
 */
package open.batoru.game.animations.tracker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A sequence of sequential (or parallel) animations that can track its completion.
 */
public class TrackableSequentialTransition {

    private final List<ParallelStream> parallelStreams;

    /** Tracks if the added animations are completed. */
    public final AnimationTracker tracker;

    private int countFinished;

    private AnimationTracker.TrackableAnimationHandler handlerFinished;

    public TrackableSequentialTransition(AnimationTracker tracker) {
        this(tracker, 1);
    }

    public TrackableSequentialTransition(AnimationTracker tracker, int parallelStreams) {
        this.tracker = tracker;
        this.parallelStreams = new ArrayList<>(parallelStreams);
        for (int i=0; i<parallelStreams; i++) {
            // Every queue starts with no delay; setParallelStreamDelay changes this before play.
            this.parallelStreams.add(new ParallelStream(0));
        }
    }

    public List<TrackableAnimation> getAnimationList() {
        return getAnimationList(0);
    }

    public List<TrackableAnimation> getAnimationList(int streamId) {
        // An out-of-range id gives null; otherwise this is the queue's own list, so adding to it
        // schedules animations.
        return streamId < 0 || streamId >= parallelStreams.size() ? null : parallelStreams.get(streamId).animations;
    }

    public void setParallelStreamDelay(int streamId, int delaySteps) {
        if (streamId < 0 || streamId >= parallelStreams.size()) return;
        parallelStreams.get(streamId).setDelay(delaySteps);
    }

    public void play() {
        // If the first queue is empty, nothing plays and no callback is installed, even when other
        // queues hold animations.
        if (parallelStreams.getFirst().getAnimations().isEmpty())
            return;

        // Replaces any per-animation handler already set on the shared tracker.
        tracker.setOnTrackerFinished(ani -> {
            countFinished++;

            var iterator = parallelStreams.listIterator();
            while (iterator.hasNext()) {
                ParallelStream current = iterator.next();
                // Example: a queue with delay 2 plays its first animation when the second finish
                // in the whole sequence arrives, whichever queue that finish came from.
                if (current.getDelay() == countFinished)
                    current.animations.getFirst().play();
                else if (current.animations.contains(ani)) {
                    if (handlerFinished != null)
                        handlerFinished.handle(ani);
                    // The finished animation's queue moves on: its head is dropped and the next
                    // one is played. An emptied queue is removed through the iterator, so the loop
                    // stays valid.
                    current.animations.removeFirst();
                    if (!current.animations.isEmpty())
                        current.animations.getFirst().play();
                    else
                        iterator.remove();
                }
            }
        });

        for (ParallelStream stream : parallelStreams) {
            // Delayed queues are skipped here and are started later by the callback above.
            if (stream.getDelay() > 0 || stream.getAnimations().isEmpty())
                continue;

            stream.getAnimations().getFirst().play();
        }
    }

    public void setOnTrackerFinished(AnimationTracker.TrackableAnimationHandler handler) {
        handlerFinished = handler;
    }

    private static class ParallelStream {

        private final LinkedList<TrackableAnimation> animations = new LinkedList<>();

        private int delay;

        public ParallelStream(int delay) {
            this.delay = delay;
        }

        public LinkedList<TrackableAnimation> getAnimations() {
            return animations;
        }

        public int getDelay() {
            return delay;
        }

        public void setDelay(int delaySteps) {
            this.delay = delaySteps;
        }

    }

}

/*
 * Stacks its children top to bottom at full width and preferred height with a fixed gap, and can
 * slide them into a new order. While a reorder runs, isInAnimation freezes layout and turns add
 * and remove calls into queued actions. When every slide reports finished through the shared
 * tracker, translations are reset, the children list is replaced by the sorted list and the queue
 * is drained. Every child must be an OverlayEffectsSidebarEntry when a reorder is started.
 */
package open.batoru.game.overlay.effects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.Interpolator;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.Region;

import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.ui.UtilDispose;

public class AnimVBox extends Region {
    /**
     * Vertical gap between children, used both by layoutChildren and by the target positions
     * computed in animateReorder.
     */
    private double spacing = 10;
    // Child additions/removals requested while animating are deferred until the animation finishes
    private final List<Runnable> mutationQueue = new ArrayList<>();
    private boolean isInAnimation;

    public AnimVBox() {
        setPickOnBounds(false);
    }

    public void setSpacing(double spacing) {
        this.spacing = spacing;
        requestLayout();
    }

    public void add(int arrayId, Node node) {
        // An arrayId of -1 appends at the end. While animating, the requested index is dropped and
        // the node is appended once the reorder finishes.
        if (!isInAnimation) {
            getChildren().add(arrayId == -1 ? getChildren().size() : arrayId, node);
        } else {
            mutationQueue.add(() -> getChildren().add(node));
        }
    }

    public void remove(Node node) {
        if (!isInAnimation) {
            getChildren().remove(node);
        } else {
            mutationQueue.add(() -> getChildren().remove(node));
        }
    }

    @Override
    public ObservableList<Node> getChildren() {
        return super.getChildren();
    }

    protected void layoutChildren() {
        // Skipped during a reorder so that relocating children does not fight the translateY
        // offsets being animated.
        if (isInAnimation) {
            return;
        }

        double y = 0;
        for (Node child : getChildren()) {
            // Example: with spacing 10 and heights 20 and 30, the children land at y 0 and y 30.
            double height = child.prefHeight(-1);

            child.resizeRelocate(0, y, getWidth(), height);
            y += height + spacing;
        }
    }

    public void animateReorder(List<? extends Node> sortedNodes, double durationMillis) {
        isInAnimation = true;

        Map<Node, Double> startY = new HashMap<>();
        Map<Node, Double> endY = new HashMap<>();

        // Target positions are built the same way layoutChildren places nodes, so the layout after
        // the swap matches where each slide ended. Every current child must appear in sortedNodes,
        // because its endY value is unboxed below.
        double y = 0;
        for (Node node : sortedNodes) {
            double height = node.prefHeight(-1);

            endY.put(node, y);
            y += height + spacing;
        }

        for (Node node : getChildren()) {
            startY.put(node, node.getLayoutY());
        }

        AnimationTracker tracker = new AnimationTracker(getChildren().size());
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker, getChildren().size());

        for (int i = 0; i < getChildren().size(); i++) {
            OverlayEffectsSidebarEntry entry = (OverlayEffectsSidebarEntry) getChildren().get(i);

            TrackableTranslateTransition ani = new TrackableTranslateTransition(entry, durationMillis,
                                                                                 startY.get(entry),
                                                                                 endY.get(entry));
            ani.setAnimationTracker(tracker);
            seqAni.getAnimationList(i).add(ani);
        }

        tracker.setOnTrackerAllFinished(() -> {
            // Translations are zeroed before the swap because the following layout pass places
            // each node at its new y directly.
            for (Node node : getChildren()) {
                node.setTranslateY(0);
            }
            // setAll removes and re-adds these same nodes, so it runs inside suppressDispose.
            UtilDispose.TEMP.suppressDispose(() -> {
                getChildren().setAll(sortedNodes);
            });

            requestLayout();
            // Queued actions run before the flag is cleared, but they call getChildren directly,
            // so they are not queued again.
            mutationQueue.forEach(Runnable::run);
            mutationQueue.clear();
            isInAnimation = false;
        });
        seqAni.play();
    }

    /**
     * Moves a node only through translateY, linearly from 0 to endY minus startY. For start 40 and
     * end 0 it sits at -20 halfway.
     */
    private static class TrackableTranslateTransition extends TrackableAnimation {
        private final Node node;
        private final double diffY;

        public TrackableTranslateTransition(Node node, double duration, double startY, double endY) {
            setStaticCycleDuration(duration);
            setInterpolator(Interpolator.LINEAR);
            this.node = node;
            this.diffY = endY - startY;
        }

        @Override
        protected void interpolate(double frac) {
            node.setTranslateY(diffY * frac);
        }
    }
}

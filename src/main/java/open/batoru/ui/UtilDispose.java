package open.batoru.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

import open.batoru.core.Disposable;
import open.batoru.game.overlay.effects.AnimVBox;

/**
 * This utility class is meant to detect when visual components are removed from their container and are
 * no longer an active part of scene graph. Then instances of {@link Disposable} are used for cleanup and release
 * of resources.
 */
public class UtilDispose {

    /**
     * Two separate registries, each with its own callbacks and listeners, so clearing one leaves
     * the other untouched.
     */
    public static final UtilDispose TEMP = new UtilDispose();
    public static final UtilDispose PERM = new UtilDispose();

    /**
     * nodes marked as disposable: <p>
     * key: node itself (or its host container) <p>
     * value: Disposable callback <p>
     * Weak reference is ensured by {@link WeakHashMap}, also the {@link Disposable} instance is explicitly removed
     * from the map after use.
     * */
    private final Map<Node, Disposable> map = new WeakHashMap<>();

    /** listeners attached to each watched child container */
    private final Map<ObservableList<Node>, ListChangeListener<Node>> listeners = new HashMap<>();

    /** must be used via {@link UtilDispose#suppressDispose(Runnable)} */
    private boolean isSuppressed;

    /**
     * Attaching can be either of these two options:<p>
     * 1. explicitly implement {@link Disposable} interface <p>
     * 2. register a {@link Disposable} callback for the node with this method
     * @param node node that is removed from current context
     * @param disposable Disposable interface instance that should be removed after use
     */
    public void setOnDisposed(Node node, Disposable disposable) {
        // Replaces any earlier callback for the same node. It runs at most once, on the first
        // removal from a watched container. Being weakly keyed, it never runs if the node is
        // collected first.
        map.put(node, disposable);
    }

    /**
     * Adds listener to the container's ChangeList. If any {@link Node} is removed it will be checked for {@link Disposable}
     * or a registered onDispose callback and proceeded as such.
     * @param parent layout pane that should be watched for nodes removal
     */
    public void attachChildDisposeListener(Node parent) {
        ObservableList<Node> children = getChildren(parent);

        // Only Pane, Group and AnimVBox hosts are accepted.
        if (children == null) throw new IllegalArgumentException();

        ListChangeListener<Node> listener = change -> {
            // Suppression skips the whole change, including nodes that implement Disposable. A
            // registered callback survives and fires on a later removal.
            if (isSuppressed) return;

            while (change.next()) {
                if (change.wasRemoved()) {
                    // Only the directly removed nodes are checked; their descendants are not
                    // visited. A JavaFX node added to another parent is removed from its old one,
                    // so a move disposes it unless wrapped in suppressDispose.
                    for (Node node : change.getRemoved()) {
                        //implemented Disposable
                        if (node instanceof Disposable disposable) {
                            // A Disposable node is disposed on every removal, not just the first.
                            // If it also has a callback, both run.
                            disposable.dispose();
                        }
                        //handle onDisposed
                        map.computeIfPresent(node, (k, v) -> {
                            //returning null removes the node from the map
                            v.dispose();
                            return null;
                        });
                    }
                }
            }
        };

        children.addListener(listener);
        // A second attach for the same list adds another listener, but the map keeps only the
        // newest, which is the only one detach can remove.
        listeners.put(children, listener);
    }

    /**
     * Removes listener from Nodes ChangeList.
     * @param parent handled container
     */
    public void detachChildDisposeListener(Node parent) {
        ObservableList<Node> children = getChildren(parent);

        if (children == null) throw new IllegalArgumentException();

        // Returning null drops the entry. Detaching a container that was never attached does
        // nothing.
        listeners.computeIfPresent(children, (k, v) -> {
            children.removeListener(v);
            return null;
        });
    }

    /**
     * While suppressed, no callbacks from {@link UtilDispose#map} will be dispatched.
     * @param runnable code that changes the UI structure without disposing removed nodes
     */
    public void suppressDispose(Runnable runnable) {
        // A nested call ends suppression as soon as its inner runnable returns.
        isSuppressed = true;
        try {
            runnable.run();
        } finally {
            // Reset in finally so an exception from the runnable cannot leave disposal switched
            // off.
            isSuppressed = false;
        }
    }

    /**
     * Returns the host container's observable list of children. Shared by {@link UtilDispose#attachChildDisposeListener}
     * and {@link UtilDispose#detachChildDisposeListener}
     * @param parent Pane or Group
     * @return Observable list of children, null if host is not recognized
     */
    private ObservableList<Node> getChildren(Node parent) {
        return switch (parent) {
            case Pane pane -> pane.getChildren();
            case Group group -> group.getChildren();
            //custom implementation
            case AnimVBox animVBox -> animVBox.getChildren();
            default -> null;
        };
    }

    /**
     * Clears the registered callbacks and removes all attached listeners.
     */
    public void clearAllDisposeListeners() {
        map.clear();
        // Listeners are detached from their lists before the map is emptied, or they could no
        // longer be reached.
        listeners.forEach(ObservableList::removeListener);
        listeners.clear();
    }

    private UtilDispose() {}

}

/*
 * Base for a tab's content: a StackPane root whose first child is a BorderPane. Subclasses place
 * nodes in the border regions with addToTab, replacing whatever that region held, or layer nodes
 * above the whole content with addToTabRoot.
 */
package open.batoru.ui;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

public abstract class UITab {
    private final StackPane root = new StackPane();
    private final BorderPane content = new BorderPane();

    public UITab() {
        root.getChildren().add(content);
    }

    public StackPane getTabRoot() {
        return root;
    }

    public enum Position {
        TOP, RIGHT, CENTER, BOTTOM, LEFT;
    }

    protected final void addToTab(final Node node, final Position pos, final Insets margin) {
        switch (pos) {
            case TOP -> content.setTop(node);
            case RIGHT -> content.setRight(node);
            case CENTER -> content.setCenter(node);
            case BOTTOM -> content.setBottom(node);
            case LEFT -> content.setLeft(node);
        }
        BorderPane.setMargin(node, margin);
    }

    protected final void addToTabRoot(final Node node) {
        // Clicks on the node's empty areas then fall through to the content beneath.
        node.setPickOnBounds(false);
        root.getChildren().add(node);
    }
}

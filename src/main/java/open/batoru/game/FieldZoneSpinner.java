package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import open.batoru.game._3d.Group3D;
import open.batoru.game.animations.AnimationSpinnerRearrange;
import open.batoru.game.animations.AnimationSpinnerRotate;

/**
 * A {@link Group3D} placed on a {@link Zone} that allows multiple
 * {@link Group3D} instances to rotate in a circular orbit trail.
 *
 */
public class FieldZoneSpinner extends Group3D {

    private final List<Group3D> listSpinNodes = new ArrayList<>();
    private AnimationSpinnerRearrange aniRearrange;
    private AnimationSpinnerRotate aniRotate = new AnimationSpinnerRotate();

    public FieldZoneSpinner(double x, double y) {
        setTranslate(x, y, 0.0d);
    }

    /**
     * Nodes on a flipped zone get 180 degrees more Z rotation so they face the other side of the
     * field. Every node is made mouse-transparent so it takes no mouse events.
     */
    public FieldZoneSpinner(Zone zone, Group3D... spinNodes) {
        setTranslate(zone.getNode());
        for (Group3D node: spinNodes) {
            listSpinNodes.add(node);
            getChildren().add(node);
            if (zone.isFlipped()) {
                node.setRotateZ(node.getRotateZ() + 180.0f);
            }
            node.setMouseTransparent(true);
        }
    }

    /**
     * Stops any running animations and adds a new spin node to the end of the
     * {@link #listSpinNodes} and this {@code FieldZoneSpinner}'s children. The
     * node's Y rotation is set from the spinner's rotation and the number of
     * children.
     *
     * @param nodeSpin  the {@code Group3D} to add
     */
    public void addSpinNode(Group3D nodeSpin) {
        // Running animations are stopped before the node list changes size.
        stopAnimations();
        listSpinNodes.add(nodeSpin);
        getChildren().add(nodeSpin);
        // The child count already includes the new node. With 4 children, the node gets the
        // spinner's Y rotation plus 90 degrees.
        nodeSpin.setRotateY(this.getRotateY() + 360f / getChildren().size());
        nodeSpin.setRotateX(90);
    }

    public void removeSpinNode() {
        stopAnimations();
        // Throws NoSuchElementException if no spin node is left.
        listSpinNodes.removeLast();
        getChildren().removeLast();
    }

    /**
     * Relocate the {@link Group3D} nodes with an {@link AnimationSpinnerRearrange}
     * animation sequence.
     */
    public void playRearrangeAnimation() {
        aniRearrange = new AnimationSpinnerRearrange(this);
        // Continuous rotation starts only after the rearrange sequence has finished.
        aniRearrange.setOnFinished(event -> startRotation());
        aniRearrange.play();
    }

    public void stopAnimations() {
        if (aniRearrange != null) {
            aniRearrange.stop();
        }
        aniRotate.stop();
        aniRearrange = null;
    }

    public void startRotation() {
        aniRotate.stop();
        aniRotate.setSpinner(this);
        aniRotate.play();
    }

    public void setRotateAnimation(AnimationSpinnerRotate aniRotate) {
        // A null argument is ignored and the current rotation animation is kept.
        if (aniRotate != null) {
            this.aniRotate = aniRotate;
        }
    }

    public List<Group3D> getListSpinNodes() {
        return listSpinNodes;
    }
}

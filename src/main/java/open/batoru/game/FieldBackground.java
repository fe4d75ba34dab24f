/*
 * Draws a large textured plane behind the field, tinted with a card color and shown or swapped by
 * scaling. With no previous color it grows in; otherwise it shrinks to nothing, takes the new
 * tint, and grows back.
 */
package open.batoru.game;

import javafx.animation.ScaleTransition;
import javafx.animation.SequentialTransition;
import javafx.util.Duration;

import open.batoru.ImageCache;
import open.batoru.Settings;
import open.batoru.data.CardConst;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.game._3d.TexturedMesh;

public class FieldBackground extends Group3D
{
    private final Plane plane;

    public FieldBackground(double x, double y)
    {
        plane = new Plane(1600, ImageCache.INSTANCE.getImage("textures/zones/field_background.png"));
        plane.setTranslate(x, y);

        getChildren().add(plane);

        setTransZ(10);

        // Zero scale keeps the plane invisible until the first playAnimation call grows it to full
        // size.
        plane.getRender().setScaleX(0);
        plane.getRender().setScaleY(0);
        plane.getRender().setScaleZ(0);
    }

    public TexturedMesh getMesh() { return plane; }

    public void playAnimation(final int duration, CardConst.CardColor oldColor, CardConst.CardColor newColor)
    {
        // An unchanged color, including null to null, leaves the plane as it is.
        if (oldColor == newColor)
            return;

        if (oldColor == null)
        {
            plane.getMaterial().setDiffuseColor(CardConst.CardColor.utilCardColorToJavaFXColor(newColor, 1.0, 0.5));

            final ScaleTransition aniScale = newAnimation(duration, 0, 1);
            aniScale.play();
        }
        else
        {
            final SequentialTransition seqAni = new SequentialTransition(
                    newAnimation(duration * 0.5, 1.0, 0.0),
                    newAnimation(duration * 0.5, 0.0, 1.0));

            // The tint changes when the shrink half ends, at zero scale, so the color swap is
            // never seen on a visible plane.
            seqAni.getChildren().getFirst().setOnFinished(event ->
            {
                plane.getMaterial().setDiffuseColor(CardConst.CardColor.utilCardColorToJavaFXColor(newColor, 1.0, 0.5));
            });

            seqAni.play();
        }
    }

    private ScaleTransition newAnimation(double duration, double scaleFrom, double scaleTo)
    {
        // Duration is doubled and scaled by the animation speed setting; e.g. playAnimation(400,
        // ...) from a color gives halves of 200, each running 400 ms at speed 1.0.
        final ScaleTransition aniScale = new ScaleTransition(Duration.millis(duration * 2 * Settings.INSTANCE.getAnimationSpeed()), plane.getRender());
        aniScale.setFromX(scaleFrom);
        aniScale.setFromY(scaleFrom);
        aniScale.setFromZ(scaleFrom);
        aniScale.setToX(scaleTo);
        aniScale.setToY(scaleTo);
        aniScale.setToZ(scaleTo);
        return aniScale;
    }
}

/*
 * Flashes a textured mesh by blending its material's diffuse color from a start color to an end
 * color, over 150 ms by default. With autoReverse it runs two cycles, the second backwards, so the
 * color goes out to the end color and comes back. Stopping puts the start color back.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;

import open.batoru.game._3d.TexturedMesh;
import open.batoru.game.animations.tracker.TrackableAnimation;

public class AnimationTexturedMeshFlash extends TrackableAnimation {
    /**
     * The material is fetched once in the constructor, and each frame sets its diffuse color.
     */
    private final PhongMaterial meshTexture;
    private final Color colorStart;
    private final Color colorEnd;

    private static final int DURATION = 150;

    public AnimationTexturedMeshFlash(TexturedMesh mesh, Color colorStart, Color colorEnd, boolean autoReverse){
        this(mesh, colorStart, colorEnd, autoReverse, DURATION);
    }

    public AnimationTexturedMeshFlash(TexturedMesh mesh, Color colorStart, Color colorEnd, boolean autoReverse, int duration){
        setStaticCycleDuration(duration);
        setInterpolator(Interpolator.LINEAR);

        if (autoReverse){
            // In the first cycle the color blends from start to end; in the second, auto-reverse
            // blends it from end back to start.
            setCycleCount(2);
            setAutoReverse(true);
        }

        meshTexture = mesh.getMaterial();
        this.colorStart = colorStart;
        this.colorEnd = colorEnd;
    }

    @Override
    public void stop(){
        super.stop();
        // The start color is set after super.stop, whatever frac was last applied.
        meshTexture.setDiffuseColor(colorStart);
    }

    protected void interpolate(double frac){
        // Color.interpolate blends each channel linearly, so frac 0.5 gives the halfway color.
        meshTexture.setDiffuseColor(colorStart.interpolate(colorEnd, frac));
    }
}

/*
 * Wipes a new card image upward over an old one inside a 250×349 overlay pane with rounded
 * corners, while a gradient separator band climbs with the reveal edge. The constructor stacks the
 * old image, the new image and the separator in that order, then adds the pane to the field scene
 * overlay. The finish handler removes the pane again. Each frame, interpolate grows a clip on the
 * new image from the bottom and moves the separator by the same height.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;

import open.batoru.ImageCache;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.game.overlay.OverlayConst;
import open.batoru.ui.UI;

public class AnimationFlashGrow extends TrackableAnimation {
	
	private final AnchorPane node = new AnchorPane();
	
	private final ImageView separator;
	private final Rectangle revealClip;
	
	/** The duration in milliseconds of this effect. */
	public static final int DURATION = 1000;
	
	/**
	 * Static, so the separator bitmap is built once and shared by every instance: white through
	 * the middle and fading to transparent at its top and bottom edges.
	 */
	private static final Image SEPARATOR_IMAGE = OverlayConst.createSeparatorImage(250, 60,
			new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
					new Stop(0, Color.TRANSPARENT),
					new Stop(0.4, Color.WHITE),
					new Stop(0.6, Color.WHITE),
					new Stop(1, Color.TRANSPARENT)));
	
	public AnimationFlashGrow(String imageSetOld, String imageSetNew) {
		setCycleDuration(DURATION);
		setInterpolator(Interpolator.LINEAR);
		
		
		this.node.setMinSize(250, 349);
		this.node.setMaxSize(250, 349);
		ImageView imageOld = new ImageView(ImageCache.INSTANCE.getCardImage(imageSetOld));
		ImageView imageNew = new ImageView(ImageCache.INSTANCE.getCardImage(imageSetNew));
		this.separator = new ImageView(SEPARATOR_IMAGE);
		
		Rectangle clip = new Rectangle(250, 349);
		clip.setArcWidth(26);
		clip.setArcHeight(26);
		
		this.node.setClip(clip);
		
		// Starts with zero height so the new image is fully hidden at frac 0.
		this.revealClip = new Rectangle(250, 0);
		imageNew.setClip(revealClip);
		
		// A negative bottom anchor pushes the separator 30 pixels below the pane's bottom edge,
		// where the reveal begins.
		AnchorPane.setBottomAnchor(separator, -30d);
		
		this.node.setMouseTransparent(true);
		this.node.getChildren().addAll(imageOld, imageNew, separator);
		
		UI.getTabGame().getFieldSceneOverlay().getNode().getChildren().add(node);
		
		setOnAnimationFinished(() -> UI.getTabGame().getFieldSceneOverlay().getNode().getChildren().remove(node));
	}

	@Override
	protected void interpolate(double frac) {
		// The clip keeps its bottom at 349 and extends upward; at frac 0.5 both y and height are
		// 174.5, so the lower half of the new image shows and the separator has risen 174.5.
		double height = 349d * frac;
		revealClip.setY(349d - height);
		revealClip.setHeight(height);
		
		separator.setTranslateY(-349d * frac);
	}

}

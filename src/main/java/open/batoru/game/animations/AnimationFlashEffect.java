/*
 * Shows a card image in the field overlay with a bright bar sweeping down across it. The
 * constructor loads the image, turns the pane and the bar for horizontal cards, clips the pane to
 * rounded card bounds, and adds it to the overlay. It also updates the card preview. Each frame
 * moves the bar down, and the finish handler removes the pane. Subclasses reuse the protected
 * node, image and separator and change the sweep.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;

import open.batoru.ImageCache;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.game.overlay.OverlayConst;
import open.batoru.ui.UI;

/**
 * This class provides the standard implementation of the flash effect animation when abilities/spells/etc. activate.
 *
 */
public class AnimationFlashEffect extends TrackableAnimation {
	/**
	 * Fixed 250 by 349 pane holding the card image and the separator; the clip below uses the same
	 * size.
	 */
	protected final AnchorPane node = new AnchorPane();
	protected final ImageView image;
	protected final ImageView separator;
	protected final double separatorStartY;
	protected final double separatorEndY;
	
	public static final int DURATION = 1000;
	
	private static final Image SEPARATOR_IMAGE = OverlayConst.createSeparatorImage(500.0, 80.0,
			new LinearGradient(0.0, 0.0, 0.0, 1.0, true, CycleMethod.NO_CYCLE,
					new Stop(0.0, Color.TRANSPARENT),
					new Stop(0.4, Color.WHITE),
					new Stop(0.6, Color.WHITE),
					new Stop(1.0, Color.TRANSPARENT)));
	
	public AnimationFlashEffect(Ability ability) {
		this(ability.getSourceCardIndex(), ability.getCachedSourceCardImageSet());
	}
	
	public AnimationFlashEffect(CardIndex cardIndex) {
		this(cardIndex, null);
	}
	
	private AnimationFlashEffect(CardIndex cardIndex, String imageSetFallback) {
		this.setCycleDuration(DURATION);
		this.setInterpolator(Interpolator.LINEAR);
		
		this.node.setMinSize(250.0, 349.0);
		this.node.setMaxSize(250.0, 349.0);
		
		// The card index's image set wins; the ability's cached set is used only when the index
		// has none, and the CardIndex constructor passes null here.
		this.image = new ImageView(ImageCache.INSTANCE.getCardImage(cardIndex.getImageSet() != null ? cardIndex.getImageSet() : imageSetFallback));
		
		this.separator = new ImageView(SEPARATOR_IMAGE);
		// The separator's top anchor starts at -254.5 and moves down by up to 778, ending with its
		// top at 523.5, below the 349-high pane.
		this.separatorStartY = -254.5;
		this.separatorEndY = 778.0;
		
		// Horizontal cards are turned sideways, with the separator tilted the other way
		if (cardIndex.getCardReference() != null
				&& cardIndex.getCardReference().isInHorizontalOrientation(cardIndex.getImageSet())) {
			// For a horizontal card the whole pane turns -90 and the image -180, so the image ends
			// up at +90, and the separator tilts +54 instead of -54.
			this.separator.setRotate(54.0);
			this.image.setRotate(-180.0);
			this.node.setRotate(-90.0);
		} else {
			this.separator.setRotate(-54.0);
		}
		
		// Rounded clip with arc 26 keeps both the image and the sweeping bar inside card-shaped
		// bounds.
		final Rectangle clip = new Rectangle(250.0, 349.0);
		clip.setArcWidth(26);
		clip.setArcHeight(26);
		this.node.setClip(clip);
		
		this.node.setMouseTransparent(true);
		this.node.getChildren().addAll(this.image, this.separator);
		
		// The separator starts above the card and sweeps down over it
		AnchorPane.setTopAnchor(this.separator, this.separatorStartY);
		AnchorPane.setLeftAnchor(this.separator, -125.0);
		
		// The pane is added on construction rather than in play, so it is visible from creation
		// until the finish handler runs.
		UI.getTabGame().getFieldSceneOverlay().getNode().getChildren().add(this.node);
		UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
		
		this.setOnAnimationFinished(() -> {
			UI.getTabGame().getFieldSceneOverlay().getNode().getChildren().remove(this.node);
		});
	}
	
	@Override
	protected void interpolate(double frac) {
		// Example: at frac 0.5 the translate is 389, putting the bar's top at 134.5, about
		// mid-card.
		this.separator.setTranslateY(frac * this.separatorEndY);
	}
}

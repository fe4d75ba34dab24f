/*
 * Adds a guard icon and an expanding white ring on top of the inherited flash effect for a card,
 * in a mouse-transparent pane that is added to the field scene overlay and removed when the
 * animation finishes. Interpolate advances the inherited effect first, then scales the icon and
 * grows the ring.
 */
package open.batoru.game.animations;

import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import open.batoru.ImageCache;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.ui.UI;

public class AnimationFlashGuard extends AnimationFlashEffect {
	
	private final StackPane node = new StackPane();
	
	private final ImageView imageGuard;
	private final Circle circle;
	
	public AnimationFlashGuard(CardIndex cardIndex) {
		super(cardIndex);
		
		this.node.setMinSize(250, 349);
		this.imageGuard = new ImageView(ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("guard")));
		// The scale changes every frame, so this hints that a cached bitmap may be reused while
		// scaling.
		this.imageGuard.setCacheHint(CacheHint.SCALE);
		this.circle = new Circle();
		// A transparent fill leaves only the stroke visible, so the circle draws as a ring.
		this.circle.setFill(Color.TRANSPARENT);
		this.circle.setStroke(Color.WHITE);
		
		this.node.getChildren().addAll(circle, imageGuard);
		this.node.setMouseTransparent(true);
		
		UI.getTabGame().getFieldSceneOverlay().getNode().getChildren().add(node);
		
		setOnAnimationFinished(() -> UI.getTabGame().getFieldSceneOverlay().getNode().getChildren().remove(node));
	}
	
	@Override
	protected void interpolate(double frac) {
		super.interpolate(frac);
		
		// Scale runs from 0.4 to 1.8; at frac 0.5 it is 1.1.
		imageGuard.setScaleX(0.4 + 1.4 * frac);
		imageGuard.setScaleY(0.4 + 1.4 * frac);
		
		// The ring grows to radius 280 while fading out and thinning its stroke from 10 to 1.
		circle.setRadius(280d * frac);
		circle.setOpacity(1d - frac);
		circle.setStrokeWidth(10d - 9d * frac);
	}

}

/*
 * Adds a rotating hourglass image to the base flash effect. The hourglass sits in its own
 * StackPane, added to the overlay on construction and removed on finish. Each frame, the base
 * separator sweep runs first, then the hourglass turns.
 */
package open.batoru.game.animations;

import javafx.scene.CacheHint;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

import open.batoru.ImageCache;
import open.batoru.data.ability.Ability;
import open.batoru.ui.UI;

public class AnimationFlashEffectRecollect extends AnimationFlashEffect {
	/**
	 * This field hides the inherited node field, so the hourglass pane is a second overlay child,
	 * separate from the card pane.
	 */
	private final StackPane node = new StackPane();
	private final ImageView imageHourglass;
	
	public AnimationFlashEffectRecollect(Ability ability) {
		super(ability);
		
		this.node.setMinSize(250.0, 349.0);
		
		this.imageHourglass = new ImageView(ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("recollect")));
		// Use rotation cache
		this.imageHourglass.setCacheHint(CacheHint.ROTATE);
		this.imageHourglass.setOpacity(0.8);
		
		this.node.getChildren().add(imageHourglass);
		
		UI.getTabGame().getFieldSceneOverlay().getNode().getChildren().add(node);
		
		this.setOnAnimationFinished(() -> {
			UI.getTabGame().getFieldSceneOverlay().getNode().getChildren().remove(node);
		});
	}
	
	@Override
	protected void interpolate(double frac) {
		super.interpolate(frac);
		
		// Rotate the hourglass
		this.imageHourglass.setRotate(180.0 * frac);
	}
}

package open.batoru.game.animations;

import java.util.function.Supplier;

import javafx.animation.Interpolator;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import open.batoru.UtilRandom;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.ui.UI;

/**
 * Sprays sprites from a card outward in a circle while they arc in z. The group is attached in the
 * constructor, not in play, and only the finish handler removes it.
 */
public class AnimationCardSpriteSpray extends TrackableAnimation {
	private final Group3D node = new Group3D();		// Parent of all the sprites, positioned at the source card
	private final SpriteNode[] sprites;
	
	private static final int DURATION = 1000;
	
	public AnimationCardSpriteSpray(Card3D card3D,
			int minSize, int maxSize,
			int minCount, int maxCount,
			int minSpread, int maxSpread,
			int minRotation, int maxRotation,
			int minJumpHeight, int maxJumpHeight,
			Supplier<Image> imageSupplier,
			Supplier<Color> colorSupplier) {
		this.setCycleDuration(DURATION);
		this.setInterpolator(Interpolator.EASE_OUT);
		
		// Choose the number of particles; also determines the size of the particles array
		final int num = UtilRandom.get(minCount, maxCount);
		
		// If num is 0 the array is empty and only the empty group is shown.
		this.sprites = new SpriteNode[num];
		
		// Create the sprites, spread evenly around the circle
		for (int i = 0; i < num; i++) {
			// Particle size, spread length, jump height and rotation are randomly chosen
			final int size = UtilRandom.get(minSize, maxSize);
			final double spread = UtilRandom.get(minSpread, maxSpread);
			// Four sprites, for example, get 0, 90, 180 and 270 degrees.
			final double spreadAngle = Math.toRadians(i * (360.0 / num));
			final double jumpHeight = UtilRandom.get(minJumpHeight, maxJumpHeight);
			final double rotation = UtilRandom.get(minRotation, maxRotation);
			
			// Each supplier is called once per sprite. A null supplier leaves that sprite without
			// a texture or a tint.
			final SpriteNode sprite = new SpriteNode(
					imageSupplier != null ? imageSupplier.get() : null,
					colorSupplier != null ? colorSupplier.get() : null,
					size,
					spread,
					spreadAngle,
					jumpHeight,
					rotation);
			this.node.getChildren().add(sprite);
			
			this.sprites[i] = sprite;
		}
		
		// Sprites are attached to the field of the source card's zone owner and removed once the animation is finished
		final Zone zone = card3D.getOwnerZone();
		// The position is copied from the card at construction.
		this.node.setTranslate(card3D);
		// This tests maxJumpHeight, so any nonzero maximum skips the lift even if every sprite
		// rolls 0.
		if (maxJumpHeight == 0) {
			this.node.setTransZ(this.node.getTransZ() - 8);		// If the sprites do not jump, float them a bit above the zone
		}
		
		UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Zone.getZoneOwner(zone)).getChildren().add(this.node);
		
		this.setOnAnimationFinished(() -> {
			UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Zone.getZoneOwner(zone)).getChildren().remove(this.node);
		});
	}
	
	@Override
	protected void interpolate(double frac) {
		for (final SpriteNode sprite : this.sprites) {
			sprite.setTransX(sprite.spread * Math.cos(sprite.spreadAngle) * frac);
			sprite.setTransY(sprite.spread * Math.sin(sprite.spreadAngle) * frac);
			// Ballistic trajectory
			sprite.setTransZ(-sprite.jumpHeight * 4.0 * frac * (1.0 - frac));
			sprite.setRotateZ(sprite.rotation * frac);		// z rotation (in-plane rotation)
		}
	}
	
	private static class SpriteNode extends Plane {
		private final double spread;
		private final double spreadAngle;
		private final double jumpHeight;
		private final double rotation;
		
		public SpriteNode(Image texture,
				Color color,
				int size,
				double spread,
				double spreadAngle,
				double jumpHeight,
				double rotation) {
			super(size, texture);
			
			this.setMouseTransparent(true);
			this.setTransZ(-8);
			if (color != null) {
				this.getMaterial().setDiffuseColor(color);
			}
			
			this.spread = spread;
			this.spreadAngle = spreadAngle;
			this.jumpHeight = jumpHeight;
			this.rotation = rotation;
		}
	}
}

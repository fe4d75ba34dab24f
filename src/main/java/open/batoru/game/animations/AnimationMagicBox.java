/*
 * Rotates a left and a right magic box lid 90 degrees around Y to open or close the box. The
 * static playAnimations creates both lids, adds them to the zone and plays one animation for each.
 * When opening with a card, it also sprays sprites from that card's 3D object, and the lids are
 * removed only once the spray ends. Otherwise the lids are removed when the first lid's animation
 * ends.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;
import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.Zone;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.MagicBoxLid;
import open.batoru.game.animations.tracker.TrackableAnimation;

/**
 * Opens or closes the top lid of a magic box.
 * 
 * @see MagicBoxLid
 */
public class AnimationMagicBox extends TrackableAnimation {
	
	private final Group3D magicBoxLid;
	
	private final double startAngle, diffAngle;
	
	private static final int DURATION = 500;
	
	public AnimationMagicBox(MagicBoxLid magicBoxLid, boolean isClosing) {
		setCycleDuration(DURATION);
		// Closing accelerates into the shut position, and opening decelerates as it reaches full
		// open.
		setInterpolator(isClosing ? Interpolator.EASE_IN : Interpolator.EASE_OUT);
		
		this.magicBoxLid = magicBoxLid;
		this.startAngle = isClosing ? (magicBoxLid.isLeft() ? 90 : -90) : 0;
		// The lid ends at startAngle - diffAngle. Left opening: start 0, diff -90, so it ends at
		// 90. Left closing: start 90, diff 90, so it ends at 0. The right lid mirrors these,
		// opening to -90.
		this.diffAngle = 90 * (isClosing ? 1 : -1) * (magicBoxLid.isLeft() ? 1 : -1);
	}
	
	@Override
	public void interpolate(double frac) {
		this.magicBoxLid.setRotateY(startAngle - diffAngle * frac);
	}
	
	/**
	 * Opens or closes a magic box. Automatically adds necessary animating lids to the zone.
	 * @param target The zone to open or close.
	 * @param isClosing {@code true} if the box is closing.
	 */
	public static void playAnimations(CardIndex cardIndex, Zone target, boolean isClosing) {
		final MagicBoxLid lid1 = new MagicBoxLid(true);
		final MagicBoxLid lid2 = new MagicBoxLid(false);
		
		lid1.addToZone(target);
		lid2.addToZone(target);
		
		final AnimationMagicBox aniBox1 = new AnimationMagicBox(lid1, isClosing);
		final AnimationMagicBox aniBox2 = new AnimationMagicBox(lid2, isClosing);
		
		if (!isClosing && cardIndex != null) {
			// A card with a life burst ability sprays white life burst sprites; any other card
			// sprays magic box stars in the magic box zone colour.
			boolean hasLifeBurst = cardIndex.getIndexedInstance().findLifeBurstAbility().isPresent();
			final AnimationCardSpriteSpray aniSpray = new AnimationCardSpriteSpray(cardIndex.getSourceCard3D(), 72, 72, 5, 5, 250, 250, 60, 360, 200, 250,
					() -> ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath(hasLifeBurst ? "lifeburst" : "magic_box/star")),
					() -> hasLifeBurst ? Color.WHITE : GameConst.CardUnderType.ZONE_MAGIC_BOX.color);
			
			// Tying lid removal to the spray keeps both lids in the zone, open, until the sprites
			// have finished.
			aniSpray.setOnAnimationFinished(() -> {
				lid1.removeFromZone();
				lid2.removeFromZone();
			});
			
			aniSpray.setDelay(100);
			aniSpray.play();
		} else {
			// Only the first lid carries the handler; both lid animations share one duration, so
			// removing both lids here ends them together.
			aniBox1.setOnAnimationFinished(() -> {
				lid1.removeFromZone();
				lid2.removeFromZone();
			});
		}
		
		aniBox1.play();
		aniBox2.play();
	}
	
}

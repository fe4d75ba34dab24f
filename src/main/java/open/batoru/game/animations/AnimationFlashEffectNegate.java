package open.batoru.game.animations;

import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Polygon;

import open.batoru.data.ability.Ability;
import open.batoru.game._3d.textures.UtilTexture;

public class AnimationFlashEffectNegate extends AnimationFlashEffect {
	private static final double WIDTH = 250.0;
	private static final double HEIGHT = 349.0;
	private static final double WIDTH_STEP = 525.0;
	/**
	 * The steps are 2.1 times WIDTH and HEIGHT (525 = 2.1 x 250, 732.9 = 2.1 x 349), so the
	 * slanted edge moves past the card.
	 */
	private static final double HEIGHT_STEP = 732.9;
	
	private final boolean isHorizontal;
	private final Polygon clip;
	
	public AnimationFlashEffectNegate(Ability ability) {
		super(ability);
		
		final ImageView imageGrey = new ImageView(UtilTexture.grayscale(this.image.getImage()));
		imageGrey.setRotate(image.getRotate());
		
		this.isHorizontal = imageGrey.getRotate() == 0.0;
		
		// Set a polygon clip (5 points) to cut the image with a slanted edge instead of a straight one
		this.clip = new Polygon(0.0, 0.0, WIDTH, 0.0, WIDTH, HEIGHT, WIDTH, HEIGHT, 0.0, HEIGHT);
		image.setClip(clip);
		
		// The separator sweeps from the bottom instead of the top
		AnchorPane.setTopAnchor(this.separator, null);
		AnchorPane.setBottomAnchor(this.separator, this.separatorStartY);
		
		// Put the grey image beneath the coloured one
		this.node.getChildren().add(this.node.getChildren().indexOf(this.image), imageGrey);
	}
	
	@Override
	protected void interpolate(double frac) {
		// Separator moves upward
		this.separator.setTranslateY(-this.separatorEndY * frac);
		
		// Shrink the clip of the coloured image so the grey one shows through
		if (this.isHorizontal) {
			clip.getPoints().set(5, HEIGHT - HEIGHT_STEP * frac);
			clip.getPoints().set(6, WIDTH - WIDTH_STEP * frac);
		} else {
			clip.getPoints().set(2, WIDTH - WIDTH_STEP * frac);
			clip.getPoints().set(5, HEIGHT_STEP * frac);
		}
	}
}

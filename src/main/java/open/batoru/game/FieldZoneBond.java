package open.batoru.game;

import javafx.geometry.Rectangle2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;

import open.batoru.ImageCache;
import open.batoru.core.Disposable;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.game._3d.Plane;
import open.batoru.ui.UI;

/**
 * Represents a visual bond marker on the field board: a bordered portrait of the bonded card with a heart icon on the side.
 * <p>
 * Hovering over the portrait shows the card in the card preview.
 */
public class FieldZoneBond extends Plane implements Disposable
{
	/**
	 * The areas of the card image used for the portrait (for regular and offset portrait images).
	 */
	private static final Rectangle2D PORTRAIT_AREA = new Rectangle2D(33, 23, 200, 180),
									 PORTRAIT_AREA_OFFSET_LEFT = new Rectangle2D(13, 23, 200, 180),
									 PORTRAIT_AREA_OFFSET_RIGHT = new Rectangle2D(73, 23, 200, 180),
									 PORTRAIT_AREA_OFFSET_CENTER_RIGHT = new Rectangle2D(73, 43, 200, 180);

	/**
	 * The planes representing the bonded card portrait and the heart icon.
	 */
	private final Plane portrait, heart;

	/**
	 * Instantiates a new field zone bond for the card with {@code imageSet}.
	 * 
	 * @param imageSet the image set descriptor for the loaded card
	 */
	public FieldZoneBond(String imageSet)
	{
		super(105, 128, ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("bonds/border")), TextureTrimMode.LOWER_EDGE);
		// Offsets are written as multiples of 8; this one puts the border at Z -80.
		setTransZ(-10.0 * 8);
		// The bond plane is tilted 60 degrees around the X axis, and its children tilt with it.
		setRotateX(60.0);

		portrait = new Plane(99, 95, getPortraitImage(imageSet));
		portrait.setTransY(-1.5 * 8);
		portrait.setTransZ(-0.25 * 8);
		// Only the portrait updates the card preview; the heart below is made mouse transparent.
		portrait.setOnMouseEntered((event) -> UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(imageSet));

		heart = new Plane(50, 45, ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("bonds/heart")), TextureTrimMode.LOWER_EDGE);
		heart.setTransX(5.625 * 8);
		heart.setTransY(-6.25 * 8);
		heart.setTransZ(-0.5 * 8);
		
		getChildren().addAll(portrait, heart);
		// The 1.2 scale also enlarges the portrait and heart children.
		setScale(1.20);
		heart.setMouseTransparent(true);
	}

	/**
	 * Gets the portrait image for given image set from the card image.
	 * 
	 * @param imageSet the image set to be used
	 * @return the snapshot of the portrait section of the card image
	 */
	private Image getPortraitImage(String imageSet)
	{
		ImageView cardImage = new ImageView(ImageCache.INSTANCE.getCardImage(imageSet));
		// Every mask type shares the 200x180 area size; the offset mask types change only the
		// snapshot viewport origin.
		cardImage.setViewport(PORTRAIT_AREA);
		SnapshotParameters snapshotParams = new SnapshotParameters();
		if (CardLoader.getImageSetMaskType(imageSet) == CardDataImageSet.MaskType.PORTRAIT_OFFSET_LEFT)
			snapshotParams.setViewport(PORTRAIT_AREA_OFFSET_LEFT);
		else if (CardLoader.getImageSetMaskType(imageSet) == CardDataImageSet.MaskType.PORTRAIT_OFFSET_RIGHT)
			snapshotParams.setViewport(PORTRAIT_AREA_OFFSET_RIGHT);
		else if (CardLoader.getImageSetMaskType(imageSet) == CardDataImageSet.MaskType.PORTRAIT_OFFSET_CENTER_RIGHT)
			snapshotParams.setViewport(PORTRAIT_AREA_OFFSET_CENTER_RIGHT);
		else
			snapshotParams.setViewport(PORTRAIT_AREA);
		// The 99x95 target matches the size of the portrait plane.
		WritableImage writableImage = new WritableImage(99, 95);
		cardImage.snapshot(snapshotParams, writableImage);
		return writableImage;
	}

	/**
	 * Unbinds the portrait mouse listener and releases the portrait and heart textures.
	 */
	@Override
	public void dispose()
	{
		portrait.setOnMouseEntered(null);
		// Only the portrait and heart textures are released; the border's own texture is left in
		// place.
		portrait.getMaterial().setDiffuseMap(null);
		heart.getMaterial().setDiffuseMap(null);
	}
}

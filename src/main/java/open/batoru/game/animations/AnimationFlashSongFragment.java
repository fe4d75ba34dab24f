/*
 * Reuses the inherited flash effect for a card, replacing its separator image with a wider tinted
 * gradient and adding a song fragment icon in a pane on the field scene overlay. The pane is
 * removed again when the animation finishes.
 */
package open.batoru.game.animations;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;

import open.batoru.ImageCache;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.game.overlay.OverlayConst;
import open.batoru.ui.UI;

public class AnimationFlashSongFragment extends AnimationFlashEffect {
	
	private final StackPane node = new StackPane();
	
	/**
	 * Static, so this separator bitmap is built once and shared by every instance.
	 */
	private static final Image SEPARATOR_IMAGE = OverlayConst.createSeparatorImage(500, 80,
			new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
					new Stop(0, Color.web("#dde1af66")),
					new Stop(0.5, Color.web("#d0a6c2")),
					new Stop(1, Color.web("#8dbbdf66"))));
	
	public AnimationFlashSongFragment(CardIndex cardIndex) {
		super(cardIndex);
		
		// Runs after super(cardIndex), so this replaces whatever image the inherited separator was
		// given there.
		separator.setImage(SEPARATOR_IMAGE);
		
		this.node.setMinSize(250, 349);
		
		ImageView iconSongFragment = new ImageView(ImageCache.INSTANCE.getImageIcon("song_fragment"));
		
		this.node.getChildren().add(iconSongFragment);
		// Lets mouse events pass through the icon pane to the field beneath it.
		this.node.setMouseTransparent(true);
		
		UI.getTabGame().getFieldSceneOverlay().getNode().getChildren().add(node);
		
		setOnAnimationFinished(() -> UI.getTabGame().getFieldSceneOverlay().getNode().getChildren().remove(node));
	}

}

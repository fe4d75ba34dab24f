package open.batoru.game.overlay;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import open.batoru.ImageCache;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.game.animations.AnimationOverlayGameSidePanelToggle;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;

/**
 * Parent class for side-panel overlay screens active in a game:
 * <pre>
 *  1. Battle chat
 *  2. Game logs
 * </pre>
 * The game controls overlay is defined by {@link OverlayGameControls}.
 */
public abstract class OverlayGameSidePanel extends StackPane implements Disposable {
	private final VBox content = new VBox();
	private boolean isEnabled;
	private AnimationOverlayGameSidePanelToggle aniToggle;
	
	/**
	 * @param title Panel identifier text.
	 */
	public OverlayGameSidePanel(final String title) {
		setMinWidth(340);
		setMaxWidth(getMinWidth());
		// 375 px exceeds the 340 px width, so the closed panel sits fully off screen.
		setTranslateX(375); // Hidden offscreen.
		
		final Text textTitle = new Text(title);
		textTitle.setTextAlignment(TextAlignment.CENTER);
		textTitle.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 16));
		textTitle.setFill(Color.KHAKI);
		
		final ImageView borderTop = new ImageView(ImageCache.INSTANCE.getImage("overlay/border0.png"));
		final ImageView borderBottom = new ImageView(ImageCache.INSTANCE.getImage("overlay/border0.png"));
		borderBottom.setRotate(180);
		borderBottom.setMouseTransparent(true);
		
		content.setAlignment(Pos.TOP_CENTER);
		content.setBorder(UIConst.Style.BORDER_OVERLAY);
		content.setBackground(UIConst.Style.BACKGROUND_OVERLAY);
		content.getChildren().add(textTitle);
		StackPane.setMargin(content, new Insets(20, 0, 20, 0));
		
		StackPane.setAlignment(borderTop, Pos.TOP_CENTER);
		StackPane.setAlignment(borderBottom, Pos.BOTTOM_CENTER);
		
		getChildren().addAll(content, borderTop, borderBottom);
		setVisible(false);
		setManaged(false); // Do not participate in layout calculations while hidden.
	}
	
	/** Toggle slide-in/out panel. */
	public void toggle() {
		// A running slide is stopped before reversing so two animations never move the panel at
		// once. A stopped closing slide never runs its hide handler.
		if (aniToggle != null) {
			aniToggle.stop();
		}
		
		isEnabled = !isEnabled;
		
		if (Game.getCurrentGame().isActiveGame()) {
			UI.getTabGame().getFieldSceneOverlay().setReportButtonVisible(!isEnabled); // Do not overlap.
		}
		
		aniToggle = new AnimationOverlayGameSidePanelToggle(this, isEnabled);
		
		// Opening shows the panel before it slides in. Closing hides it and removes it from layout
		// only after the slide-out finishes.
		if (isEnabled) {
			setVisible(true);
			setManaged(true);
		} else { // No need to run when opening.
			aniToggle.setOnFinished(event -> {
				setVisible(false);
				setManaged(false);
			});
		}
		
		aniToggle.play();
	}
	
	/** @return If panel is open/in view or not. */
	public boolean isEnabled() {
		return isEnabled;
	}
	
	protected VBox getContentNode() {
		return content;
	}
	
	@Override
	public void dispose() {
		if (aniToggle != null) {
			// The handler is cleared before stopping so a disposed panel is not hidden or changed
			// afterwards.
			aniToggle.setOnFinished(null);
			aniToggle.stop();
			aniToggle = null;
		}
	}
}

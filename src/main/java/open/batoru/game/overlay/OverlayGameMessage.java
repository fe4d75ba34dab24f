/*
 * Shows a message on a dimmed backdrop that covers the whole pane, with the message boxed in the
 * center. The text animates only between calls to playAnimation and stopAnimation.
 */
package open.batoru.game.overlay;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import open.batoru.parsers.LanguageParser;
import open.batoru.ui.ThinkingText;
import open.batoru.ui.UIConst;

/**
 * Centered message overlay with an animated waiting text.
 */
public class OverlayGameMessage extends StackPane {
	private final ThinkingText textWaiting;
	
	/**
	 * @param message Messaging prompt.
	 */
	public OverlayGameMessage(final String message) {
		setBackground(UIConst.Style.BACKGROUND_TRANSPARENT_OVERLAY);
		
		// The Group keeps the message box at its own preferred size, so the StackPane does not
		// stretch it to fill the overlay.
		final Group group = new Group();
		
		final StackPane container = new StackPane();
		container.setBackground(UIConst.Style.BACKGROUND_TRANSPARENT_OVERLAY_MESSAGE);
		container.setAlignment(Pos.CENTER_LEFT);
		container.setPadding(new Insets(5));
		
		textWaiting = new ThinkingText(message);
		textWaiting.setFill(Color.WHITE);
		textWaiting.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 20));
		container.getChildren().add(textWaiting);
		
		group.getChildren().add(container);
		getChildren().add(group);
		// The width is measured after the text is set, so the box is 35 px wider than the message.
		// For example, 200 px of text gives a 235 px minimum.
		container.setMinWidth(textWaiting.getBoundsInLocal().getWidth()+35);
		
		// Clicks pass through to the game field underneath while the message is shown.
		setMouseTransparent(true);
	}
	
	public void playAnimation() { textWaiting.playAnimation(); }
	public void stopAnimation() { textWaiting.stopAnimation(); }
}

/*
 * Holds fixed pixel sizes, alert hold times and localized button labels shared by the game
 * overlays, plus a helper that renders a filled rectangle into an image. Everything is static and
 * the private constructor keeps the class from being instantiated.
 */
package open.batoru.game.overlay;

import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;

import open.batoru.parsers.LanguageParser;

public class OverlayConst {
	
	public static final int OVERLAY_CARD_PREVIEW_WIDTH = 250;
	
	public static final int OVERLAY_WINDOW_WIDTH = 700;
	
	public static final int OVERLAY_WINDOW_CONTENT_WIDTH = 660;
	
	public static final int OVERLAY_WINDOW_BUTTON_WIDTH = 200;
	
	/**
	 * Card thumbnails use a 63 by 87 card scaled by 0.7, giving 44.1 by 60.9 with a corner radius
	 * of 6.3.
	 */
	public static final double OVERLAY_WINDOW_CARD_WIDTH = 63.0 * 0.7;
	
	public static final double OVERLAY_WINDOW_CARD_HEIGHT = 87.0 * 0.7;
	
	public static final double OVERLAY_WINDOW_CARD_BORDER_RADIUS = 9.0 * 0.7;
	
	public static final int OVERLAY_FLASH_CARD_WIDTH = 250;
	
	public static final int OVERLAY_FLASH_CARD_HEIGHT = 349;
	
	public static final int OVERLAY_FLASH_CARD_BORDER_RADIUS = 26;
	
	public static final int OVERLAY_FLASH_GROW_SEPARATOR_HEIGHT = 60;
	
	public static final int OVERLAY_FLASH_EFFECT_SEPARATOR_ANGLE = -54;
	
	public static final int OVERLAY_FLASH_EFFECT_SEPARATOR_SIZE = 80;
	
	public static final int OVERLAY_ALERT_HOLDTIME_DEFAULT = 200;
	
	public static final int OVERLAY_ALERT_HOLDTIME_IMPORTANT = 600;
	
	/**
	 * Each label is looked up once, when the class is first initialized, so later changes to the
	 * loaded strings do not reach these fields.
	 */
	public static final String BUTTON_TEXT_CONFIRM = LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CONFIRM");
	
	public static final String BUTTON_TEXT_CONTINUE = LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CONTINUE");
	
	public static final String BUTTON_TEXT_SEND = LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CONTINUE");
	
	public static final String BUTTON_TEXT_SKIP = LanguageParser.getString("UI_GAME_WINDOW_BUTTON_SKIP");
	
	public static final String BUTTON_TEXT_CANCEL = LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CANCEL");
	
	public static final String BUTTON_TEXT_CLOSE = LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CLOSE");
	
	/**
	 * Builds a width by height rectangle with the given paint and snapshots it into a new image,
	 * for use as a separator graphic. The transparent snapshot fill keeps a translucent paint from
	 * being drawn over an opaque backdrop. Like any JavaFX snapshot, this must run on the FX
	 * application thread.
	 */
	public static Image createSeparatorImage(double width, double height, Paint fill) {
		Rectangle source = new Rectangle(width, height);
		source.setFill(fill);
		
		SnapshotParameters params = new SnapshotParameters();
		params.setFill(Color.TRANSPARENT);
		return source.snapshot(params, null);
	}
	
	private OverlayConst(){
		
	}
	
}

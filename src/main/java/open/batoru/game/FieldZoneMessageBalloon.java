/*
 * Shows a speech bubble with a message next to a field zone and fades it away. The constructor
 * measures the text to size the bubble; text that is too wide is replaced by an ellipsis in a
 * minimum-width bubble. attachToZone adds the balloon to the zone owner's field once.
 * playAnimation fades it out and then detaches it. detach can also be called directly to stop the
 * fade and remove the balloon, after which it can be attached again.
 */
package open.batoru.game;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.geometry.Insets;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.Stop;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.QuadCurveTo;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.Duration;

import open.batoru.game._3d.Group3D;
import open.batoru.ui.UI;

public class FieldZoneMessageBalloon extends Group3D {
	private static final Paint FILL_BUBBLE = new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
			new Stop(0, Color.WHITESMOKE),
			new Stop(1, Color.WHITESMOKE.interpolate(Color.BLACK, 0.3)));
	private static final double MIN_WIDTH = 220d;
	private static final double MAX_WIDTH = 460d;
	private static final double TAIL_WIDTH = 40d;
	private static final double TAIL_HEIGHT = 30d;
	private final Path shape;
	private final Text text = new Text();
	private PlayerField ownerField;
	private FadeOutAnimation aniFade;
	private boolean isLongMessage;

	public FieldZoneMessageBalloon(String message) {
		this.text.setText(message);
		this.text.setFont(Font.font("file:fonts/Symbola-12.ttf", FontWeight.BOLD, 61));

		// Width is the text width plus 80, never under MIN_WIDTH. A 300-wide text gives 380; a
		// 400-wide text gives 480, which exceeds MAX_WIDTH, so the bubble drops to 220 and shows
		// the ellipsis instead.
		double width = Math.max(MIN_WIDTH, this.text.getLayoutBounds().getWidth() + 80);

		if(width > MAX_WIDTH) {
			width = MIN_WIDTH;
			this.text.setText("•••");
			this.isLongMessage = true;
		}

		this.shape = createBubbleShape(width, 140d, 60d, width / 2d, TAIL_WIDTH, TAIL_HEIGHT, 0);
		this.shape.setFill(FILL_BUBBLE);
		this.shape.setStroke(Color.rgb(30, 30, 30));
		this.shape.setStrokeWidth(8);

		// The bottom margin equals TAIL_HEIGHT, so the text is centred on the 140-high body rather
		// than on body and tail together.
		StackPane.setMargin(this.text, new Insets(0, 0, 30, 0));
		StackPane container = new StackPane();
		// A minimum width of MAX_WIDTH keeps the container the same size for every bubble width,
		// with the bubble centred inside it.
		container.setMinWidth(MAX_WIDTH);
		container.getChildren().addAll(shape, text);

		this.setMouseTransparent(true);
		this.getChildren().add(container);
	}

	public boolean isLongMessage() {
		return this.isLongMessage;
	}

	public void attachToZone(FieldZone zone) {
		// A second call is ignored until detach clears ownerField.
		if(this.ownerField != null) {
			return;
		}

		this.setTranslate(zone.getNode().getTransX() + 230, zone.getNode().getTransY() + 60, zone.getNode().getTransZ() - 200);
		this.setRotateX(60);
		this.setRotateZ(180);

		this.ownerField = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Zone.getZoneOwner(zone));
		this.ownerField.getChildren().add(this);
	}

	public void playAnimation() {
		if(this.aniFade != null) {
			this.aniFade.stop();
		}

		this.aniFade = new FadeOutAnimation();
		// Detaches itself when the fade ends; a JavaFX animation stopped early does not fire this
		// handler.
		this.aniFade.setOnFinished(e -> this.detach());
		this.aniFade.play();
	}

	public void detach() {
		if(this.aniFade != null) {
			this.aniFade.stop();
			this.aniFade = null;
		}

		if(this.ownerField != null) {
			this.ownerField.getChildren().remove(this);
			this.ownerField = null;
		}
	}

	private class FadeOutAnimation extends Transition {
		public FadeOutAnimation() {
			// Waits 1 s, then fades shape and text together over 2 s.
			this.setCycleDuration(Duration.millis(2000));
			this.setDelay(Duration.millis(1000));
			this.setInterpolator(Interpolator.EASE_OUT);
		}

		@Override
		protected void interpolate(double frac) {
			FieldZoneMessageBalloon.this.shape.setOpacity(1 - frac);
			FieldZoneMessageBalloon.this.text.setOpacity(1 - frac);
		}
	}

	private static Path createBubbleShape(double width, double bodyHeight,
			double cornerRadius, double tailCenterX, double tailWidth,
			double tailHeight, double tailSkew) {

		// The corner radius is clamped to between 0 and half the smaller side. With width 220 and
		// height 140 the limit is 70, so a radius of 60 is kept.
		double r = Math.max(0, Math.min(cornerRadius, Math.min(width, bodyHeight) / 2d));

		double halfTailWidth = tailWidth / 2d;
		double tailLeftX = tailCenterX - halfTailWidth;
		double tailRightX = tailCenterX + halfTailWidth;
		double tailTipX = tailCenterX + tailSkew;
		double tailTipY = bodyHeight + tailHeight;

		// Keep the tail base on the straight part of the bottom edge
		double minX = r;
		double maxX = width - r;
		// The tail base must stay between r and width - r. With r = 60 and width 220 that range is
		// 60 to 160, so a centred tail spanning 90 to 130 is unchanged. If the clamped ends cross,
		// both collapse to their midpoint.
		tailLeftX = Math.clamp(tailLeftX, minX, maxX);
		tailRightX = Math.clamp(tailRightX, minX, maxX);
		if(tailRightX < tailLeftX) {
			double mid = (tailLeftX + tailRightX) / 2d;
			tailLeftX = mid;
			tailRightX = mid;
		}

		// The outline is traced clockwise from the end of the top-left corner. Each corner is a
		// quadratic curve whose control point is the square corner. The tail is cut into the
		// bottom edge between tailRightX and tailLeftX, with its tip tailHeight below the body.
		return new Path(
				new MoveTo(r, 0),
				new LineTo(width - r, 0),
				new QuadCurveTo(width, 0, width, r),
				new LineTo(width, bodyHeight - r),
				new QuadCurveTo(width, bodyHeight, width - r, bodyHeight),
				new LineTo(tailRightX, bodyHeight),
				new LineTo(tailTipX, tailTipY),
				new LineTo(tailLeftX, bodyHeight),
				new LineTo(r, bodyHeight),
				new QuadCurveTo(0, bodyHeight, 0, bodyHeight - r),
				new LineTo(0, r),
				new QuadCurveTo(0, 0, r, 0),
				new ClosePath()
		);
	}
}

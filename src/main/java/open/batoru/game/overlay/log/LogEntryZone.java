/*
 * Logs that a zone was targeted: two half-transparent gradient layers chosen by whose zone and
 * whose target it is, plus a row holding a target icon and the zone's location icon.
 */
package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.gameplay.GameConst;
import open.batoru.parsers.LanguageParser;

public class LogEntryZone extends LogEntry
{
  public LogEntryZone(
          GameConst.CardLocation location,
          boolean isOwnZone,
          boolean isOwnTarget)
  {
    StackPane backgrounds = new StackPane();
    backgrounds.getChildren().add(createGradientBackground(true, isOwnZone));
    // Unlike the card-target entry, both layers are always present here because both flags are
    // plain booleans.
    backgrounds.getChildren().add(createGradientBackground(false, isOwnTarget));
    backgrounds.setOpacity(0.5);

    getChildren().add(backgrounds);

    HBox content = new HBox();
    content.setPadding(new Insets(5));
    content.setAlignment(Pos.CENTER_LEFT);
    content.setSpacing(5);

    Text textIconTarget = new Text("\uD83C\uDFAF");
    textIconTarget.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 28));
    // The colour follows isOwnTarget: green when it is true and red when it is false.
    textIconTarget.setFill(isOwnTarget ? Color.LIGHTGREEN : Color.RED);

    Text textIconLocation = new Text(GameConst.CardLocation.getIconByLocation(location));
    textIconLocation.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 14));
    textIconLocation.setFill(Color.KHAKI);

    content.getChildren().addAll(textIconTarget, textIconLocation);

    getChildren().add(content);
  }
}

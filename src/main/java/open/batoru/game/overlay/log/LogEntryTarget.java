/*
 * Logs a targeting action with a half-transparent background of one or two gradient layers. On top
 * sits a row with a target icon, a location icon, a half-size card picture and the card name. The
 * card picture is kept in a field so that dispose can release it.
 */
package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.parsers.LanguageParser;

public class LogEntryTarget extends LogEntry implements Disposable
{
  /**
   * Always set in the constructor, so dispose needs no null check.
   */
  private final ImageView imageCard;

  public LogEntryTarget(
          boolean targetIsOwnCard,
          String targetImageSet,
          String targetCardName,
          GameConst.CardLocation targetLocation,
          Boolean sourceIsOwnCard,
          Game.GamePlayerRole sourceTargetRole)
  {
    StackPane backgrounds = new StackPane();
    backgrounds.getChildren().add(createGradientBackground(true, targetIsOwnCard));
    // A null sourceIsOwnCard leaves only the target layer.
    if (sourceIsOwnCard != null)
    {
      backgrounds.getChildren().add(createGradientBackground(false, sourceIsOwnCard));
    }
    // Setting the opacity on the pane dims both layers together.
    backgrounds.setOpacity(0.5);

    getChildren().add(backgrounds);

    HBox content = new HBox();
    content.setPadding(new Insets(5));
    content.setAlignment(Pos.CENTER_LEFT);
    content.setSpacing(5);

    Text textIconTarget = new Text("\uD83C\uDFAF");
    textIconTarget.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 28));
    // The icon is red unless the role behind the targeting is the local player.
    textIconTarget.setFill(sourceTargetRole != Game.getCurrentGame().getPlayerRole() ? Color.RED : Color.LIGHTGREEN);

    Text textIconLocation = new Text(GameConst.CardLocation.getIconByLocation(targetLocation));
    textIconLocation.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 14));
    textIconLocation.setFill(Color.KHAKI);

    Text textCardName = new Text(targetCardName);
    textCardName.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 10));
    textCardName.setFill(Color.WHITE);
    // Names wider than 180 px wrap onto further lines.
    textCardName.setWrappingWidth(180);

    imageCard = createCardImage(targetImageSet);
    // Halves whatever fit size createCardImage set, so 100 by 140 becomes 50 by 70.
    imageCard.setFitWidth(imageCard.getFitWidth() * 0.5);
    imageCard.setFitHeight(imageCard.getFitHeight() * 0.5);

    content.getChildren().addAll(textIconTarget, textIconLocation, imageCard, textCardName);
    StackPane.setAlignment(content, Pos.CENTER_LEFT);

    getChildren().add(content);
  }

  @Override
  public void dispose()
  {
    imageCard.setImage(null);
    imageCard.setOnMouseEntered(null);
  }
}

/*
 * Shows a one-line notice that a player took damage, tinted red when it is the local player and
 * green otherwise. When the entry is disabled with a source ability, a picture of that ability's
 * source card is added at the right edge, and dispose later releases that picture.
 */
package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.events.EventDamage;
import open.batoru.parsers.LanguageParser;

public class LogEntryDamage extends LogEntry implements Disposable
{
  /**
   * Set only when disable is called with a non-null ability and null otherwise, which is why
   * dispose checks it.
   */
  private ImageView imageCardDisabledSource;

  public LogEntryDamage(EventDamage event)
  {
    setPadding(new Insets(5));
    setAlignment(Pos.CENTER_LEFT);

    // Red marks damage to the local player and green marks damage to the opponent, the reverse of
    // the mapping the choice entries use.
    if (event.getPlayer() == Game.getCurrentGame().getPlayerRole())
    {
      setBackground(new Background(new BackgroundFill(Color.rgb(255, 0, 0, 0.25), null, null)));
    }
    else
    {
      setBackground(new Background(new BackgroundFill(Color.rgb(0, 255, 0, 0.25), null, null)));
    }

    String username = Game.getCurrentGame().getRoom().getPlayerData(event.getPlayer()).getPlayerName();
    Text text = new Text("\uD83D\uDCA5 " + username + " " + LanguageParser.getString("UI_GAME_LOG_PLAYER_DAMAGED"));
    text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
    text.setFill(Color.KHAKI);

    getChildren().add(text);
  }

  @Override
  public void disable(Ability sourceAbilityRC)
  {
    // The base behaviour runs first, and the card image is added on top of it.
    super.disable(sourceAbilityRC);

    if (sourceAbilityRC != null)
    {
      // The image sits right-aligned with a 5 px margin, on the same row as the left-aligned text.
      imageCardDisabledSource = createCardImage(sourceAbilityRC.getCachedSourceCardImageSet());
      StackPane.setAlignment(imageCardDisabledSource, Pos.CENTER_RIGHT);
      StackPane.setMargin(imageCardDisabledSource, new Insets(5));
      getChildren().add(imageCardDisabledSource);
    }
  }

  @Override
  public void dispose()
  {
    // Clearing the image and the hover handler releases the node's references to the card picture
    // and its handler.
    if (imageCardDisabledSource != null)
    {
      imageCardDisabledSource.setImage(null);
      imageCardDisabledSource.setOnMouseEntered(null);
    }
  }
}

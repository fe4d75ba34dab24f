/*
 * Builds one log row for a coin change: two stacked gradient layers, then a text line followed by
 * one coin icon per coin. An extra tint is added when the event carries a source cost, and the
 * current game supplies the local role and the player's name.
 */
package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.ImageCache;
import open.batoru.core.Game;
import open.batoru.data.ability.events.EventCoin;
import open.batoru.parsers.LanguageParser;

public class LogEntryCoin extends LogEntry
{
  public LogEntryCoin(EventCoin event)
  {
    setAlignment(Pos.CENTER_LEFT);

    StackPane backgrounds = new StackPane();
    // The first layer compares the event's player with the local role; the second, stacked above
    // it, depends on whether coins were gained.
    backgrounds.getChildren().add(createGradientBackground(true, Game.getCurrentGame().getPlayerRole() == event.getPlayer()));
    backgrounds.getChildren().add(createGradientBackground(false, event.getGainedCoins() > 0));
    getChildren().add(backgrounds);

    String username = Game.getCurrentGame().getRoom().getPlayerData(event.getPlayer()).getPlayerName();
    int coins = event.getGainedCoins();
    // Only a positive count selects the gain text; zero falls through to the pay text.
    Text text = new Text(username + " " + LanguageParser.getString(coins > 0 ? "UI_GAME_LOG_COIN_GAIN" : "UI_GAME_LOG_COIN_PAY"));
    text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
    text.setFill(Color.KHAKI);

    HBox containerIcons = new HBox();
    containerIcons.setPadding(new Insets(5));
    containerIcons.setAlignment(Pos.CENTER_LEFT);
    containerIcons.setSpacing(5);
    containerIcons.getChildren().add(text);
    // Icons follow the absolute count, so both -3 and 3 show three coins, and 0 shows none.
    for (int i = 0; i < Math.abs(coins); ++i)
    {
      ImageView icon = new ImageView(ImageCache.INSTANCE.getImageIcon("coin"));
      containerIcons.getChildren().add(icon);
    }

    getChildren().add(containerIcons);

    if (event.getSourceCost() != null)
    {
      // This fill goes on the row itself, so it is drawn behind the child layers added above.
      setBackground(new Background(new BackgroundFill(Color.rgb(0, 0, 128, 0.2), null, null)));
    }
  }
}

/*
 * Side panel that lists game log events, builds each row's node only when a cell first shows it,
 * and keeps those nodes in a cache keyed by event. addEntry drops duplicates and folds a repeat of
 * the last stackable event into its stack count. It also scrolls to the newest row unless the
 * panel is disabled or hovered. Life cloth trackers sit above and below the list, one per player,
 * and an excluded-cards tracker hangs off the left edge; dispose releases trackers, events and
 * cached nodes.
 */
package open.batoru.game.overlay.log;

import java.util.Map;
import java.util.WeakHashMap;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.game.overlay.OverlayGameSidePanel;
import open.batoru.game.overlay.log.events.LogEvent;
import open.batoru.game.overlay.log.events.StackableLogEvent;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UtilDispose;

public class OverlayGameLog extends OverlayGameSidePanel implements Disposable
{
  private final ListView<LogEvent> listView = new ListView<>();
  /**
   * Weak keys let a row node go once its event is no longer referenced elsewhere; while the event
   * stays in the list, cells reuse the same node.
   */
  private final Map<LogEvent, LogEntry> cachedEntries = new WeakHashMap<>();
  /**
   * The newest event added to the list, against which stackable repeats are compared.
   */
  private LogEvent lastLogEvent;
  /**
   * Index of the last row auto-scrolled to, used to throttle scrolling at the 0.01 speed
   * multiplier.
   */
  private int lastScrolledItem;
  private final OverlayGameLogExcludedCardsTracker trackerExcludedCards = new OverlayGameLogExcludedCardsTracker();
  private final OverlayGameLogLifeClothTracker trackerTopLC = new OverlayGameLogLifeClothTracker(true);
  private final OverlayGameLogLifeClothTracker trackerBottomLC = new OverlayGameLogLifeClothTracker(false);

  public OverlayGameLog()
  {
    super(LanguageParser.getString("UI_GAME_LOG"));

    // The top tracker gets a grey line on its bottom edge only, and the bottom tracker gets one on
    // its top edge, which divides each from the list.
    trackerTopLC.setBorder(new Border(new BorderStroke(null, null, Color.GREY, null, BorderStrokeStyle.NONE, BorderStrokeStyle.NONE, BorderStrokeStyle.SOLID, BorderStrokeStyle.NONE, null, BorderWidths.DEFAULT, null)));
    trackerBottomLC.setBorder(new Border(new BorderStroke(Color.GREY, null, null, null, BorderStrokeStyle.SOLID, BorderStrokeStyle.NONE, BorderStrokeStyle.NONE, BorderStrokeStyle.NONE, null, BorderWidths.DEFAULT, null)));

    listView.setStyle("-fx-background-color: transparent; -fx-control-inner-background: transparent;");
    listView.setFocusTraversable(false);
    listView.setSelectionModel(null);
    listView.setCellFactory(list -> new ListCell<>()
    {
      private LogEvent lastItem;

      {
        setStyle("-fx-background-color: transparent;");
        setPadding(Insets.EMPTY);
        setFocusTraversable(false);
      }

      @Override
      protected void updateItem(LogEvent item, boolean empty)
      {
        super.updateItem(item, empty);
        if (empty || item == null)
        {
          setGraphic(null);
          lastItem = null;
        }
        else
        {
          // ListView may call updateItem again with the same item; returning early keeps the
          // current node instead of setting it again.
          if (item == lastItem) // keep the current graphic for the same item
          {
            return;
          }

          // Each node is built once per event: rule-check rows are dimmed to 60% opacity and the
          // event is linked back to its node.
          setGraphic(cachedEntries.computeIfAbsent(item, (e)-> {
            LogEntry entry = e.createNewLogEntry();
            if (e.isRuleCheck())
            {
              entry.setOpacity(0.6);
            }

            e.setSourceEntry(entry);

            return entry;
          }));
          lastItem = item;
        }
      }
    });

    VBox.setVgrow(listView, Priority.ALWAYS);

    // Order inside the content node is top tracker, then list, then bottom tracker.
    getContentNode().getChildren().addFirst(trackerTopLC);
    getContentNode().getChildren().addAll(listView, trackerBottomLC);
    StackPane.setMargin(listView, new Insets(20, 0, 0, 0));
    StackPane.setAlignment(listView, Pos.BOTTOM_CENTER);

    // The negative left margin places the tracker 32 px outside the panel's left edge.
    StackPane.setMargin(trackerExcludedCards, new Insets(0, 0, 0, -32));
    StackPane.setAlignment(trackerExcludedCards, Pos.CENTER_LEFT);
    getChildren().add(trackerExcludedCards);
  }

  public void addEntry(LogEvent logEvent)
  {
    addEntry(logEvent, false);
  }

  public void addEntry(LogEvent logEvent, boolean isRuleCheckEntry)
  {
    // Duplicates are decided by the list's equals check, so an equal event is ignored even when it
    // is a different object.
    if (logEvent == null || listView.getItems().contains(logEvent))
    {
      return;
    }
    else if (lastLogEvent instanceof StackableLogEvent lastStackableEvent
      && logEvent instanceof StackableLogEvent newStackableEvent
      && newStackableEvent.equalsEvent(lastStackableEvent))
    {
      // The repeat is not added; instead the last event's count grows (for example 2 becomes 3),
      // and its node, if already built, shows the new count.
      lastStackableEvent.increaseStacks();
      cachedEntries.computeIfPresent(lastLogEvent, (k, v)-> {
        v.setStacks(lastStackableEvent.getStacks());
        return v;
      });
      return;
    }

    listView.getItems().add(logEvent);
    lastLogEvent = logEvent;
    // The flag is set after the event joins the list and is read when a cell first builds its
    // node.
    logEvent.setIsRuleCheck(isRuleCheckEntry);

    // There is no auto-scroll while the panel is disabled or the pointer is over it.
    if (isEnabled() && !isHover())
    {
      if (Game.getCurrentGame().getGameSpeedController().getMultiplier() == 0.01
          && (listView.getItems().size() - lastScrolledItem) < 20)
      {
        return; // at speed multiplier 0.01 only scroll every 20 entries
      }

      // With lastScrolledItem at 10 and speed 0.01, a list of 25 rows is skipped (15 < 20), while
      // at 30 rows it scrolls to index 29. At any other speed every add scrolls.
      lastScrolledItem = listView.getItems().size() - 1;
      listView.scrollTo(lastScrolledItem);
    }
  }

  public LogEvent getLastLogEvent()
  {
    return lastLogEvent;
  }

  public void scrollTo(LogEvent logEvent)
  {
    listView.scrollTo(logEvent);
  }

  @Override
  public void toggle()
  {
    super.toggle();

    if (isEnabled())
    {
      // Reopening the panel jumps to the newest row, which covers adds that did not scroll while
      // it was disabled.
      listView.scrollTo(listView.getItems().size() - 1);
    }
  }

  public OverlayGameLogExcludedCardsTracker getExcludedCardsTracker()
  {
    return trackerExcludedCards;
  }

  public OverlayGameLogLifeClothTracker getLifeClothTracker(Game.GamePlayerRole rolePlayer)
  {
    // The local player's tracker is the bottom one and the opponent's is the top one.
    return rolePlayer == Game.getCurrentGame().getPlayerRole() ? trackerBottomLC : trackerTopLC;
  }

  @Override
  public void dispose()
  {
    super.dispose();

    UtilDispose.TEMP.attachChildDisposeListener(trackerExcludedCards);
    trackerExcludedCards.getChildren().clear();
    // The life cloth trackers expose their children through getContent, which is cast to Pane
    // here, whereas the excluded-cards tracker is cleared directly.
    Pane trackerTopLCContent = (Pane)trackerTopLC.getContent();
    UtilDispose.TEMP.attachChildDisposeListener(trackerTopLCContent);
    trackerTopLCContent.getChildren().clear();
    Pane trackerBottomLCContent = (Pane)trackerBottomLC.getContent();
    UtilDispose.TEMP.attachChildDisposeListener(trackerBottomLCContent);
    trackerBottomLCContent.getChildren().clear();

    listView.getItems().forEach(LogEvent::dispose);
    listView.getItems().clear();

    // Only cached nodes that implement Disposable, such as the damage and target entries, are
    // released explicitly.
    cachedEntries.values().forEach((e) -> {
      if (e instanceof Disposable d)
      {
        d.dispose();
      }
    });
    cachedEntries.clear();

    // Cleared so that a later stackable event cannot merge into an event from the disposed log.
    lastLogEvent = null;
  }
}

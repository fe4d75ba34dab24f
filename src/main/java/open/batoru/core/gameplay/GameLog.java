/*
 * Records game events per turn and counts how many of them match a predicate within the current
 * phase, one turn or the whole game. addRecord files each event under the current turn number
 * taken from Game.getCurrentGame(). The export methods walk a turn's list from newest to oldest,
 * optionally stopping at a phase start. The static counters query the current game's log rather
 * than a particular instance, and dispose empties the record.
 */
package open.batoru.core.gameplay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.data.ability.events.EventPhaseStart;
import open.batoru.data.ability.events.GameEvent;

public class GameLog implements Disposable {
    /**
     * Turn number mapped to that turn's events, oldest first in the order they were added.
     */
    private final Map<Integer, List<GameEvent>> mapEventsList;
    /**
     * Boundary of the current phase: the first PHASE_START event met while walking backwards.
     */
    private static final Predicate<GameEvent> STOP_CONDITION_PHASE = ev -> ev.getId() == GameConst.GameEventId.PHASE_START;


    public GameLog() {
        mapEventsList = new ConcurrentHashMap<>();
    }

    public void addRecord(GameEvent event) {
        if (event == null) return;
        List<GameEvent> currentTurnList = mapEventsList.computeIfAbsent(Game.getCurrentGame().getGameRules().getTurnCount(), t -> new ArrayList<>());
        // An event equal to one already logged this turn is dropped, found by a linear scan of
        // that turn's list.
        if (!currentTurnList.contains(event)) currentTurnList.add(event);
    }
    /**
     * Events since this turn's latest PHASE_START, newest first, without the start event itself.
     */
    public List<GameEvent> exportPhaseRecords() {
        return exportRecords(Game.getCurrentGame().getGameRules().getTurnCount(), STOP_CONDITION_PHASE);
    }
    public List<GameEvent> exportTurnRecords() {
        return exportRecords(Game.getCurrentGame().getGameRules().getTurnCount(), null);
    }
    public List<GameEvent> exportTurnRecords(int turnCount) {
        return exportRecords(turnCount, null);
    }
    private List<GameEvent> exportRecords(int turnCount, Predicate<GameEvent> stopCondition) {
        // Turns are numbered from 1; zero or a negative turn gives an empty immutable list.
        if (turnCount < 1) return List.of();

        List<GameEvent> turnEvents = mapEventsList.get(turnCount);
        if (turnEvents == null || turnEvents.isEmpty()) return List.of();

        // Newest first, stopping before the first event that matches stopCondition
        List<GameEvent> recentEvents = new ArrayList<>();
        // For a turn list [PHASE_START, DRAW, ENTER] with the phase stop, the loop adds ENTER then
        // DRAW and halts at index 0; with no stop condition all three come back reversed.
        for (int i = turnEvents.size() - 1; i >= 0 && (stopCondition == null || !stopCondition.test(turnEvents.get(i))); i--) {
            recentEvents.add(turnEvents.get(i));
        }
        return recentEvents;
    }

    public static int getPhaseRecordsCount(Predicate<GameEvent> filterCondition) {return getRecordsCount(Game.getCurrentGame().getGameRules().getTurnCount(), STOP_CONDITION_PHASE, filterCondition);}
    /**
     * Stops only at the latest phase start for stopPhase; if that phase has not started this turn,
     * the whole turn is counted.
     */
    public static int getPhaseRecordsCount(GameConst.GamePhase stopPhase, Predicate<GameEvent> filterCondition) {return getRecordsCount(Game.getCurrentGame().getGameRules().getTurnCount(), e -> e instanceof EventPhaseStart p && p.getPhase() == stopPhase, filterCondition);}
    public static int getTurnRecordsCount(Predicate<GameEvent> filterCondition) {return getRecordsCount(Game.getCurrentGame().getGameRules().getTurnCount(), null, filterCondition);}
    public static int getTurnRecordsCount(int turnCount, Predicate<GameEvent> filterCondition) {return getRecordsCount(turnCount, null, filterCondition);}
    /**
     * Sums turns 1 through the current turn; turns without records add 0.
     */
    public static int getGameRecordsCount(Predicate<GameEvent> filterCondition) {
        int count = 0;
        for (int i = 1; i <= Game.getCurrentGame().getGameRules().getTurnCount(); i++) {
            count += getTurnRecordsCount(i, filterCondition);
        }
        return count;
    }
    /**
     * filterCondition must be non-null, since Stream.filter rejects null.
     */
    private static int getRecordsCount(int turnCount, Predicate<GameEvent> stopCondition, Predicate<GameEvent> filterCondition) {
        return (int) Game.getCurrentGame().getGameLog().exportRecords(turnCount, stopCondition).stream().filter(filterCondition).count();
    }


    @Override
    public void dispose() {
        // Drops every turn's records; later addRecord calls start fresh lists.
        mapEventsList.clear();
    }
}

/*
 * Groups incoming game events into shared tables of caller cards: consecutive events whose at-once
 * count keeps rising share one table, and each event maps to its table in arrival order.
 */
package open.batoru.data.ability.events;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import open.batoru.core.Disposable;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.DataTable;

public class GameEventAccumulator implements Disposable
{
	private final Map<GameEvent, DataTable<CardIndex>> map = new LinkedHashMap<>();
	
	private DataTable<CardIndex> lastData;
	private GameEvent lastEvent;
	
	public void process(GameEvent event)
	{
		final int numAtOnce = event.getNumAtOnce();
		
		// A new table starts on the first event or when the count does not rise; events counted 1,
		// 2, 3 share one table, and a following 1 opens another.
		if (lastEvent == null || numAtOnce <= lastEvent.getNumAtOnce())
			lastData = new DataTable<>();
		
		lastEvent = event;
		lastData.add(event.getCallerCardIndex());
		map.put(event, lastData);
	}
	
	public void reset(DataTable<CardIndex> data)
	{
		// Matching is by table identity, so only events grouped into this exact table are removed.
		map.entrySet().removeIf(entry -> entry.getValue() == data);
	}
	
	public List<GameEvent> getEvents(DataTable<CardIndex> data)
	{
		return map.entrySet().stream().filter(entry -> entry.getValue() == data).map(Map.Entry::getKey).toList();
	}
	
	public DataTable<CardIndex> getData(GameEvent event)
	{
		return map.get(event);
	}
	
	public boolean containsCard(CardIndex cardIndex)
	{
		return map.entrySet().stream().anyMatch(entry -> entry.getValue().contains(cardIndex));
	}
	
	@Override
	public void dispose()
	{
		lastData = null;
		lastEvent = null;
		map.clear();
	}
}

/*
 * Links an event to a scheduler record and force-expires that record when triggered; with no
 * record linked, trigger does nothing.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.ChronoRecordScheduler;

public class GameEventTrigger
{
	private ChronoRecordScheduler.ChronoRecord record;
	
	public void setLinkedRecord(ChronoRecordScheduler.ChronoRecord record)
	{
		this.record = record;
	}
	
	public void trigger()
	{
		if (record != null)
			record.forceExpire();
	}
}

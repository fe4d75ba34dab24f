/*
 * Records a player gaining coins. It is keyed by a player role rather than by a card, and it keeps
 * the count together with the source that granted it.
 */
package open.batoru.data.ability.events;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.cost.AbilityCost;

public final class EventCoin extends PlayerGameEvent{
	/**
	 * Stored as given: zero or negative counts are not rejected here.
	 */
	private final int gainedCoins;
	public EventCoin(int gainedCoins,
			Game.GamePlayerRole rolePlayer, CardIndex source,
			Ability sourceAbility, AbilityCost sourceCost) {
		super(GameConst.GameEventId.COIN, rolePlayer, source,
				sourceAbility, sourceCost);
		this.gainedCoins = gainedCoins;
	}
	
	public int getGainedCoins() {
		return gainedCoins;
	}
	
	/**
	 * Reads the coin count from the current event, so call it only while an EventCoin is being
	 * handled; any other event type throws ClassCastException.
	 */
	public static int getDataGainedCoins() {
		return ((EventCoin)CardAbilities.getEvent()).getGainedCoins();
	}
}

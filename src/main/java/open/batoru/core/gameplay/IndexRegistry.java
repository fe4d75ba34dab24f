/*
 * Maps card ids to CardIndex objects for the current game and hands out new ids that never collide
 * between players. Ids for the host grow from 53 upward and ids for the guest fall from -53
 * downward, leaving -52 to 52 for ids registered through addIndex.
 */
package open.batoru.core.gameplay;

import java.util.HashMap;
import java.util.Map;

import open.batoru.core.Disposable;
import open.batoru.core.Game;

/**
 * Stores and manages Card indices during the current game.
 */
public class IndexRegistry implements Disposable {

	private final Map<Integer, CardIndex> indexes = new HashMap<>();
	/**
	 * The guest counter starts at the negative of this value, so the two ranges mirror each other
	 * around zero.
	 */
	private int idMaxIndex = 52;
	private int idMinIndex = -idMaxIndex;

	public CardIndex getIndex(int idCard) {
		return indexes.get(idCard);
	}

	public void addIndex(int idCard, CardIndex cardIndex) {
		indexes.put(idCard, cardIndex);
	}

	public CardIndex createFreeIndex(Game.GamePlayerRole rolePlayerOwner, GameConst.CardLocation location) {
		int idCard = getNextFreeIndex(rolePlayerOwner);
		CardIndex cardIndex = new CardIndex(location, idCard);
		// An entry already stored under the same id is replaced.
		indexes.put(idCard, cardIndex);
		return cardIndex;
	}

	// host indices count upwards, guest indices count downwards
	public int getNextFreeIndex(Game.GamePlayerRole rolePlayer) {
		// Pre-increment and pre-decrement mean the first host call returns 53 and the second 54,
		// while the first guest call returns -53. dispose does not reset these counters.
		return rolePlayer == Game.GamePlayerRole.HOST ? ++idMaxIndex : --idMinIndex;
	}

	@Override
	public void dispose() {
		indexes.values().forEach(CardIndex::dispose);
		indexes.clear();
	}
}

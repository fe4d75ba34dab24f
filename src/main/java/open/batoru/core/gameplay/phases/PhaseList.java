/*
 * Keeps the ten phases of a turn in play order and the index of the current one, wrapping to the
 * first phase after the last. A pending jump set by skipNextPhase or setNextPhase is applied only
 * when getNextPhase is called.
 */
package open.batoru.core.gameplay.phases;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.Disposable;
import open.batoru.core.gameplay.GameConst;

public class PhaseList implements Disposable
{
	private final List<Phase> listPhases = new ArrayList<>();

	private int currentPhase;
	/**
	 * Index to move the current phase to on the next getNextPhase call; 0 means no jump is
	 * pending.
	 */
	private int nextPhaseId;

	public PhaseList()
	{
		listPhases.add(new UpPhase(GameConst.GamePhase.UP));
		listPhases.add(new DrawPhase(GameConst.GamePhase.DRAW));
		listPhases.add(new EnerPhase(GameConst.GamePhase.ENER));
		listPhases.add(new GrowPhase(GameConst.GamePhase.GROW));
		listPhases.add(new MainPhase(GameConst.GamePhase.MAIN));
		listPhases.add(new AttackPhasePreDef(GameConst.GamePhase.ATTACK_PRE, true));
		listPhases.add(new AttackPhasePreDef(GameConst.GamePhase.ATTACK_DEF, false));
		listPhases.add(new AttackPhaseSIGNI(GameConst.GamePhase.ATTACK_SIGNI));
		listPhases.add(new AttackPhaseLRIG(GameConst.GamePhase.ATTACK_LRIG));
		listPhases.add(new EndPhase(GameConst.GamePhase.END));
	}

	public int getLastPhaseIndex()
	{
		return listPhases.size() - 1;
	}

	public void advancePhaseId()
	{
		setPhaseId(++currentPhase);
	}

	public void setPhaseId(int id)
	{
		// Any index at or past the end wraps to 0, so advancing from the last phase returns to the
		// first.
		currentPhase = id < listPhases.size() ? id : 0;
	}

	public Phase getCurrentPhase()
	{
		return listPhases.get(currentPhase);
	}

	public Phase getNextPhase()
	{
		// Applying a pending jump changes currentPhase, so this call is not read-only. Example:
		// with current 2, skipNextPhase stores 3, and this call moves current to 3 and returns the
		// phase at index 4.
		if (nextPhaseId > 0)
		{
			setPhaseId(nextPhaseId);
			nextPhaseId = 0;
		}
		int nextPhase = currentPhase + 1;
		return listPhases.get(nextPhase < listPhases.size() ? nextPhase : 0);
	}

	/**
	 * Skip the next upcoming phase in the ordinary cycle.
	 */
	public void skipNextPhase()
	{
		nextPhaseId = currentPhase + 1;
	}

	/**
	 * Set to arrive at the target phase after the current phase.
	 */
	public void setNextPhase(GameConst.GamePhase gamePhase)
	{
		// getNextPhase moves current to this stored value and returns the phase one index later,
		// which is the index equal to the ordinal.
		nextPhaseId = gamePhase.ordinal() - 1;
	}

	@Override
	public void dispose()
	{
		listPhases.clear();
	}
}

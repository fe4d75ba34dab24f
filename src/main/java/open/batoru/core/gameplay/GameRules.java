/*
 * Tracks the state of the current turn (turn number, turn player, per-turn retire and refresh
 * counters, guard step and forced-termination flag) and drives phase and turn changes over a
 * PhaseList. advancePhase ends the current phase after consulting the turn player's rule-check
 * registry to skip or replace the next phase. advanceNextPhaseStart moves the phase index forward
 * and rolls over to a new turn when leaving END. setStartingPlayer and initFirstTurn only act
 * while turnCount is 0. Changes are mirrored to the room properties when the game is active, and
 * to the UI controls and game log.
 */
package open.batoru.core.gameplay;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.phases.PhaseList;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.SequentialValueRuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.core.rooms.Room;
import open.batoru.game.GameField;
import open.batoru.game.overlay.log.events.LogEventAdvancePhase;
import open.batoru.game.overlay.log.events.LogEventAdvanceTurn;
import open.batoru.ui.UI;

/**
 * Stores game rules and their respective helper functions.
 */
public class GameRules implements Disposable {

	/**
	 * 0 until initFirstTurn sets it to 1; after that only advanceTurn raises it.
	 */
	private int turnCount;
	private Game.GamePlayerRole roleTurnPlayer;
	private boolean wasRetireUsed; // whether retire was used during the current turn
	private boolean isGuardStep;
	private int countTurnPlayerRefreshes; // how many refreshes the turn player made during the current turn
	/**
	 * Cleared at the end of advanceNextPhaseStart, after the incoming phase's start handler has
	 * run.
	 */
	private boolean isTurnTerminated; // set when the current phase or turn is force-ended

	private final PhaseList phaseList = new PhaseList();
	private final EffectProcessing processEffects = new EffectProcessing();
	private final RuleProcessing processRules = new RuleProcessing();
	private final PlayerRuleCheckRegistry ruleChecksHost = new PlayerRuleCheckRegistry();
	private final PlayerRuleCheckRegistry ruleChecksGuest = new PlayerRuleCheckRegistry();

	/**
	 * Only HOST and GUEST are accepted; any other value, including null, falls through to the
	 * IllegalArgumentException.
	 */
	public final PlayerRuleCheckRegistry getPlayerRuleChecks(Game.GamePlayerRole rolePlayer) {
		if (rolePlayer == Game.GamePlayerRole.HOST) {
			return ruleChecksHost;
		} else if (rolePlayer == Game.GamePlayerRole.GUEST) {
			return ruleChecksGuest;
		}
		throw new IllegalArgumentException();
	}

	public void advancePhase() {

		// The condition also holds at turn 0, but skipFirstTurnAttackPhase returns early unless
		// turnCount is exactly 1, so advancing from MAIN at turn 0 does nothing.
		if (turnCount <= 1 && phaseList.getCurrentPhase().getId() == GameConst.GamePhase.MAIN) { // if it's the first turn and the turn player attempts to advance from Main to Attack, skip the Attack phase
			skipFirstTurnAttackPhase();

		} else { // otherwise, always advance to the next phase
			advanceNextPhaseEnd();
		}
	}

	/**
	 * MUST_SKIP_PHASE takes precedence, and PHASE_REPLACE_NEXT is consulted only when no skip
	 * applies. Both decisions are made before the current phase's end handler runs, so they are in
	 * place when that handler runs.
	 */
	private void advanceNextPhaseEnd() {

		// check rules to determine whether the next phase should be skipped
		if (getPlayerRuleChecks(roleTurnPlayer).getRuleCheck(
				PlayerRuleCheckRegistry.PlayerRuleCheckType.MUST_SKIP_PHASE).check(new PlayerRuleCheckData(
						roleTurnPlayer, null, null, phaseList.getNextPhase().getId())) == RuleCheck.RuleCheckState.OK) {

			phaseList.skipNextPhase();

		} else { // if no phases are skipped, check rules for any overridden next phases
			// A null result means no replacement, and the phase list's next phase is left as it
			// was.
			SequentialValueRuleCheck<GameConst.GamePhase> ruleCheckReplaceNextPhase = (SequentialValueRuleCheck) getPlayerRuleChecks(roleTurnPlayer)
					.getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.PHASE_REPLACE_NEXT);
			GameConst.GamePhase nextPhase = ruleCheckReplaceNextPhase.check(roleTurnPlayer);
			if (nextPhase != null) {
				phaseList.setNextPhase(nextPhase);
			}
		}

		phaseList.getCurrentPhase().internalOnEnd();
	}

	public void advanceNextPhaseStart() {

		// The turn rolls over while the current phase is still END, before the phase index moves
		// on.
		if (phaseList.getCurrentPhase().getId() == GameConst.GamePhase.END) {
			advanceTurn();
		}

		phaseList.advancePhaseId();
		UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(
				new LogEventAdvancePhase(phaseList.getCurrentPhase().getId()));

		// After a forced end, the incoming phase also has its forced next-effects flag cleared
		// before it starts; resetting isTurnTerminated afterwards limits this to one transition.
		if (isTurnTerminated) {
			phaseList.getCurrentPhase().setShouldForceCallNextEffects(false);
		}
		phaseList.getCurrentPhase().internalOnStart();
		isTurnTerminated = false;
	}

	private void advanceTurn() { // called when advancing past the End phase

		Game game = Game.getCurrentGame();

		// The local counter always increments; the room property is written only for active games.
		turnCount++;
		if (game.isActiveGame()) {
			game.getRoom().getTurnCountProperty().set(turnCount);
		}

		// check rules to determine whether the turn player should change or not
		if (getPlayerRuleChecks(roleTurnPlayer).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.MUST_PASS_TURN_PLAYER).check(
				roleTurnPlayer) == RuleCheck.RuleCheckState.OK) {

			roleTurnPlayer = getTurnPlayerOpponent();
			if (game.isActiveGame()) {
				game.getRoom().getTurnPlayerRoleIdProperty().set(roleTurnPlayer.getId());
			}
		}

		if (game.isActiveGame() && game.getRoom().getTimeLimitMode() == Room.TimeLimit.PER_TURN) {
			// The limit is converted by multiplying by 60, so a 5-minute limit sets 300, and the
			// timer is reset for the new turn player only.
			game.setPlayerTimer(roleTurnPlayer, game.getRoom().getTimeLimitMinutes() * 60);
			game.switchPlayerTimer(roleTurnPlayer);
		}
		wasRetireUsed = false;
		countTurnPlayerRefreshes = 0;

		UI.getTabGame().getFieldSceneOverlay().getGameControls().getButtonRetire().setDisable(false);
		// Enabled only when the local player is the new turn player.
		UI.getTabGame().getFieldSceneOverlay().getGameControls().getButtonNextPhase().setDisable(
				roleTurnPlayer != game.getPlayerRole());
		UI.getTabGame().getFieldSceneOverlay().getGameControls().setTurnCountNum(turnCount);
		UI.getTabGame().getFieldSceneOverlay().getGameControls().setActiveTurnPlayerArrow(roleTurnPlayer);

		GameField.highlightPlayerField(null);

		UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(
				new LogEventAdvanceTurn(roleTurnPlayer, turnCount));
	}

	/**
	 * Should be called once during the game before turn 1.
	 */
	public void setStartingPlayer(Game.GamePlayerRole rolePlayerFirst) {

		// Once the first turn has begun, later calls are ignored.
		if (turnCount != 0) {
			return;
		}
		roleTurnPlayer = rolePlayerFirst;

		if (Game.getCurrentGame().isActiveGame()) {
			Game.getCurrentGame().getRoom().getTurnPlayerRoleIdProperty().set(roleTurnPlayer.getId());
		}
		UI.getTabGame().getFieldSceneOverlay().getGameControls().setActiveTurnPlayerArrow(rolePlayerFirst);
	}

	/**
	 * Should be called once during the game before turn 1.
	 */
	public void initFirstTurn() {

		if (turnCount != 0) {
			return;
		}
		turnCount = 1;
		if (Game.getCurrentGame().isActiveGame()) {
			Game.getCurrentGame().getRoom().getTurnCountProperty().set(turnCount);
		}
		UI.getTabGame().getFieldSceneOverlay().getGameControls().setTurnCountNum(1);

		GameField.highlightPlayerField(null);

		phaseList.setPhaseId(1);
		phaseList.getCurrentPhase().internalOnStart();
	}

	/**
	 * Unlike advanceNextPhaseEnd, no skip or replace rule checks are consulted here; the current
	 * phase ends and the index jumps to one before the last phase.
	 */
	public void skipFirstTurnAttackPhase() {

		if (turnCount != 1) {
			return;
		}
		phaseList.getCurrentPhase().internalOnEnd();
		phaseList.setPhaseId(phaseList.getLastPhaseIndex() - 1);
	}

	/**
	 * Jumps to the same index that skipFirstTurnAttackPhase uses, then ends that phase through
	 * forceEndPhase.
	 */
	public void forceEndTurn() {
		phaseList.setPhaseId(phaseList.getLastPhaseIndex() - 1);
		forceEndPhase();
	}

	/**
	 * The flag is cleared on the phase being left and on whatever phase is current after
	 * advancing. The isTurnTerminated flag makes advanceNextPhaseStart also clear it on the
	 * incoming phase before that phase starts.
	 */
	public void forceEndPhase() {
		phaseList.getCurrentPhase().setShouldForceCallNextEffects(false);
		isTurnTerminated = true;
		advancePhase();
		phaseList.getCurrentPhase().setShouldForceCallNextEffects(false);
	}

	public boolean isTurnTerminated() {
		return isTurnTerminated;
	}

	public PhaseList getPhaseList() {
		return phaseList;
	}

	public EffectProcessing getEffectProcessor() {
		return processEffects;
	}

	public RuleProcessing getRuleProcessor() {
		return processRules;
	}

	/**
	 * The retire button stays disabled until advanceTurn re-enables it and clears wasRetireUsed.
	 */
	public void setRetireAsUsed() {
		wasRetireUsed = true;
		UI.getTabGame().getFieldSceneOverlay().getGameControls().getButtonRetire().setDisable(true);
	}

	public boolean wasRetireUsed() {
		return wasRetireUsed;
	}

	public void setIsGuardStep(boolean set) {
		isGuardStep = set;
	}

	public boolean isGuardStep() {
		return isGuardStep;
	}

	public void incrementTurnPlayerRefreshesCount() {
		++countTurnPlayerRefreshes;
	}

	public int getTurnPlayerRefreshesCount() {
		return countTurnPlayerRefreshes;
	}

	public int getTurnCount() {
		return turnCount;
	}

	public Game.GamePlayerRole getTurnPlayer() {
		return roleTurnPlayer;
	}

	public Game.GamePlayerRole getTurnPlayerOpponent() {
		return Game.GamePlayerRole.getOpponentRole(roleTurnPlayer);
	}

	public boolean isOwnTurn() {
		return roleTurnPlayer == Game.getCurrentGame().getPlayerRole();
	}

	/**
	 * Disposes every helper this object owns: the phase list, both processors and both players'
	 * rule-check registries.
	 */
	@Override
	public void dispose() {
		phaseList.dispose();
		processEffects.dispose();
		processRules.dispose();
		ruleChecksHost.dispose();
		ruleChecksGuest.dispose();
	}
}

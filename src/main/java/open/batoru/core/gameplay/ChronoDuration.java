package open.batoru.core.gameplay;

import open.batoru.core.Game;

/**
 * <b>[BatƒÅru]</b> Represents the state duration of a chronological event.
 * <br><br>
 * 
 *
 */
public class ChronoDuration {
	
	private final ChronoStateHandler handler;
	/**
	 * The default of 1 ends the duration at the first matching check.
	 */
	private int         ticks                       = 1;
	
	private boolean     shouldAutoAdaptPhaseEndCheck;
	private boolean     adaptedIsPhaseEnd;
	
	/**
	 * <b>[BatƒÅru]</b> Constructor.
	 * @param handler
	 */
	public ChronoDuration(ChronoStateHandler handler) {
		this.handler = handler;
	}
	
	/**
	 * <b>[BatƒÅru]</b> Constructor.
	 * @param chronoDuration
	 */
	public ChronoDuration(ChronoDuration chronoDuration) {
		this.handler = chronoDuration.getStateHandler();
		this.ticks   = chronoDuration.getTicks();
		// Copies the remaining ticks, not the original count, and drops both phase-end adaptation
		// flags.
		this.adaptedIsPhaseEnd = false;
		this.shouldAutoAdaptPhaseEndCheck = false;
	}
	
	/**
	 * <b>[BatƒÅru]</b> Constructor.
	 * @param handler
	 */
	public ChronoDuration(ChronoStateHandler handler, boolean adaptedIsPhaseEnd) {
		this(handler);
		this.adaptedIsPhaseEnd = adaptedIsPhaseEnd;
	}
	
	/**
	 * <b>[BatƒÅru]</b> Special setter method that adds an additional 'repeat count' 
	 * parameter to the state transition handler.<br>
	 * Returns <i>this</i> for additional on-the-fly operations.
	 * <br>
	 * 
	 * @param ticks - The ticks until the end flag is triggered.
	 * @return this
	 */
	public ChronoDuration repeat(int ticks) {
		// No range check: 0 or a negative value ends the duration at the first matching check,
		// like 1.
		this.ticks = ticks;
		return this;
	}
	
	/**
	 * <b>[BatƒÅru]</b> Whether the auto adapt check should be set to the 
	 * feature.
	 *
	 * <br>
	 * @param set - Whether to set this into the auto adapt check.
	 */
	public void setShouldAutoAdaptPhaseEndCheck(boolean set) {
		this.shouldAutoAdaptPhaseEndCheck = set;
	}

	/**
	 * <b>[BatƒÅru]</b> Gets the state transition handler function.<br>
	 * <br>
	 * 
	 * @return The state change handler function.
	 */
	private ChronoStateHandler getStateHandler() {
		return this.handler;
	}
	
	public int getTicks() {
		return ticks;
	}
	
	protected boolean check(Game.GamePlayerRole roleTurnPlayer, GameConst.GamePhase currentPhase,
							boolean isPhaseEnd) {
		// adaptedIsPhaseEnd only takes effect once auto adapting is enabled; it then forces
		// isPhaseEnd to true.
		isPhaseEnd = isPhaseEnd || this.shouldAutoAdaptPhaseEndCheck && this.adaptedIsPhaseEnd;
		// Ticks drop only when the handler matches. Example: repeat(2) ends on the second match,
		// not the second check.
		return handler.check(roleTurnPlayer, currentPhase, isPhaseEnd) &&
			   --ticks <= 0;
	}
	
	//
	//===< STATIC INSTANCE ACCESS >===================================================================================
	//
	
	public static ChronoDuration turnEnd() {
		// Only turnEnd and nextTurnEnd are built with adaptedIsPhaseEnd set.
		return new ChronoDuration((roleTurnPlayer, currentPhase, isPhaseEnd) -> 
				   				   currentPhase == GameConst.GamePhase.END && isPhaseEnd, true);
	}
	
	public static ChronoDuration nextTurn(Game.GamePlayerRole rolePlayer) {
		return new ChronoDuration((roleTurnPlayer, currentPhase, isPhaseEnd) -> 
								   roleTurnPlayer == rolePlayer &&
				   				   currentPhase == GameConst.GamePhase.UP &&
				   				   !isPhaseEnd,
				   				   false);
	}
	
	public static ChronoDuration nextTurnEnd(Game.GamePlayerRole rolePlayer) {
		return new ChronoDuration((roleTurnPlayer, currentPhase, isPhaseEnd) -> 
								   roleTurnPlayer == rolePlayer &&
				   				   currentPhase == GameConst.GamePhase.END &&
				   				   isPhaseEnd,
				   				   true);
	}
	
	public static ChronoDuration nextPhase() {
		return new ChronoDuration((roleTurnPlayer, currentPhase, isPhaseEnd) -> 
								   !isPhaseEnd,
								   false);
	}
	
	public static ChronoDuration nextPhase(GameConst.GamePhase phase) {
		return new ChronoDuration((roleTurnPlayer, currentPhase, isPhaseEnd) -> 
								   currentPhase == phase &&
								   !isPhaseEnd,
								   false);
	}
	
	public static ChronoDuration nextPhase(Game.GamePlayerRole rolePlayer, GameConst.GamePhase phase) {
		return new ChronoDuration((roleTurnPlayer, currentPhase, isPhaseEnd) -> 
								   roleTurnPlayer == rolePlayer &&
								   currentPhase == phase &&
								   !isPhaseEnd,
								   false);
	}
	
	public static ChronoDuration nextPhaseEnd() {
		return new ChronoDuration((roleTurnPlayer, currentPhase, isPhaseEnd) -> 
									isPhaseEnd,
									false);
	}
	
	public static ChronoDuration nextPhaseEnd(GameConst.GamePhase phase) {
		return new ChronoDuration((roleTurnPlayer, currentPhase, isPhaseEnd) -> 
								   currentPhase == phase &&
								   isPhaseEnd,
								   false);
	}
	
	public static ChronoDuration nextPhaseEnd(Game.GamePlayerRole rolePlayer, GameConst.GamePhase phase) {
		return new ChronoDuration((roleTurnPlayer, currentPhase, isPhaseEnd) -> 
								   roleTurnPlayer == rolePlayer &&
								   currentPhase == phase &&
								   isPhaseEnd,
								   false);
	}
	
	/**
	 * A null duration stands for permanent, so callers must check for null before calling check.
	 */
	public static ChronoDuration permanent() {
		return null;
	}
	
	@FunctionalInterface
	public interface ChronoStateHandler {
		boolean check(Game.GamePlayerRole roleTurnPlayer, GameConst.GamePhase currentPhase, boolean isPhaseEnd);
	}
}

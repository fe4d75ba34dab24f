package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.ChronoRecordScheduler;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityEffectNoSource;
import open.batoru.data.ability.DelayedAbility;
import open.batoru.data.ability.events.EventActivateDelayed;
import open.batoru.data.ability.events.GameEventTrigger;

/**
 * This convenience {@link GameAction} implementation stores the necessary data of a delayed effect
 * and executes it after the timer has elapsed or the event trigger fired.<br><br>
 * 
 * The {@link ActionCallDelayedEffect} execution will always return <b>true</b>.
 */
public class ActionCallDelayedEffect extends GameAction<Boolean> {
	/**
	 * Each constructor sets exactly one of record or eventTrigger. Dispatch picks its path from
	 * which one is non-null.
	 */
	private final CardIndex cardIndex;
	private final Ability sourceCallerAbility;
	private ChronoRecordScheduler.ChronoRecord record;
	private GameEventTrigger eventTrigger;
	private final AbilityEffectNoSource effect;
	
	/**
	 * Initializes the {@link ActionCallDelayedEffect} instance necessary data. This is for
	 * chrono effects.
	 * 
	 * @param cardIndex the {@link CardIndex} that is affected by the chrono effect
	 * @param sourceCallerAbility the {@link Ability} instance which executes this action
	 * @param record the {@link ChronoRecordScheduler.ChronoRecord} instance which will keep the time data
	 * @param effect the actual {@link AbilityEffectNoSource} intended to be executed
	 */
	public ActionCallDelayedEffect(CardIndex cardIndex, Ability sourceCallerAbility, 
			ChronoRecordScheduler.ChronoRecord record, AbilityEffectNoSource effect) {
		this.cardIndex = cardIndex;
		this.sourceCallerAbility = sourceCallerAbility;
		this.record = record;
		this.effect = effect;
	}
	
	/**
	 * Initializes the {@link ActionCallDelayedEffect} instance necessary data. This is for
	 * event triggered effects.
	 * 
	 * @param cardIndex the {@link CardIndex} that is affected by the chrono effect
	 * @param sourceCallerAbility the {@link Ability} instance which executes this action
	 * @param eventTrigger the {@link GameEventTrigger} instance which will keep the event trigger data
	 * @param effect the actual {@link AbilityEffectNoSource} intended to be executed
	 */
	public ActionCallDelayedEffect(CardIndex cardIndex, Ability sourceCallerAbility, 
			GameEventTrigger eventTrigger, AbilityEffectNoSource effect) {
		this.cardIndex = cardIndex;
		this.sourceCallerAbility = sourceCallerAbility;
		this.eventTrigger = eventTrigger;
		this.effect = effect;
	}
	
	@Override
	protected void dispatch() {
		// The delayed ability is added to the affected card's current owner's abilities before any
		// scheduling. This happens even when neither record nor trigger is set.
		DelayedAbility ability = new DelayedAbility(effect);
		ability.setSourceCardId(sourceCallerAbility.getSourceCardId());
		ability.setSourceAttachAbility(sourceCallerAbility);
		ability.setSourceAttachPlayerRole(cardIndex.getCurrentOwnerSafe());
		ability.onAbilityInit();
		Game.getCurrentGame().getPlayerGameData(cardIndex.getCurrentOwnerSafe()).addPlayerAbility(ability);

		if (this.record != null) {
			this.record.getChronoDuration().setShouldAutoAdaptPhaseEndCheck(true);
			// The owner comes from getSourceAbility(), not sourceCallerAbility, so a source
			// ability must be set before dispatch.
			this.record.assignOwner(getSourceAbility().getAbilityOwner());
			this.record.setOnChronoRecordExpired(() -> {
				// A record disabled before expiry fires nothing.
				if (this.record.isDisabled()) return;
				Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(
						new EventActivateDelayed(ability));
				// Only the chrono path forces the current phase to call its next effects. The
				// event-trigger path does not.
				Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().setShouldForceCallNextEffects(true);
			});
			Game.getCurrentGame().getChronoScheduler().addChronoRecord(this.record);
			
		} else if (eventTrigger != null) { //Add as a non-chrono trigger
			// A permanent duration means this record is not ended by time. It is linked to the
			// trigger instead.
			ChronoRecordScheduler.ChronoRecord record = new ChronoRecordScheduler.ChronoRecord(ChronoDuration.permanent());
			record.assignOwner(getSourceAbility().getAbilityOwner());
			record.setOnChronoRecordExpired(() -> {
				if (record.isDisabled()) return;
				Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(
						new EventActivateDelayed(ability));
			});
			eventTrigger.setLinkedRecord(record);
			Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
		}
		// The result is always true, whichever path ran.
		getDataTable().add(true);
		setAsCompleted();
	}
}

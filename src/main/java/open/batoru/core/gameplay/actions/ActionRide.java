/*
 * Puts a SIGNI into drive and marks the owner's top LRIG as in drive too. The first time a card is
 * driven, it runs drive abilities, plays a red tracer from the LRIG zone to the card, and
 * schedules a protected record. That record expires at turn end, stops the tracer and clears the
 * flag. Once no own SIGNI remains in drive, the current top LRIG's flag is cleared as well.
 */
package open.batoru.core.gameplay.actions;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.ChronoRecordScheduler;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.events.EventDrive;
import open.batoru.game.animations.AnimationZoneTracer;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

public class ActionRide extends GameAction<CardIndex>
{
	private final CardIndex cardIndex;
	
	public ActionRide(CardIndex cardIndex)
	{
		this.cardIndex = cardIndex;
	}
	
	@Override
	protected void dispatch()
	{
		if (cardIndex == null || cardIndex.getIndexedInstance() == null)
		{
			setAsCompleted();
			return;
		}
		
		// The LRIG is read before any change, and the card is recorded as the result even when it
		// is already in drive.
		CardIndex cardIndexLRIG = UI.getTabGame().getFieldScene().getGameField()
				.getPlayerFieldByRole(cardIndex.getCurrentOwnerSafe()).getLRIGZone().getTopCard().getCardIndex();
		getDataTable().add(cardIndex);

		// An already-driven card skips abilities, tracer and record, so no second expiry is
		// scheduled for it.
		if (!cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.IN_DRIVE))
		{
			cardIndex.getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.IN_DRIVE);
			
			Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(new EventDrive(cardIndex));
			if (isLastAtOnce())
				Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
			
			AnimationZoneTracer aniTracer = new AnimationZoneTracer(cardIndexLRIG.getZoneByLocation(), cardIndex, 
					Color.RED, "tracer_ride");
			aniTracer.play();
			
			ChronoRecordScheduler.ChronoRecord record = new ChronoRecordScheduler.ChronoRecord(cardIndex, ChronoDuration.turnEnd());
			record.setAlias("ride");
			record.setIsProtected(true);
			record.setOnChronoRecordExpired(() ->
			{
				FX.run(aniTracer::stop);
				cardIndex.getIndexedInstance().getCardStateFlags().removeValue(GameConst.CardStateFlag.IN_DRIVE);
								
				// The count is taken after this card's flag is removed, so 0 means no other own
				// SIGNI is still driving.
				if (new TargetFilter(TargetFilter.TargetHint.GENERIC, null, null, cardIndex.getCurrentOwnerSafe()).own()
						.SIGNI().drive().getValidTargetsCount(true) == 0)
				{
					// The LRIG is read again at expiry, because the top card may differ from the
					// one flagged at ride time.
					CardIndex cardIndexCurrentLRIG = UI.getTabGame().getFieldScene().getGameField()
							.getPlayerFieldByRole(cardIndex.getCurrentOwnerSafe()).getLRIGZone().getTopCard().getCardIndex();
					cardIndexCurrentLRIG.getIndexedInstance().getCardStateFlags()
							.removeValue(GameConst.CardStateFlag.IN_DRIVE);
				}
			});
			Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
		}
		
		// The LRIG is flagged on every dispatch, including rides of a card already in drive.
		if (!cardIndexLRIG.getIndexedInstance().isState(GameConst.CardStateFlag.IN_DRIVE))
			cardIndexLRIG.getIndexedInstance().getCardStateFlags()
					.addValue(GameConst.CardStateFlag.IN_DRIVE);
		
		setAsCompleted();
	}
}

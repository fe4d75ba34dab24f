/*
 * Moves one card into its owner's reveal zone and records the revealed card as the action's
 * result. When the card or its identity is not yet known, dispatch requests data; onDataReceived
 * then fills in the identity, either for the given card or for the card found at zonePosition.
 * After data has arrived, a card still missing records null. Unless silent, reveal abilities are
 * processed. The last action of an at-once batch adds a 300 wait after its move, so the action
 * completes only after that pause.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.events.EventReveal;
import open.batoru.game.Zone;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.AnimationWait;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.events.LogEventMove;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionReveal extends GameAction<CardIndex>
{
	private CardIndex cardIndex;
	/**
	 * Used only when no card is given; onDataReceived uses it to pick which card of the packet's
	 * zone to reveal.
	 */
	private Zone.ZonePosition zonePosition = Zone.ZonePosition.TOP;
	/**
	 * Silent reveals still log and animate but trigger no reveal abilities.
	 */
	private final boolean isSilent;

	public ActionReveal(CardIndex cardIndex, boolean isSilent)
	{
		this.cardIndex = cardIndex;
		this.isSilent = isSilent;
	}
	public ActionReveal(Zone.ZonePosition zonePosition, boolean isSilent)
	{
		this.zonePosition = zonePosition;
		this.isSilent = isSilent;
	}
	
	@Override
	protected void dispatch()
	{
		if (cardIndex == null || cardIndex.getIndexedInstance() == null)
		{
			// First pass asks for the card's data; a pass after the data has arrived with no
			// indexed card records null and completes.
			if (!isDataReceived())
				requestData();
			else
			{
				getDataTable().add(null);
				setAsCompleted();	
			}
			return;
		}

		getDataTable().add(cardIndex);
		if (cardIndex.getLocation() == GameConst.CardLocation.LIFE_CLOTH)
		{
			// remove from life cloth logger
			UI.getTabGame().getFieldSceneOverlay().getGameLog().getLifeClothTracker(cardIndex.getCurrentOwnerSafe())
					.moveNext(cardIndex.getImageSet(), false, getLogEvent());
		}


		EventReveal eventReveal = new EventReveal(cardIndex, getSourceCardIndex(), getSourceAbility());
		eventReveal.setAtOnce(this);
		setLogEvent(new LogEventMove(eventReveal, GameConst.CardLocation.REVEALED, TargetFilter.TargetHint.REVEAL));
		if (!isSilent)
			Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(eventReveal);
				
		// Two tracked animations (move plus wait) only for the last action of the batch; all
		// others track the move alone.
		AnimationTracker tracker = new AnimationTracker(isLastAtOnce() ? 2 : 1);
		tracker.setOnTrackerAllFinished(this::setAsCompleted);
		AnimationCardMove aniMove = new AnimationCardMove(cardIndex.getSourceCard3D(), UI.getTabGame().getFieldScene().getGameField()
				.getPlayerFieldByRole(cardIndex.getCurrentOwnerSafe()).getRevealZone());
		aniMove.setAnimationTracker(tracker);
		if (isLastAtOnce())
		{
			TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);
			seqAni.getAnimationList().add(aniMove);
			
			AnimationWait aniWait = new AnimationWait(300);
			aniWait.setAnimationTracker(tracker);
			seqAni.getAnimationList().add(aniWait);
			
			seqAni.play();
		}
		else 
			aniMove.play();
	}

	@Override
	protected void onDataReceived(PacketParser pp)
	{
		// Data argument 1 carries the card: a known card gets its identity assigned in place,
		// otherwise the card is looked up by zonePosition and kept only if found.
		if (cardIndex != null)
			CardIndex.assignCardFromShortPacketData(pp.getDataArgument(1), cardIndex.getSourceCard3D());
		else
			CardIndex.getCardFromPacketData(pp.getDataArgument(1), zonePosition)
					.ifPresent(card3D -> cardIndex = card3D.getCardIndex());
	}
}

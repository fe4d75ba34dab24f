/*
 * Builds a placement request from received packet data: the card (argument 1), the SIGNI zone
 * position id (argument 2) and any rise picks (arguments 3 onward). It then dispatches
 * ActionPutOnFieldSIGNI as a child with no enter flags.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.DataTable;
import open.batoru.networking.PacketParser;

/**
 * Wrapper for {@link ActionPutOnFieldSIGNI}.
 */
public class ActionPutOnFieldSIGNIPre extends GameAction<CardIndex> {
	
	private CardIndex cardIndex;
	private GameConst.CardLocation newLocation;
	private DataTable<CardIndex> dataRisePickedCards;
	
	public ActionPutOnFieldSIGNIPre(PacketParser pp) {
		setReceivedPacketData(pp);
	}
	
	@Override
	protected void dispatch() {
		// Data is requested once; if it arrives without a usable card, the action completes with
		// no effect.
		if(cardIndex == null || cardIndex.getIndexedInstance() == null) {
			if(!isDataReceived()) {
				requestData();
			}else {
				setAsCompleted();
			}
			return;
		}
			
		
		/* Pass onto ActionPutOnFieldSIGNI for processing */
		GameAction<CardIndex> action;
		
		// Rise picks are forwarded only for cards with a use condition.
		if(cardIndex.getIndexedInstance().getUseCondition() == null) {
			action = new ActionPutOnFieldSIGNI(cardIndex, newLocation, 0);
			
		}else {
			/* USE CONDITION REQUIREMENT CHECK + RISE */
			action = new ActionPutOnFieldSIGNI(cardIndex, dataRisePickedCards, newLocation, 0);
		}

		action.dispatchAsChild(this);
	}

	@Override
	protected void onDataReceived(PacketParser pp) {
		CardIndex.getCardFromPacketData(pp.getDataArgument(1))
				.ifPresent(card3D -> cardIndex = card3D.getCardIndex());
		
		// Integer.parseInt throws when argument 2 is not numeric.
		newLocation = GameConst.SIGNIZonePosition.getSIGNIPositionById
				(Integer.parseInt(pp.getDataArgument(2))).location;
		
		// Picks that cannot be resolved are skipped.
		if(pp.getDataArgsNum() > 3) {
			/* Has cards for Rise */
			dataRisePickedCards = new DataTable<>();
			
			for(int i = 3; i < pp.getDataArgsNum(); i++) {
				CardIndex.getCardFromPacketData(pp.getDataArgument(i))
						.ifPresent(card3D -> dataRisePickedCards.add(card3D.getCardIndex()));
			}
		}
	}
}

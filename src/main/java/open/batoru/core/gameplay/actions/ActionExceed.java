/*
 * Moves a set of cards to their current owners' LRIG trash as an exceed. The cards come from the
 * constructor or from a requested packet. Each card index is recorded in the data table and in the
 * source cost, if one exists. For each card an exceed event and a move event are processed as part
 * of one at-once group, then waiting effects are resolved. Completion waits for every move
 * animation through a shared tracker.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.events.EventExceed;
import open.batoru.data.ability.events.EventMove;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.events.LogEventMove;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionExceed extends GameAction<CardIndex> {
	private Card3D[] listCards;

	/**
	 * Card indexes are resolved to their 3D cards here, at construction.
	 */
	public ActionExceed(CardIndex[] listCardIndexes) {
		listCards = new Card3D[listCardIndexes.length];
		for(int i = 0; i < listCardIndexes.length; i++) {
			listCards[i] = listCardIndexes[i].getSourceCard3D();
		}
	}

	public ActionExceed() {
		//Blank
	}

	@Override
	protected void dispatch() {
		if((listCards == null) || (listCards[0] == null)) {
			if(!isDataReceived()) {
				requestData();
			}
			else {
				// A null entry marks that nothing was exceeded once the packet gave no cards.
				getDataTable().add(null);
				setAsCompleted();
			}
			return;
		}

		// One tracked animation per card; the action completes after the last one ends.
		AnimationTracker tracker = new AnimationTracker(listCards.length);
		tracker.setOnTrackerAllFinished(this::setAsCompleted);
		TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);

		for(Card3D card3D : listCards) {
			getDataTable().add(card3D.getCardIndex());

			if(getSourceCost() != null) {
				getSourceCost().addPaidCardIndexData(card3D.getCardIndex());
			}

			AnimationCardMove aniMove = new AnimationCardMove(card3D, UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Card3D.getCurrentOwner(card3D)).getTrashZone(Deck.DeckType.LRIG));
			aniMove.setAnimationTracker(tracker);
			seqAni.getAnimationList().add(aniMove);
		}

		if(getDataTable().get() != null) {
			for(int i = 0; i < getDataTable().size(); i++) {
				// With n recorded cards, card i's two events are marked setAtOnce(i, n), so they
				// are processed together with the other cards' events.
				EventExceed eventExceed = new EventExceed(getDataTable().get(i), getSourceCardIndex(), getSourceAbility(), getSourceCost());
				eventExceed.setAtOnce(i, getDataTable().size());
				EventMove eventMove = new EventMove(getDataTable().get(i), getSourceCardIndex(), getSourceAbility(), getSourceCost(), GameConst.CardLocation.TRASH_LRIG);
				eventMove.setAtOnce(i, getDataTable().size());
				setLogEvent(new LogEventMove(eventMove, AbilityConst.ActionHint.EXCEED));
				Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventExceed, eventMove);
			}
			// Waiting effects are resolved once, after all cards' events have been queued.
			Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
		}
		else {
			getDataTable().add(null);
		}

		// The animations start only after every event has been processed.
		seqAni.play();
	}

	@Override
	protected void onDataReceived(PacketParser pp) {
		// On "0" listCards stays null, so the next dispatch adds a null entry and completes.
		if(pp.getDataArgument(1).equals(String.valueOf(0))) {
			return;
		}
		// One card per argument after the first; `Optional.get` throws NoSuchElementException if a
		// card cannot be found.
		listCards = new Card3D[pp.getDataArgsNum()-1];

		for(int i = 1; i < pp.getDataArgsNum(); i++) {
			listCards[i-1] = CardIndex.getCardFromPacketData(pp.getDataArgument(i)).get();
		}
	}
}

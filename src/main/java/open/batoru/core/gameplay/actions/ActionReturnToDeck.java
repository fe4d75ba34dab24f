/*
 * Moves one card back into its owner's main deck or LRIG deck, choosing the deck from the kind of
 * card, and places it at the top or bottom. The card is either given directly or taken from the
 * top of a player's zone when the action dispatches. dispatch first checks rule blocks and
 * override hooks, then runs move-triggered abilities and plays a tracked move animation. That
 * animation is preceded by a reveal step for small, public batches, and the action is marked
 * complete only when every tracked animation has finished. isMovementBlocked is static, so a
 * caller can run the same block checks on any card without creating an action.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.TransientCardGameAction;
import open.batoru.core.gameplay.control.ControlTemporaryCardRules;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.EventMove;
import open.batoru.game.FieldData;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.events.LogEventMove;
import open.batoru.ui.UI;

public class ActionReturnToDeck extends TransientCardGameAction
{
	/**
	 * Requested end of the deck; it only changes the animation for the main deck, because a LRIG
	 * deck card is always animated onto the top.
	 */
	private final Deck.DeckPosition position;
	private Game.GamePlayerRole rolePlayer;
	private GameConst.CardLocation location;

	public ActionReturnToDeck(CardIndex cardIndex, Deck.DeckPosition position)
	{
		super(cardIndex);
		this.position = position;
	}
	/**
	 * Zone-based form: no card is fixed here, so dispatch takes the top card of this player's
	 * zone.
	 */
	public ActionReturnToDeck(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location, Deck.DeckPosition position)
	{
		this.rolePlayer = rolePlayer;
		this.location = location;
		this.position = position;
	}

	@Override
	protected void dispatch()
	{
		// A card index is resolved only once; if the zone form finds no player, no location or an
		// empty zone, a null result is recorded and the action ends with nothing moved.
		if (getCardIndex() == null)
		{
			Card3D card3D = rolePlayer != null && location != null 
					? FieldData.getZoneByLocation(rolePlayer, location).getTopCard() 
					: null;
			
			if (card3D == null)
			{
				getDataTable().add(null);
				setAsCompleted();
				return;
			}
			setCardIndex(card3D.getCardIndex());
		}
		
		// A blocked move still records a null result, so callers can tell a refused move from a
		// completed one.
		if (isMovementBlocked(getCardIndex(), getSourceCardIndex(), getSourceAbility(), getSourceCost()))
		{			
			getDataTable().add(null);
			setAsCompleted();
			return;
		}
		
		// Main deck cards go to DECK_MAIN and every other card goes to DECK_LRIG;
		// isMovementBlocked repeats this same choice.
		GameConst.CardLocation sendLocation =  Card3D.isMainDeckCard(getCardIndex().getSourceCard3D()) 
				? GameConst.CardLocation.DECK_MAIN : GameConst.CardLocation.DECK_LRIG;
		
		EventMove eventMove = new EventMove(getCardIndex(), getSourceCardIndex(), getSourceAbility(), getSourceCost(), sendLocation);
		eventMove.setAtOnce(this);
		setLogEvent(new LogEventMove(eventMove, position == Deck.DeckPosition.TOP ? AbilityConst.ActionHint.TOP : AbilityConst.ActionHint.BOTTOM));
		
		// If an override action or a temporary leave-field rule takes over the move, dispatch
		// returns at once without animating and without calling setAsCompleted itself.
		if (applyActiveOverrideActions(getCardIndex().getCurrentOwnerSafe(), eventMove) 
				|| ControlTemporaryCardRules.applyLocationOverrideOnLeaveField(getCardIndex(), this))
				return;

		// A card leaving the life cloth is advanced out of that owner's life cloth tracker in the
		// game log.
		if (getCardIndex().getLocation() == GameConst.CardLocation.LIFE_CLOTH)
		{
			// remove from life cloth logger
			UI.getTabGame().getFieldSceneOverlay().getGameLog().getLifeClothTracker(getCardIndex().getCurrentOwnerSafe())
					.moveNext(getCardIndex().getImageSet(), false, getLogEvent());
		}
		
		addCardIndexData();
		// Move-triggered abilities are queued, and the waiting effects are resolved only when the
		// last action of the at-once batch dispatches.
		Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventMove);
		if (isLastAtOnce())
			Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
						
		if (!CardIndex.isOwnCard(getCardIndex()) && getCardIndex().getIndexedInstance() != null)
			UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(getCardIndex());
		
		// The tracker counts two animations (reveal, then move) only when at most 5 cards move at
		// once and the indexed card is in a public zone that is neither on the field nor REVEALED.
		// For example, 6 cards moved from a public zone count as 1, so they are not revealed
		// first.
		AnimationTracker tracker = new AnimationTracker(getTotalNumAtOnce() <= 5 && getCardIndex().getIndexedInstance() != null
				&& !GameConst.CardLocation.isOnField(getCardIndex().getLocation())
				&& getCardIndex().getLocation() != GameConst.CardLocation.REVEALED
				&& GameConst.CardLocation.isPublic(getCardIndex().getLocation()) ? 2 : 1);
		tracker.setOnTrackerAllFinished(this::setAsCompleted);
		TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);
		if (tracker.getMaxCount() > 1) /* only reveal if less than or equal to 5 cards have been moved */
		{
			AnimationCardMove aniReveal = new AnimationCardMove(getCardIndex().getSourceCard3D(), 
					UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getCardIndex().getCurrentOwnerSafe()).getRevealZone());
			aniReveal.setAnimationTracker(tracker);
			seqAni.getAnimationList().add(aniReveal);	
		}
		
		// The destination zone belongs to the card's original owner when it has an indexed
		// instance, and to its current 3D owner otherwise. Bottom placement is used only for a
		// non-TOP position into DECK_MAIN.
		AnimationCardMove aniMove = new AnimationCardMove(getCardIndex().getSourceCard3D(), 
				FieldData.getZoneByLocation(getCardIndex().getIndexedInstance() != null ? CardIndex.getOriginalOwner(getCardIndex().getId()) 
						: Card3D.getCurrentOwner(getCardIndex().getSourceCard3D()), sendLocation), 
				position != Deck.DeckPosition.TOP && sendLocation == GameConst.CardLocation.DECK_MAIN 
				? Zone.ZonePosition.BOTTOM : Zone.ZonePosition.TOP);
		// The 300 delay holds the move until after the reveal animation in the same sequence.
		if (tracker.getMaxCount() > 1)
			aniMove.setDelay(300);
		aniMove.setAnimationTracker(tracker);
		seqAni.getAnimationList().add(aniMove);
		seqAni.play();
	}
	
	/**
	 * Returns true when the player rule CAN_CARD_BE_MOVED blocks a move from the card's current
	 * location to its deck. It also returns true when the card's own CAN_BE_MOVED rule blocks, or
	 * when its CAN_BE_AFFECTED rule blocks and there is a source ability. Card-level rules are
	 * skipped when the card has no indexed instance.
	 */
	public static boolean isMovementBlocked(CardIndex cardIndex, CardIndex sourceCardIndex, Ability sourceAbility, AbilityCost sourceCost)
	{
		GameConst.CardLocation sendLocation =  Card3D.isMainDeckCard(cardIndex.getSourceCard3D()) 
				? GameConst.CardLocation.DECK_MAIN : GameConst.CardLocation.DECK_LRIG;
		
		Game.GamePlayerRole rolePlayer = cardIndex.getCurrentOwnerSafe();
		if (Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer)
				.getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_CARD_BE_MOVED)
				.check(rolePlayer, sourceCardIndex, sourceAbility, new Object[] {cardIndex.getLocation(), sendLocation}) == RuleCheck.RuleCheckState.BLOCK)
			return true;
		
		return cardIndex.getIndexedInstance() != null && (cardIndex.getIndexedInstance().getRCRegistry()
				.getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED)
				.check(cardIndex, sourceCardIndex, sourceAbility, sourceCost, sendLocation) == RuleCheck.RuleCheckState.BLOCK 
				|| sourceAbility != null && cardIndex.getIndexedInstance().getRCRegistry()
						.getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED)
						.check(cardIndex, sourceCardIndex, sourceAbility, sourceCost) == RuleCheck.RuleCheckState.BLOCK);
	}
}

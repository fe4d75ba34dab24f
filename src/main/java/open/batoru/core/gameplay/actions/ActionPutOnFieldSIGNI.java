/*
 * Places one card onto a SIGNI zone of its current owner, optionally rising it onto cards picked
 * to meet its use condition. dispatch checks, in turn, the target location, the card index (asking
 * for data over the network when it is missing), the playability result, the rise requirements and
 * zone occupancy. Any failure shows a red alert and calls abortAction. On success it fires rise
 * and move events, collects the cards that will sit under the new card, and plays move animations
 * counted by one AnimationTracker. When all of them finish, the tracker callback applies the enter
 * flags, fires enter and place events, queues any zone placement cost, and completes the action.
 */
package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.TransientCardGameAction;
import open.batoru.core.gameplay.control.UtilCardPlayableControl;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.RuleCheckCanPlaceSIGNIOnZone;
import open.batoru.data.CardConst;
import open.batoru.data.DataTable;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.EnterAbility;
import open.batoru.data.ability.UseCondition;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.EventAttack;
import open.batoru.data.ability.events.EventEnter;
import open.batoru.data.ability.events.EventMove;
import open.batoru.data.ability.events.EventPlace;
import open.batoru.data.ability.events.EventRise;
import open.batoru.game.FieldData;
import open.batoru.game.FieldStackZone;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.AnimationCardRotate;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.OverlayAlertMessage;
import open.batoru.game.overlay.log.events.LogEventMove;
import open.batoru.networking.PacketParser;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * Moves cards onto SIGNI zones, with options.
 */
public class ActionPutOnFieldSIGNI extends TransientCardGameAction {
	
	/**
	 * Target location; dispatch only proceeds when GameConst.CardLocation.isSIGNI accepts it.
	 */
	private final GameConst.CardLocation newLocation;
	
	/**
	 * Additional Enter flags.
	 */
	private final int flagsEnter;
	
	/**
	 * List of cards picked which will be risen.
	 */
	private final DataTable<CardIndex> dataRisePickedCards;
	
	/**
	 * List of cards to be moved under rised cards.
	 */
	private List<CardIndex> listRiseRelocatedCards;
	
	/**
	 * Plain placement with no rise picks, delegating with a null pick table.
	 */
	public ActionPutOnFieldSIGNI(CardIndex cardIndex, GameConst.CardLocation newLocation, int flagsEnter) {
		this(cardIndex, null, newLocation, flagsEnter);
	}
	
	
	public ActionPutOnFieldSIGNI(CardIndex cardIndex, DataTable<CardIndex> dataRisePickedCards, 
			GameConst.CardLocation newLocation, int flagsEnter) {
		super(cardIndex);
		// An empty pick table is stored as null, so every later rise branch only tests for null;
		// for a card with a use condition this makes the pick-count check fail.
		this.dataRisePickedCards = dataRisePickedCards == null || dataRisePickedCards.isEmpty() ? 
				null : dataRisePickedCards;
		this.newLocation = newLocation;
		this.flagsEnter = flagsEnter;
	}
	
	@Override
	protected void dispatch() {
		// abortAction reads getCardIndex(), so it is only called when a card exists; with no card
		// the action just completes.
		if(newLocation == null || !GameConst.CardLocation.isSIGNI(newLocation)) {
			if(getCardIndex() != null) {
				abortAction(); // Invalid location for SIGNI
			}else {
				setAsCompleted(); // No card, do nothing
			}
			return;
		}
		
		
		/* Try to find the matching card referenced to dispatch the action */
		if(getCardIndex() == null) {
			// First pass with no card asks for data; onDataReceived fills the index. If data
			// already arrived and the index is still null, the action completes with no effect.
			if(!isDataReceived()) {
				requestData();
			}else {
				setAsCompleted();
			}
			return;
		}
		
		// The cast relies on the isSIGNI check above; the zone comes from the field of the card's
		// current owner.
		ZoneSIGNI zoneSIGNI = 
				(ZoneSIGNI)FieldData.getZoneByLocation(getCardIndex().getIndexedInstance().getCurrentOwner(), 
						newLocation);
		
		// Abort when the zone is missing or hidden, or when the card has no primary SIGNI class.
		if(zoneSIGNI == null || !zoneSIGNI.getNode().isVisible() ||
				getCardIndex().getIndexedInstance().getSIGNIClass().getPrimaryValue() == null) {
			abortAction(); // Card index mismatch or no SIGNI Zones available
			return;
		}
		
		Game.GamePlayerRole rolePlayer = getCardIndex().getIndexedInstance().getCurrentOwner();
		
		// The last argument tells the playability check whether the IGNORE_RISE enter flag is set.
		UtilCardPlayableControl.PlayableResult resultPlayable = 
				UtilCardPlayableControl.isPlayable(rolePlayer, getCardIndex(), getSourceAbility(), 
						newLocation, (flagsEnter & AbilityConst.Enter.IGNORE_RISE) != 0);
		
		// Each failing playability result below maps to its own alert text. Every alert uses red
		// and the value 600, then aborts.
		if(resultPlayable == UtilCardPlayableControl.PlayableResult.NOT_ALLOWED) {
			OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_ALLOWED"), Color.RED, 
					600);
			abortAction();
			return;
		}
		
		if(resultPlayable == UtilCardPlayableControl.PlayableResult.LRIG_TYPE_MISMATCH) {
			OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_LRIG"), Color.RED, 
					600);
			abortAction();
			return;
		}
		
		if(resultPlayable == UtilCardPlayableControl.PlayableResult.LRIG_EXCEED_LEVEL) {
			OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_LEVEL"), Color.RED, 
					600);
			abortAction();
			return;
		}
		
		if(resultPlayable == UtilCardPlayableControl.PlayableResult.ZONE_NO_AVAILABLE) {
			OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_ZONE"), Color.RED, 
					600);
			abortAction();
			return;
		}
		
		if(resultPlayable == UtilCardPlayableControl.PlayableResult.LRIG_EXCEED_LIMIT) {
			OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_LIMIT"), Color.RED, 
					600);
			abortAction();
			return;
		}
		
		// A non-null use condition, without IGNORE_RISE and on a card that is not RESONA, sends
		// the card through the rise checks. Otherwise only the occupancy check below applies.
		UseCondition useCondition = getCardIndex().getIndexedInstance().getUseCondition();
		
		/* Rise check if needed */
		if(useCondition != null && (flagsEnter & AbilityConst.Enter.IGNORE_RISE) == 0 && 
				getCardIndex().getCardReference().getType() != CardConst.CardType.RESONA) {
			// Rise fails on USE_CONDITION_FAIL or on too few picks; for example, a condition
			// needing 2 picks with only 1 picked card aborts with the rise alert.
			if(resultPlayable == UtilCardPlayableControl.PlayableResult.USE_CONDITION_FAIL || 
					dataRisePickedCards == null || 
					dataRisePickedCards.size() < useCondition.getTotalRequiredPicks()) {
				OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_RISE"), Color.RED, 
						600);
				abortAction();
				return;
			}
			
			/* Check if existing SIGNI zone exist */
			for(int i = 0; i < useCondition.getTotalRequirements(); i++) {
				UseCondition.UseRequirement requirement = useCondition.getRequirement(i);
				
				if(requirement.filter().getHintLocationsData().contains(GameConst.CardLocation.SIGNI_CENTER)) {
					if(!FieldZone.isOccupied(zoneSIGNI) || 
							!RuleCheckCanPlaceSIGNIOnZone.matchesResult(
									(RuleCheckCanPlaceSIGNIOnZone)Game.getCurrentGame()
									.getGameRules()
									.getPlayerRuleChecks(rolePlayer)
									.getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType
											.CAN_PLACE_SIGNI_ON_ZONE), 
									getSourceCardIndex() == null ? rolePlayer : 
											getSourceCardIndex().getCurrentOwnerSafe(), 
									getCardIndex(), 
									getSourceAbility(), 
									GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(newLocation))) {
						OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_RISE_ZONE"), Color.RED, 
								600);
						abortAction();
						return;
					}
					
				}else if(i == 0 && isZoneOccupied(rolePlayer, zoneSIGNI)) {
					OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_PLACE"), Color.RED, 
							600);
					abortAction();
					return;
				}
			}
			
		}else if(isZoneOccupied(rolePlayer, zoneSIGNI)) {
			OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_PLACE"), Color.RED, 
					600);
			abortAction();
			return;
		}
		
		/* Must perform everything before the zone is removed from UpdateLock */
		if(dataRisePickedCards != null) {
			// The list exists whenever picks exist, which the tracker size below depends on. The
			// zone stays update-locked until the tracker callback releases it.
			listRiseRelocatedCards = new ArrayList<>();
			zoneSIGNI.setZoneUpdateLock(true);
			
			for(int i = 0; i < dataRisePickedCards.size(); i++) {
				CardIndex cardIndexPicked = dataRisePickedCards.get(i);
				Zone zone = cardIndexPicked.getZoneByLocation();
				
				/* Rise event and interruption procedure */
				EventRise eventRise = 
						new EventRise(cardIndexPicked, getCardIndex());
				eventRise.setAtOnce(i, dataRisePickedCards.size());
				Game.getCurrentGame().getGameRules().getEffectProcessor()
					.processAbilitiesAndWait(eventRise);
				
				// A pick still on a SIGNI zone after its rise event has that zone scanned from the
				// highest index down. ZONE-category cards are left in place, ATTACHED cards are
				// flagged KILL_ME, and the rest are queued for relocation unless they already lie
				// in the target zone.
				if(GameConst.CardLocation.isSIGNI(cardIndexPicked.getLocation())) {
					for(int ii = zone.getTotalCards() - 1; ii >= 0; ii--) {
						CardIndex cardIndexUnder = zone.getZoneCardList().get(ii).getCardIndex();
						GameConst.CardUnderCategory underCategory = 
								cardIndexUnder.getUnderType().underCategory;

						if(underCategory == GameConst.CardUnderCategory.ZONE) {
							continue;
						}
						
						if(underCategory == GameConst.CardUnderCategory.ATTACHED) {
							cardIndexUnder.getIndexedInstance().getCardStateFlags()
								.addValue(GameConst.CardStateFlag.KILL_ME);
						
						}else if(zone != zoneSIGNI) {
							listRiseRelocatedCards.add(cardIndexUnder);
						}
					}
					
				}else {
					// A pick that is no longer on a SIGNI zone is itself relocated under the new
					// card.
					listRiseRelocatedCards.add(cardIndexPicked);
				}
			}
		}
		
		/* Add card data as field SIGNI data, but delay "show on sight" to after rising 
		 * animations (if any) and move event */
		addCardIndexData();
		
		// The move event is processed before any animation starts. setAtOnce(this) ties the event
		// to this action's at-once group, and the log entry is marked as a field move.
		EventMove eventMove = new EventMove(getCardIndex(), getSourceCardIndex(), getSourceAbility(), getSourceCost(), newLocation);
		eventMove.setAtOnce(this);
		setLogEvent(new LogEventMove(eventMove, AbilityConst.ActionHint.FIELD));
		Game.getCurrentGame().getGameRules().getEffectProcessor()
			.processAbilitiesAndWait(eventMove);
		
		// One count for the main move plus one per relocated card; for example, 2 relocated cards
		// give 3. A rotate-up animation added below raises the count by one more.
		AnimationTracker tracker = new AnimationTracker(1 +
				(dataRisePickedCards == null ? 0 : listRiseRelocatedCards.size()));
		
		// Runs only after every tracked animation has finished, so all state changes below follow
		// the visual moves.
		tracker.setOnTrackerAllFinished(() -> {
			/* Show on sight if needed, otherwise just spawn and set animation not visible */
			if(getNumAtOnce() > 1) {
				if(!isLastAtOnce()) {
					getCardIndex().getIndexedInstance().getCardStateFlags()
							.addValue(GameConst.CardStateFlag.ENTERED_FIELD_ATONCE);
					
				}else {
					/* Unset previous "hidden" cards */
					@SuppressWarnings("unchecked")
					GameAction<CardIndex> prevAction = (GameAction<CardIndex>)this;

					while((prevAction = prevAction.getPrevAtOnceAction()) != null) {
						if(prevAction.isSuccessful()) {
							if(prevAction.getDataTable().get().getIndexedInstance()
									.isState(GameConst.CardStateFlag.ENTERED_FIELD_ATONCE)) {
								prevAction.getDataTable().get().getIndexedInstance()
										.getCardStateFlags()
										.removeValue(GameConst.CardStateFlag.ENTERED_FIELD_ATONCE);
							}
						}
					}
				}
			}
			
			// Releases the zone lock taken before the rise events, then marks each pick UNDER_RISE
			// and adds one UNDER_RISE indicator per pick on the new card's stack zone.
			if(dataRisePickedCards != null) {
				/* Rise all picked cards */
				zoneSIGNI.setZoneUpdateLock(false);
				
				for(int i = 0; i < dataRisePickedCards.size(); i++) {
					CardIndex cardIndexPicked = dataRisePickedCards.get(i);
					cardIndexPicked.setUnderType(GameConst.CardUnderType.UNDER_RISE);
					((FieldStackZone)getCardIndex().getZoneByLocation()).getZoneUnderCardsIndicators()
						.addUnderType(GameConst.CardUnderType.UNDER_RISE);
				}
			}
			
			/* Application of the additional flags */
			if((flagsEnter & AbilityConst.Enter.DOWNED) != 0) {
				getCardIndex().getIndexedInstance().getCardStateFlags()
						.addValue(GameConst.CardStateFlag.DOWNED);
			}
			
			// DONT_ACTIVATE mutes only enter abilities and takes precedence. NO_ABILITIES applies
			// only when DONT_ACTIVATE is absent, disabling every ability and adding the disabled
			// texture.
			if((flagsEnter & AbilityConst.Enter.DONT_ACTIVATE) != 0) {
				for(Ability ability : getCardIndex().getIndexedInstance().getAbilityList()) {
					if(ability instanceof EnterAbility) {
						ability.transientMute();
					}
				}
				
			}else if((flagsEnter & AbilityConst.Enter.NO_ABILITIES) != 0) {
				for(Ability ability : getCardIndex().getIndexedInstance().getAbilityList()) {
					ability.transientDisable();
				}
				
				getCardIndex().getSourceCard3D().getCardMeshFace().addTextureLayer(UtilTextureLayer
						.getTexture(UtilTextureLayer.TextureType.DISABLED));
			}
			
			// The first EventAttack among this turn's exported records gets this card as its
			// active attacker; with no such record nothing changes.
			if((flagsEnter & AbilityConst.Enter.ATTACKING) != 0) {
				Game.getCurrentGame().getGameLog().exportTurnRecords().stream()
						.filter(EventAttack.class::isInstance)
						.map(EventAttack.class::cast)
						.findFirst()
						.ifPresent(e -> e.setActiveAttacker(getCardIndex()));
			}
			
			/* Update for constant abilities */
			Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();
			
			/* Enter event and interruption procedure */
			EventEnter eventEnter = new EventEnter(getCardIndex(), getSourceCardIndex(), getSourceAbility());
			// Enter and place events share this action's at-once tag and are processed in one
			// call.
			eventEnter.setAtOnce(this);
			
			EventPlace eventPlace = new EventPlace(getCardIndex(), getSourceCardIndex(), getSourceAbility());
			eventPlace.setAtOnce(this);
			
			Game.getCurrentGame().getGameRules().getEffectProcessor()
					.processAbilitiesAndWait(eventEnter, eventPlace);
			
			/* SIGNI Cost barrier */
			@SuppressWarnings("unchecked")
			List<AbilityCostList> listCostToPlaceSIGNIOnZone = ((AbilityCost)Game.getCurrentGame()
						.getGameRules()
						.getPlayerRuleChecks(rolePlayer)
						.getRuleCheck(PlayerRuleCheckRegistry
								.PlayerRuleCheckType.COST_TO_PLACE_SIGNI_ON_ZONE)
						.check(new PlayerRuleCheckData(rolePlayer, 
								getSourceCardIndex(), getSourceAbility(), getCardIndex(), 
								GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(
										getCardIndex().getLocation()))))
						.getSourceCostList().getSourceDataCostLists();
			
			/* Rule processing for current actionQueue wave */
			Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() -> {
				// With no placement cost, only the last at-once action refreshes constant
				// abilities and resolves waiting effects. With a cost, each action queues payment
				// of the first cost list, but only the last registers the resolution callback.
				if(listCostToPlaceSIGNIOnZone.isEmpty()) {
					if(isLastAtOnce()) {
						Game.getCurrentGame().getGameRules().getEffectProcessor()
								.updateConstantAbilities();
						Game.getCurrentGame().getGameRules().getEffectProcessor()
								.resolveWaitingEffects();
					}
					
				}else {
					/* For mandatory barriers, all waiting effects will be resolved
					 * after the Cost is handled. */
					listCostToPlaceSIGNIOnZone.getFirst().setSourceCardIndex(getCardIndex());
					
					/* Only registered when the final at-once action is processed */
					if(isLastAtOnce()) {
						listCostToPlaceSIGNIOnZone.getFirst()
								.setOnCostHandledAll(() -> {
									Game.getCurrentGame().getGameRules()
											.getEffectProcessor()
											.updateConstantAbilities();
									Game.getCurrentGame().getGameRules()
										.getEffectProcessor()
										.resolveWaitingEffects();
									
									// When a fake receiver exists, it is told to go idle at the
									// order after the last one processed.
									if(Game.getCurrentGame().getFakeReceiver() != null) {
										Game.getCurrentGame().getFakeReceiver()
											.processIdle(Game.getCurrentGame().getActionQueue()
													.getLastProcessedOrder() + 1);
									}
								});
					}
					
					ActionPayCost actionPayCost = new ActionPayCost(listCostToPlaceSIGNIOnZone.getFirst());
					Game.getCurrentGame().getActionQueue().addAction(actionPayCost);
				}
			});
			
			// Completion happens right after the rule-processing callback is registered; that
			// callback runs later.
			setAsCompleted();
		});
		
		// Two stages when there are picks, so the rotate-up animation can be placed in stage 1;
		// otherwise one stage.
		TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker, 
				dataRisePickedCards == null ? 1 : 2);
		
		AnimationCardMove aniMove = new AnimationCardMove(getCardIndex().getSourceCard3D(), 
				zoneSIGNI);
		aniMove.setAnimationTracker(tracker);
		
		// Matches the DOWNED state flag that the tracker callback sets later.
		if((flagsEnter & AbilityConst.Enter.DOWNED) != 0) {
			aniMove.setDownedRotationOffset();
		}
		
		if(listRiseRelocatedCards != null) {
			// Relocated cards are animated in reverse list order, each to the bottom of the target
			// zone.
			for(int i = listRiseRelocatedCards.size() - 1; i >= 0; i--) {
				CardIndex cardIndexPicked = listRiseRelocatedCards.get(i);
				AnimationCardMove aniMoveUnder = new AnimationCardMove(cardIndexPicked.getSourceCard3D(), 
						zoneSIGNI, Zone.ZonePosition.BOTTOM);
				aniMoveUnder.setAnimationTracker(tracker);
				seqAni.getAnimationList().add(aniMoveUnder);
			}
		}
		
		/* Restore downed cards if they're available */
		if(dataRisePickedCards != null) {
			// Only the last picked card is checked for DOWNED. If it is downed, its rotate-up goes
			// into stage 1, and the tracker maximum is raised so the callback waits for it.
			CardIndex cardIndex = dataRisePickedCards.get(dataRisePickedCards.size() - 1);

			if(cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.DOWNED)) {
				AnimationCardRotate aniUp = new AnimationCardRotate(cardIndex.getSourceCard3D(), 
						/* Cards under the top of stacks always have max-y rotation */	true);
				aniUp.setAnimationTracker(tracker);
				tracker.setMaxCount(tracker.getMaxCount() + 1);
				seqAni.getAnimationList(1).add(aniUp);
			}
		}
		
		// The main move joins stage 0 last, then the whole sequence starts.
		seqAni.getAnimationList(0).add(aniMove);
		seqAni.play();
	}
	
	
	/**
	 * Returns {@code true} if the zone is occupied or the SIGNI can't be placed on it.
	 * @param rolePlayer  The player role
	 * @param zoneSIGNI   The SIGNI zone
	 * @return {@code true} if the zone is occupied or the SIGNI can't be placed on it
	 */
	private boolean isZoneOccupied(Game.GamePlayerRole rolePlayer, ZoneSIGNI zoneSIGNI) {
		// The placement check uses the source card's owner when there is a source card and the
		// placing player otherwise, with the position taken from the zone's own location.
		return FieldZone.isOccupied(zoneSIGNI) || 
				!RuleCheckCanPlaceSIGNIOnZone.matchesResult(
					(RuleCheckCanPlaceSIGNIOnZone)Game.getCurrentGame()
					.getGameRules()
					.getPlayerRuleChecks(rolePlayer)
					.getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType
							.CAN_PLACE_SIGNI_ON_ZONE), 
					getSourceCardIndex() == null ? rolePlayer : 
							getSourceCardIndex().getCurrentOwnerSafe(), 
					getCardIndex(), 
					getSourceAbility(), 
					GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(
							zoneSIGNI.getZoneLocation()));
	}
	
	
	/**
	 * This method is called when the play request is canceled. Cards revealed
	 * from the look zone are moved back onto it.
	 */
	private void abortAction() {
		// For a card flagged TRANSIENT_ACTIVE_EFFECT, pending abilities in its owner's bucket are
		// scanned, and those from this card triggered by ENTER or PLACE are cancelled before the
		// flag is cleared.
		if(getCardIndex().getIndexedInstance() != null && 
				getCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.TRANSIENT_ACTIVE_EFFECT)) {
			/* Unregister enter/place abilities or let them process properly */
			EffectBucket sourceBucket = Game.getCurrentGame().getGameRules().getEffectProcessor()
					.getPlayerBucket(getCardIndex().getIndexedInstance().getCurrentOwner());
			
			// Only entries from the completed count up to the total are scanned, so effects that
			// have already run are not touched.
			for(int i = sourceBucket.getCompletedEffectsNum(); i < 
					sourceBucket.getAbilitiesNum(); i++) {
				Ability ability = sourceBucket.getAbilityList().get(i);
				
				if(ability.getSourceCardIndex() == getCardIndex()) {
					if(ability.getActiveEvent() == GameConst.GameEventId.ENTER ||
							ability.getActiveEvent() == GameConst.GameEventId.PLACE) {
						ability.cancel();
					}
				}
			}
			
			getCardIndex().getIndexedInstance().getCardStateFlags().removeValue(GameConst.CardStateFlag.TRANSIENT_ACTIVE_EFFECT);
		}
		
		/* Restore looked cards to look zone */
		if(getCardIndex().getLocation() == GameConst.CardLocation.REVEALED &&
				getCardIndex().getPreviousLocation() == GameConst.CardLocation.LOOKED) {
			
			// A card revealed out of the look zone animates back to its owner's look zone, and
			// completion waits for that animation.
			AnimationCardMove aniMove = new AnimationCardMove(getCardIndex().getSourceCard3D(), 
					UI.getTabGame().getFieldScene().getGameField()
					.getPlayerFieldByRole(getCardIndex().getIndexedInstance().getCurrentOwner())
					.getLookZone());
			
			aniMove.setOnAnimationFinished(() -> {
				// In a neutral-perspective game the card's images are rebuilt and it is shown as
				// private again.
				if(Game.getCurrentGame().isNeutralPerspectiveGame()) {
					/* Restore private card data and images */
					getCardIndex().clearImageSet();
					
					getCardIndex().getSourceCard3D().updateImageSet();
					getCardIndex().getSourceCard3D().showAsPrivate(true);
				}
				
				setAsCompleted();
			});
			aniMove.play();
			
		}else {
			// Any other aborted card completes at once.
			setAsCompleted();
		}
	}

	@Override
	protected void onDataReceived(PacketParser pp) {
		// Argument 1 identifies the card; when it cannot be resolved the index stays null and the
		// next dispatch completes without placing.
		CardIndex.getCardFromPacketData(pp.getDataArgument(1))
				.ifPresent(card3D -> setCardIndex(card3D.getCardIndex()));
	}
}

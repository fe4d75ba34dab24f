/*
 * Moves a card to the excluded zone, requesting its identity from the peer first when the card is
 * not known locally. When the move goes ahead, dispatch builds an EventMove, logs it, and lets
 * override actions or temporary card rules take the move over. Otherwise it records the card and
 * processes triggered abilities before animating. A visible card first travels to the reveal zone
 * and then shatters; a card that is revealed, in the check zone, looked at or in the LRIG deck
 * shatters in place. The shatter's completion callback removes the card, disables its abilities,
 * sets the location to EXCLUDED and finishes the action.
 */
package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.Node;

import open.batoru.UtilRandom;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.TransientCardGameAction;
import open.batoru.core.gameplay.control.ControlTemporaryCardRules;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.events.EventMove;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.AnimationCardShatterFragment;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.events.LogEventMove;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionExclude extends TransientCardGameAction
{
	public ActionExclude(CardIndex cardIndex)
	{
		super(cardIndex);
	}

	@Override
	protected void dispatch()
	{
		// Data is requested when none has arrived yet and the index is either null, or has no
		// indexed instance while not in LOOKED or DECK_LRIG. Because && binds tighter than ||, a
		// LOOKED card with no instance proceeds without a request. onDataReceived fills in the
		// card index from the packet.
		if(!this.isDataReceived() && (this.getCardIndex() == null || 
				this.getCardIndex().getIndexedInstance() == null && 
				this.getCardIndex().getLocation() != GameConst.CardLocation.LOOKED &&
				this.getCardIndex().getLocation() != GameConst.CardLocation.DECK_LRIG))
		{
			this.requestData();
			return;
		}
		// The rule checks run only when a source ability exists and the card has an instance. A
		// card already in EXCLUDED, or a BLOCK from either check, falls to the else branch. That
		// branch records null as the result.
		if(this.getCardIndex() != null && this.getCardIndex().getLocation() != GameConst.CardLocation.EXCLUDED &&
				(this.getSourceAbility() == null || this.getCardIndex().getIndexedInstance() == null || this.getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(
				CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).check(this.getCardIndex(), this) != RuleCheck.RuleCheckState.BLOCK &&
				this.getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED).check(
				this.getCardIndex(), this, GameConst.CardLocation.EXCLUDED) != RuleCheck.RuleCheckState.BLOCK))
		{
			EventMove eventMove = new EventMove(this.getCardIndex(), this.getSourceCardIndex(), this.getSourceAbility(),
					this.getSourceCost(), GameConst.CardLocation.EXCLUDED);
			eventMove.setAtOnce(this);

			this.setLogEvent(new LogEventMove(eventMove, TargetFilter.TargetHint.EXCLUDE), this.getSourceCardIndex() == null);
			// Either override returning true means another action has taken the move over, so
			// nothing further is done here and completion is left to that path.
			if(this.applyActiveOverrideActions(this.getCardIndex().getCurrentOwnerSafe(), eventMove)) return;
			if(ControlTemporaryCardRules.applyLocationOverrideOnLeaveField(this.getCardIndex(), this)) return;
			this.addCardIndexData();

			// Triggered abilities are processed and waited on before any animation starts. Waiting
			// effects are resolved only by the last action of an at-once group.
			Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventMove);
			if(this.isLastAtOnce()) Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();

			if(this.getCardIndex().getLocation() != GameConst.CardLocation.REVEALED &&
					this.getCardIndex().getLocation() != GameConst.CardLocation.CHECK_ZONE &&
					this.getCardIndex().getLocation() != GameConst.CardLocation.LOOKED &&
					this.getCardIndex().getLocation() != GameConst.CardLocation.DECK_LRIG)
			{
				AnimationCardMove aniMove = new AnimationCardMove(this.getCardIndex().getSourceCard3D(),
						UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(this.getCardIndex().getCurrentOwnerSafe()).getRevealZone());

				aniMove.setOnAnimationFinished(() -> this.playDisassembleAnimation(this.getCardIndex().getSourceCard3D()));
				aniMove.play();
			}
			else
			{
				// These locations are not moved to the reveal zone first, so stats are reset here
				// before the card shatters in place.
				if(this.getCardIndex().getIndexedInstance() != null) this.getCardIndex().getIndexedInstance().resetStats();
				this.playDisassembleAnimation(this.getCardIndex().getSourceCard3D());
			}
		}
		else
		{
			this.getDataTable().add(null);
			this.setAsCompleted();
		}
	}

	private void playDisassembleAnimation(Card3D card3D)
	{
		card3D.removeGlow();
		card3D.shatter();
		// The fragments are copied before shuffling, so the shatter group's own child order in the
		// scene graph stays unchanged.
		List<Node> listFragments = new ArrayList<>(card3D.getShatter().getChildren());
		Collections.shuffle(listFragments);

		// The tracker counts one finish per fragment, and its all-finished callback fires after
		// every fragment animation has reported.
		AnimationTracker tracker = new AnimationTracker(card3D.getShatter().getChildren().size());
		tracker.setOnTrackerAllFinished(() ->
		{
			this.getCardIndex().getZoneByLocation().removeCardFromZoneList(card3D);
			card3D.setVisible(false);
			card3D.setManaged(false);

			if(this.getCardIndex().getIndexedInstance() != null)
			{
				this.getCardIndex().getIndexedInstance().getAbilityList().forEach(ability ->
				{
					ability.disable();
					ability.getFlags().removeValue(Ability.AbilityFlag.FORCE_ENABLE_AFTER_TRANSIENT);
				});

				CardConst.CardType cardType = this.getCardIndex().getCardReference().getType();
				// A card in the IS_CRAFT state is kept out of the excluded-cards tracker unless
				// its type is RESONA, SPELL, ARTS or PIECE. Those types are always listed.
				if(!this.getCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.IS_CRAFT) || cardType == CardConst.CardType.RESONA ||
						cardType == CardConst.CardType.SPELL || cardType == CardConst.CardType.ARTS || cardType == CardConst.CardType.PIECE)
				{
					UI.getTabGame().getFieldSceneOverlay().getGameLog().getExcludedCardsTracker()
							.addExcludedCard(this.getCardIndex(), this.getLogEvent());
				}
			}

			// The location is set to EXCLUDED only after the zone removal above. That removal
			// looks the zone up by the card's current location, so swapping the order would search
			// the wrong zone.
			this.getCardIndex().setLocation(GameConst.CardLocation.EXCLUDED);
			this.setAsCompleted();
		});

		TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker, listFragments.size());
		for(int i = 0; i < listFragments.size(); i++)
		{
			Node node = listFragments.get(i);
			AnimationCardShatterFragment aniDisassemble = new AnimationCardShatterFragment((Group3D) node, true, card3D.getRotateY() != 180);

			// The first fragment starts at once. Fragment i waits i * 25 plus a random offset from
			// UtilRandom.get(-25, 25); for example, fragment 4 waits 100 shifted by up to about 25
			// either way.
			if(i > 0) aniDisassemble.setDelay(i * 25 + UtilRandom.get(-50 / 2, 50 / 2));
			aniDisassemble.setAnimationTracker(tracker);

			seqAni.getAnimationList(i).add(aniDisassemble);
		}

		seqAni.play();
	}

	@Override
	protected void onDataReceived(PacketParser pp)
	{
		// If the packet data resolves to no card, the card index is left unchanged.
		CardIndex.getCardFromPacketData(pp.getDataArgument(1)).ifPresent(card3D -> this.setCardIndex(card3D.getCardIndex()));
	}
}

/*
 * Flips a SIGNI or LRIG card on the field to a given face, animating the turn and keeping the
 * zone's under-card indicators in step. Flipping face down resets stats and marks the card as a
 * generic zone under-card. Flipping face up takes the place of a zone under-card on top, and may
 * first request the card's identity from the peer. It then clears the under type and schedules a
 * refresh of the zone. The action completes without change when the card is off the field, is
 * blocked, or already shows the requested face.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardGameAction;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.game.FieldStackZone;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.AnimationCardFlip;
import open.batoru.game.overlay.log.events.LogEventFlip;
import open.batoru.networking.PacketParser;
import open.batoru.ui.FX;

public class ActionFlip extends CardGameAction
{
	private final CardConst.CardFace cardFace;
	private CardIndex cardIndex;
	private boolean allowOccupied;

	public ActionFlip(CardIndex cardIndex, CardConst.CardFace cardFace)
	{
		this(cardIndex, cardFace, false);
	}

	public ActionFlip(CardIndex cardIndex, CardConst.CardFace cardFace, boolean allowOccupied)
	{
		this.cardIndex = cardIndex;
		this.cardFace = cardFace;
		this.allowOccupied = allowOccupied;
	}

	/**
	 * No card is set here, so setCardIndex must be called before dispatch; otherwise the null
	 * check ends the action at once.
	 */
	public ActionFlip(CardConst.CardFace cardFace)
	{
		this.cardFace = cardFace;
	}

	public void setCardIndex(CardIndex cardIndex)
	{
		this.cardIndex = cardIndex;
	}

	@Override
	protected void dispatch()
	{
		if(this.cardIndex != null && (GameConst.CardLocation.isSIGNI(this.cardIndex.getLocation()) || GameConst.CardLocation.isLRIG(this.cardIndex.getLocation())) &&
				(this.getSourceAbility() == null || this.cardIndex.getIndexedInstance() == null || 
				this.cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(
				CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).check(this.cardIndex, this) != RuleCheck.RuleCheckState.BLOCK))
		{
			// && binds tighter than ||, so this stops the action when the card already shows the
			// requested face.
			if(this.cardFace == CardConst.CardFace.BACK && !Card3D.isFaceUpOnField(this.cardIndex.getSourceCard3D()) ||
					this.cardFace == CardConst.CardFace.FRONT && Card3D.isFaceUpOnField(this.cardIndex.getSourceCard3D()))
			{
				this.setAsCompleted();
				return;
			}

			// The cast relies on the SIGNI/LRIG location check above.
			FieldStackZone zone = (FieldStackZone) this.cardIndex.getZoneByLocation();

			if(this.cardFace == CardConst.CardFace.FRONT)
			{
				// A face-up flip into an occupied zone is refused unless allowOccupied was passed
				// as true.
				if(FieldStackZone.isOccupied(zone) && !this.allowOccupied)
				{
					this.setAsCompleted();
					return;
				}

				//Take the top card's place when that card is a zone under-card
				if(this.cardIndex != zone.getTopCard().getCardIndex() && zone.getTopCard().getCardIndex().getUnderType().underCategory == GameConst.CardUnderCategory.ZONE)
					this.cardIndex.getSourceCard3D().swapCardIndex(zone.getTopCard());

				// With no instance, the card's identity is requested first. If dispatch runs again
				// after data arrives and the instance is still null, the action ends without
				// flipping.
				if(this.cardIndex.getIndexedInstance() == null)
				{
					if(!this.isDataReceived()) this.requestData();
					else this.setAsCompleted();
					return;
				}
			}

			this.addCardIndexData(this.cardIndex);
			this.setLogEvent(new LogEventFlip(this.cardIndex, this.getSourceCardIndex(), this.getSourceAbility(), this.cardFace));

			AnimationCardFlip aniFlip = new AnimationCardFlip(this.cardIndex.getSourceCard3D());

			if(this.cardIndex.getIndexedInstance() != null && this.cardFace == CardConst.CardFace.BACK)
			{
				if(this.cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.DOWNED))
				{
					// A downed card is turned sideways, so the flip animation gets a -90 Z offset
					// to match.
					aniFlip.setRotationOffset(new Vector3D(0, 0, -90));
				}

				this.cardIndex.getIndexedInstance().resetStats();
				this.cardIndex.setUnderType(GameConst.CardUnderType.ZONE_GENERIC);
			}

			this.cardIndex.setCardFace(this.cardFace);

			aniFlip.setOnAnimationFinished(() ->
			{
				if(this.cardFace == CardConst.CardFace.BACK)
				{
					zone.getZoneUnderCardsIndicators().addUnderType(GameConst.CardUnderType.ZONE_GENERIC);
					this.cardIndex.setUnderType(GameConst.CardUnderType.ZONE_GENERIC);
				}
				else
				{
					// The indicator for the current under type is removed before the under type is
					// reset to NONE. Afterwards that type could no longer be read.
					zone.getZoneUnderCardsIndicators().removeUnderType(this.cardIndex.getUnderType());
					this.cardIndex.setUnderType(GameConst.CardUnderType.NONE);
					this.cardIndex.resetOverrideLocation();

					// The zone refresh is deferred to constant-update post-processing and run on
					// the FX thread. It is skipped if the card has left this zone by then.
					Game.getCurrentGame().getGameRules().getEffectProcessor().addConstantUpdatePostProcessingJob(() ->
					{
						FX.run(() ->
						{
							if(this.cardIndex.getZoneByLocation() == zone)
							{
								((ZoneSIGNI) zone).resetListeners();
								zone.updateZone(null);
							}
						});
					});
				}

				this.setAsCompleted();
			});
			aniFlip.play();
		}
		else this.setAsCompleted();
	}

	@Override
	protected void onDataReceived(PacketParser pp)
	{
		CardIndex.assignCardFromShortPacketData(pp.getDataArgument(1), this.cardIndex.getSourceCard3D());
	}
}

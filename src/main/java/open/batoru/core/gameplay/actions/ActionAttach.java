package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.TransientCardGameAction;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.events.EventAttach;
import open.batoru.data.ability.events.EventMove;
import open.batoru.game.FieldStackZone;
import open.batoru.game.Zone;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.overlay.log.events.LogEventMove;

/**
 * Attaches a card to a card on the field, or puts it under that card: the card goes to the bottom of the
 * host's zone with the given under type.
 */
public class ActionAttach extends TransientCardGameAction {

    private final CardIndex host;
    private final GameConst.CardUnderType underType;

    public ActionAttach(CardIndex host, CardIndex attached, GameConst.CardUnderType underType) {
        super(attached);
        this.host = host;
        this.underType = underType;
    }

    /**
     * Checks if a card of the given under type can be attached to, or put under, the host card.
     *
     * @param host the card on the field to attach to
     * @param underType the under type the attached card would have
     * @return true if the host is the top card of a SIGNI zone (or of an LRIG zone, for cards put under)
     * and has room for another card of that type
     */
    public static boolean canAttachTo(CardIndex host, GameConst.CardUnderType underType) {
        if (host == null || host.getIndexedInstance() == null || host.getUnderType() != GameConst.CardUnderType.NONE)
            return false;

        boolean isHostLocationValid = switch (underType.underCategory) {
            case ATTACHED -> GameConst.CardLocation.isSIGNI(host.getLocation());
            case UNDER -> GameConst.CardLocation.isSIGNI(host.getLocation()) || GameConst.CardLocation.isLRIG(host.getLocation());
            default -> false;
        };

        // a card holds only as many accessories as its rules allow
        return isHostLocationValid && (underType != GameConst.CardUnderType.ATTACHED_ACCESSORY
                || host.getIndexedInstance().getCardsUnderCount(underType) < host.getIndexedInstance().getRCRegistry()
                        .getRuleValue(CardRuleCheckRegistry.CardRuleValueType.MAX_ATTACH_ACCESSORY).getValue());
    }

    @Override
    protected void dispatch() {
        // the card must be allowed to be moved to the host and affected
        if (getCardIndex() == null || getCardIndex().getIndexedInstance() == null || getCardIndex() == host
                || !canAttachTo(host, underType)
                || getCardIndex().getIndexedInstance().getRCRegistry()
                        .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED)
                        .check(getCardIndex(), this, host.getLocation()) == RuleCheck.RuleCheckState.BLOCK
                || (getSourceAbility() != null && getCardIndex().getIndexedInstance().getRCRegistry()
                        .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED)
                        .check(getCardIndex(), this) == RuleCheck.RuleCheckState.BLOCK)) {
            getDataTable().add(null);
            setAsCompleted();
            return;
        }

        setLogEvent(new LogEventMove(new EventMove(getCardIndex(), getSourceCardIndex(), getSourceAbility(),
                getSourceCost(), host.getLocation()), underType.underCategory.targetHint), getSourceCardIndex() == null);

        addCardIndexData();

        EventAttach eventAttach = new EventAttach(host, underType, getSourceCardIndex(), getSourceAbility());
        eventAttach.setAtOnce(this);
        Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventAttach);
        // resolve the waiting effects once the last card attached at once has been processed
        if (isLastAtOnce())
            Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();

        FieldStackZone zoneHost = (FieldStackZone) host.getZoneByLocation();
        AnimationCardMove aniMove = new AnimationCardMove(getCardIndex().getSourceCard3D(), zoneHost, Zone.ZonePosition.BOTTOM);
        aniMove.setOnAnimationFinished(() -> {
            // the zone marks cards added at its bottom as generic under cards, so set the type once the card is there
            getCardIndex().setUnderType(underType);
            zoneHost.getZoneUnderCardsIndicators().addUnderType(underType);
            zoneHost.updateZone(null);

            setAsCompleted();
        });
        aniMove.play();
    }
}

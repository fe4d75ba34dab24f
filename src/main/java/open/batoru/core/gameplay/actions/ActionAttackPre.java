/*
 * Starts an attack by a card. It downs the card if needed, lets its controller pay one attack cost
 * list and, for SIGNI, lets them pick which opposing SIGNI zone to attack before queuing
 * ActionAttack. dispatch hands off to dispatchAttackCost, either after the down-rotation animation
 * or right away. dispatchAttackCost reaches dispatchAttackTarget directly when there is no cost,
 * or through the rule processor once the cost is paid. When the action is built from a packet, the
 * card starts empty until onDataReceived fills it in and derives the attack costs from the card's
 * own rule check.
 */
package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst.CardLocation;
import open.batoru.core.gameplay.GameConst.CardStateFlag;
import open.batoru.core.gameplay.GameConst.SIGNIZonePosition;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.SIGNIZoneRuleCheck.SIGNIZonePositionGroup;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.card.RuleCheckCanAttackSIGNIZone;
import open.batoru.core.gameplay.rulechecks.card.RuleCheckCanAttackSIGNIZone.SIGNIZoneAttackPositionGroup;
import open.batoru.data.CardConst;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.EventAttack;
import open.batoru.data.ability.events.EventDown;
import open.batoru.game.FieldZone;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game.animations.AnimationCardRotate;
import open.batoru.game.animations.AnimationZoneTracer;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionAttackPre extends GameAction<CardIndex> {

    private CardIndex cardIndex;
    /**
     * Alternative ways to pay for the attack; null means no payability check and no payment step.
     */
    private List<AbilityCostList> dataCostListsAttack;
    private EventAttack eventAttack;

    /**
     * Opposing SIGNI zones the attacker may choose among; created lazily, so null means no choice
     * is offered.
     */
    private List<ZoneSIGNI> availableTargetZones;
    /**
     * Hover trace from the attacker's zone to a candidate zone; only one runs at a time.
     */
    private AnimationZoneTracer aniTargetTracer;

    /**
     * Direct construction; the cost list may be null to skip paying.
     */
    public ActionAttackPre(CardIndex cardIndex, List<AbilityCostList> dataCostListsAttack) {
        this.cardIndex = cardIndex;
        this.dataCostListsAttack = dataCostListsAttack;
    }
    
    /**
     * Card and costs stay null until onDataReceived fills them.
     */
    public ActionAttackPre(PacketParser pp) {
        setReceivedPacketData(pp);
    }
    
    @Override
    protected void dispatch() {
        // A packet-built action has no card until data arrives, and requesting data defers the
        // attack. Once data has been received and the card is still null, the action completes
        // without attacking.
        if(cardIndex == null){
            if(isDataReceived() == false) requestData();
            else setAsCompleted();

            return;
        }

        // If none of the alternative cost lists can be paid, the action ends without downing the
        // card.
        if(dataCostListsAttack != null && !AbilityCostList.canPayDataCostLists(dataCostListsAttack)){
            setAsCompleted();
            return;
        }

        // Created before downing, so the same event is passed through cost payment, target choice
        // and ActionAttack.
        eventAttack = new EventAttack(cardIndex);//Allow effects to refer to itself or its caller

        // An attacker that is already downed skips the down flag, its EventDown and the rotate
        // animation; its zone flashes green instead.
        boolean wasDowned = cardIndex.getIndexedInstance().isState(CardStateFlag.DOWNED);
        if(!wasDowned) {
            cardIndex.getIndexedInstance().getCardStateFlags().addValue(CardStateFlag.DOWNED);
            // EventDown abilities are processed and waited on before the attack continues.
            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(new EventDown(cardIndex, null, null, null));
        }
        // Shows the opponent's attacking card in the preview.
        if(!CardIndex.isOwnCard(cardIndex)) UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);

        if(!wasDowned) {
            AnimationCardRotate aniDown = new AnimationCardRotate(cardIndex.getSourceCard3D(), false);
            aniDown.setOnAnimationFinished(this::dispatchAttackCost);
            aniDown.play();
        }
        else {
            ((FieldZone) cardIndex.getSourceCard3D().getOwnerZone()).flashZoneMesh(Color.GREEN);
            dispatchAttackCost();
        }
    }

    private void dispatchAttackCost() {
        // With no cost, target selection starts immediately and this action completes.
        if(dataCostListsAttack == null || dataCostListsAttack.isEmpty()) {
            dispatchAttackTarget();
            setAsCompleted();
            return;
        }
        GameAction<Integer> action;
        // The attacking card's controller chooses locally; otherwise ActionPlayerChoiceInteger
        // supplies the index of the chosen list.
        if(PlayerControl.isChoosingPlayer(cardIndex.getCurrentOwnerSafe())) {
            action = new ActionManualChoiceCost(dataCostListsAttack);
        } else {
            action = new ActionPlayerChoiceInteger();
        }
        action.setOnActionCompleted(() -> {
            // On a declined choice or an unpaid cost, the attack stops and waiting effects are
            // resolved instead.
            if (ActionPayCost.isCostActionSuccessful(action)) {
                AbilityCostList costListChosen = dataCostListsAttack.get(action.getDataTable().get());
                costListChosen.setOnCostHandledAll(() -> {
                    if (costListChosen.isPaid()) {
                        // Targeting waits until the rule processing started here has finished.
                        Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(this::dispatchAttackTarget);
                        Game.getCurrentGame().getGameRules().getRuleProcessor().process();
                    }
                    else Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
                });
                Game.getCurrentGame().getActionQueue().addAction(new ActionPayCost(costListChosen));
            }
            else Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
        });
        action.treatAsMidEffAction();
        Game.getCurrentGame().getActionQueue().addAction(action);
        // Completes now; the rest of the attack runs from the queued choice's callbacks.
        setAsCompleted();
    }

    private void dispatchAttackTarget() {
        // Attackers that aren't SIGNI skip zone selection and attack with no position group.
        if(!CardConst.CardType.isSIGNI(cardIndex.getCardReference().getType())){
            Game.getCurrentGame().getActionQueue().addAction(new ActionAttack(cardIndex, eventAttack, null));
            return;
        }
        RuleCheckCanAttackSIGNIZone ruleCheckCanAttackSIGNIZone = (RuleCheckCanAttackSIGNIZone) cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.MUST_ATTACK_SIGNI_ZONE);
        SIGNIZoneAttackPositionGroup groupAtkTargets = ruleCheckCanAttackSIGNIZone.check(cardIndex);
        GamePlayerRole rolePlayer = cardIndex.getIndexedInstance().getCurrentOwner();
        for(SIGNIZonePosition zonePosition : SIGNIZonePosition.values()){
            // Only positions the rule check marks as CHOICE become selectable; the others keep the
            // state the rule check gave them.
            if(groupAtkTargets.getAttackState(zonePosition) == SIGNIZoneAttackPositionGroup.AttackZoneState.CHOICE){
                if(availableTargetZones == null) availableTargetZones = new ArrayList<>(SIGNIZonePosition.values().length);
                availableTargetZones.add(UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Game.GamePlayerRole.getOpponentRole(rolePlayer)).getSIGNIZone(zonePosition));
                //TODO Checks for SIGNI lock / >= 1

            }
        }

        if(availableTargetZones != null){
            CardLocation[] locations = new CardLocation[availableTargetZones.size()];
            for(int i=0; i<availableTargetZones.size(); i++) {
                ZoneSIGNI zoneSIGNI = availableTargetZones.get(i);
                locations[i] = zoneSIGNI.getZoneLocation();
                // Hover handlers draw a red tracer from the attacker's zone to the hovered zone,
                // stopping any previous one; they are removed by resetMouseEvents when the choice
                // completes.
                zoneSIGNI.getNode().setOnMouseEntered(e-> {
                    if(aniTargetTracer != null) aniTargetTracer.stop();
                    aniTargetTracer = new AnimationZoneTracer(cardIndex.getZoneByLocation(), zoneSIGNI, Color.RED, "tracer_atk");
                    aniTargetTracer.play();

                });
                zoneSIGNI.getNode().setOnMouseExited(e-> {
                    if(aniTargetTracer != null) {
                        aniTargetTracer.stop();
                        aniTargetTracer = null;
                    }
                });
            }
            // Limits the pick to the opponent's SIGNI zones at the collected locations.
            TargetFilter filter = new TargetFilter(TargetFilter.TargetHint.ZONE, rolePlayer)
                .OP().SIGNI().fromLocation(locations);
            GameAction<FieldZone> action;

            boolean isChoosingPlayer = PlayerControl.isChoosingPlayer(rolePlayer);
            if(isChoosingPlayer) {
                // Exactly one zone must be chosen.
                action = new ActionManualTargetZone(1,1, filter, null);
            } else {
                action = new ActionPlayerChoiceZone(filter);
            }
            action.setOnActionCompleted(()-> {
                if(aniTargetTracer != null) aniTargetTracer.stop();
                for(ZoneSIGNI zoneSIGNI : availableTargetZones) zoneSIGNI.resetMouseEvents();
                // An unsuccessful choice stops the attack here; the tracer and hover handlers have
                // already been cleaned up above.
                if(!action.isSuccessful()) return;
                FieldZone fieldZone = action.getDataTable().get();
                // Only the choosing player sees the flash: green for an occupied zone, red for an
                // empty one.
                if(isChoosingPlayer) fieldZone.flashZoneMesh(FieldZone.isOccupied(fieldZone) ? Color.GREEN : Color.RED);
                SIGNIZonePosition currentPosition = SIGNIZonePosition.getSIGNIPositionByCardLocation(cardIndex.getLocation());
                SIGNIZonePosition oppositePosition = SIGNIZonePosition.getOppositeSIGNIPosition(currentPosition);
                // Worked case: if the opposite position is P and the player picks Q, Q becomes
                // ALLOW with state ZONE and P becomes DENY. Picking P itself sets P to ALLOW with
                // DEFAULT and changes no other position.
                SIGNIZonePosition targetPosition = SIGNIZonePosition.getSIGNIPositionByCardLocation(fieldZone.getZoneLocation());

                //set the ZONE we picked from state as allowed
                groupAtkTargets.setState(targetPosition,
                        SIGNIZonePositionGroup.SIGNIZonePositionState.ALLOW,
                        targetPosition != oppositePosition ?
                                SIGNIZoneAttackPositionGroup.AttackZoneState.ZONE :
                                SIGNIZoneAttackPositionGroup.AttackZoneState.DEFAULT);
                //set the ZONE we did not pick from state as not allowed
                if(targetPosition != oppositePosition)
                    groupAtkTargets.setState(oppositePosition,
                            SIGNIZonePositionGroup.SIGNIZonePositionState.DENY);

                // The edited group tells ActionAttack which position to hit.
                Game.getCurrentGame().getActionQueue().addAction(new ActionAttack(cardIndex, eventAttack, groupAtkTargets));
            });
            action.treatAsMidEffAction();
            Game.getCurrentGame().getActionQueue().addAction(action);
            return;
        }
        // With no CHOICE positions, the rule check's group is passed on unchanged.
        Game.getCurrentGame().getActionQueue().addAction(new ActionAttack( cardIndex, eventAttack, groupAtkTargets));
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // Packet argument 1 names the attacking card; the cost lists come from that card's
        // COST_TO_ATTACK rule check, so they are derived on this side rather than read from the
        // packet.
        CardIndex.getCardFromPacketData(pp.getDataArgument(1)).ifPresent(card3D -> cardIndex = card3D.getCardIndex());
        dataCostListsAttack = ((AbilityCost) cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.COST_TO_ATTACK)
                .check(cardIndex)).getSourceCostList().getSourceDataCostLists();
    }
}

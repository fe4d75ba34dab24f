package open.batoru.core.gameplay.actions;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.events.EventEnter;
import open.batoru.data.ability.modifiers.CostModifier;
import open.batoru.game.PlayerField;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.AnimationFlashKey;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.OverlayAlertMessage;
import open.batoru.game.overlay.log.events.LogEventMove;
import open.batoru.networking.PacketParser;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * The action to put a KEY card on the key zone.
 */
public class ActionPutOnFieldKey extends GameAction<CardIndex> {

    /**
     * The type of the card to put to the key zone.
     */
    private CardIndex cardIndex;

    /**
     * A possible array of cost modifiers.
     */
    private final CostModifier[] costModifiers;

    /**
     * Creates a new action to put a KEY card on the key zone.
     *
     * @param cardIndex The type of the card to put to the key zone.
     */
    public ActionPutOnFieldKey(CardIndex cardIndex) {
        // A null modifier array means the cost is never modified or restored.
        this.cardIndex = cardIndex;
        this.costModifiers = null;
    }

    /**
     * Creates a new action to put a KEY card on the key zone.
     * <p>
     * The cost of putting the KEY card will be lowered based on the given modifiers, before deciding which data cost to activate.
     *
     * @param cardIndex The type of the card to put to the key zone.
     * @param costModifiers The data cost modifiers.
     */
    public ActionPutOnFieldKey(CardIndex cardIndex, CostModifier... costModifiers) {
        this.cardIndex = cardIndex;
        this.costModifiers = costModifiers;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void dispatch() {

        //Without a card, request the card data.
        if(cardIndex == null || cardIndex.getIndexedInstance() == null) {
            // With no card yet, the card is requested once from the network. If the received data
            // still names no card, the action ends without doing anything.
            if(!isDataReceived()) requestData();
            else setAsCompleted();
            return;
        }

        //Verify that the card to put is a KEY card.
        if(cardIndex.getCardReference().getType() != CardConst.CardType.KEY) {
            // A card that is not a KEY ends the action silently, without an alert.
            setAsCompleted();
            return;
        }

        //Verify that the player can put the KEY card on their KEY zone.
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(cardIndex.getCurrentOwnerSafe());
        CardIndex cardIndexLRIG = field.getLRIGZone().getTopCard().getCardIndex();
        // NO_LRIG_LIMIT cards skip the LRIG type match. Any other card must match the LRIG type of
        // the top card in the owner's LRIG zone.
        if(cardIndex.getIndexedInstance().getLRIGType().getPrimaryValue() != CardConst.CardLRIGType.NO_LRIG_LIMIT && !cardIndex.getIndexedInstance().getLRIGType().matches(cardIndexLRIG.getIndexedInstance().getLRIGType())) {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_LRIG"), Color.RED, 600);
            setAsCompleted();
            return;
        }

        //Check if the key card cannot be put on the key zone.
        if((cardIndex.getIndexedInstance().getUseCondition() != null && !cardIndex.getIndexedInstance().getUseCondition().checkAllRequirements())
                || (cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_PUT_ON_FIELD).check(cardIndex, this) == RuleCheck.RuleCheckState.BLOCK)) {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SPELL_USE"), Color.RED, 600);
            setAsCompleted();
            return;
        }

        //Process possible cost modifiers.
        if(costModifiers != null) {
            // Modifiers change the card's own cost lists in place, before affordability is
            // checked. Every later path that gives up on the cost must call restore.
            for(CostModifier costModifier : costModifiers) costModifier.modify(cardIndex.getIndexedInstance().getCost(), cardIndex, null);
        }

        //Verify that the player can pay the data cost to put the KEY card on the KEY zone.
        if(!AbilityCostList.canPayDataCostLists(cardIndex.getIndexedInstance().getCost())) {
            // Restore the modifiers before giving up, so the card's cost is left unmodified for
            // later attempts.
            if(costModifiers != null) {
                for(CostModifier costModifier : costModifiers) costModifier.restore(cardIndex.getIndexedInstance().getCost());
            }
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SPELL_COST"), Color.RED, 600);
            setAsCompleted();
            return;
        }

        //Store the card index as the target.
        getDataTable().add(cardIndex);

        //Create an action to choose the cost to activate.
        final GameAction<Integer> action;
        // The controlling player picks a cost list by hand. For the other player, the choice
        // arrives as an integer.
        if(PlayerControl.isChoosingPlayer(cardIndex.getCurrentOwnerSafe())) {
            action = new ActionManualChoiceCost(cardIndex.getIndexedInstance().getCost(), true, true).setShouldAutoConfirm(true);
        }
        else {
            action = new ActionPlayerChoiceInteger();
        }
        action.setOnActionCompleted(() -> {
            if(action.isSuccessful()) {
                //Get the data cost list chosen.
                AbilityCostList costListChosen = cardIndex.getIndexedInstance().getCost().get(action.getDataTable().get());

                //When the data cost is activated, start the activation process for the ability.
                costListChosen.setOnCostHandledAll(() -> {

                    //Restore data cost modifiers if applicable.
                    if(costModifiers != null) {
                        // Restore the modifiers only after the whole cost is paid, so the payment
                        // sees the lowered cost.
                        for(CostModifier costModifier : costModifiers) costModifier.restore(cardIndex.getIndexedInstance().getCost());
                    }

                    dispatchActivate(); //The KEY card can then be put on the KEY zone.
                });

                ActionPayCost actionPayCost = new ActionPayCost(costListChosen);

                //Freeze the fake game receiver.
                if(Game.getCurrentGame().getFakeReceiver() != null) Game.getCurrentGame().getFakeReceiver().setIdleProcessingFrozen(true);

                Game.getCurrentGame().getActionQueue().addAction(actionPayCost);
            }
        });
        action.treatAsMidEffAction();
        Game.getCurrentGame().getActionQueue().addAction(action);
        // This action completes right away. The rest runs from the queued actions' callbacks.
        setAsCompleted();
    }

    /**
     * Start putting the KEY card on the player's key zone.
     */
    private void dispatchActivate() {

        //Show the card preview when putting the card.
        if(!CardIndex.isOwnCard(cardIndex)) {
            // Only cards not owned locally update the preview, so the local player sees what the
            // opponent puts.
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
        }

        //Create a new animation tracker.
        AnimationTracker tracker = new AnimationTracker(2);
        // The game stays busy from here until the triggered abilities have been processed.
        Game.getCurrentGame().getIdleStateCoordinator().markAsBusy(tracker);
        tracker.setOnTrackerAllFinished(() -> {

            //Unfreeze the fake game receiver.
            if(Game.getCurrentGame().getFakeReceiver() != null) Game.getCurrentGame().getFakeReceiver().setIdleProcessingFrozen(false);

            // Constant abilities are refreshed before rule processing, so the rules see the card
            // in its new zone.
            Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();

            //Flag the card state while the rules are processed.
            ModifiableVariable.ModifiableValueReference<Integer> valueFlag = cardIndex.getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.ENTERED_FIELD_ATONCE);

            //Process any abilities that may trigger.
            Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() -> {

                //Remove the state flag again.
                cardIndex.getIndexedInstance().getCardStateFlags().removeValue(valueFlag);

                //Process the onfield event.
                EventEnter event = new EventEnter(cardIndex, getSourceCardIndex(), getSourceAbility());
                setLogEvent(new LogEventMove(event, cardIndex.getOldLocation(), GameConst.CardLocation.KEY, AbilityConst.ActionHint.FIELD));
                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(event);

                // The same tracker passed to markAsBusy has to be released here, or the game never
                // returns to idle.
                Game.getCurrentGame().getIdleStateCoordinator().markAsIdle(tracker);
            });
            Game.getCurrentGame().getGameRules().getRuleProcessor().process();
        });

        //Make an animation to flash the KEY card and move it to the KEY zone.
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker, 2);

        AnimationFlashKey aniFlash = new AnimationFlashKey(cardIndex, true);
        aniFlash.setAnimationTracker(tracker);
        seqAni.getAnimationList(0).add(aniFlash);

        AnimationCardMove aniMove = new AnimationCardMove(cardIndex.getSourceCard3D(), UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(cardIndex.getCurrentOwnerSafe()).getKeyZone());
        aniMove.setAnimationTracker(tracker);
        seqAni.getAnimationList(1).add(aniMove);

        seqAni.play();
    }

    /**
     * {@inheritDoc}
     * <p>
     * - Argument 1: The CardIndex of the KEY card.
     */
    @Override
    protected void onDataReceived(PacketParser pp) {
        // If argument 1 names no card, cardIndex is left as it was.
        CardIndex.getCardFromPacketData(pp.getDataArgument(1)).ifPresent(card3D -> this.cardIndex = card3D.getCardIndex());
    }
}

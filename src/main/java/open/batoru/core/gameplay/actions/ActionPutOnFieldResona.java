package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.scene.paint.Color;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.CardConst;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.events.EventDiscard;
import open.batoru.data.ability.events.EventMove;
import open.batoru.data.ability.events.EventTrash;
import open.batoru.game.FieldConst;
import open.batoru.game.FieldZone;
import open.batoru.game.GameField;
import open.batoru.game.PlayerField;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.GizmoResona;
import open.batoru.game._3d.Group3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.AnimationCardMoveZoneDrop;
import open.batoru.game.animations.AnimationGizmoResonaCircleMove;
import open.batoru.game.animations.AnimationGizmoResonaCircleRotate;
import open.batoru.game.animations.AnimationGizmoResonaCircleRotateStop;
import open.batoru.game.animations.AnimationTexturedMeshFlash;
import open.batoru.game.animations.AnimationWait;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.events.LogEventMove;
import open.batoru.networking.FakeGameReceiver;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

/**
 * The action to put a SIGNI onto the field as a RESONA card.
 */
public class ActionPutOnFieldResona extends GameAction<CardIndex> {

    /**
     * The RESONA card to put onto the field.
     */
    private final CardIndex cardIndex;

    /**
     * The cards trashed to put the RESONA on field. May be null.
     */
    private Card3D[] listCards;

    /**
     * A Node holding the 3D decoration for the RESONA selection.
     */
    private Group3D nodeZoneGizmo;

    /**
     * The resona gizmo to show players a graphical representation of the cards chosen to be trash.
     */
    private GizmoResona gizmoResona;

    /**
     * The RESONA circles rotation animation.
     */
    private AnimationGizmoResonaCircleRotate aniCircleRotate;

    /**
     * Creates a new action to put a SIGNI onto the field as a RESONA card.
     *
     * @param cardIndex The RESONA card to put onto the field.
     */
    public ActionPutOnFieldResona(CardIndex cardIndex) {
        // A null list means the cards to trash are chosen later, by hand or from received data.
        this(cardIndex, null);
    }

    /**
     * Creates a new action to put a SIGNI onto the field as a RESONA card.
     *
     * @param cardIndex The RESONA card to put onto the field.
     * @param listCards The cards to trash to put the RESONA on field. May be null.
     */
    public ActionPutOnFieldResona(CardIndex cardIndex, Card3D[] listCards) {
        this.cardIndex = cardIndex;
        this.listCards = listCards;
    }

    @Override
    protected void dispatch() {

        if(cardIndex == null) {
            setAsCompleted();
            return;
        }

        //If the cards to trash are already known, go straight to the payment.
        if(listCards != null) {
            // The check zone animation is skipped, because the card is not moved there first.
            dispatchPlayCondition();
            return;
        }

        //Play the "put on check zone" animation.
        if(!CardIndex.isOwnCard(cardIndex)) {
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
        }

        AnimationCardMove aniMove = new AnimationCardMove(cardIndex.getSourceCard3D(), UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(cardIndex.getIndexedInstance().getCurrentOwner()).getCheckZone());
        aniMove.setOnAnimationFinished(this::dispatchPlayCondition);
        aniMove.play();
    }

    /**
     * Creates the resona gizmo and continues put RESONA card on field process.
     */
    private void dispatchPlayCondition() {

        //The cards to trash are not known yet.
        if (listCards == null) {
            // listCards stays null until data arrives, so this runs first when the choice is
            // requested, and again once the data is in.
            if (!isDataReceived()) {

                //Inject the manual batoru action to let players choose via card clicking.
                if(CardIndex.isOwnCard(cardIndex) && (!Game.getCurrentGame().isNeutralPerspectiveGame() && Game.getCurrentGame().getFakeReceiver() instanceof FakeGameReceiver fakeGameReceiver)
                        && (isChildAction() && getParentAction().getOrderId() == fakeGameReceiver.getFinalOrder())) {

                    ActionManualPutOnFieldResona action = new ActionManualPutOnFieldResona(cardIndex);
                    action.dispatchAsChild(this);
                    return;
                }

                requestData(3);
            } else {
                // Data was received but named no cards, so nothing is trashed and the action ends.
                setAsCompleted();
            }
            return;
        }

        //Dim the player fields to focus on the selection.
        UI.getTabGame().getFieldScene().getGameField().getTopPlayerField().setZoneColor(FieldConst.FIELD_COLOR_DARK);
        UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().setZoneColor(FieldConst.FIELD_COLOR_DARK);

        final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(cardIndex.getCurrentOwnerSafe());

        //Create the resona gizmo for the currents RESONA payment.
        gizmoResona = new GizmoResona(listCards.length);

        nodeZoneGizmo = new Group3D();
        nodeZoneGizmo.setTranslate(field.getRevealZone().getNode());
        field.getChildren().add(nodeZoneGizmo);
        nodeZoneGizmo.getChildren().add(gizmoResona);

        //Rotate the resona circle gizmo to attract user attention.
        aniCircleRotate = new AnimationGizmoResonaCircleRotate(gizmoResona);
        // Replaying on finish loops the rotation. dispatchAnimationStop later swaps this handler
        // to end the loop.
        aniCircleRotate.setOnFinished(e -> aniCircleRotate.play());
        aniCircleRotate.play();

        //Generate an animation tracker that will take care of animation synchronization.
        AnimationTracker tracker = new AnimationTracker((listCards.length * 2) + gizmoResona.getCirclesCount());
        tracker.setOnTrackerAllFinished(() -> dispatchAnimationStop(field));
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);

        List<CardIndex> listDiscardedCards = new ArrayList<>();
        for(int i = 0; i < listCards.length; i++) {

            AnimationCardMove aniMoveReveal = new AnimationCardMove(listCards[i], field.getRevealZone());
            aniMoveReveal.setAnimationTracker(tracker);
            seqAni.getAnimationList().add(aniMoveReveal);

            //Move the matching gizmo circle, if there is one.
            if(gizmoResona.getCircle(i) != null) {
                AnimationGizmoResonaCircleMove aniCircleMove = new AnimationGizmoResonaCircleMove(gizmoResona.getCircle(i), true);
                aniCircleMove.setAnimationTracker(tracker);
                seqAni.getAnimationList().add(aniCircleMove);
            }

            AnimationCardMove aniMoveTrash = new AnimationCardMove(listCards[i], field.getTrashZone(Deck.DeckType.MAIN));
            // The 500 ms delay keeps each card visible in the reveal zone before it goes to the
            // trash.
            aniMoveTrash.setDelay(500);
            aniMoveTrash.setAnimationTracker(tracker);
            seqAni.getAnimationList().add(aniMoveTrash);

            //Process the move and trash event.
            EventMove eventMove = new EventMove(listCards[i].getCardIndex(), cardIndex, null, null, GameConst.CardLocation.TRASH);
            // Each event is marked as item i of listCards.length moved at once. For example, with
            // 3 cards the second is 1 of 3.
            eventMove.setAtOnce(i, listCards.length);
            EventTrash eventTrash = new EventTrash(listCards[i].getCardIndex(), cardIndex, null, null);
            eventTrash.setAtOnce(i, listCards.length);
            // Trash abilities are processed as each card is handled, before any animation plays at
            // the end.
            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventMove, eventTrash);

            //Log the move event.
            final LogEventMove logEventMove;
            // Cards taken from the hand count as discards. The log hint and the later discard
            // events follow from this.
            if(listCards[i].getCardIndex().getLocation() == GameConst.CardLocation.HAND) {
                listDiscardedCards.add(listCards[i].getCardIndex());
                logEventMove = new LogEventMove(eventMove, AbilityConst.ActionHint.DISCARD);
            }
            else logEventMove = new LogEventMove(eventMove, AbilityConst.ActionHint.TRASH);
            UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(logEventMove, false);
        }

        if(!listDiscardedCards.isEmpty()) {
            // Discard events form their own at-once group, sized by the number of hand cards, not
            // by all trashed cards.
            for(int i = 0; i < listDiscardedCards.size(); i++) {
                CardIndex cardIndexDiscarded = listDiscardedCards.get(i);
                EventDiscard eventDiscard = new EventDiscard(cardIndexDiscarded, cardIndex, null, null);
                eventDiscard.setAtOnce(i, listDiscardedCards.size());
                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventDiscard);
            }
        }

        seqAni.play();
    }

    /**
     * Shows the animation that will stop rotation of RESONA circles and let SIGNI card jump.
     */
    private void dispatchAnimationStop(PlayerField field) {

        // One flash and one move per circle plus the single rotate stop. For example, 3 circles
        // gives 7.
        AnimationTracker tracker = new AnimationTracker((gizmoResona.getCirclesCount() * 2) + 1);
        tracker.setOnTrackerAllFinished(() -> {

            //Remove the RESONA gizmo from the field.
            field.getChildren().remove(nodeZoneGizmo);

            //Normalize the field back to the natural colors.
            GameField.highlightPlayerField(null);

            //The payment has been made proceed with the normal flow: player selects a zone in which the RESONA
            //should be put.
            dispatchPutOnField();
        });

        AnimationWait aniWait = new AnimationWait(250);
        // After 250 ms the loop handler is replaced, so the stop sequence starts when the current
        // full rotation ends.
        aniWait.setOnFinished(e -> aniCircleRotate.setOnFinished(e2 -> {

            TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker, gizmoResona.getCirclesCount());
            for (int i = 1; i < gizmoResona.getCirclesCount(); i++) {
                seqAni.setParallelStreamDelay(i, gizmoResona.getCirclesCount() + 1);
            }

            AnimationGizmoResonaCircleRotateStop aniCircleRotateStop = getAnimationGizmoResonaCircleRotateStop(field, tracker);
            seqAni.getAnimationList().add(aniCircleRotateStop);

            for(int i = 0; i < gizmoResona.getCirclesCount(); i++) {
                AnimationTexturedMeshFlash aniFlash = new AnimationTexturedMeshFlash(gizmoResona.getCircle(i).getMesh(), Color.WHITE,
                        CardConst.CardColor.utilCardColorToJavaFXColor(cardIndex.getCardReference().getColor().getPrimaryValue(), 0.35, 1), false);
                // Flashes are staggered by 25 ms per circle. For example, circle 2 starts 50 ms
                // late.
                if (i > 0) aniFlash.setDelay(i * 25);
                aniFlash.setAnimationTracker(tracker);
                seqAni.getAnimationList().add(aniFlash);
            }

            for(int i = 0; i < gizmoResona.getCirclesCount(); i++) {
                AnimationGizmoResonaCircleMove aniCircleMove = new AnimationGizmoResonaCircleMove(gizmoResona.getCircle(i), false);
                // Circle moves are staggered by 150 ms, and each goes into its own animation list
                // i.
                if (i > 0) aniCircleMove.setDelay(i * 150);
                aniCircleMove.setAnimationTracker(tracker);
                seqAni.getAnimationList(i).add(aniCircleMove);
            }

            seqAni.play();
        }));
        aniWait.play();
    }

    /**
     * The stop circle animation.
     *
     * @param field The player field.
     * @param tracker The animation tracker.
     * @return The RESONA circle rotation stop animation.
     */
    private AnimationGizmoResonaCircleRotateStop getAnimationGizmoResonaCircleRotateStop(PlayerField field, AnimationTracker tracker) {
        AnimationGizmoResonaCircleRotateStop aniCircleRotateStop = new AnimationGizmoResonaCircleRotateStop(gizmoResona);
        // The drop is started here but not tracked, so its end does not hold the tracker.
        aniCircleRotateStop.setOnAnimationStarted(() -> {
            //Animate the first drop.
            AnimationCardMoveZoneDrop aniMoveZoneDrop = new AnimationCardMoveZoneDrop(cardIndex.getSourceCard3D(), field.getRevealZone());
            aniMoveZoneDrop.setDelay(250);
            aniMoveZoneDrop.play();
        });
        aniCircleRotateStop.setAnimationTracker(tracker);
        return aniCircleRotateStop;
    }

    /**
     * Starts the normal flow of putting a RESONA on field.
     */
    private void dispatchPutOnField() {

        TargetFilter filter = new TargetFilter(TargetFilter.TargetHint.FIELD, null, null, cardIndex.getIndexedInstance().getCurrentOwner())
                .own()
                .SIGNI()
                .playable(cardIndex);

        //Decide which target zone action to use
        final GameAction<FieldZone> actionTargetZone;
        if(PlayerControl.isChoosingPlayer(cardIndex.getCurrentOwnerSafe())) {
            // Exactly one zone must be chosen.
            actionTargetZone = new ActionManualTargetZone(1, 1, filter, null);
        }
        else {
            actionTargetZone = new ActionPlayerChoiceZone(filter);
        }
        actionTargetZone.setOnActionCompleted(() -> {
            if(actionTargetZone.isSuccessful()) {
                //Proceed with the generic put on field SIGNI action.
                ActionPutOnFieldSIGNI actionPutOnField = new ActionPutOnFieldSIGNI(cardIndex, actionTargetZone.getDataTable().get().getZoneLocation(), 0);
                Game.getCurrentGame().getActionQueue().addAction(actionPutOnField);
            }
            else {
                // If no zone is chosen, waiting effects are resolved anyway, because the trash
                // cost is already paid.
                Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
            }
        });
        Game.getCurrentGame().getActionQueue().addAction(actionTargetZone);
        // Completes now. Placing the card continues in the queued zone choice.
        setAsCompleted();
    }

    /**
     * {@inheritDoc}
     * <p>
     * - Argument 2-X: The CardIndex of each selected card.
     */
    @Override
    protected void onDataReceived(PacketParser pp) {

        // Arguments from index 2 on are cards. For example, 5 arguments give room for 3 cards.
        listCards = new Card3D[pp.getDataArgsNum() - 2];
        for(int i = 2; i < pp.getDataArgsNum(); i++) {
            Optional<Card3D> card3D = CardIndex.getCardFromPacketData(pp.getDataArgument(i));
            if(card3D.isEmpty()) {
                // The array is cut at the first unresolved card, and later arguments are ignored.
                // For example, if argument 3 fails, only 1 card is kept.
                listCards = Arrays.copyOf(listCards, i - 2);
                break;
            }
            listCards[i - 2] = card3D.get();
        }
    }
}

/*
 * Handles the client side of playing a SIGNI card onto the field. It first checks whether the card
 * is playable and shows an alert for each rejecting result. Otherwise it either lets the player
 * pick one free SIGNI zone, or, when the card has a use condition, walks the rise requirements one
 * step at a time. Each rise step opens a pick window and appends the picked card indexes to a
 * shared table, and its confirm button starts the next step until all are met. Both paths then
 * send a "SIGNI" attempt tagged with the next action-queue order and register a "SELZX" redirect
 * whose handler queues an ActionPutOnFieldSIGNI under that same order. Cancelling a rise calls
 * stopRise, which removes highlights, clears the table and picker, and unlocks control.
 */
package open.batoru.core.gameplay.control;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javafx.scene.paint.Color;

import open.batoru.Settings;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionPutOnFieldSIGNI;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.pickers.ZonePicker;
import open.batoru.data.DataTable;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.UseCondition;
import open.batoru.game.FieldZone;
import open.batoru.game.FieldZoneCrossIndicatorGuides;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.overlay.OverlayAlertMessage;
import open.batoru.game.overlay.OverlayConst;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCard;
import open.batoru.game.overlay.window.OverlayWindowCardList;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * Its fields carry state from one rise step to the next, since each step starts from the previous
 * step's confirm callback rather than from a loop.
 */
public class ControlPutSIGNIOnFieldProcedure
{
    private final Card3D source;
    /**
     * Read once in the constructor; null selects the plain zone-placement path in attempt,
     * non-null the rise path.
     */
    private final UseCondition useCondition;
    /**
     * Zone the source will enter on a rise. It is set by the ZoneSelector before the first
     * non-field requirement, or else from the last card picked in the first field step, and is not
     * overwritten once set.
     */
    private FieldZone pickedZone;
    /**
     * Created fresh by attempt for each rise; picks from all steps are appended in order, and that
     * order becomes the order of ids in the packet.
     */
    private DataTable<CardIndex> dataRisePickedCards;
    /**
     * Window of the step just confirmed; the next step or stopRise closes it, while finalizeRise
     * only locks it until the server reply arrives.
     */
    private OverlayWindow lastWindow;

    public ControlPutSIGNIOnFieldProcedure(Card3D source) {
        this.source = source;
        useCondition = source.getCardIndex().getIndexedInstance().getUseCondition();
    }

    public void attempt() {
        // The three results checked first reject the card on either path; zone and limit results
        // are judged separately below for each path.
        UtilCardPlayableControl.PlayableResult resultPlayable =
            UtilCardPlayableControl.isPlayable(Game.getCurrentGame().getPlayerRole(), source.getCardIndex(), null);
        if (resultPlayable == UtilCardPlayableControl.PlayableResult.NOT_ALLOWED) {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_ALLOWED"));
            return;
        }
        else if (resultPlayable == UtilCardPlayableControl.PlayableResult.LRIG_TYPE_MISMATCH) {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_LRIG"));
            return;
        }
        else if (resultPlayable == UtilCardPlayableControl.PlayableResult.LRIG_EXCEED_LEVEL) {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_LEVEL"));
            return;
        }

        // Without a use condition both zone and limit failures reject; the rise branch below
        // rejects on a failed use condition or no zone, and does not check LRIG_EXCEED_LIMIT.
        if (useCondition == null) {
            if (resultPlayable == UtilCardPlayableControl.PlayableResult.ZONE_NO_AVAILABLE) {
                OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_ZONE"));
                return;
            }
            else if (resultPlayable == UtilCardPlayableControl.PlayableResult.LRIG_EXCEED_LIMIT) {
                OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_LIMIT"));
                return;
            }

            ZoneSelector selector = new ZoneSelector(source);
            // The selector calls back with null after cleaning up its own window and highlights on
            // cancel, so nothing is left to undo here.
            selector.attempt(zoneSIGNI -> {
                if (zoneSIGNI == null) {
                    return;
                }
                GameConst.SIGNIZonePosition zonePosition = GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(zoneSIGNI.getZoneLocation());
                source.getOwnerZone().swapWithKnownAlternativeIfAvailable(source);

                try {
                    // Order is the last queued order plus one, e.g. last 7 gives 8; the same value
                    // tags the attempt, the reply validator and the queued action, so the reply is
                    // matched to this play.
                    int nextOrder = Game.getCurrentGame().getActionQueue().getLastOrder() + 1;
                    GameSendActionAttempt attempt = new GameSendActionAttempt("SIGNI", nextOrder,
                        source.getCardIndex().getId() + "|" + zonePosition.getId());
                    // The redirect is set up before send() so that a reply arriving straight away
                    // still finds its handler.
                    Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken(
                        "SELZX", attempt, RedirectedReceiver.RedirectValidator.ofGameAction(nextOrder), packet -> {
                            // The selector stays locked until the server answers, and is released
                            // only here.
                            selector.release();
                            ActionPutOnFieldSIGNI action = new ActionPutOnFieldSIGNI(
                                source.getCardIndex(), zoneSIGNI.getZoneLocation(), 0);
                            // Clears the current picker once the placement action has run.
                            action.setOnActionCompleted(() ->
                                Game.getCurrentGame().getPlayerControl().setCurrentPicker(null));
                            Game.getCurrentGame().getActionQueue().addServerAction(nextOrder, action);
                        }
                    );
                    attempt.send();
                }
                catch (IOException ex) {
                    System.err.println(ex.getMessage());
                }
            });
        }
        else {
            if (resultPlayable == UtilCardPlayableControl.PlayableResult.USE_CONDITION_FAIL) {
                OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_RISE"));
                return;
            }
            else if (resultPlayable == UtilCardPlayableControl.PlayableResult.ZONE_NO_AVAILABLE) {
                OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_ZONE"));
                return;
            }

            UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getHand()
                .setHoverAnimationLock(source, true);
            // Lock hover and add border for the selected card
            source.getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.SELECTED));
            // A new table per attempt keeps picks from an earlier attempt out of this rise.
            dataRisePickedCards = new DataTable<>();
            processRiseRequirement(0);
        }
    }

    /**
     * Steps are indexes into the use condition's requirements. With two requirements, steps 0 and
     * 1 each open a window and step 2 reaches finalizeRise.
     */
    private void processRiseRequirement(int step) {
        if (step >= useCondition.getTotalRequirements()) {
            // After all requirements are met, do finalization
            finalizeRise();
            return;
        }

        // Closes the previous step's window before the next one opens.
        if (lastWindow != null) {
            OverlayWindow.close(lastWindow);
        }
        // Locks general control; each step then installs its own picker.
        Game.getCurrentGame().getPlayerControl().setLocked(true);
        UseCondition.UseRequirement requirement = useCondition.getRequirement(step);

        // Determine if the requirement picked cards are on the field or another location
        if (requirement.filter().getHintLocationsData().contains(GameConst.CardLocation.SIGNI_CENTER)) {
            // Requirements hinting at SIGNI_CENTER pick cards on the player's own field, and the
            // zone of the last picked card becomes the target zone.
            riseFromField(step, requirement);
        }
        else {
            // The zone is chosen only once, before the first requirement that does not pick from
            // the field, and reused by later steps.
            if (pickedZone == null) {
                ZoneSelector selector = new ZoneSelector(source);
                selector.attempt(zoneSIGNI -> {
                    if (zoneSIGNI == null) {
                        // If zone selection is cancelled
                        stopRise();
                        return;
                    }

                    selector.release();
                    pickedZone = zoneSIGNI;
                    Game.getCurrentGame().getPlayerControl().setLocked(true);  // lock again after released
                    riseFromAnotherLocation(step, requirement);
                });
            }
            else {
                riseFromAnotherLocation(step, requirement);
            }
        }
    }

    /**
     * Undoes everything a rise set up; it runs on every cancel or empty target list, and as the
     * completion callback of the queued rise action.
     */
    private void stopRise() {
        if (lastWindow != null) {
            OverlayWindow.close(lastWindow);
        }

        // UnFlag and stop animation on all card zones
        UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getHand()
            .setHoverAnimationLock(source, false);
        // The SELECTED layer is removed from every picked card before the table is cleared, since
        // the table is the only list of them.
        for (int i = 0; i < dataRisePickedCards.size(); ++i)
            dataRisePickedCards.get(i).getSourceCard3D().getCardMeshFace().removeTextureLayer(
                UtilTextureLayer.TextureType.SELECTED.alias);
        source.getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.alias);

        dataRisePickedCards.clear();
        Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
        Game.getCurrentGame().getPlayerControl().setLocked(false);
    }

    /**
     * Builds "positionId|id1|id2..." and prefixes the source id. For example, source 12 rising
     * into position 3 on picks 40 and 41 sends "12|3|40|41".
     */
    private void finalizeRise() {
        if (lastWindow != null) {
            // Locked rather than closed, so it stays on screen until the server reply closes it.
            lastWindow.setLocked(true);
        }

        StringJoiner packetData = new StringJoiner("|");
        packetData.add(String.valueOf(
            GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(pickedZone.getZoneLocation()).getId()));

        for (int i = 0; i < dataRisePickedCards.size(); ++i) {
            packetData.add(String.valueOf(dataRisePickedCards.get(i).getId()));
        }

        try {
            int nextOrder = Game.getCurrentGame().getActionQueue().getLastOrder() + 1;
            GameSendActionAttempt attempt = new GameSendActionAttempt("SIGNI", nextOrder,
                source.getCardIndex().getId() + "|" + packetData);
            Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken(
                "SELZX", attempt, RedirectedReceiver.RedirectValidator.ofGameAction(nextOrder), packet -> {
                    if (lastWindow != null) {
                        OverlayWindow.close(lastWindow);
                    }
                    ActionPutOnFieldSIGNI action = new ActionPutOnFieldSIGNI(
                        source.getCardIndex(), dataRisePickedCards, pickedZone.getZoneLocation(), 0);
                    // stopRise after completion removes the highlights and unlocks control.
                    action.setOnActionCompleted(this::stopRise);
                    Game.getCurrentGame().getActionQueue().addServerAction(nextOrder, action);
                }
            );
            attempt.send();
        }
        catch (IOException ex) {
            System.err.println(ex.getMessage());
        }
    }

    private void riseFromField(int step, UseCondition.UseRequirement requirement) {
        TargetFilter filter = requirement.filter();
        DataTable<CardIndex> data = filter.getExportedData();

        // No candidates on the field means the rise cannot be paid, so the limit alert is shown
        // and the rise is cancelled.
        if (data.isEmpty()) {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_LIMIT"));
            stopRise();
            return;
        }

        // Add animation border for possible targets
        Map<GameConst.CardLocation, AnimationBorderIcon> mapAniBorder = new HashMap<>();
        for (int i = 0; i < data.size(); ++i) {
            AnimationBorderIcon aniBorder = new AnimationBorderIcon(data.get(i).getZoneByLocation(), filter.getHintTargetType());
            aniBorder.play();
            mapAniBorder.put(data.get(i).getLocation(), aniBorder);
        }

        // Create window to pick cards
        OverlayWindowCard window = new OverlayWindowCard(null,
            LanguageParser.getString("UI_GAME_WINDOW_RISE_DESC"), 0, requirement.picks(), AbilityConst.ChoiceLogic.BOOLEAN);
        // Shows Continue while requirements remain, else Confirm; e.g. step 0 of 2 gives 1 < 2, so
        // Continue.
        window.setConfirmButtonText(step + 1 < useCondition.getTotalRequirements() ?
            OverlayConst.BUTTON_TEXT_CONTINUE : OverlayConst.BUTTON_TEXT_CONFIRM, OverlayConst.BUTTON_TEXT_CANCEL);

        // Create card picker
        CardPicker picker = new CardPicker(0, requirement.picks());
        if (filter.hasRequiredCondition())
            picker.setValidateCondition(filter::matchesRequiredCondition);
        picker.setOnPickValidate(filter::isPickValid);
        picker.setOnPickHandled((card, added) -> {
            window.updatePickedCount(picker.getPickedCount(), picker);
            // Once the count reaches the required picks, only the border at the location of the
            // card just handled turns lime green and all others turn grey.
            if (picker.getPickedCount() == requirement.picks()) {
                // Enough cards are picked - highlight the picked card's border and grey out the others
                mapAniBorder.forEach((location, aniBorder) -> aniBorder.colorize(
                    location == card.getCardIndex().getLocation() ? Color.LIMEGREEN : Color.GREY));
            }
            else if (picker.getPickedCount() == requirement.picks() - 1 && !added) {
                // Since a card is removed, not enough cards are picked anymore, reset colors
                mapAniBorder.values().forEach(border -> border.colorize(Color.WHITE));
            }
        });
        Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);

        window.getConfirmButton().setOnAction(event -> {
            // Only the zone of the last picked card is checked; if it is unavailable, that zone
            // flashes red and the window stays open for a new pick.
            if (picker.getPickedCount() > 0) {
                // Cancel if the zone of the last picked card is not available
                Card3D card3D = picker.getPickedList().getLast();
                if (!UtilCardPlayableControl.isZoneAvailable(
                    Game.getCurrentGame().getPlayerRole(), card3D.getCardIndex(), null, card3D.getCardIndex().getLocation())) {
                    ((FieldZone) card3D.getOwnerZone()).flashZoneMesh(Color.RED);
                    OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_PLACE"), Color.RED);
                    return;
                }
            }

            // Add picked cards to the table
            boolean isSuccessful = picker.getPickedCount() > 0;
            if (isSuccessful) {
                for (Card3D card3D : picker.getPickedList()) {
                    dataRisePickedCards.add(card3D.getCardIndex());
                }
                // The source rises into the zone of the last picked card
                if (pickedZone == null) {
                    pickedZone = (FieldZone) picker.getPickedList().getLast().getOwnerZone();
                }
                // Called on a successful pick before the next step, matching the plain path, which
                // calls it before sending.
                source.getOwnerZone().swapWithKnownAlternativeIfAvailable(source);
            }
            // Borders and the picker are cleared before moving on; the window is kept in
            // lastWindow so the next step or stopRise closes it.
            AnimationBorderIcon.stopAll(mapAniBorder);
            Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
            lastWindow = window;
            if (isSuccessful) {
                // The player decides to continue, move to the next requirement
                processRiseRequirement(step + 1);
            }
            else {
                // Cancel the rise by clicking Cancel
                stopRise();
            }
        });

        OverlayWindow.display(window);
    }

    /**
     * Used for requirements not picked from the field; the target zone is already set by this
     * point.
     */
    private void riseFromAnotherLocation(int step, UseCondition.UseRequirement requirement) {
        TargetFilter filter = requirement.filter();
        DataTable<CardIndex> data = filter.getExportedData();

        // No candidates in the other location means the rise cannot be paid.
        if (data.isEmpty()) {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_RISE"));
            stopRise();
            return;
        }

        // Trash requirements list the main-deck trash in a window filtered by the filter's card
        // validator; other requirements are picked directly on the cards.
        if (filter.getHintLocationsData().contains(GameConst.CardLocation.TRASH)) {
            // Pick from this player's trash
            OverlayWindowCardList window = new OverlayWindowCardList(null,
                LanguageParser.getString("UI_GAME_WINDOW_RISE_DESC"),
                UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getTrashZone(Deck.DeckType.MAIN).getZoneCardList(),
                null, filter.getCardValidator(), null, 0, requirement.picks(), AbilityConst.ChoiceLogic.BOOLEAN);
            window.setConfirmButtonText(step + 1 < useCondition.getTotalRequirements() ?
                OverlayConst.BUTTON_TEXT_CONTINUE : OverlayConst.BUTTON_TEXT_CONFIRM, OverlayConst.BUTTON_TEXT_CANCEL);
            window.getConfirmButton().setOnAction(event -> {
                // Stored before branching so that either the next step or stopRise closes this
                // window.
                lastWindow = window;
                // Zero picks is treated as cancel.
                if (window.getPickedCount() != 0) {
                    for (Card3D card3D : window.getPickedList()) {
                        dataRisePickedCards.add(card3D.getCardIndex());
                    }
                    processRiseRequirement(step + 1);
                }
                else {
                    stopRise();
                }
            });

            OverlayWindow.display(window);
        }
        else {
            // Pick the target cards directly, marked with animation borders
            List<AnimationBorderIcon> listAniBorder = new ArrayList<>();
            // The borders sit on each candidate's 3D card and are handed to the picker together
            // with the pick limits.
            for (int i = 0; i < data.size(); ++i) {
                AnimationBorderIcon aniBorder = new AnimationBorderIcon(
                    data.get(i).getSourceCard3D(), filter.getHintTargetType());
                aniBorder.play();
                listAniBorder.add(aniBorder);
            }
            OverlayWindowCard window = new OverlayWindowCard(null,
                LanguageParser.getString("UI_GAME_WINDOW_RISE_DESC"), 0, requirement.picks(), AbilityConst.ChoiceLogic.BOOLEAN);
            window.setConfirmButtonText(step + 1 < useCondition.getTotalRequirements() ?
                OverlayConst.BUTTON_TEXT_CONTINUE : OverlayConst.BUTTON_TEXT_CONFIRM, OverlayConst.BUTTON_TEXT_CANCEL);
            CardPicker picker = new CardPicker(0, requirement.picks(), listAniBorder);
            picker.setOnPickValidate(filter::isPickValid);
            picker.setOnPickHandled((card, added) -> window.updatePickedCount(picker.getPickedCount(), picker));
            Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);
            window.getConfirmButton().setOnAction(event -> {
                // As in the trash branch, confirming with no picks cancels the rise.
                boolean isSuccessful = picker.getPickedCount() > 0;
                if (isSuccessful) {
                    for (Card3D card3D : picker.getPickedList()) {
                        dataRisePickedCards.add(card3D.getCardIndex());
                    }
                }
                AnimationBorderIcon.stopAll(listAniBorder);
                Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
                lastWindow = window;
                if (isSuccessful) {
                    processRiseRequirement(step + 1);
                }
                else {
                    stopRise();
                }
            });

            OverlayWindow.display(window);
        }
    }

    /**
     * Lets the player choose one free SIGNI zone for the source card and reports the choice, or
     * null on cancel, to a handler.
     */
    public static class ZoneSelector
    {
        private final Card3D source;
        private OverlayWindowCard window;
        private ZoneSIGNI zonePicked;
        private final List<AnimationBorderIcon> listAniBorder;

        public ZoneSelector(Card3D source) {
            this.listAniBorder = new ArrayList<>();
            this.source = source;
        }

        /**
         * Returns without calling the handler when no zone qualifies, so the caller's callback
         * does not run in that case.
         */
        public void attempt(OnZoneSelectedHandler handler) {
            Game.GamePlayerRole rolePlayer = Game.getCurrentGame().getPlayerRole();
            PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();

            // Create indicator guide lines for source location
            FieldZoneCrossIndicatorGuides crossIndicatorGuides = new FieldZoneCrossIndicatorGuides();

            // Create animation border on each available zone
            for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()) {
                // A zone gets a border and cross guides only if it is unoccupied and available for
                // this card.
                ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
                if (!ZoneSIGNI.isOccupied(zoneSIGNI) && UtilCardPlayableControl.isZoneAvailable(
                    rolePlayer, source.getCardIndex(), null, zoneSIGNI.getZoneLocation())) {
                    AnimationBorderIcon aniBorder =
                        new AnimationBorderIcon(zoneSIGNI, TargetFilter.TargetHint.GENERIC);
                    aniBorder.play();
                    listAniBorder.add(aniBorder);

                    crossIndicatorGuides.apply(source.getCardIndex(), zoneSIGNI);
                }
            }

            // Show alert for lack of zones to place
            if (listAniBorder.isEmpty()) {
                OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_ZONE"));
                return;
            }

            // Create zone picker
            window = new OverlayWindowCard(null,
                LanguageParser.getString("UI_GAME_WINDOW_SIGNI_DESC"), 0, 1);
            window.setConfirmButtonText(OverlayConst.BUTTON_TEXT_CONTINUE, OverlayConst.BUTTON_TEXT_CANCEL);
            window.setShowPickedCount(false);
            // With auto-confirm enabled in Settings, the window may confirm as soon as a zone is
            // picked.
            window.setAutoConfirm(Settings.INSTANCE.shouldAutoConfirmSIGNIPlacement());

            field.getHand().setHoverAnimationLock(source, true);
            source.getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.SELECTED));

            ZonePicker picker = new ZonePicker(0, 1);
            // Each pick is checked again: the zone must be face up, a SIGNI location, unoccupied
            // and available for the source card.
            picker.setOnPickValidate(zone -> !zone.isFlipped()
                && GameConst.CardLocation.isSIGNI(zone.getZoneLocation()) && !ZoneSIGNI.isOccupied(zone)
                && UtilCardPlayableControl.isZoneAvailable(
                rolePlayer, source.getCardIndex(), null, zone.getZoneLocation()));
            picker.setOnPickHandled((zone, added) -> window.updatePickedCount(picker.getPickedCount()));
            Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);

            window.getConfirmButton().setOnAction(event -> {
                // Guides are cleared on both cancel and confirm.
                crossIndicatorGuides.clear();

                // Cancel the picking process
                if (picker.getPickedCount() == 0) {
                    AnimationBorderIcon.stopAll(listAniBorder);
                    Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
                    OverlayWindow.close(window);

                    // UnFlag and stop animation on all card zones
                    field.getHand().setHoverAnimationLock(source, false);
                    source.getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.alias);

                    // Callback the result and stop from picking zone
                    handler.handle(null);
                    return;
                }

                // Window, picker and control stay locked after a pick until release() is called.
                window.setLocked(true);
                Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLocked(true);
                Game.getCurrentGame().getPlayerControl().setLocked(true);

                // The picker allows at most one zone, so the first entry is the chosen one.
                zonePicked = (ZoneSIGNI) picker.getPickedList().getFirst();
                handler.handle(zonePicked);
            });

            OverlayWindow.display(window);
        }

        /**
         * Requires zonePicked, which is set only by a confirmed pick, because it resets that
         * zone's mesh colour to its default; it also unlocks player control.
         */
        public void release() {
            AnimationBorderIcon.stopAll(listAniBorder);
            OverlayWindow.close(window);

            UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getHand().setHoverAnimationLock(source, false);
            source.getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.alias);
            zonePicked.getZoneMesh().getMaterial().setDiffuseColor(zonePicked.getDefaultColor());
            Game.getCurrentGame().getPlayerControl().setLocked(false);
        }

        /**
         * Called with the chosen zone, or with null when the player cancels.
         */
        @FunctionalInterface
        public interface OnZoneSelectedHandler
        {
            void handle(ZoneSIGNI zoneSIGNI);
        }
    }
}

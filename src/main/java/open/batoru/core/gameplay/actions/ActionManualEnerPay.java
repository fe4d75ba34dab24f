/*
 * Lets the local player pay an Ener cost by hand. dispatch gathers alternative cost strings and
 * Ener substitute cards through player rule checks, animates any substitutes into the bottom
 * player's Ener zone, and then calls dispatchPay to open the payment window. resetEnerGroups
 * builds one selectable group per Ener card for the current cost string; the window, the picker
 * and the confirm handler all share these groups through listEnerGroups. Confirming sends a "PAY"
 * packet. On the redirected reply, the action either dispatches an ActionEnerPay child built from
 * the picked colors, or, when nothing was picked, detaches the groups, animates substitutes back
 * out and completes. The picker is installed on player control while the window is open and
 * cleared after the reply.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.CardIndexSnapshot;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.pickers.EnerColorPicker;
import open.batoru.core.gameplay.rulechecks.DataTableRuleCheck;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataColor;
import open.batoru.data.Cost;
import open.batoru.data.DataTable;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.game.FieldZoneEnerGroup;
import open.batoru.game.ZoneEner;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Card3DSubstitute;
import open.batoru.game._3d.EnerColor;
import open.batoru.game.animations.AnimationCardMoveInsertEnerSubstitute;
import open.batoru.game.animations.AnimationCardMoveRemoveEnerSubstitute;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowEnerCost;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * Picks the Ener to pay for the source cost. The payment itself is carried out by a child
 * ActionEnerPay built from the picks.
 */
public class ActionManualEnerPay extends GameAction<ActionEnerPay.PaidEnerData> {
    /**
     * Groups currently attached to Ener cards for the selected cost string. resetEnerGroups
     * rebuilds them, and the confirm reply prunes them down to the groups with a picked color.
     */
    private final List<FieldZoneEnerGroup> listEnerGroups;
    /**
     * Stays null unless dispatch found substitute cards. It is kept so a cancelled payment can
     * animate those substitutes back out.
     */
    private List<Card3DSubstitute> listEnerSubstitutes;
    /**
     * Cost string of the EnerCost at dispatch time. It is the picker's starting cost and the first
     * entry of the available cost strings.
     */
    private String originalCostString;
    private final boolean isMandatory;

    public ActionManualEnerPay(boolean isMandatory) {
        this.listEnerGroups = new ArrayList<>();
        this.isMandatory = isMandatory;
    }

    @Override
    protected void dispatch() {
        // Only a payable EnerCost gets a window; anything else completes at once through the else
        // branch.
        if (getSourceCost() instanceof EnerCost costPay
                && costPay.canBePaid()) {
            originalCostString = costPay.getCostString().getValue();

            // First, dispatch rule checks for possible alt pay costs
            DataTable<String> dataAvailablePayCostStrings = new DataTable<>();
            // The original cost is added first, so a table of size 1 means no alternative cost was
            // found.
            dataAvailablePayCostStrings.add(originalCostString);
            // An empty cost string skips both the alternative-cost and the substitute rule checks
            // and goes straight to dispatchPay with that one entry.
            if (!originalCostString.isEmpty()) {
                @SuppressWarnings("unchecked")
                DataTableRuleCheck<String> ruleCheckDataAltPayCosts = (DataTableRuleCheck<String>)
                        Game.getCurrentGame().getGameRules()
                                .getPlayerRuleChecks(Game.getCurrentGame().getPlayerRole())
                                .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.DATA_COSTS_ENER_ALT_PAY);
                // The cost object is passed as an extra argument. Duplicates are then removed so
                // the later size() > 1 checks count only distinct options.
                dataAvailablePayCostStrings.addAll(ruleCheckDataAltPayCosts.check(
                        Game.getCurrentGame().getPlayerRole(), getSourceCardIndex(), getSourceAbility(),
                        new Object[] {costPay}));
                dataAvailablePayCostStrings.removeDuplicates();

                // If available, dispatch rule checks for Ener substitutes
                @SuppressWarnings("unchecked")
                DataTableRuleCheck<CardIndex> ruleCheckDataEnerSubstitute = (DataTableRuleCheck<CardIndex>)
                        Game.getCurrentGame().getGameRules()
                                .getPlayerRuleChecks(Game.getCurrentGame().getPlayerRole())
                                .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.DATA_CARDS_ENER_SUBSTITUTE);
                // The substitute rule check is given this action as context.
                DataTable<CardIndex> cardsEnerSubstitute = ruleCheckDataEnerSubstitute.check(
                        Game.getCurrentGame().getPlayerRole(), this);
                
                if (!cardsEnerSubstitute.isEmpty()) {
                    // Keep the substitutes so they can be animated back out if payment is cancelled
                    listEnerSubstitutes = new ArrayList<>();

                    // The tracker expects one finished animation per substitute. dispatchPay runs
                    // only after all of them are done.
                    AnimationTracker tracker = new AnimationTracker(cardsEnerSubstitute.size());
                    tracker.setOnTrackerAllFinished(() -> dispatchPay(dataAvailablePayCostStrings));

                    TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);
                    
                    for (int i = 0; i < cardsEnerSubstitute.size(); i++) {
                        Card3D card3D = cardsEnerSubstitute.get(i).getSourceCard3D();
                        
                        // Create substitutes and animate their movement into the Ener zone.
                        Card3DSubstitute card3DSubstitute = new Card3DSubstitute(card3D);
                        listEnerSubstitutes.add(card3DSubstitute);
                        // Every substitute is animated into the bottom player's Ener zone, one
                        // after another in the sequential transition.
                        AnimationCardMoveInsertEnerSubstitute aniInsert = new AnimationCardMoveInsertEnerSubstitute(
                                card3DSubstitute, UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getEnerZone());
                        aniInsert.setAnimationTracker(tracker);
                        seqAni.getAnimationList().add(aniInsert);
                    }

                    seqAni.play();

                    // Returning here keeps dispatchPay from also running at the end of dispatch.
                    // The tracker callback calls it instead.
                    return;
                }
            }
            dispatchPay(dataAvailablePayCostStrings);
        } else {
            // Completes with no data added and no window shown.
            setAsCompleted();
        }
    }

    /**
     * Builds the payment window and the Ener picker over listEnerGroups, wires their callbacks,
     * and then either shows the window or auto-confirms.
     */
    private void dispatchPay(DataTable<String> dataAvailablePayCostStrings) {
        // With an empty cost string no groups are built, so listEnerGroups stays empty. With no
        // alternatives, that leads to the automatic confirm below.
        if (!originalCostString.isEmpty()) {
            resetEnerGroups(originalCostString);
        }

        // The description line is shown only when the cost comes from an ability.
        OverlayWindowEnerCost window = new OverlayWindowEnerCost(LanguageParser.getString("UI_GAME_WINDOW_PAY_TITLE"),
                getSourceAbility() != null ? LanguageParser.getString("UI_GAME_WINDOW_PAY_DESC") : null,
                listEnerGroups, dataAvailablePayCostStrings, getSourceCost().getSourceCardIndex(), isMandatory);

        EnerColorPicker picker = new EnerColorPicker(originalCostString, listEnerGroups);
        // A one-element array lets the lambdas below swap the selected cost string. The validation
        // check reads whichever string is current.
        String[] selectedCostString = {originalCostString};

        // Switching cost strings is only wired up when there is more than one option.
        if (dataAvailablePayCostStrings.size() > 1) {
            window.setOnPayCostChanged(costString -> {
                picker.setCostString(costString);
                selectedCostString[0] = costString;
                // Rebuilding the groups clears any colors already picked for the previous cost
                // string before the window refreshes.
                resetEnerGroups(costString);
                window.updateEnerGroups();
            });
        }

        // A pick set is valid only when the payer's CAN_PAY_ENER rule check returns OK for the
        // current cost string and the picked cards.
        picker.setValidateCondition(listPickedCards -> Game.getCurrentGame().getGameRules()
                .getPlayerRuleChecks(getSourceCost().getPayerRole())
                .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_PAY_ENER)
                .check(getSourceCost().getPayerRole(), this, selectedCostString[0], listPickedCards
                ) == RuleCheck.RuleCheckState.OK
        );

        // The window's picked count is refreshed after every pick or unpick.
        picker.setOnPickHandled((enerColor, wasAdded) -> window.updatePickedCount(picker.getPickedCount(), enerColor, picker));

        // Set picker to the current player control instead of the overlay window
        Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);

        window.getConfirmButton().setOnAction(event -> {
            // Lock frame and picker access immediately, and proceed.
            window.setLocked(true);
            // This reaches the same picker that was set on player control above, locking it
            // against further picks.
            Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLocked(true);

            // Packet format: card id and picked value per picked Ener color, each followed by "|"
            StringBuilder packetData = new StringBuilder();
            // Copying into a HashSet counts each picked EnerColor once. Its iteration order is not
            // fixed, so packet entries may come in any order.
            Set<EnerColor> pickedEnerColors = new HashSet<>(picker.getPickedList());
            for (EnerColor enerColor : pickedEnerColors) {
                packetData.append(enerColor.getSourceEnerGroup().getSourceCard3D().getCardIndex().getId())
                        .append("|").append(enerColor.getPickedValue()).append("|");
            }
            // When nothing was picked the packet is just "0".
            if (packetData.isEmpty()) {
                packetData = new StringBuilder(String.valueOf(0));
            }

            try {
                GameSendActionAttempt attempt = new GameSendActionAttempt("PAY", this, packetData.toString());
                // The callback runs only for a reply that matches this action's order id, so the
                // groups are resolved after the server answers.
                Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt,
                        RedirectedReceiver.RedirectValidator.ofGameAction(getOrderId()), pp -> {
                            // Dispatch separate action for validated execution of Pay command.
                            // Set as child action so it is considered as part of the parent action (the generic pay Ener command).
                            if (picker.getPickedCount() > 0) {
                                List<ActionEnerPay.PaidEnerData> listPaidEnerData = new ArrayList<>();
                                for (int i = 0; i < listEnerGroups.size(); i++) {
                                    FieldZoneEnerGroup enerGroup = listEnerGroups.get(i);

                                    // Remove the group from its card
                                    enerGroup.getSourceCard3D().getChildren().remove(enerGroup);

                                    // Remove groups where no color was picked from the list, they are not paid.
                                    if (enerGroup.getSelectedEnerColor() == null) {
                                        // The i-- offsets the removal so the next group is not
                                        // skipped. For groups [A, B, C] with B unpicked, B is
                                        // removed at i=1, i drops to 0 and then steps to 1, which
                                        // is now C.
                                        listEnerGroups.remove(i--);
                                    } else {
                                        listPaidEnerData.add(new ActionEnerPay.PaidEnerData(
                                                new CardIndexSnapshot(enerGroup.getSourceCard3D().getCardIndex()),
                                                enerGroup.getSelectedEnerColor().getColor()
                                        ));
                                    }
                                }

                                ActionEnerPay actionPayEner = new ActionEnerPay(listPaidEnerData);
                                // Dispatching as a child makes the payment part of this action.
                                actionPayEner.dispatchAsChild(this);
                            } else {
                                // Cancel dispatching of any ENER consumption
                                for (FieldZoneEnerGroup enerGroup : listEnerGroups) {
                                    // Remove the group from its card
                                    enerGroup.getSourceCard3D().getChildren().remove(enerGroup);
                                }

                                // Substitutes exist only if dispatch found some, so the back-out
                                // animation runs only then.
                                if (listEnerSubstitutes != null && !listEnerSubstitutes.isEmpty()) {
                                    // Animate the Ener substitutes back out of the Ener zone, then complete.
                                    AnimationTracker tracker = new AnimationTracker(listEnerSubstitutes.size());
                                    // The action completes only after every removal animation has
                                    // finished.
                                    tracker.setOnTrackerAllFinished(this::setAsCompleted);

                                    TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);

                                    for (Card3DSubstitute card3DSubstitute : listEnerSubstitutes) {
                                        AnimationCardMoveRemoveEnerSubstitute aniMove = new AnimationCardMoveRemoveEnerSubstitute(
                                                card3DSubstitute, UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getEnerZone()
                                        );
                                        aniMove.setAnimationTracker(tracker);
                                        seqAni.getAnimationList().add(aniMove);
                                    }

                                    seqAni.play();
                                } else {
                                    setAsCompleted();
                                }
                            }

                            // Both branches clear the picker from player control and close the
                            // window, including a window that was never displayed.
                            Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
                            OverlayWindow.close(window);
                        }
                );
                attempt.send();
            } catch (UnknownHostException ex) {
                Log.printMessage(ex);
            }
        });


        // With no groups and no alternative costs, firing the button sends "0" without showing
        // anything. The reply then takes the no-pick branch.
        if (listEnerGroups.isEmpty() && dataAvailablePayCostStrings.size() <= 1) {
            // If there is nothing to choose, confirm automatically in the background
            window.getConfirmButton().fire();
        } else {
            OverlayWindow.display(window);
        }
    }

    /**
     * Undoes any selection on the old groups and detaches them, then builds new groups for
     * costString from the cards in the bottom player's Ener zone.
     */
    private void resetEnerGroups(String costString) {
        if (!listEnerGroups.isEmpty()) {
            for (FieldZoneEnerGroup enerGroup : listEnerGroups) {
                if (enerGroup.getSelectedEnerColor() != null) {
                    // Toggling the selected color clears the pick before the group is dropped.
                    enerGroup.toggleSelect(enerGroup.getSelectedEnerColor());
                }
                // Detach Ener group from parent card.
                enerGroup.getSourceCard3D().getChildren().remove(enerGroup);
            }
            listEnerGroups.clear();
        }

        String costStringUnique = Cost.getUniqueCostString(costString);

        // Create an Ener group per Ener card
        EnerCost.ColorPayFilter colorPayFilter = getSourceCost().getSourceCardIndex().getIndexedInstance()
                .getCostColorPayFilter();
        ZoneEner zoneEner = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getEnerZone();
        for (Card3D card3D : zoneEner.getZoneCardList()) {
            CardIndex cardIndex = card3D.getCardIndex();

            FieldZoneEnerGroup enerGroup = new FieldZoneEnerGroup(card3D);
            // Fill Ener groups in reverse order of the cost string.
            // Colors the card can't pay are filtered out.
            for (int i = costStringUnique.length() - 1; i >= 0; i--) {
                // Each character of the unique cost string is mapped to a color by its short
                // label.
                CardConst.CardColor color = CardConst.CardColor.getColorByShortLabel(costStringUnique.charAt(i));
                CardDataColor filteredData = colorPayFilter == null ? null : colorPayFilter.getData(color);
                boolean match;
                // Without a filter entry, the card must pass CAN_PAY_COLOR for the color itself.
                // With one, it is enough that the card can pay any of the colors listed in the
                // filter's data.
                if (filteredData == null) {
                    match = canPayColor(cardIndex, color);
                } else {
                    match = filteredData.getValue().stream()
                            .anyMatch(c -> canPayColor(cardIndex, c));
                }
                if (match) {
                    enerGroup.addEnerColor(color);
                }
            }

            // A card that can pay none of the colors gets no group and cannot be picked.
            if (!enerGroup.getEnerColorsList().isEmpty()) {
                // Adding at the front for each card in zone order leaves listEnerGroups in the
                // reverse order of the zone's card list. Each group also becomes the card's first
                // child.
                listEnerGroups.addFirst(enerGroup);
                card3D.getChildren().addFirst(enerGroup);
            }
        }
    }

    /**
     * True only when the card's CAN_PAY_COLOR rule check returns OK for this action and color.
     */
    private boolean canPayColor(CardIndex cardIndex, CardConst.CardColor color) {
        return cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(
                CardRuleCheckRegistry.CardRuleCheckType.CAN_PAY_COLOR)
                .check(cardIndex, this, color) == RuleCheck.RuleCheckState.OK;
    }
}

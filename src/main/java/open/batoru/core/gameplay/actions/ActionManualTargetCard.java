/*
 * Runs a manual card-targeting step. It first checks whether enough valid targets exist, then
 * builds an overlay window and a CardPicker and highlights eligible cards or zones with animated
 * borders. On confirm it sends the picks as a "SELC" packet. When the matching reply arrives, the
 * picked CardIndex values go into the action's data table, are marked as targets of the source
 * ability, and trigger targeting events before the action completes. Forced targets (cards whose
 * must-be-targeted check does not block) are collected before any border is drawn. Until every
 * forced target is picked, isTargetValid limits picks to forced or already-picked cards.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import javafx.scene.paint.Color;

import open.batoru.Log;
import open.batoru.Settings;
import open.batoru.core.Game;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.GameConst.CardLocation;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.pickers.TargetFilter.TargetHint;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.AbilityConst.ChoiceLogic;
import open.batoru.data.ability.events.EventTarget;
import open.batoru.game.FieldData;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game.ZoneKeyLRIG;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.CardViewUnderCardsButton;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.gfx.GFXTrackedCardDecorator;
import open.batoru.game.overlay.OverlayAlertMessage;
import open.batoru.game.overlay.log.events.LogEventTarget;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCard;
import open.batoru.networking.RedirectedReceiver.RedirectValidator;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class ActionManualTargetCard extends GameAction<CardIndex> {
    
    /**
     * One border per highlighted card or zone. The same list is handed to the CardPicker,
     * inspected by the auto-confirm checks, and stopped when the reply arrives.
     */
    private final List<AnimationBorderIcon> listAniBorder = new ArrayList<>();
    private OverlayWindowCard window;
    private CardPicker picker;
    /**
     * Top cards of SIGNI/LRIG zones that pass the must-be-targeted check; it stays empty unless
     * the filter is targeted and card-scoped.
     */
    private final List<CardIndex> cacheForcedTargets = new ArrayList<>();
    /**
     * How many forced targets are currently picked: the pick handler adds 1 on pick and subtracts
     * 1 on unpick, so it is compared against cacheForcedTargets.size().
     */
    private int pickedForcedTargets;
    
    private final int minPicks;
    private final int maxPicks;
    private final TargetFilter filter;
    private final ConditionHandler<CardIndex> condition;
    private final ChoiceLogic choiceLogic;
    /**
     * True when the filter carries IS_CARD_INSTANCE_SAFE, or when its only hint location is HAND
     * or LOOKED and the hint is neither TOP nor BOTTOM. It switches dispatch to the looser
     * early-exit test.
     */
    private final boolean isPrivateLocation;
    
    public ActionManualTargetCard(final int minPicks, final int maxPicks, final TargetFilter filter, final ConditionHandler<CardIndex> condition,
            final ChoiceLogic choiceLogic) {
        super();
        this.filter = filter;
        
        // With no explicit condition, the filter's required filters take precedence over its
        // required condition. If the filter has neither, the condition stays null.
        ConditionHandler<CardIndex> finalCondition = condition;
        if (finalCondition == null) {
            if (filter.hasRequiredFilters()) {
                finalCondition = filter::matchRequiredFilters;
            } else if (filter.hasRequiredCondition()) {
                finalCondition = filter::matchesRequiredCondition;
            }
        }
        this.condition = finalCondition;
        
        this.choiceLogic = choiceLogic;
        this.isPrivateLocation = (filter.getHintFilterFlags() & TargetFilter.FilterFlag.IS_CARD_INSTANCE_SAFE) != 0 || (filter.getHintLocationsData().size() == 1
                && filter.getHintTargetType() != TargetHint.TOP && filter.getHintTargetType() != TargetHint.BOTTOM && (filter.getHintLocationsData().contains(CardLocation.HAND) 
                || filter.getHintLocationsData().contains(CardLocation.LOOKED)));
        
        this.minPicks = minPicks;
        this.maxPicks = maxPicks;
    }

    @Override
    protected void dispatch() {
        // With nothing to pick (both zero) or an inverted range, the action completes with a
        // single null result and no UI.
        if (minPicks == 0 && maxPicks == 0 || maxPicks < minPicks) {
            getDataTable().add(null);
            setAsCompleted();
            return;
        }
        
        final int countValid = filter.getValidTargetsCount();
        
        // Public locations abort when valid targets are zero, fewer than minPicks, or (BOOLEAN
        // choice) fewer than maxPicks. Example: minPicks 2 with 1 valid aborts. Private locations
        // abort only when there are no targets at all, or none valid with LRIG among the hint
        // locations.
        if (!isPrivateLocation && (countValid == 0 || countValid < minPicks || choiceLogic == ChoiceLogic.BOOLEAN && countValid < maxPicks)
                || isPrivateLocation && (filter.getTotalTargetsCount() == 0 || countValid == 0 && filter.getHintLocationsData().contains(CardLocation.LRIG))) {
            if (filter.isTargeted()) {
                OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_TARGETS"), Color.RED, 600);
            }
            getDataTable().add(null);
            setAsCompleted();
            return;
        }
        
        // A GENERIC hint is replaced by the paying cost's default hint, so both the window title
        // and the border icons use it.
        if (getSourceCost() != null && filter.getHintTargetType() == TargetFilter.TargetHint.GENERIC) {
            filter.setTargetHint(getSourceCost().getDefaultTargetHintType());
        }
        
        // An unlimited maximum is capped to the valid count. For example, MAX_UNLIMITED with 4
        // valid targets lets the window and the picker accept 4.
        window = new OverlayWindowCard(filter.getHintTargetType().getActionDescription(), LanguageParser.getString("UI_GAME_WINDOW_TARGET_DESC"), minPicks, maxPicks != AbilityConst.MAX_UNLIMITED ? maxPicks : countValid, choiceLogic);        
        if (minPicks == 1 && maxPicks == 1 && filter.getTargetScope() == TargetFilter.TargetScope.CARD) {
            window.setAutoConfirm(true);
        }
        
        picker = new CardPicker(minPicks, maxPicks != AbilityConst.MAX_UNLIMITED ? maxPicks : countValid, listAniBorder);
        picker.setValidateCondition(condition);
        picker.setOnPickValidate(this::isTargetValid);
        // Picking or unpicking a forced target updates the counter. While some forced targets
        // remain unpicked, borders are rebuilt so the highlights follow isTargetValid's
        // restriction.
        picker.setOnPickHandled((card3D, wasAdded) -> {
            if (!cacheForcedTargets.isEmpty()) {
                if (cacheForcedTargets.contains(card3D.getCardIndex())) {
                    pickedForcedTargets += wasAdded ? 1 : -1;
                }
                if (pickedForcedTargets < cacheForcedTargets.size()) {
                    refreshAniBorders();
                }
            }
            window.updatePickedCount(picker.getPickedCount(), picker);
            GFXTrackedCardDecorator.forceUpdate();
        });
        Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);
        
        final GamePlayerRole rolePlayer = filter.getSourceTargetRole();
        // Forced targets must be gathered before showAniBorders, because isTargetValid (used
        // there) consults the cache.
        if (filter.isTargeted()) {
            if ((filter.getHintOwnerFlags() & TargetFilter.HINT_OWNER_OWN) != 0) {
                collectForcedTargetsData(rolePlayer);
            }            
            if ((filter.getHintOwnerFlags() & TargetFilter.HINT_OWNER_OP) != 0) {
                collectForcedTargetsData(GamePlayerRole.getOpponentRole(rolePlayer));
            }
        }
        
        if ((filter.getHintOwnerFlags() & TargetFilter.HINT_OWNER_OWN) != 0) {
            showAniBorders(rolePlayer);
        }
        if ((filter.getHintOwnerFlags() & TargetFilter.HINT_OWNER_OP) != 0) {
            showAniBorders(GamePlayerRole.getOpponentRole(rolePlayer));
        }
        
        window.getConfirmButton().setOnAction(actionEvent -> {
            // Outside fake-receiver play, confirming is refused if forced targets exist, none of
            // them is picked, and something else is picked.
            if (Game.getCurrentGame().getFakeReceiver() == null && !cacheForcedTargets.isEmpty() && pickedForcedTargets == 0 && !picker.getPickedCardIndexList().isEmpty()) {
                OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_TARGETS_FORCED"), Color.RED);
                return;
            }
            // lock down UI to wait for response to the picking
            window.setLocked(true);
            Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLocked(true);
            // send packet with picked targets
            final StringJoiner packetData = new StringJoiner("|");
            if (picker.getPickedCount() > 0) {
                for (final Card3D card3D : picker.getPickedList()) {
                    // Because the location is already private here, this reduces to: hint not
                    // ZONE, TOP or BOTTOM, and no fake receiver. Such hidden cards are marked
                    // chosen and may be swapped for a known alternative before being sent.
                    if (filter.getHintTargetType() != TargetFilter.TargetHint.ZONE && (filter.getHintTargetType() != TargetFilter.TargetHint.TOP && filter.getHintTargetType()
                            != TargetFilter.TargetHint.BOTTOM || !GameConst.CardLocation.isPlayerPrivate(card3D.getCardIndex().getLocation())) && Game.getCurrentGame().getFakeReceiver() == null
                            && (GameConst.CardLocation.isPlayerPrivate(card3D.getCardIndex().getLocation()))) {
                        card3D.getOwnerZone().markCardAsChosen(card3D);
                        card3D.getOwnerZone().swapWithKnownAlternativeIfAvailable(card3D, picker.getPickedList());
                    }
                    // Each packet entry is the card id when an indexed instance exists, otherwise
                    // "ownerId~locationShortLabel".
                    packetData.add(card3D.getCardIndex().getIndexedInstance() != null ? String.valueOf(card3D.getCardIndex().getId())
                            : Card3D.getCurrentOwner(card3D).getId() + "~" + card3D.getCardIndex().getLocation().shortLabel);
                }
            } else {
                // With no picks, the packet body becomes "0" and a null result is recorded first.
                packetData.setEmptyValue(String.valueOf(0));
                getDataTable().add(null);
            }
            try {
                final GameSendActionAttempt attempt = new GameSendActionAttempt("SELC", this, packetData.toString());
                Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt,
                        RedirectValidator.ofGameAction(getOrderId()), pp -> {
                    AnimationBorderIcon.stopAll(listAniBorder);
                    CardViewUnderCardsButton.clearAllowedUnderTargetsList();
                    for (Card3D card3D : picker.getPickedList()) {
                        // remove picked texture
                        card3D.getVisibleMesh().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.alias);
                        // save chosen target and mark the same for their owner zone
                        getDataTable().add(card3D.getCardIndex()); card3D.getOwnerZone().markCardAsChosen(card3D);
                        // mark as target of the source ability
                        if (getSourceAbility() != null) {
                            getSourceAbility().markTarget(card3D.getCardIndex());
                        }
                    }
                    // process target events for the chosen cards that are not under other cards
                    if (getDataTable().get() != null && filter.isTargeted()) {
                        // Cards lying under another card (underType not NONE) are skipped for
                        // target events and the effects sidebar.
                        final List<CardIndex> targets = getDataTable().stream().filter(c -> c.getUnderType() == GameConst.CardUnderType.NONE).toList();
                        for (int i = 0; i < targets.size(); ++i) {
                            UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenTarget(getSourceAbility(), filter.getSourceTargetRole(), targets.get(i));
                            final EventTarget event = new EventTarget(targets.get(i), getSourceCardIndex(), getSourceAbility(), getSourceCost(), filter.getSourceTargetRole());
                            // Tells each event its position among the targets chosen at once, e.g.
                            // 0 and 1 of 2.
                            event.setAtOnce(i, targets.size());
                            if (getSourceCost() == null) {
                                setLogEvent(new LogEventTarget(event));
                            }
                            // Each target's abilities are processed and awaited in order. The
                            // waiting effects are resolved once, after the loop.
                            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(event);
                        }
                        Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
                    }
                    // The picker is cleared and the window closed before completion, so the next
                    // action starts with no active picker.
                    Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
                    OverlayWindow.close(window);
                    setAsCompleted();
                });
                attempt.send();
            } catch (final UnknownHostException ex) {
                Log.printMessage(ex);
            }
        });
        
        // Check if auto-confirmation is possible to skip window
        if (minPicks > 1 || maxPicks > minPicks || filter.getTargetScope() == TargetFilter.TargetScope.ZONE || Game.getCurrentGame().getFakeReceiver() != null
                || !Settings.INSTANCE.shouldAutoConfirmChosenCards()) {
            OverlayWindow.display(window);
        }
        if (Game.getCurrentGame().getFakeReceiver() == null && Settings.INSTANCE.shouldAutoConfirmChosenCards()) {
            // The single border is picked automatically when its card sits in LRIG, the hint is
            // CANCEL, or the filter flags it as a single match.
            if (minPicks == 1 && maxPicks == 1 && filter.getTargetScope() == TargetFilter.TargetScope.CARD && listAniBorder.size() == 1
                    && listAniBorder.getFirst().getSourceCard3D() != null && (listAniBorder.getFirst().getSourceCard3D().getCardIndex().getLocation() == GameConst.CardLocation.LRIG
                    || filter.getHintTargetType() == TargetHint.CANCEL || (filter.getHintFilterFlags() & TargetFilter.FilterFlag.IS_SINGLE_MATCH) != 0)) {
                // If there is one valid co-location or main target, pick it automatically
                picker.pick(listAniBorder.getFirst().getSourceCard3D());
                window.getConfirmButton().fire();
            } else if (getSourceCost() != null && getSourceCost().hasDynamicCost() && getSourceCost().getCostMinCount() == listAniBorder.size()) {
                // If all choices are needed to pay the dynamic cost, pick them automatically
                for (final AnimationBorderIcon icon : listAniBorder) {
                    picker.pick(icon.getSourceCard3D());
                }
                window.getConfirmButton().fire();
            } else if (listAniBorder.size() == 1 && CardViewUnderCardsButton.getAllowedUnderTargetsList().size() == 1 && !filter.getHintLocationsData().contains(GameConst.CardLocation.CHECK_ZONE)) {
                // If there is one top card whose under cards can be picked, open the view of its under cards
                CardViewUnderCardsButton.getAllowedUnderTargetsList().getFirst().getViewUnderCardsButton().fire();
            }
        }
    }
    
    /**
     * Collects the SIGNI and LRIG cards that can be targeted and pass the
     * must-be-targeted rule check. While not all of them are picked, only
     * these cards (or already picked ones) are valid picks.
     * @param rolePlayer the player whose zones are checked
     */
    private void collectForcedTargetsData(final GamePlayerRole rolePlayer) {
        if (filter.getTargetScope() != TargetFilter.TargetScope.CARD) {
            return;
        }
        for (final CardLocation cardLocation : filter.getHintLocationsData()) {
            final Zone zone = FieldData.getZoneByLocation(rolePlayer, cardLocation);
            if (zone == null || zone.getZoneCardList().isEmpty() || !CardLocation.isSIGNI(cardLocation) && !CardLocation.isLRIG(cardLocation)) {
                continue;
            }
            // Only SIGNI or LRIG locations reach this point, and those zones are handled as
            // FieldZone.
            final FieldZone zoneField = (FieldZone) zone;
            // Filter all valid (can be targeted and cannot be ignored due to a restriction) candidates
            if (FieldZone.isOccupied(zoneField) && filter.isPickValid(zoneField.getTopCard())
                    && zoneField.getTopCard().getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_TARGETED).check(zoneField.getTopCard().getCardIndex(), this) != RuleCheck.RuleCheckState.BLOCK
                    && zoneField.getTopCard().getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.MUST_BE_TARGETED).check(zoneField.getTopCard().getCardIndex(), this, Game.getCurrentGame().getPlayerRole()) != RuleCheck.RuleCheckState.BLOCK)
            {
                cacheForcedTargets.add(zoneField.getTopCard().getCardIndex());
            }
        }
    }
    
    /**
     * Non-field locations get one border per valid card. SIGNI, LRIG, CHECK_ZONE and key-LRIG
     * zones get one border per zone. In card scope the top card must be valid. Otherwise, a zone
     * holding more than one card with a valid under card (or any valid card in CHECK_ZONE) wires
     * its top card's under-view button to this window and picker. Failing that, the top card
     * itself must be valid.
     */
    private void showAniBorders(final GamePlayerRole rolePlayer) {
        for (final CardLocation cardLocation : filter.getHintLocationsData()) {
            final Zone zone = FieldData.getZoneByLocation(rolePlayer, cardLocation);
            if (zone == null || zone.getZoneCardList().isEmpty()) {
                continue;
            }
            if (!CardLocation.isSIGNI(cardLocation) && !CardLocation.isLRIG(cardLocation) && cardLocation != CardLocation.CHECK_ZONE && !(zone instanceof ZoneKeyLRIG)) {
                for (final Card3D card3D : zone.getZoneCardList()) {
                    if (!isTargetValid(card3D)) {
                        continue;
                    }
                    final AnimationBorderIcon aniBorder = new AnimationBorderIcon(card3D, filter.getHintTargetType());
                    aniBorder.play();
                    listAniBorder.add(aniBorder);
                }
            } else {
                final FieldZone zoneField = (FieldZone) zone;
                if (this.filter.getTargetScope() == TargetFilter.TargetScope.CARD) {
                    if (!FieldZone.isOccupied(zoneField) || !isTargetValid(zoneField.getTopCard())) {
                        continue;
                    }
                } else if (zone.getTotalCards() > 1 && zone.getZoneCardList().stream().anyMatch(card3D -> (card3D.getCardIndex().getUnderType() != GameConst.CardUnderType.NONE 
                        || cardLocation == GameConst.CardLocation.CHECK_ZONE) && isTargetValid(card3D))) {
                    zone.getTopCard().getViewUnderCardsButton().setSourcePicker(window, picker);
                    CardViewUnderCardsButton.addToAllowedUnderTargetsList(zoneField.getTopCard());
                } else if (!isTargetValid(zone.getTopCard())) {
                    continue;
                }
                final AnimationBorderIcon aniBorder = new AnimationBorderIcon(zone, filter.getHintTargetType());
                aniBorder.play();
                listAniBorder.add(aniBorder);
            }
        }
    }
    
    /**
     * Stops the current borders and redraws them for the source card's current owner and/or
     * opponent per the owner flags, applying the current forced-target state.
     */
    private void refreshAniBorders() {
        AnimationBorderIcon.stopAll(listAniBorder);
        if ((filter.getHintOwnerFlags() & TargetFilter.HINT_OWNER_OWN) != 0) {
            showAniBorders(filter.getSourceCardIndex().getIndexedInstance().getCurrentOwner());
        }
        if ((filter.getHintOwnerFlags() & TargetFilter.HINT_OWNER_OP) != 0) {
            showAniBorders(GamePlayerRole.getOpponentRole(filter.getSourceCardIndex().getIndexedInstance().getCurrentOwner()));
        }
    }
    
    /**
     * A card must be in a hinted location and pass the filter. While forced targets remain
     * unpicked, only forced or already-picked cards qualify. For example, with 2 forced targets
     * and 1 picked, an unpicked non-forced card is rejected; once both are picked, any
     * filter-valid card is allowed.
     */
    private boolean isTargetValid(final Card3D card3D) {
        return filter.getHintLocationsData().contains(card3D.getCardIndex().getLocation()) && filter.isPickValid(card3D) && (cacheForcedTargets.isEmpty() || pickedForcedTargets >= cacheForcedTargets.size() 
                || cacheForcedTargets.contains(card3D.getCardIndex()) || picker.getPickedCardIndexList().contains(card3D.getCardIndex()));
    }
}

/*
 * Runs a manual field-zone picking step. It checks that enough valid zones exist, highlights them
 * for the source player and/or opponent per the filter's owner flags, and may show placement
 * guides for a playable card. A ZonePicker and window collect the choice, and confirming sends the
 * zone short labels as a "SELZ" packet ("!1" when empty). The matching reply restores zone colors,
 * stores each picked FieldZone in the data table, logs it, and completes the action.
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
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.pickers.ZonePicker;
import open.batoru.data.ability.AbilityConst;
import open.batoru.game.FieldData;
import open.batoru.game.FieldZone;
import open.batoru.game.FieldZoneCrossIndicatorGuides;
import open.batoru.game.Zone;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.overlay.OverlayAlertMessage;
import open.batoru.game.overlay.log.events.LogEventZone;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCard;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;

public class ActionManualTargetZone extends GameAction<FieldZone> {
    
    private final List<AnimationBorderIcon> listAniBorder = new ArrayList<>();
    private OverlayWindowCard window;
    
    private final TargetFilter filter;
    private final ConditionHandler<FieldZone> condition;
    private final int minPicks;
    /**
     * Not final: dispatch replaces MAX_UNLIMITED with the valid zone count.
     */
    private int maxPicks;
    
    public ActionManualTargetZone(final int minPicks, final int maxPicks, final TargetFilter filter, final ConditionHandler<FieldZone> condition) {
        super();
        this.filter = filter;
        this.condition = condition;
        this.minPicks = minPicks;
        this.maxPicks = maxPicks;
        
        // Switches the caller's filter into zone context; the same filter object is then used for
        // counting and validating zones.
        this.filter.setTargetContext(TargetFilter.TargetContext.ZONE);
    }

    @Override
    protected void dispatch() {
        // With zero picks requested, the action completes with a single null result and no UI.
        if (minPicks == 0 && maxPicks == 0) {
            getDataTable().add(null);
            setAsCompleted();
            return;
        }
        
        final int countValid = filter.getValidTargetsCount();
        
        // Aborts when no zone is valid or fewer than minPicks are, e.g. minPicks 2 with 1 valid
        // zone. The alert appears only for targeted filters.
        if (countValid == 0 || countValid < minPicks) {
            if (filter.isTargeted()) {
                OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_TARGETS"), Color.RED, 600);
            }
            getDataTable().add(null);
            setAsCompleted();
            return;
        }
        
        // For example, an unlimited pick with 3 valid zones becomes a maximum of 3.
        if (maxPicks == AbilityConst.MAX_UNLIMITED) {
            maxPicks = countValid;
        }
        
        // Borders are created before the guides, because the guides are applied by walking
        // listAniBorder.
        if ((filter.getHintOwnerFlags() & TargetFilter.HINT_OWNER_OWN) != 0) {
            showAniBorders(filter.getSourceTargetRole());
        }
        if ((filter.getHintOwnerFlags() & TargetFilter.HINT_OWNER_OP) != 0) {
            showAniBorders(Game.GamePlayerRole.getOpponentRole(filter.getSourceTargetRole()));
        }
        
        FieldZoneCrossIndicatorGuides crossIndicatorGuides = null;
        // Guides apply only when the context card has an instance, the flags are exactly
        // IS_PLAYABLE, the hint is FIELD, and the card is the player's own or the game uses a
        // neutral perspective.
        if (filter.getContextCardIndex() != null && filter.getContextCardIndex().getIndexedInstance() != null
                && filter.getHintFilterFlags() == TargetFilter.FilterFlag.IS_PLAYABLE && filter.getHintTargetType() == TargetFilter.TargetHint.FIELD
                && (CardIndex.isOwnCard(filter.getContextCardIndex()) || Game.getCurrentGame().isNeutralPerspectiveGame())) {
            crossIndicatorGuides = new FieldZoneCrossIndicatorGuides();
            final FieldZoneCrossIndicatorGuides finalCrossIndicatorGuides = crossIndicatorGuides;
            listAniBorder.forEach(aniBorder -> {
                final Zone sourceZone = aniBorder.getSourceZone();
                if (sourceZone instanceof final ZoneSIGNI zoneSIGNI) {
                    finalCrossIndicatorGuides.apply(filter.getContextCardIndex(), zoneSIGNI);
                }
            });
        }
        // Effectively-final copy so the reply callback can clear the guides, which stay null when
        // not created.
        final FieldZoneCrossIndicatorGuides finalCrossIndicatorGuides = crossIndicatorGuides;
        
        window = new OverlayWindowCard(null, LanguageParser.getString("UI_GAME_WINDOW_ZONE_DESC"), minPicks, maxPicks);
        // A single required zone lets the window confirm on its own.
        if (minPicks == 1 && maxPicks == 1) {
            window.setAutoConfirm(true);
        }
        final ZonePicker picker = new ZonePicker(minPicks, maxPicks, condition);
        picker.setOnPickValidate(this::isTargetValid);
        picker.setOnPickHandled((fieldZone, wasAdded) -> window.updatePickedCount(picker.getPickedCount()));
        Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);
        
        window.getConfirmButton().setOnAction(actionEvent -> {
            // lock down UI to wait for response to the picking
            window.setLocked(true);
            Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLocked(true);
            // send packet with picked targets
            final StringJoiner packetData = new StringJoiner("|");
            if (picker.getPickedCount() > 0) {
                for (final FieldZone fieldZone : picker.getPickedList()) {
                    packetData.add(fieldZone.getZoneLocation().shortLabel);
                }
            } else {
                // "!1" marks an empty selection in the packet, and a null result is recorded.
                packetData.setEmptyValue("!1");
                getDataTable().add(null);
            }
            try {
                final GameSendActionAttempt attempt = new GameSendActionAttempt("SELZ", this, packetData.toString());
                Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt,
                        RedirectedReceiver.RedirectValidator.ofGameAction(getOrderId()), pp -> {
                    AnimationBorderIcon.stopAll(listAniBorder);
                    if (finalCrossIndicatorGuides != null) {
                        finalCrossIndicatorGuides.clear();
                    }
                    for (final FieldZone fieldZone : picker.getPickedList()) {
                        // Restores each picked zone's default material color before storing it.
                        fieldZone.getZoneMesh().getMaterial().setDiffuseColor(fieldZone.getDefaultColor());
                        getDataTable().add(fieldZone);
                        if (getSourceCardIndex() != null) {
                            // A log event is set for each picked zone, but only when a source card
                            // exists.
                            setLogEvent(new LogEventZone(fieldZone.getZoneLocation(), Zone.getZoneOwner(fieldZone), getSourceCardIndex().getCurrentOwnerSafe()));
                        }
                    }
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
        if (minPicks <= 1 && maxPicks <= minPicks && Game.getCurrentGame().getFakeReceiver() == null && Settings.INSTANCE.shouldAutoConfirmChosenCards()) {
            // Do nothing
        } else {
            OverlayWindow.display(window);
        }
    }
    
    private void showAniBorders(final Game.GamePlayerRole rolePlayer) {
        for (final GameConst.CardLocation cardLocation : filter.getHintLocationsData()) {
            final Zone zone = FieldData.getZoneByLocation(rolePlayer, cardLocation);
            // Only locations that resolve to a FieldZone accepted by the filter's zone validator
            // get a border.
            if (zone instanceof final FieldZone fieldZone && filter.getZoneValidator().isPickValid(fieldZone)) {
                final AnimationBorderIcon aniBorder = new AnimationBorderIcon(zone, filter.getHintTargetType());
                aniBorder.play();
                listAniBorder.add(aniBorder);
            }
        }
    }
    
    /**
     * Adds a hint-location membership check to the same zone-validator test used for highlighting.
     */
    private boolean isTargetValid(final FieldZone fieldZone) {
        return filter.getHintLocationsData().contains(fieldZone.getZoneLocation()) && filter.getZoneValidator().isPickValid(fieldZone);
    }
}

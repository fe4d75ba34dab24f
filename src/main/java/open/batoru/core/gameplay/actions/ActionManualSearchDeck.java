/*
 * Lets the local player pick between minPicks and maxPicks cards from a deck, lrig deck or trash
 * zone through a card-list overlay, and reports the choice to the server. dispatch either
 * completes at once with a null result when nothing can be picked, or builds the window and wires
 * its confirm button. Confirming sends a "SEARCH" packet and registers a reply handler. Only when
 * that reply arrives are the picked cards written to the data table, announced as targets to the
 * effect processor, and the window closed and the action completed. dataCardsAddedDuringSearch is
 * filled in that same handler.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.SearchDeckAction;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.events.EventTarget;
import open.batoru.game.FieldData;
import open.batoru.game._3d.Card3D;
import open.batoru.game.overlay.OverlayAlertMessage;
import open.batoru.game.overlay.log.events.LogEventTarget;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCardList;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * An implementation of GameAction that search manually with overlay a domain in Deck, Level or Trash.
 *
 */
public class ActionManualSearchDeck extends GameAction<CardIndex> implements SearchDeckAction {
    
    /** The minimum amount of valid targets to pick. */
    private final int minPicks;
    /** The maximum amount of valid targets to pick. */
    private final int maxPicks;

    /** The filter used to pick or highlight correct targets. */
    private final TargetFilter filter;
    /** Condition used to pick card list. */
    private final ConditionHandler<CardIndex> condition;
    /** The role of the player who owns the zone. */
    private final Game.GamePlayerRole rolePlayer;
    /** The location where to take cards. */
    private final GameConst.CardLocation location;
    
    /** If {@code true}, the location is a private one (Deck or Level). Otherwise, the location is public information. */
    private final boolean isPrivateLocation;
    
    /** The checkbox to check if valid targets should be highlighted. */
    private CheckBox checkBoxIsPlayable;
    
    /**
     * Stays null until the server reply is handled, and then only if the window reported cards
     * added during the search; it holds a copy of the window's list.
     */
    private List<AddedCardsDuringSearchData> dataCardsAddedDuringSearch;


    /**
     * isPrivateLocation is derived from the filter's hint locations (main or lrig deck), not from
     * the location argument.
     */
    public ActionManualSearchDeck(int minPicks, int maxPicks, TargetFilter filter, ConditionHandler<CardIndex> condition, 
            Game.GamePlayerRole rolePlayer, GameConst.CardLocation location) {
        super();
        this.minPicks = minPicks;
        this.maxPicks = maxPicks;
        this.filter = filter;
        this.condition = condition;
        this.rolePlayer = rolePlayer;
        this.location = location;
        this.isPrivateLocation = filter.getHintLocationsData().contains(GameConst.CardLocation.DECK_MAIN) 
                || filter.getHintLocationsData().contains(GameConst.CardLocation.DECK_LRIG);
    }

    @Override
    protected void dispatch() {
        //Nothing to pick. CAN NOT pick cards.
        if(minPicks == 0 && maxPicks == 0) {
            // A null entry in the data table is the result for "nothing picked"; each early exit
            // adds one before completing.
            getDataTable().add(null);
            setAsCompleted();
            return;
        }

        //No valid target available. CAN NOT pick cards.
        int countValid = filter.getValidTargetsCount();
        // Public zones fail when valid targets cannot reach minPicks, e.g. 1 valid with minPicks
        // 2, or 0 valid with minPicks 0. Private zones fail only when the zone has no cards at
        // all, so a 10-card deck with 0 valid targets still opens the window.
        if((!isPrivateLocation && (countValid == 0 || countValid < minPicks)) 
                || (isPrivateLocation && filter.getTotalTargetsCount() == 0)) {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_TARGETS"), Color.RED, 600);
            getDataTable().add(null);
            setAsCompleted();
            return;
        }
        
        //From the viewpoint of player.
        Game.GamePlayerRole rolePlayerFilter;
        // The owner flags are compared for exact equality. Both flags keep rolePlayer; OWN alone
        // keeps the local role only when rolePlayer is the local role; every other case, including
        // OWN with an opponent's rolePlayer, uses the local player's opponent.
        if(filter.getHintOwnerFlags() == (TargetFilter.HINT_OWNER_OWN | TargetFilter.HINT_OWNER_OP))
            rolePlayerFilter = rolePlayer;
        else if(filter.getHintOwnerFlags() == TargetFilter.HINT_OWNER_OWN 
                && rolePlayer == Game.getCurrentGame().getPlayerRole())
            rolePlayerFilter = Game.getCurrentGame().getPlayerRole();
        else
            rolePlayerFilter = Game.GamePlayerRole.getOpponentRole(Game.getCurrentGame().getPlayerRole());
        
        //Create the overlay.
        final OverlayWindowCardList window = new OverlayWindowCardList(
                LanguageParser.getString("UI_GAME_WINDOW_SEARCH_TITLE") 
                        + (rolePlayer == Game.getCurrentGame().getPlayerRole() ? "" : LanguageParser.getString("UI_GAME_WINDOW_SEARCH_TITLE_OP")) 
                        + ((location != GameConst.CardLocation.TRASH && location != GameConst.CardLocation.TRASH_LRIG) ? LanguageParser.getString("UI_GAME_WINDOW_SEARCH_TITLE_DECK") : TargetFilter.TargetHint.TRASH.getActionDescription()), 
                filter.getHintTargetType().getActionDescription(),
                FieldData.getZoneByLocation(rolePlayerFilter, location).getZoneCardList(), 
                filter.getCardValidator(),
                condition,
                minPicks, 
                maxPicks
        );
        // Sorting is enabled for every location except the lrig deck and lrig trash.
        if(location != GameConst.CardLocation.DECK_LRIG && location != GameConst.CardLocation.TRASH_LRIG)
            window.enableCardSorting();
        
        // The checkbox is only added when at least one pick is required and the filter already
        // carries IS_PLAYABLE.
        if(minPicks > 0 && (filter.getHintFilterFlags() & TargetFilter.FilterFlag.IS_PLAYABLE) != 0) {
            StackPane containerCheckBox = new StackPane();
            containerCheckBox.setAlignment(Pos.CENTER_LEFT);
            containerCheckBox.setPadding(new Insets(0, 0, 0, 5));
                checkBoxIsPlayable = new CheckBox(LanguageParser.getString("UI_GAME_WINDOW_CHECKBOX_PLAYABLE"));
                checkBoxIsPlayable.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
                checkBoxIsPlayable.setTextFill(Color.KHAKI);
                // Starts checked to match the IS_PLAYABLE flag, which is known to be set at this
                // point.
                checkBoxIsPlayable.setSelected(true);
                checkBoxIsPlayable.setOnAction((final ActionEvent e) -> {
                    // XOR toggles IS_PLAYABLE on the shared filter, so unchecking clears it and
                    // updateList re-evaluates the list against the changed filter.
                    filter.setHintFilterFlags(filter.getHintFilterFlags() ^ TargetFilter.FilterFlag.IS_PLAYABLE);
                    window.updateList();
                });
                containerCheckBox.getChildren().add(checkBoxIsPlayable);
            HBox.setMargin(containerCheckBox, new Insets(0, 10, 0, 0));
            window.getContentInfoNode().getChildren().addFirst(containerCheckBox);
        }
        
        //Auto-confirm option if the player must search 1..1 card.
        if(minPicks == 1 && maxPicks == 1)
            window.setAutoConfirm(true);
        
        //Confirm button. This part send choosen cards to the server and continue the action.
        window.getConfirmButton().setOnAction((ActionEvent e) -> {
            // The checkbox is disabled and the window locked so the selection cannot change while
            // the reply is awaited.
            if(checkBoxIsPlayable != null)
                checkBoxIsPlayable.setDisable(true);
            window.setLocked(true);

            // Builds a "|"-separated payload: cards added during the search come first with a "*"
            // prefix, then the picked ids. For example, added card 12 and picks 5 and 7 give
            // "*12|5|7".
            StringJoiner packetData = new StringJoiner("|");
            if(window.getPickedCount() > 0 || window.getDataCardsAddedDuringSearch() != null) {
                if(window.getDataCardsAddedDuringSearch() != null)
                    for(AddedCardsDuringSearchData data : window.getDataCardsAddedDuringSearch())
                        packetData.add("*" + data.cardIndex().getId());
                
                for(final Card3D card3D : window.getPickedList())
                    packetData.add(String.valueOf(card3D.getCardIndex().getId()));
            }
            else packetData.setEmptyValue(String.valueOf(0));
                
            // The null result is recorded before sending, so the reply handler adds nothing
            // further for an empty pick list.
            if(window.getPickedCount() == 0)
                getDataTable().add(null);
            
            try {
                // The attempt is bound to this action, and the redirect validator matches replies
                // by this action's order id, so only the matching reply runs the handler below.
                final GameSendActionAttempt attempt = new GameSendActionAttempt("SEARCH", this, packetData.toString());
                Player.getNetworkFrame().getGameReceiver()
                        .setPacketRedirect(attempt, RedirectedReceiver.RedirectValidator.ofGameAction(getOrderId()), (pp) -> {
                    
                    if(window.getDataCardsAddedDuringSearch() != null) {
                        dataCardsAddedDuringSearch = new ArrayList<>(window.getDataCardsAddedDuringSearch());
                    }
                    
                    // Picks are copied into the data table only inside the reply handler, in the
                    // window's picked order, and each is marked as a target of the source ability
                    // when there is one.
                    for(final Card3D card3D : window.getPickedList()) {
                        //Pick the card and mark it as the target of the origin ability.
                        getDataTable().add(card3D.getCardIndex());
                        if(getSourceAbility() != null)
                            getSourceAbility().markTarget(card3D.getCardIndex());
                    }
                    
                    //If card is targeted by the ability (and not simply chosenby the effect), advert the effect processor.
                    if(filter.isTargeted() && getDataTable().get() != null) {
                        // Each picked card is announced separately: the sidebar records it as
                        // chosen, and an EventTarget carries its position i within the batch of
                        // size n. A target log event is set only when there is no source cost.
                        // Each event is processed and waited on in turn.
                        for(int i = 0; i < getDataTable().size(); i++) {
                            UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenTarget(
                                    getSourceAbility(), filter.getSourceTargetRole(), getDataTable().get(i));
                            final EventTarget event = new EventTarget(getDataTable().get(i), getSourceCardIndex(), 
                                    getSourceAbility(), getSourceCost(), filter.getSourceTargetRole());
                            event.setAtOnce(i, getDataTable().size());
                            if(getSourceCost() == null)
                                setLogEvent(new LogEventTarget(event));
                            
                            //Process the chosen target now.
                            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(event);
                        }
                        // Waiting effects are resolved once, after every target event of the batch
                        // has been processed.
                        Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
                    }

                    // Closing and completing happen only here, after the server reply, so the
                    // action stays pending until the reply arrives.
                    OverlayWindow.close(window);
                    setAsCompleted();
                    
                });
                // Sent after the redirect is registered, so the reply is routed to the handler
                // above.
                attempt.send();
            } catch (UnknownHostException ex) {
                // A host-resolution failure is only logged here.
                Log.printMessage(ex);
            }
        });
        
        //Don't show windows for trash if there is no valid target in the trash.
        if((location == GameConst.CardLocation.TRASH || location == GameConst.CardLocation.TRASH_LRIG) 
                && window.getTotalValidTargets() == 0) {
            // An empty trash skips the window: after the alert, firing the confirm button runs the
            // normal send path with payload "0" and a null result.
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_TARGETS"), Color.RED, 600);
            window.getConfirmButton().fire();
        } else OverlayWindow.display(window);
    }

    /**
     * Returns null before the reply is handled or when no added-card list was reported.
     */
    @Override
    public List<AddedCardsDuringSearchData> getDataCardsAddedDuringSearch() {
        return dataCardsAddedDuringSearch;
    }

}

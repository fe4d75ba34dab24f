package open.batoru.core.gameplay.control;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.scene.control.Button;
import javafx.scene.paint.Color;

import open.batoru.Log;
import open.batoru.Settings;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.CutInResponse;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionAttackPre;
import open.batoru.core.gameplay.actions.ActionEffectActivateAction;
import open.batoru.core.gameplay.actions.ActionEffectEndCutInResponse;
import open.batoru.core.gameplay.actions.ActionPhaseAdvanceEnd;
import open.batoru.core.gameplay.actions.ActionPutOnFieldSpell;
import open.batoru.core.gameplay.actions.ActionRetire;
import open.batoru.core.gameplay.actions.ActionUseCardFromLRIGDeck;
import open.batoru.core.gameplay.phases.AttackPhasePreDef;
import open.batoru.core.gameplay.phases.Phase;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.core.gameplay.pickers.Picker;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.DataTable;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.SpellAbility;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game.ZoneKeyLRIG;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.EnerColor;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.overlay.OverlayAlertMessage;
import open.batoru.game.overlay.OverlayConst;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCard;
import open.batoru.game.overlay.window.OverlayWindowEffectActivateAction;
import open.batoru.networking.PacketParser;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;

/**
 * Joins the player's clicks to the game: a click goes to the current picker, or, with none, starts one of the
 * free actions of the idle player, which is sent to the game server and run locally once the server accepts it.
 */
public class PlayerControl implements Disposable
{
    /**
     * Only non-null while a pick is in progress; while set, every click goes to it instead of
     * starting a free action.
     */
    private Picker<?> currentPicker;
    /**
     * Set while an idle action waits for the server's answer or a window is choosing; it blocks
     * new free actions but not picks.
     */
    private boolean isLocked;
    /**
     * The last abilities window opened, kept so that opening another closes it first.
     */
    private OverlayWindow windowAbilities;

    /**
     * Checks if this client makes the choices for the given player role: its own role, and neither role in a game
     * watched from a neutral perspective, whose LRIG decks and hands stay hidden (the manual actions read the bottom
     * player's). Replays feed the choices of this client's role to the same windows.
     *
     * @param role the player role that has to choose
     * @return true if this client chooses for that role
     */
    public static boolean isChoosingPlayer(Game.GamePlayerRole role) {
        return role == Game.getCurrentGame().getPlayerRole() && !Game.getCurrentGame().isNeutralPerspectiveGame();
    }

    /**
     * Sets the picker that receives the clicks; {@code null} clears it.
     * In a replay the picker gets the recorded picks at once.
     */
    public void setCurrentPicker(Picker<?> picker) {
        currentPicker = picker;
        // A fake receiver exists only in a replay; it feeds the recorded picks straight into the
        // new picker.
        if (picker != null && Game.getCurrentGame().getFakeReceiver() != null) {
            Game.getCurrentGame().getFakeReceiver().processPicker(picker);
        }
    }

    /**
     * Gets the picker that receives the clicks, or {@code null}.
     */
    public Picker<?> getCurrentPicker() {
        return currentPicker;
    }

    /**
     * Locks or unlocks the free actions of the player. Clicks still go to the current picker.
     */
    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    /**
     * Handles a click on a card: passes it to the current picker, or starts a free action with the card.
     */
    public void onCardClicked(Card3D card3D) {
        // The picker comes first, even while the control is locked.
        if (currentPicker != null) {
            currentPicker.pick(card3D);
            return;
        }
        if (!canActFreely()) {
            return;
        }

        CardIndex cardIndex = card3D.getCardIndex();
        if (cardIndex.getLocation() == GameConst.CardLocation.HAND) {
            if (CardIndex.isOwnCard(cardIndex)) {
                useCardFromHand(card3D);
            }
        }
        else if (cardIndex.getLocation() == GameConst.CardLocation.KEY && !(card3D.getOwnerZone() instanceof ZoneKeyLRIG)) {
            // each key has its own abilities
            if (CardIndex.isOwnCard(cardIndex) && getUseTimingFlag() != 0) {
                activateAction(UtilAbilityAvailableControl.getAvailableActionAbilities(getUseTimingFlag(), cardIndex));
            }
        }
        else if (card3D.getOwnerZone() instanceof FieldZone fieldZone) {
            useZone(fieldZone);
        }
    }

    /**
     * Handles a click on a zone: passes it to the current picker, or starts a free action with the zone.
     */
    public void onZoneClicked(FieldZone zone) {
        if (currentPicker != null) {
            currentPicker.pick(zone);
        }
        else if (canActFreely()) {
            useZone(zone);
        }
    }

    /**
     * Handles a click on an ener color by passing it to the current picker.
     */
    public void onEnerColorClicked(EnerColor enerColor) {
        if (currentPicker != null) {
            currentPicker.pick(enerColor);
        }
    }

    /**
     * Ends the cut-in response of this player, or else advances the phase, if this player is the idle player.
     */
    public void onManualPhaseNext() {
        if (Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse() != null) {
            sendIdleAction("ENDCUT", "", pp -> new ActionEffectEndCutInResponse());
        }
        else {
            sendIdleAction("PASS", "", pp -> new ActionPhaseAdvanceEnd());
        }
    }

    /**
     * Lets the turn player pick SIGNI on the field to trash, once per turn during the main phase.
     */
    public void onManualRetire() {
        Game game = Game.getCurrentGame();
        // Retiring is allowed once per turn and only during the main phase, and only for the idle
        // player.
        if (!canActFreely() || game.getGameRules().wasRetireUsed() || getUseTimingFlag() != CardConst.UseTiming.MAIN) {
            return;
        }

        TargetFilter filter = new TargetFilter(TargetFilter.TargetHint.TRASH, null, null, game.getPlayerRole()).own().SIGNI();
        DataTable<CardIndex> data = filter.getExportedData(true);
        if (data.isEmpty()) {
            return;
        }

        List<AnimationBorderIcon> listAniBorder = new ArrayList<>();
        for (int i = 0; i < data.size(); ++i) {
            AnimationBorderIcon aniBorder = new AnimationBorderIcon(data.get(i).getSourceCard3D(), TargetFilter.TargetHint.TRASH);
            aniBorder.play();
            listAniBorder.add(aniBorder);
        }

        OverlayWindowCard window = new OverlayWindowCard(TargetFilter.TargetHint.TRASH.getActionDescription(),
            LanguageParser.getString("UI_GAME_WINDOW_TARGET_DESC"), 0, data.size());
        window.setConfirmButtonText(OverlayConst.BUTTON_TEXT_CONFIRM, OverlayConst.BUTTON_TEXT_CANCEL);

        CardPicker picker = new CardPicker(0, data.size(), listAniBorder);
        picker.setOnPickValidate(filter::isPickValid);
        picker.setOnPickHandled((card3D, added) -> window.updatePickedCount(picker.getPickedCount(), picker));
        // Free actions stay locked while picking, so no other action can start until the window is
        // confirmed.
        setLocked(true);
        setCurrentPicker(picker);

        window.getConfirmButton().setOnAction(event -> {
            StringJoiner packetData = new StringJoiner("|");
            for (Card3D card3D : picker.getPickedList()) {
                // The selection mark is removed here because the picker is dropped just below.
                card3D.getVisibleMesh().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.alias);
                // Ids are joined with "|", e.g. picks with ids 3 and 7 send "3|7".
                packetData.add(String.valueOf(card3D.getCardIndex().getId()));
            }
            AnimationBorderIcon.stopAll(listAniBorder);
            setCurrentPicker(null);
            OverlayWindow.close(window);
            // This must run before sendIdleAction, which refuses to send while the control is
            // locked.
            setLocked(false);

            // confirming with no picked card cancels
            if (picker.getPickedCount() > 0) {
                sendIdleAction("RET", packetData.toString(), ActionRetire::new);
            }
        });

        OverlayWindow.display(window);
    }

    private void useCardFromHand(Card3D card3D) {
        CardIndex cardIndex = card3D.getCardIndex();
        int flagUseTiming = getUseTimingFlag();
        List<Ability> listAbilities = flagUseTiming != 0 ?
            UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, cardIndex) : List.of();

        // A SIGNI with no ability usable from the hand goes straight to the put-on-field
        // procedure.
        if (flagUseTiming == CardConst.UseTiming.MAIN && cardIndex.getCardReference().getType() == CardConst.CardType.SIGNI) {
            if (listAbilities.isEmpty()) {
                new ControlPutSIGNIOnFieldProcedure(card3D).attempt();
                return;
            }

            // the SIGNI can also activate an ability from the hand: offer both
            OverlayWindowEffectActivateAction window = createAbilitiesWindow(listAbilities, this::sendActivateAction);
            Button buttonPutOnField = OverlayWindow.createButton(OverlayConst.BUTTON_TEXT_CONTINUE);
            buttonPutOnField.setOnAction(event -> {
                OverlayWindow.close(window);
                new ControlPutSIGNIOnFieldProcedure(card3D).attempt();
            });
            window.addButton(buttonPutOnField);
            OverlayWindow.display(window);
        }
        else if (flagUseTiming == CardConst.UseTiming.MAIN && cardIndex.getCardReference().getType() == CardConst.CardType.SPELL) {
            UtilCardPlayableControl.PlayableResult resultPlayable =
                UtilCardPlayableControl.isPlayable(Game.getCurrentGame().getPlayerRole(), cardIndex, null);
            if (resultPlayable != UtilCardPlayableControl.PlayableResult.OK) {
                OverlayAlertMessage.show(LanguageParser.getString(
                    resultPlayable == UtilCardPlayableControl.PlayableResult.LRIG_TYPE_MISMATCH ?
                        "UI_GAME_ALERT_SIGNI_LRIG" : "UI_GAME_ALERT_SPELL_USE"), Color.RED);
                return;
            }

            // A spell card is expected to have a spell ability, since get() throws otherwise. Only
            // the card id is sent, not the chosen ability.
            chooseAbility(List.of(SpellAbility.findSpellAbility(cardIndex).get()),
                Settings.INSTANCE.shouldAutoConfirmSpellUsage(),
                ability -> sendIdleAction("SPELL", String.valueOf(cardIndex.getId()), ActionPutOnFieldSpell::new));
        }
        else {
            activateAction(listAbilities);
        }
    }

    private void useZone(FieldZone zone) {
        Game game = Game.getCurrentGame();
        GameConst.CardLocation location = zone.getZoneLocation();
        boolean isOwnZone = Zone.getZoneOwner(zone) == game.getPlayerRole();
        int flagUseTiming = getUseTimingFlag();

        if (GameConst.CardLocation.isSIGNI(location) || GameConst.CardLocation.isLRIG(location)) {
            if (!isOwnZone || !FieldZone.isOccupied(zone)) {
                return;
            }

            CardIndex cardIndex = zone.getTopCard().getCardIndex();
            GameConst.GamePhase phase = game.getGameRules().getPhaseList().getCurrentPhase().getId();
            // An attack is only possible with no cut-in pending and when the phase matches the
            // zone: SIGNI zones in the SIGNI attack phase, LRIG zones in the LRIG attack phase.
            boolean isAttackTiming = game.getGameRules().getEffectProcessor().getCutInResponse() == null
                && (phase == GameConst.GamePhase.ATTACK_SIGNI && GameConst.CardLocation.isSIGNI(location)
                || phase == GameConst.GamePhase.ATTACK_LRIG && GameConst.CardLocation.isLRIG(location));
            if (isAttackTiming) {
                if (canAttack(cardIndex)) {
                    sendIdleAction("ATK", String.valueOf(cardIndex.getId()), ActionAttackPre::new);
                }
            }
            else if (flagUseTiming != 0) {
                activateAction(UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, cardIndex));
            }
        }
        else if (location == GameConst.CardLocation.DECK_LRIG) {
            if (isOwnZone && flagUseTiming != 0) {
                // Copied so removeIf works whatever list the lookup returns.
                List<Ability> listAbilities = new ArrayList<>(UtilAbilityAvailableControl.getAvailableLRIGDeckAbilities(flagUseTiming));
                // assist LRIGs grow from the LRIG deck, which ActionUseCardFromLRIGDeck does not do
                listAbilities.removeIf(ability ->
                    ability.getSourceCardIndex().getCardReference().getType() == CardConst.CardType.LRIG_ASSIST);
                chooseAbility(listAbilities, Settings.INSTANCE.shouldAutoConfirmUseFromLRIGDeck(),
                    ability -> sendIdleAction("ACTLRIG", String.valueOf(ability.getSourceCardIndex().getId()),
                        ActionUseCardFromLRIGDeck::new));
            }
        }
        else if (flagUseTiming != 0 && (location == GameConst.CardLocation.TRASH || location == GameConst.CardLocation.TRASH_LRIG
            || location == GameConst.CardLocation.ENER || zone instanceof ZoneKeyLRIG)) {
            activateAction(UtilAbilityAvailableControl.getAvailableActionAbilities(flagUseTiming, zone));
        }
    }

    /**
     * Checks the attack as the attack phases do when they mark the possible attackers.
     */
    private static boolean canAttack(CardIndex cardIndex) {
        // The attacking player is the card's current owner, which the player-level check below
        // needs.
        Game.GamePlayerRole rolePlayer = cardIndex.getIndexedInstance().getCurrentOwner();
        List<AbilityCostList> dataCostListsAttack = ((AbilityCost) cardIndex.getIndexedInstance().getRCRegistry()
            .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.COST_TO_ATTACK).check(cardIndex))
            .getSourceCostList().getSourceDataCostLists();

        // The card's own check applies to every attacker; the player-level check applies only to
        // SIGNI. The attack cost must also be payable.
        return cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_ATTACK)
                .check(cardIndex) != RuleCheck.RuleCheckState.BLOCK
            && (!GameConst.CardLocation.isSIGNI(cardIndex.getLocation())
                || Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer)
                    .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_ATTACK)
                    .check(rolePlayer, cardIndex) != RuleCheck.RuleCheckState.BLOCK)
            && AbilityCostList.canPayDataCostLists(dataCostListsAttack);
    }

    private void activateAction(List<Ability> listAbilities) {
        chooseAbility(listAbilities, Settings.INSTANCE.shouldAutoConfirmActionActivation(), this::sendActivateAction);
    }

    private void sendActivateAction(Ability ability) {
        if (ability instanceof SpellAbility) {
            // a spell usable as an action, e.g. from a trash: used by this player
            sendIdleAction("SPELL", ability.getSourceCardIndex().getId() + "|" + Game.getCurrentGame().getPlayerRole().getId(),
                ActionPutOnFieldSpell::new);
        }
        else {
            // player abilities have no card
            sendIdleAction("ACT", (ability.getSourceCardIndex() != null ? ability.getSourceCardIndex().getId() : CardIndex.UNKNOWN_INDEX)
                + "|" + ability.getAbilityId(), ActionEffectActivateAction::new);
        }
    }

    private void chooseAbility(List<Ability> listAbilities, boolean isAutoConfirmed, Consumer<Ability> handler) {
        // With nothing to offer, nothing is shown or sent.
        if (listAbilities.isEmpty()) {
            return;
        }
        // Auto confirm skips the window only when there is exactly one choice; several choices
        // always open the window.
        if (listAbilities.size() == 1 && isAutoConfirmed) {
            handler.accept(listAbilities.getFirst());
            return;
        }
        OverlayWindow.display(createAbilitiesWindow(listAbilities, handler));
    }

    private OverlayWindowEffectActivateAction createAbilitiesWindow(List<Ability> listAbilities, Consumer<Ability> handler) {
        // Only one abilities window is open at a time.
        if (windowAbilities != null) {
            OverlayWindow.close(windowAbilities);
        }

        OverlayWindowEffectActivateAction window = new OverlayWindowEffectActivateAction(listAbilities);
        window.setOnAbilityChosen(arrayId -> {
            OverlayWindow.close(window);
            // The chosen index refers to the list that built the window.
            handler.accept(listAbilities.get(arrayId));
        });
        // The confirm button closes the window without choosing, acting as a cancel.
        window.getConfirmButton().setOnAction(event -> OverlayWindow.close(window));
        windowAbilities = window;
        return window;
    }

    /**
     * Sends an idle action to the game server with the next order id and, once the server accepts it,
     * queues at that order the same action that the other client queues when the server passes it on.
     */
    private void sendIdleAction(String token, String data, Function<PacketParser, GameAction<?>> actionHandler) {
        // Checked again because window handlers call this long after the click.
        if (!canActFreely()) {
            return;
        }

        // The action claims the next order in the queue. If the last order is 11, this sends order
        // 12, and the server's validator expects the answer for that order.
        int nextOrder = Game.getCurrentGame().getActionQueue().getLastOrder() + 1;
        // The lock stops a second click from sending another action at the same order. It is
        // lifted when the answer arrives or the send fails.
        setLocked(true);
        try {
            GameSendActionAttempt attempt = new GameSendActionAttempt(token, nextOrder, data);
            // The answer comes back under the token with "X" appended; the redirect is registered
            // before sending, so the answer cannot arrive unhandled.
            Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken(
                token + "X", attempt, RedirectedReceiver.RedirectValidator.ofIdlePlayerAction(nextOrder), packet -> {
                    setLocked(false);
                    // "!4": the other player acted first at this order
                    if (!packet.getDataArgument(0).equals("!4")) {
                        Game.getCurrentGame().getActionQueue().addServerAction(nextOrder, actionHandler.apply(
                            new PacketParser(token + "$" + nextOrder + (data.isEmpty() ? "" : "|" + data))));
                    }
                }
            );
            attempt.send();
        }
        catch (UnknownHostException ex) {
            // On a failed send nothing is waiting for an answer, so the lock is lifted here.
            setLocked(false);
            Log.printMessage(ex);
        }
    }

    /**
     * Checks if this player may start a free action now: in an active game that is not replayed, while the
     * control is unlocked and nothing is being processed, when this player is the idle player.
     */
    private boolean canActFreely() {
        Game game = Game.getCurrentGame();
        // Returns false during a replay (fake receiver set), while the queue is busy, or when this
        // client is not the idle player.
        return !isLocked && game.isActiveGame() && game.getFakeReceiver() == null
            && game.getGameState() == Game.GameState.IN_PROGRESS && !game.getActionQueue().isBusy()
            && getIdlePlayerRole() == game.getPlayerRole();
    }

    /**
     * Gets the player who may act: the opponent of a cut-in's user, else the user of the main or attack phase.
     */
    private static Game.GamePlayerRole getIdlePlayerRole() {
        CutInResponse cutInResponse = Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse();
        if (cutInResponse != null) {
            // During a cut-in, the player who may respond is the opponent of the owner of the
            // ability that opened it.
            return Game.GamePlayerRole.getOpponentRole(cutInResponse.getSourceAbility().getAbilityOwner());
        }

        Phase phase = Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase();
        if (phase.getId() != GameConst.GamePhase.MAIN && !GameConst.GamePhase.isAttackPhase(phase.getId())) {
            // null means that nobody acts freely outside the main and attack phases.
            return null;
        }
        // In a predefined attack phase, its user acts; this need not be the turn player.
        return phase instanceof AttackPhasePreDef phasePreDef ?
            phasePreDef.getRoleUser() : Game.getCurrentGame().getGameRules().getTurnPlayer();
    }

    /**
     * Gets the use timing of action abilities now: 4 during a cut-in response, 1 in the main phase,
     * 2 in the pre-attack and defense steps, else 0.
     */
    private static int getUseTimingFlag() {
        if (Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse() != null) {
            return CardConst.UseTiming.SPELLCUTIN;
        }
        return switch (Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().getId()) {
            case MAIN -> CardConst.UseTiming.MAIN;
            case ATTACK_PRE, ATTACK_DEF -> CardConst.UseTiming.ATTACK;
            default -> 0;
        };
    }

    /**
     * Drops the current picker and the open abilities window.
     */
    @Override
    public void dispose() {
        // This only drops the references; it neither closes the window nor stops the picker's
        // animations.
        currentPicker = null;
        windowAbilities = null;
    }
}

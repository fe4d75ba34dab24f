/*
 * Grows a player into a next-level LRIG card, either over the LRIG zone's top card or over an
 * assist LRIG, paying an ener cost, a coin cost or nothing. dispatch resolves the old LRIG, checks
 * the grow with canGrowInto and records the new card in the data table, or null on failure. It
 * then plays the ener pay animation, if any, before playGrowAnimations. All of these share one
 * AnimationTracker, and its all-finished callback finishes the action. When the target card is not
 * known locally, dispatch calls requestData, and onDataReceived then fills the target, the paid
 * ener list or coin string, and the old LRIG from the packet.
 */
package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.CardIndexSnapshot;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.TransientCardGameAction;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.DataTable;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.UseCondition;
import open.batoru.data.ability.events.EventCoin;
import open.batoru.data.ability.events.EventEnter;
import open.batoru.data.ability.events.EventGrow;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Card3DSubstitute;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.AnimationCardMoveRemoveEnerSubstitute;
import open.batoru.game.animations.AnimationCardMoveZoneDrop;
import open.batoru.game.animations.AnimationCardPayEner;
import open.batoru.game.animations.AnimationCardRotate;
import open.batoru.game.animations.AnimationFlashGrow;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.events.LogEventCoin;
import open.batoru.game.overlay.log.events.LogEventGrow;
import open.batoru.game.overlay.log.events.LogEventPayEner;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionGrow extends GameAction<CardIndex> {

    /**
     * Card being grown into. When it is null, dispatch either requests data or ends with a null
     * result.
     */
    private CardIndex cardIndexNextLRIG;
    /**
     * LRIG being grown from. It can be preset through setCard3DCurrentLRIG or onDataReceived, and
     * dispatch only looks it up when it is still null.
     */
    private Card3D card3DCurrentLRIG;
    private Card3D card3DNextLRIG;
    /**
     * Null or empty means no ener was paid. Both the pay animation and playGrowAnimations iterate
     * this list, so it is cleared only after every tracked animation has finished.
     */
    private List<ActionEnerPay.PaidEnerData> listPaidEnerData;
    /**
     * Filled only when ener was paid; each substitute gets its own removal animation in the last
     * grow step.
     */
    private List<Card3DSubstitute> listEnerSubstitutes;
    /**
     * Only the length is used, as the number of coins spent: one character per coin.
     */
    private String coinCostValue;

    /**
     * Grow paid with ener. The caller's list is kept as is and later cleared by this action.
     */
    public ActionGrow(CardIndex cardIndexNextLRIG, List<ActionEnerPay.PaidEnerData> listPaidEnerData) {
        this.cardIndexNextLRIG = cardIndexNextLRIG;
        this.listPaidEnerData = listPaidEnerData;
    }

    /**
     * Grow paid with coins. listPaidEnerData stays null, so dispatch takes the coin branch.
     */
    public ActionGrow(CardIndex cardIndexNextLRIG, String coinCostValue) {
        this.cardIndexNextLRIG = cardIndexNextLRIG;
        this.coinCostValue = coinCostValue;
    }

    /**
     * Target and costs arrive later, through onDataReceived.
     */
    public ActionGrow(PacketParser pp) {
        setReceivedPacketData(pp);
    }

    public ActionGrow() {
    }

    /**
     * Cost-free grow. With both cost fields null, the tracker counts only the flash, the move and
     * a possible rotate.
     */
    public ActionGrow(CardIndex cardIndexNextLRIG) {
        this.cardIndexNextLRIG = cardIndexNextLRIG;
        listPaidEnerData = null;
    }

    /**
     * Presetting the old LRIG skips the zone and assist lookups in dispatch; it must be set before
     * dispatch runs.
     */
    public void setCard3DCurrentLRIG(Card3D card3DCurrentLRIG) {
        this.card3DCurrentLRIG = card3DCurrentLRIG;
    }

    @Override
    protected void dispatch() {
        // A target is needed before anything else. If data was already received and still named no
        // card, the action ends with a null result.
        if (cardIndexNextLRIG == null) {
            if (!isDataReceived()) {
                requestData();
            }
            else {
                getDataTable().add(null);
                setAsCompleted();
            }
            return;
        }

        // Resolved lazily so that a 3D card that is already set is not replaced.
        if (card3DNextLRIG == null) {
            card3DNextLRIG = cardIndexNextLRIG.getSourceCard3D();
        }

        // Field of the target's current owner; used for zone lookups, the background animation and
        // the ener zone.
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(cardIndexNextLRIG.getIndexedInstance().getCurrentOwner());

        // Show card preview overlay
        UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndexNextLRIG);

        // LRIG zone first
        if (card3DNextLRIG.getCardIndex().getCardReference().getType() == CardConst.CardType.LRIG) {
            // For a main LRIG, the default source is the top of the owner's LRIG zone.
            if (card3DCurrentLRIG == null) {
                card3DCurrentLRIG = field.getLRIGZone().getTopCard();
            }

            // Runs before the canGrowInto check below.
            Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();
        }
        else {
            // For an assist LRIG, the left zone is tried first, and the right zone only if the
            // left gave no match. A zone matches when its LRIG type matches and the new card is
            // exactly one level higher; for example, a level 2 target matches a level 1 assist.
            if (card3DCurrentLRIG == null) {
                // Find an assist LRIG the new card can grow from
                if (FieldZone.isOccupied(field.getLRIGAssistZoneLeft())) {
                    CardIndex cardIndexLRIGAssistLeft = field.getLRIGAssistZoneLeft().getTopCard().getCardIndex();

                    if (card3DNextLRIG.getCardIndex().getIndexedInstance().getLRIGType().matches(cardIndexLRIGAssistLeft.getIndexedInstance().getLRIGType()))
                        if (card3DNextLRIG.getCardIndex().getIndexedInstance().getLevel().getValue() == cardIndexLRIGAssistLeft.getIndexedInstance().getLevel().getValue() + 1)
                            card3DCurrentLRIG = field.getLRIGAssistZoneLeft().getTopCard();
                }
                if (card3DCurrentLRIG == null && FieldZone.isOccupied(field.getLRIGAssistZoneRight())) {
                    CardIndex cardIndexLRIGAssistRight = field.getLRIGAssistZoneRight().getTopCard().getCardIndex();

                    if (card3DNextLRIG.getCardIndex().getIndexedInstance().getLRIGType().matches(cardIndexLRIGAssistRight.getIndexedInstance().getLRIGType()))
                        if (card3DNextLRIG.getCardIndex().getIndexedInstance().getLevel().getValue() == cardIndexLRIGAssistRight.getIndexedInstance().getLevel().getValue() + 1)
                            card3DCurrentLRIG = field.getLRIGAssistZoneRight().getTopCard();
                }
                // Neither assist zone holds a valid source, so the action ends with a null result.
                if (card3DCurrentLRIG == null) {
                    // Can't grow to this card!
                    getDataTable().add(null);
                    setAsCompleted();
                    return;
                }
            }
        }

        // Make sure card can be grown
        if (!canGrowInto(card3DCurrentLRIG.getCardIndex(), cardIndexNextLRIG)) {
            // A failed check also ends with a null result and plays no animation.
            getDataTable().add(null);
            setAsCompleted();
            return;
        }

        // The result is recorded before any animation, so readers of the data table see success at
        // once, while completion waits for the tracker.
        getDataTable().add(cardIndexNextLRIG);

        // Carry the downed and drive states over to the new LRIG
        boolean wasDowned = card3DCurrentLRIG.getCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.DOWNED);
        boolean wasInDrive = card3DCurrentLRIG.getCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.IN_DRIVE);

        //// Animate growing process, starting by flashing new card, then pay (Erase) ener

        AnimationTracker tracker = new AnimationTracker(2
                + (listPaidEnerData != null && !listPaidEnerData.isEmpty() ? listPaidEnerData.size() + 1 : 0) // Paid ener cards plus the pay animation
                + (wasDowned ? 1 : 0));

        // Notify once done LRIG entered
        tracker.setOnTrackerAllFinished(() -> {
            // The tracker was sized as 2 (flash and move), plus the paid ener count and one for
            // the pay animation when ener was paid, plus one for the rotate-up when downed, and
            // later plus the substitutes. For example, 3 paid ener, a downed LRIG and 1 substitute
            // gives 2 + 4 + 1 + 1 = 8 animations.
            if (wasDowned) {
                cardIndexNextLRIG.getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.DOWNED);
            }
            if (wasInDrive) {
                cardIndexNextLRIG.getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.IN_DRIVE);
            }

            // Everything in here is queued only once this grow action itself completes, so coin
            // gains and use-condition picks come after the grow resolves.
            setOnActionCompleted(() -> {
                //// Ability trigger, in case new LRIG's text gives any coins
                if (cardIndexNextLRIG.getCardReference().getCoins() > 0) {
                    // Coins printed on the new LRIG are granted through a separate queued action,
                    // sourced to the new card.
                    ActionGainCoins actionCoins = new ActionGainCoins(cardIndexNextLRIG.getIndexedInstance().getCurrentOwner(), cardIndexNextLRIG.getCardReference().getCoins());
                    actionCoins.setSourceCardIndex(cardIndexNextLRIG);
                    Game.getCurrentGame().getActionQueue().addAction(actionCoins);
                }

                // Use-condition picks apply only if the new card is still in the LRIG zone when
                // the action completes.
                if (cardIndexNextLRIG.getLocation() == GameConst.CardLocation.LRIG) {
                    // Check if the new LRIG has a use condition that requires an action
                    UseCondition.UseConditionActionHandler handlerUseConditionAction = cardIndexNextLRIG.getIndexedInstance().getUseConditionActionHandler();
                    // Without a handler, the card's use condition needs no follow-up action.
                    if (handlerUseConditionAction != null) {
                        // The pick count is both the minimum and the maximum, so exactly numPicks
                        // cards must be chosen when the picker allows it.
                        Game.GamePlayerRole rolePlayer = cardIndexNextLRIG.getCurrentOwnerSafe();
                        UseCondition.UseRequirement requirement = cardIndexNextLRIG.getIndexedInstance().getUseCondition().getRequirement();
                        TargetFilter filter = requirement.filter();
                        int numPicks = requirement.picks();

                        // We need to force the player to also choose something if possible
                        GameAction<CardIndex> actionGrowCondCardChoice;
                        // Check if player is capable of picking
                        if (PlayerControl.isChoosingPlayer(rolePlayer)) {
                            // Check if corresponding UI adapter exists, otherwise fallback to ManualTarget UI adapter
                            if (!filter.getHintLocationsData().contains(GameConst.CardLocation.TRASH) && !filter.getHintLocationsData().contains(GameConst.CardLocation.TRASH_LRIG) && !filter.getHintLocationsData().contains(GameConst.CardLocation.DECK_LRIG)) {
                                // When no ManualTarget-style adapters are available, just use simple manual target adapter
                                actionGrowCondCardChoice = new ActionManualTargetCard(
                                        numPicks,
                                        numPicks,
                                        filter,
                                        null,
                                        AbilityConst.ChoiceLogic.DEFAULT
                                );
                            }
                            else {
                                // Use corresponding adapter depending on the available source location
                                GameConst.CardLocation location;
                                // When several hint locations are listed, the checks give the
                                // priority TRASH, then TRASH_LRIG, then DECK_LRIG.
                                if (filter.getHintLocationsData().contains(GameConst.CardLocation.TRASH)) {
                                    location = GameConst.CardLocation.TRASH;
                                }
                                else if (filter.getHintLocationsData().contains(GameConst.CardLocation.TRASH_LRIG)) {
                                    location = GameConst.CardLocation.TRASH_LRIG;
                                }
                                else if (filter.getHintLocationsData().contains(GameConst.CardLocation.DECK_LRIG)) {
                                    location = GameConst.CardLocation.DECK_LRIG;
                                }
                                else {
                                    throw new IllegalArgumentException();
                                }

                                // A search-style picker over the chosen location, owned by the
                                // growing player.
                                actionGrowCondCardChoice = new ActionManualSearchDeck(
                                        numPicks,
                                        numPicks,
                                        filter,
                                        null,
                                        rolePlayer,
                                        location
                                );
                            }
                        }
                        else {
                            // When the owner is not the choosing player according to
                            // PlayerControl, a choice action is built from the filter alone.
                            actionGrowCondCardChoice = new ActionPlayerChoiceCard(filter);
                        }
                        actionGrowCondCardChoice.setOnActionCompleted(() -> {
                            // Nothing is queued if the choice was not successful.
                            if (actionGrowCondCardChoice.isSuccessful()) {
                                DataTable<CardIndex> data = actionGrowCondCardChoice.getDataTable();

                                // Queue the use condition's action for each chosen card, chained together
                                TransientCardGameAction prevAction = null;
                                for (int i = 0; i < data.size(); i++) {
                                    // One action per chosen card, each linked to the one before it
                                    // together with its index and the total. With two picks, the
                                    // first gets (null, 0, 2) and the second gets (first, 1, 2).
                                    TransientCardGameAction action = handlerUseConditionAction.getAction(data.get(i));
                                    action.setAtOnce(prevAction, i, data.size());
                                    prevAction = action;
                                    Game.getCurrentGame().getActionQueue().addAction(action);
                                }
                            }
                        });
                        // Queued once this Grow action has completed
                        Game.getCurrentGame().getActionQueue().addAction(actionGrowCondCardChoice);
                    }
                }
            });

            // The old LRIG and the causing ability are both carried, so grow triggers can see what
            // was replaced and why.
            EventGrow eventGrow = new EventGrow(cardIndexNextLRIG, card3DCurrentLRIG.getCardIndex(), getSourceAbility());
            setLogEvent(
                    new LogEventGrow(eventGrow)
            );

            // Abilities are processed only after the current rule processing finishes, and the
            // grow and the matching enter event are handled in one call.
            Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() -> {
                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(
                        eventGrow,
                        // Growing also counts as the new LRIG entering
                        new EventEnter(cardIndexNextLRIG, card3DCurrentLRIG.getCardIndex(), getSourceAbility())
                );

                // A new LRIG that ended up in the LRIG trash by then has all of its abilities
                // muted.
                if (cardIndexNextLRIG.getLocation() == GameConst.CardLocation.TRASH_LRIG) {
                    cardIndexNextLRIG.getIndexedInstance().getAbilityList().forEach(Ability::mute);
                }
            });

            if (listPaidEnerData != null) {
                // Safe to clear here because both the pay animation and playGrowAnimations have
                // already consumed the list.
                listPaidEnerData.clear(); // Can safely be reset now
            }

            // Completion waits for every tracked animation, so the queued callbacks above fire
            // only after the visuals have ended.
            setAsCompleted();
        });

        // Start cycling background animation, from old life stat color to new one
        if (cardIndexNextLRIG.getLocation() == GameConst.CardLocation.LRIG) {
            // The background fades from the old LRIG's primary color to the new one's, and only
            // when the new card is in the LRIG zone.
            field.getFieldBackground().playAnimation(
                    1000,
                    card3DCurrentLRIG.getCardIndex().getIndexedInstance().getColor().getPrimaryValue(),
                    cardIndexNextLRIG.getIndexedInstance().getColor().getPrimaryValue()
            );
        }

        // Pay the ener cost first if there is one, then play the grow animations

        if (listPaidEnerData != null && !listPaidEnerData.isEmpty()) {
            // Get list of ener substitutes on stage, marking them for removal later
            listEnerSubstitutes = field.getEnerZone().getZoneCardList().stream()
                    .filter(Card3DSubstitute.class::isInstance)
                    .map(Card3DSubstitute.class::cast).toList();

            // Add substitute animation logic to the final animation tracker set, before animation dispatch below
            tracker.setMaxCount(tracker.getMaxCount() + listEnerSubstitutes.size());

            // The ener payment is logged before its animation starts.
            UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(
                    new LogEventPayEner(cardIndexNextLRIG, listPaidEnerData)
            );

            // Animate Ener pay
            AnimationCardPayEner aniPay = new AnimationCardPayEner(listPaidEnerData, listEnerSubstitutes);
            // The pay animation is the "+1" counted in the tracker size.
            aniPay.setAnimationTracker(tracker);
            // Chaining makes the ener visibly leave before the flash and move begin.
            aniPay.setOnAnimationFinished(() -> playGrowAnimations(tracker, wasDowned));
            aniPay.play();
        }
        else {
            if (coinCostValue != null) {
                // The coin change is the negative length of the cost string; a two-character value
                // gives -2.
                EventCoin eventCoin = new EventCoin(-coinCostValue.length(), cardIndexNextLRIG.getIndexedInstance().getCurrentOwner(), getSourceCardIndex(), getSourceAbility(), null);
                UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(
                        new LogEventCoin(eventCoin)
                );
                // Coin-spend abilities are processed right away, before the grow animations start.
                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(eventCoin);
            }

            // Just run grow-related animations
            playGrowAnimations(tracker, wasDowned);
        }
    }

    /**
     * Builds a sequential transition of 2 or 3 steps: step 0 flashes, step 1 moves the new card,
     * and step 2 rotates the old LRIG up, moves the paid ener and removes substitutes. Only 2
     * steps are used when the LRIG isn't downed and no ener was paid, because step 2 would then be
     * empty; a non-null but empty ener list adds nothing to step 2.
     */
    private void playGrowAnimations(AnimationTracker tracker, boolean wasDowned) {
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(
                tracker,
                !wasDowned && (listPaidEnerData == null || listPaidEnerData.isEmpty()) ? 2 : 3
        );

        // Animate flash (which also changes card sets)
        AnimationFlashGrow aniFlash = new AnimationFlashGrow(card3DCurrentLRIG.getCardIndex().getImageSet(), cardIndexNextLRIG.getImageSet());
        aniFlash.setAnimationTracker(tracker);
        seqAni.getAnimationList(0).add(aniFlash);

        // Move new LRIG card over
        AnimationCardMove aniMove = new AnimationCardMove(card3DNextLRIG, card3DCurrentLRIG.getOwnerZone());
        // The new card moves onto the zone that owns the old LRIG, so both main and assist zones
        // work.
        aniMove.setAnimationTracker(tracker);
        seqAni.getAnimationList(1).add(aniMove);

        // Keeps the downed angle, so the new card lands already turned, matching the DOWNED flag
        // that is reapplied later.
        if (wasDowned) {
            // Keep the downed rotation while moving
            aniMove.setDownedRotationOffset();
        }

        // Rotate the old LRIG back up
        if (wasDowned) {
            // Turns the old LRIG upright again; it is counted by the "+1 if downed" in the
            // tracker.
            AnimationCardRotate aniUp = new AnimationCardRotate(card3DCurrentLRIG, true);
            aniUp.setAnimationTracker(tracker);
            seqAni.getAnimationList(2).add(aniUp);
        }

        // Checked for null rather than emptiness; an empty list adds no animations.
        if (listPaidEnerData != null) {
            PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(cardIndexNextLRIG.getCurrentOwnerSafe());

            // Move paid ener cards to the trash and remove ener substitutes
            for (ActionEnerPay.PaidEnerData enerData : listPaidEnerData) {
                // The card is reached through the snapshot taken at pay time, and the ener tint
                // layer is dropped before it moves.
                Card3D card3D = enerData.cardIndexSnapshot().getSourceCardIndex().getSourceCard3D();
                card3D.getCardMeshFace().removeTextureLayer("ener_tint");

                TrackableAnimation aniMoveEner;
                CardIndex cardIndex = card3D.getCardIndex();
                // A card still in the ENER location drops into the main-deck trash. Any other card
                // goes to the trash of its own deck type, main or LRIG.
                if (cardIndex.getLocation() == GameConst.CardLocation.ENER) {
                    // Card still in the ener zone drops into the main trash
                    aniMoveEner = new AnimationCardMoveZoneDrop(card3D, field.getTrashZone(Deck.DeckType.MAIN));
                }
                else {
                    // Otherwise move it to the trash of its own deck type
                    aniMoveEner = new AnimationCardMove(card3D, field.getTrashZone(Card3D.isMainDeckCard(card3D) ? Deck.DeckType.MAIN : Deck.DeckType.LRIG));
                }
                aniMoveEner.setAnimationTracker(tracker);
                seqAni.getAnimationList(2).add(aniMoveEner);
            }
            // Substitutes are set only in dispatch's ener branch; each one is animated out of the
            // ener zone.
            if (listEnerSubstitutes != null) {
                for (Card3DSubstitute card3DSubstitute : listEnerSubstitutes) {
                    AnimationCardMoveRemoveEnerSubstitute aniMoveEner = new AnimationCardMoveRemoveEnerSubstitute(card3DSubstitute, field.getEnerZone());
                    aniMoveEner.setAnimationTracker(tracker);
                    seqAni.getAnimationList(2).add(aniMoveEner);
                }
            }
        }
        else if (coinCostValue != null) { // Coin spin animation
            // One spinner coin node is removed per cost character, then the remaining coins are
            // rearranged; for example, "CC" removes two nodes.
            PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(cardIndexNextLRIG.getIndexedInstance().getCurrentOwner());
            for (int i = 0; i < coinCostValue.length(); i++) { // Remove spent coins
                field.getLRIGZone().getSpinnerCoins().removeSpinNode();
            }
            field.getLRIGZone().getSpinnerCoins().playRearrangeAnimation();
        }

        // Play all pending animations
        seqAni.play();
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // Argument 1 names the target. If it can't be resolved, cardIndexNextLRIG stays null and
        // dispatch ends with a null result.
        CardIndex.getCardFromPacketData(pp.getDataArgument(1))
                .ifPresent(card3D -> cardIndexNextLRIG = card3D.getCardIndex()
        );

        // Arguments after index 2 hold either a coin cost, when argument 2 starts with "C", or
        // ener pairs.
        if (pp.getDataArgsNum() > 2) {
            if (!pp.getDataArgument(2).startsWith("C")) {
                // Process paid ener data
                listPaidEnerData = new ArrayList<>();

                // Zero means no old LRIG was sent; this is safe because real data starts at index
                // 2.
                int argCurrentLRIGData = 0;

                // Reads (index, color) pairs. A lone trailing argument, or the argument after a
                // "!" at a pair start, names the old LRIG. For 7 arguments [_, target, 12, R, 15,
                // G, X], the pairs are (12, R) and (15, G), and at i = 6, i + 1 == 7, so argument
                // 6 is the old LRIG.
                for (int i = 2; i < pp.getDataArgsNum(); i += 2) {
                    if (i + 1 == pp.getDataArgsNum()) {
                        argCurrentLRIGData = i;
                        break;
                    }

                    if (pp.getDataArgument(i).startsWith("!")) {
                        // The next argument refers to the current LRIG
                        argCurrentLRIGData = i + 1;
                        break;
                    }

                    // parseInt throws NumberFormatException if the index argument is not numeric.
                    CardIndex cardIndex = Game.getCurrentGame().getIndexRegistry().getIndex(Integer.parseInt(pp.getDataArgument(i)));
                    // Only the first character of the color argument is used, as its short label.
                    CardConst.CardColor cardColor = CardConst.CardColor.getColorByShortLabel(pp.getDataArgument(i + 1).charAt(0));

                    listPaidEnerData.add(
                            new ActionEnerPay.PaidEnerData(
                                    new CardIndexSnapshot(cardIndex),
                                    cardColor
                            )
                    );
                }

                // The old LRIG is loaded so that the grow and enter events built later reference
                // it.
                if (argCurrentLRIGData != 0) {
                    // Load source LRIG to properly resolve coming effect triggers
                    CardIndex.getCardFromPacketData(pp.getDataArgument(argCurrentLRIGData))
                            .ifPresent(card3D -> card3DCurrentLRIG = card3D);
                    // Run after the old LRIG is loaded, as in dispatch before its grow check.
                    Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();
                }
            }
            else {
                // Coin cost, one character per coin
                coinCostValue = pp.getDataArgument(2);
            }
        }
    }

    /**
     * A grow is allowed only when four checks pass. The new level must be the current level plus
     * one, so level 2 allows only level 3. The LRIG types must match, unless the new card's
     * MUST_IGNORE_GROW_LRIG_TYPE check returns OK. The current LRIG's CAN_GROW check against the
     * new card must be OK. Any use condition on the new card must meet all of its requirements.
     */
    public static boolean canGrowInto(CardIndex cardIndexCurrentLRIG, CardIndex cardIndexNextLRIG) {
        // Next level only, with matching LRIG type unless the card ignores it, and all grow checks passing
        return cardIndexNextLRIG.getIndexedInstance().getLevel().getValue() == cardIndexCurrentLRIG.getIndexedInstance().getLevel().getValue() + 1
                && (cardIndexNextLRIG.getIndexedInstance().getLRIGType().matches(cardIndexCurrentLRIG.getIndexedInstance().getLRIGType())
                        || cardIndexNextLRIG.getIndexedInstance().getRCRegistry().getRuleCheck(
                                CardRuleCheckRegistry.CardRuleCheckType.MUST_IGNORE_GROW_LRIG_TYPE
                        ).check(cardIndexNextLRIG) == RuleCheck.RuleCheckState.OK
                )
                && cardIndexCurrentLRIG.getIndexedInstance().getRCRegistry().getRuleCheck(
                        CardRuleCheckRegistry.CardRuleCheckType.CAN_GROW
                ).check(cardIndexNextLRIG) == RuleCheck.RuleCheckState.OK
                && (cardIndexNextLRIG.getIndexedInstance().getUseCondition() == null || cardIndexNextLRIG.getIndexedInstance().getUseCondition().checkAllRequirements());
    }
}

package open.batoru.data.ability;

import java.util.List;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.ChronoRecordScheduler.ChronoRecord;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionAttach;
import open.batoru.core.gameplay.actions.ActionBanish;
import open.batoru.core.gameplay.actions.ActionCrush;
import open.batoru.core.gameplay.actions.ActionDamage;
import open.batoru.core.gameplay.actions.ActionDiscard;
import open.batoru.core.gameplay.actions.ActionDown;
import open.batoru.core.gameplay.actions.ActionEffectActivateResolve;
import open.batoru.core.gameplay.actions.ActionManualChoiceCost;
import open.batoru.core.gameplay.actions.ActionManualDiscard;
import open.batoru.core.gameplay.actions.ActionManualSearchDeck;
import open.batoru.core.gameplay.actions.ActionManualTargetCard;
import open.batoru.core.gameplay.actions.ActionPayCost;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceInteger;
import open.batoru.core.gameplay.actions.ActionReturnToDeck;
import open.batoru.core.gameplay.actions.ActionReveal;
import open.batoru.core.gameplay.actions.ActionRide;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.RuleCheckData;
import open.batoru.core.gameplay.rulechecks.StateRuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.DataTable;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.GameField;
import open.batoru.game.PlayerField;
import open.batoru.game.Zone;
import open.batoru.ui.UI;

/**
 * The card-scripting base of a card's game instance ({@link open.batoru.data.Card.IndexedInstance}).
 * <p>
 * The static half is the context that ability code reads while an effect is resolving: the resolving event and
 * ability, the effect callback action, the turn player and phase, the LRIGs and life cloth of a player.
 * <p>
 * The instance half are the helpers that ability code calls on a card instance: each one acts with that card as its
 * source, queues the matching game action on the {@link open.batoru.core.gameplay.ActionQueue} and waits on the
 * effect callback thread until the action has completed, the way {@link AbilityCost} pays its costs.
 */
public abstract class CardAbilities {

    private static ActionEffectActivateResolve effectCallbackAction;

    //region Effect context

    /**
     * Sets the effect resolve action whose callback thread is resolving an effect right now.
     *
     * @param action the resolving action, or {@code null} when no effect is resolving
     */
    public static void setEffectCallbackAction(ActionEffectActivateResolve action) {
        effectCallbackAction = action;
    }

    /**
     * Returns the effect resolve action whose callback thread is resolving an effect right now.
     *
     * @return the resolving action, or {@code null}
     */
    public static ActionEffectActivateResolve getEffectCallbackAction() {
        return effectCallbackAction;
    }

    /**
     * Returns the event of the ability being resolved; outside a resolution (while conditions are checked), the event
     * last processed by an effect bucket.
     *
     * @return the event, or {@code null}
     */
    public static GameEvent getEvent() {
        return EffectBucket.getCurrentResolvingEvent() != null ? EffectBucket.getCurrentResolvingEvent() : EffectBucket.getLastEvent();
    }

    /**
     * Returns the ability being resolved; outside a resolution (while conditions are checked), the ability last
     * processed by an effect bucket.
     *
     * @return the ability, or {@code null}
     */
    public static Ability getAbility() {
        return EffectBucket.getCurrentResolvingAbility() != null ? EffectBucket.getCurrentResolvingAbility() : EffectBucket.getLastAbility();
    }

    /**
     * Removes a player ability from the player it was attached to.
     *
     * @param ability the player ability
     */
    public static void removePlayerAbility(Ability ability) {
        if (ability == null) return;

        Game.getCurrentGame().getPlayerGameData(ability.getSourceAttachPlayerRole() != null ?
                ability.getSourceAttachPlayerRole() : ability.getAbilityOwner()).removePlayerAbility(ability);
    }

    /**
     * Returns the center LRIG of a player.
     *
     * @param player the player
     * @return the top card of the player's LRIG zone, or {@code null} if the zone is empty
     */
    public static CardIndex getLRIG(Game.GamePlayerRole player) {
        return getTopCardIndex(getPlayerField(player).getLRIGZone());
    }

    /**
     * Returns the LRIGs of a player: the center LRIG followed by the assist LRIGs.
     *
     * @param player the player
     * @return the LRIGs on the field (a single {@code null} entry if there are none)
     */
    public static DataTable<CardIndex> getLRIGs(Game.GamePlayerRole player) {
        final PlayerField field = getPlayerField(player);
        final DataTable<CardIndex> data = new DataTable<>();

        for (Zone zone : List.of(field.getLRIGZone(), field.getLRIGAssistZoneLeft(), field.getLRIGAssistZoneRight())) {
            final CardIndex cardIndex = getTopCardIndex(zone);
            if (cardIndex != null) data.add(cardIndex);
        }

        if (data.isEmpty()) data.add(null);
        return data;
    }

    /**
     * Returns the player whose turn it is.
     *
     * @return the turn player
     */
    public static Game.GamePlayerRole getTurnPlayer() {
        return Game.getCurrentGame().getGameRules().getTurnPlayer();
    }

    /**
     * Returns the current phase of the game.
     *
     * @return the current phase
     */
    public static GameConst.GamePhase getCurrentPhase() {
        return Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().getId();
    }

    /**
     * Returns the number of cards in a player's life cloth.
     *
     * @param player the player
     * @return the life cloth count
     */
    public static int getLifeClothCount(Game.GamePlayerRole player) {
        return getPlayerField(player).getLifeClothZone().getTotalCards();
    }

    //endregion

    //region Card instance

    /**
     * Returns the card index of this card instance, the source of the actions its helpers queue.
     *
     * @return the card index
     */
    protected abstract CardIndex getCardIndex();

    /**
     * Returns the player who currently controls this card.
     *
     * @return the current owner
     */
    public abstract Game.GamePlayerRole getCurrentOwner();

    //endregion

    //region Card-scripting helpers

    /**
     * Lets this card's controller choose one card.
     *
     * @param filter the cards that may be chosen
     * @return the chosen card ({@code null} entry if none)
     */
    public DataTable<CardIndex> playerTargetCard(TargetFilter filter) {
        return playerTargetCard(1, 1, filter);
    }

    /**
     * Lets this card's controller choose cards.
     *
     * @param min the minimum number of cards
     * @param max the maximum number of cards
     * @param filter the cards that may be chosen
     * @return the chosen cards ({@code null} entry if none)
     */
    public DataTable<CardIndex> playerTargetCard(int min, int max, TargetFilter filter) {
        return playerTargetCard(min, max, AbilityConst.ChoiceLogic.DEFAULT, filter);
    }

    /**
     * Lets this card's controller choose cards.
     *
     * @param min the minimum number of cards
     * @param max the maximum number of cards
     * @param logic how the choice is made
     * @param filter the cards that may be chosen
     * @return the chosen cards ({@code null} entry if none)
     */
    public DataTable<CardIndex> playerTargetCard(int min, int max, AbilityConst.ChoiceLogic logic, TargetFilter filter) {
        return playerTargetCard(getCurrentOwner(), min, max, logic, filter, null);
    }

    /**
     * Lets a player choose cards. Cards in the trash or the LRIG deck are chosen from the deck view, others on the
     * field; the opponent's choice comes from the server.
     *
     * @param chooser the player who chooses
     * @param min the minimum number of cards
     * @param max the maximum number of cards
     * @param logic how the choice is made
     * @param filter the cards that may be chosen
     * @param condition an additional condition on the chosen cards, or {@code null}
     * @return the chosen cards ({@code null} entry if none)
     */
    public DataTable<CardIndex> playerTargetCard(Game.GamePlayerRole chooser, int min, int max, AbilityConst.ChoiceLogic logic,
                                                 TargetFilter filter, ConditionHandler<CardIndex> condition) {
        filter.setTargetRole(chooser);

        final GameAction<CardIndex> action;
        if (PlayerControl.isChoosingPlayer(chooser)) {
            final GameConst.CardLocation locationSearch = List.of(GameConst.CardLocation.TRASH, GameConst.CardLocation.TRASH_LRIG,
                            GameConst.CardLocation.DECK_LRIG).stream()
                    .filter(filter.getHintLocationsData()::contains).findFirst().orElse(null);

            action = locationSearch != null ?
                    new ActionManualSearchDeck(min, max, filter, condition, chooser, locationSearch) :
                    new ActionManualTargetCard(min, max, filter, condition, logic);
        } else {
            action = new ActionPlayerChoiceCard(filter);
        }

        action.setOnActionDispatched(() -> GameField.highlightPlayerField(chooser));
        action.setOnActionCompleted(() -> GameField.highlightPlayerField(null));
        return getData(addAction(action));
    }

    /**
     * Reveals the top card of the main deck of this card's controller.
     *
     * @return the revealed card, or {@code null} if the deck is empty
     */
    public CardIndex reveal() {
        return reveal(getCurrentOwner());
    }

    /**
     * Reveals the top card of a player's main deck.
     *
     * @param player the owner of the deck
     * @return the revealed card, or {@code null} if the deck is empty
     */
    public CardIndex reveal(Game.GamePlayerRole player) {
        final CardIndex cardIndexTop = getTopCardIndex(getPlayerField(player).getDeckZone(Deck.DeckType.MAIN));
        if (cardIndexTop == null) return null;

        return getData(addAction(new ActionReveal(cardIndexTop, false))).get();
    }

    /**
     * Returns a card to its owner's deck.
     *
     * @param card the card, ignored if {@code null}
     * @param position the position in the deck
     */
    public void returnToDeck(CardIndex card, Deck.DeckPosition position) {
        if (card == null) return;

        addAction(new ActionReturnToDeck(card, position));
    }

    /**
     * Disables the next attack of a card: the first time it would land an attack during this turn, the attack does
     * not land.
     *
     * @param attacker the attacking card, ignored if {@code null}
     */
    public void disableNextAttack(CardIndex attacker) {
        if (attacker == null || attacker.getIndexedInstance() == null) return;

        final StateRuleCheck ruleCheck = attacker.getIndexedInstance().getRCRegistry()
                .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_LAND_ATTACK);
        final ChronoRecord record = new ChronoRecord(attacker, ChronoDuration.turnEnd());

        final RuleCheck.RuleCheckHandler<RuleCheck.RuleCheckState, RuleCheckData> handler = new RuleCheck.RuleCheckHandler<>() {
            @Override
            public RuleCheck.RuleCheckState getResult(RuleCheckData data) {
                // Used up by this attack
                record.forceExpire();
                return RuleCheck.RuleCheckState.BLOCK;
            }
        };
        record.setOnChronoRecordExpired(() -> ruleCheck.removeRuleCheck(handler));

        ruleCheck.addRuleCheck(handler, EffectBucket.getCurrentResolvingAbility());
        Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
    }

    /**
     * Lets a player pay costs, if they can and want to.
     *
     * @param payer the paying player
     * @param costs the costs, paid together
     * @return {@code true} if all the costs were paid
     */
    public boolean pay(Game.GamePlayerRole payer, AbilityCost... costs) {
        final AbilityCostList costList = new AbilityCostList(costs);
        if (EffectBucket.getCurrentResolvingAbility() != null) {
            costList.setSourceAbility(EffectBucket.getCurrentResolvingAbility());
        }
        costList.setSourceCardIndex(getCardIndex());
        costList.setPayerRole(payer);

        if (!costList.canBePaid()) return false;

        // Ask whether to pay
        final GameAction<Integer> action = PlayerControl.isChoosingPlayer(payer) ?
                new ActionManualChoiceCost(List.of(costList)) :
                new ActionPlayerChoiceInteger();
        if (!ActionPayCost.isCostActionSuccessful(addAction(action))) return false;

        // The cost callback thread resumes this thread once the costs are handled
        addAction(new ActionPayCost(costList));
        return costList.isPaid();
    }

    /**
     * Banishes a card.
     *
     * @param target the card, ignored if {@code null}
     */
    public void banish(CardIndex target) {
        if (target == null) return;

        addAction(new ActionBanish(target));
    }

    /**
     * Downs a card.
     *
     * @param target the card, ignored if {@code null}
     */
    public void down(CardIndex target) {
        if (target == null) return;

        addAction(new ActionDown(target));
    }

    /**
     * Downs cards at once.
     *
     * @param targets the cards; {@code null} entries are ignored
     */
    public void down(DataTable<CardIndex> targets) {
        final List<CardIndex> list = targets.stream().filter(cardIndex -> cardIndex != null).toList();

        ActionDown prevAction = null;
        for (int i = 0; i < list.size(); i++) {
            final ActionDown action = new ActionDown(list.get(i));
            action.setAtOnce(prevAction, i, list.size());
            prevAction = action;
            addAction(action);
        }
    }

    /**
     * Makes a player discard cards from their hand; the player chooses them.
     *
     * @param player the discarding player
     * @param count the number of cards
     * @return the discarded cards ({@code null} entry if none)
     */
    public DataTable<CardIndex> discard(Game.GamePlayerRole player, int count) {
        final GameAction<CardIndex> action = PlayerControl.isChoosingPlayer(player) ?
                new ActionManualDiscard(count, count, AbilityConst.ChoiceLogic.DEFAULT, null, null) :
                new ActionDiscard();

        action.setOnActionDispatched(() -> GameField.highlightPlayerField(player));
        action.setOnActionCompleted(() -> GameField.highlightPlayerField(null));
        return getData(addAction(action));
    }

    /**
     * Attaches a card under another.
     *
     * @param target the card to attach to
     * @param card the attached card; nothing happens if either is {@code null}
     * @param type how the card is attached
     */
    public void attach(CardIndex target, CardIndex card, GameConst.CardUnderType type) {
        if (target == null || card == null) return;

        addAction(new ActionAttach(target, card, type));
    }

    /**
     * Makes this LRIG ride a SIGNI.
     *
     * @param signi the ridden SIGNI, ignored if {@code null}
     */
    public void ride(CardIndex signi) {
        if (signi == null) return;

        addAction(new ActionRide(signi));
    }

    /**
     * Crushes the top card of a player's life cloth; its life burst may activate.
     *
     * @param player the player
     */
    public void crush(Game.GamePlayerRole player) {
        addAction(new ActionCrush(player, AbilityConst.LifeBurst.ACTIVATE));
    }

    /**
     * Deals damage to a player.
     *
     * @param player the player
     */
    public void damage(Game.GamePlayerRole player) {
        addAction(new ActionDamage(player));
    }

    //endregion

    //region Internals

    /**
     * Queues an action with this card and the resolving ability as its sources and waits on the effect callback thread
     * until it has completed. If the action is blocked by an override, the override is run on this thread.
     */
    private <A extends GameAction<?>> A addAction(A action) {
        action.setSourceAbility(EffectBucket.getCurrentResolvingAbility());
        action.setSourceCardIndex(getCardIndex());
        action.treatAsMidEffAction();

        action.setCallbackAction(effectCallbackAction);

        Game.getCurrentGame().getActionQueue().addAction(action);

        if (action.isBlocked() && action.getSourceOverrideResult() != null)
            action.getSourceOverrideResult().execThreadedActionOverride(effectCallbackAction);

        return action;
    }

    private static <T> DataTable<T> getData(GameAction<T> action) {
        if (action.getDataTable().isEmpty()) action.getDataTable().add(null);
        return action.getDataTable();
    }

    /**
     * Returns the field of a player.
     *
     * @param player the player
     * @return the player's field
     */
    protected static PlayerField getPlayerField(Game.GamePlayerRole player) {
        return UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(player);
    }

    private static CardIndex getTopCardIndex(Zone zone) {
        return zone.getTopCard() != null ? zone.getTopCard().getCardIndex() : null;
    }

    //endregion
}

package open.batoru.core.gameplay;

import java.util.ArrayList;
import java.util.List;

import open.batoru.Log;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.actions.ActionEffectActivatePayCost;
import open.batoru.core.gameplay.actions.ActionEffectManualWaitReorder;
import open.batoru.core.gameplay.actions.ActionEffectWaitReorder;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.ActionAbility;
import open.batoru.data.ability.AutoAbility;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.LifeBurstAbility;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.overlay.log.events.LogEventEffectTrigger;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

/**
 * A list of a player's triggered abilities, together with the game events that triggered them.
 * ClearCardIndexAfterFinalResolution caches card indexes that should be cleared at the end of the bucket.
 */
public class EffectBucket implements Disposable {

    private final Game.GamePlayerRole rolePlayer;
    /**
     * This list runs parallel to events: index i of each is one triggered ability and the event
     * that triggered it. Both must change together.
     */
    private final List<Ability> abilities = new ArrayList<>();
    private final List<GameEvent> events = new ArrayList<>();
    private final List<CardIndex> cacheToClear = new ArrayList<>();
    private boolean shouldReorderEffects;
    /**
     * Counts the check zone abilities held at the front of the list. While above zero, they
     * resolve without a reorder step.
     */
    private int numReorderLocks;
    private int numCompletedReorderLockEffects;
    /**
     * Index in abilities of the next effect to resolve.
     */
    private int numCompletedEffects;
    private Ability currentAbility;
    private GameEvent currentEvent;
    private static Ability lastAbility; // updated with every processed ability
    private static GameEvent lastEvent;

    public static void setLastAbilityAndEvent(Ability ability, GameEvent event) {
        lastAbility = ability;
        lastEvent = event;
    }

    public static Ability getLastAbility() {
        return lastAbility;
    }

    public static GameEvent getLastEvent() {
        return lastEvent;
    }

    public EffectBucket(Game.GamePlayerRole rolePlayer) {
        this.rolePlayer = rolePlayer;
    }

    /**
     * Releases one lock and moves the index of the next locked effect forward by one.
     */
    public void resetReorderLock() {
        if (numReorderLocks > 0) {
            numReorderLocks--;
            numCompletedReorderLockEffects++;
        }
    }

    /**
     * Adds the player's available abilities that respond to the event to the bucket.
     *
     * @param event the event to check the abilities against
     */
    public void prepareAbilities(GameEvent event) {
        // A null event adds nothing and leaves the resolving ability and event untouched.
        if (event == null) {
            return;
        }

        Ability cacheCurrentResolvingAbility = currentResolvingAbility;
        GameEvent cacheCurrentResolvingEvent = currentResolvingEvent;
        setCurrentResolvingAbilityAndEvent(null, null); // cleared while the abilities are processed

        currentEvent = event;
        List<Ability> cacheAvailableAbilities = new ArrayList<>();
        Game.getCurrentGame().getGameRules().getEffectProcessor().cacheAvailableAbilities(cacheAvailableAbilities, rolePlayer);
        cacheAvailableAbilities.forEach(this::processAbility);

        // restore the previously resolving ability and event
        setCurrentResolvingAbilityAndEvent(cacheCurrentResolvingAbility, cacheCurrentResolvingEvent);
    }

    private void processAbility(Ability ability) {
        // check condition states
        currentAbility = ability;

        // This is overwritten for every candidate, including those rejected below.
        setLastAbilityAndEvent(ability, currentEvent);
        // The default sources are set before the condition checks below run.
        TargetFilter.setDefaultSources(ability.getSourceCardIndex(), ability);
        // The checks short-circuit, so the bond lookup runs only for bonded abilities. A disabled
        // ability still passes if it is always active.
        if ((!ability.isDisabled() || ability.isAlwaysActive())
                && !ability.isMuted()
                && ability.isActiveDuringEvent(currentEvent)
                && (!ability.isBonded() || ability.getSourceCardIndex().getIndexedInstance().hasActiveBond())
                && (!ability.isActiveBySelfSourceOnly() || currentEvent.getCallerCardIndex() == ability.getSourceCardIndex())
                && ability.isInActiveLocation()
                && ability.getConditionState(currentEvent.getCallerCardIndex()) != AbilityCondition.ConditionState.BAD
        ) {

            // once-per-effect abilities are skipped if already added during the same callback actions
            if (ability.isActiveOncePerEffect()
                    && ability.getLastCostCallbackAction() == AbilityCost.getCallbackAction()
                    && ability.getLastEffectCallbackAction() == CardAbilities.getEffectCallbackAction()) {
                return;
            }

            // Use-limited abilities are not added, but their event accumulator below still records
            // the event.
            if (!ability.isUseLimited()) {

                if (ability.isActiveOncePerEffect()) {
                    // The stamp is set only for abilities that are actually added.
                    ability.setLastCostCallbackAction(AbilityCost.getCallbackAction());
                    ability.setLastEffectCallbackAction(CardAbilities.getEffectCallbackAction());
                }

                Log.printMessage(">>> added: " + ability);
                addEffectToBucket(ability);
                ability.onAbilityAddedToBucket();
            }

            // let the event accumulator record the event
            if (ability instanceof AutoAbility autoAbility) {
                if (autoAbility.getEventAccumulator() != null) {
                    autoAbility.getEventAccumulator().process(currentEvent);
                }
            }
        }
    }

    /**
     * Adds card effects to the appropriate positions in the bucket.
     * Check zone abilities are inserted at the current reorder lock position, other effects are added at the end.
     *
     * @param ability the effect to be added
     */
    private void addEffectToBucket(Ability ability) {

        LogEventEffectTrigger logEventEffectTrigger = new LogEventEffectTrigger(ability);

        // Other effects go to the end and, when no lock is held, mark the bucket for reordering.
        if (!(ability instanceof CheckZoneAbility)) {

            abilities.add(ability);
            events.add(currentEvent);

            FX.run(() -> {
                UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().addEffect(ability);
                UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(logEventEffectTrigger);
                if (ability.getSourceCardIndex().getSourceCard3D() != null) {
                    ability.getSourceCardIndex().getSourceCard3D().glow(Ability.getAbilityColor(ability));
                }
            });

            if (numReorderLocks == 0) {
                shouldReorderEffects = true;
            }
        }
        else {

            // Check zone abilities go in at index numReorderLocks, keeping their arrival order
            // ahead of the rest. With two locks held, the next one lands at index 2 and the count
            // becomes 3.
            abilities.add(numReorderLocks, ability);
            events.add(numReorderLocks, currentEvent);

            if (numCompletedReorderLockEffects > 0) {
                numCompletedReorderLockEffects--;
            }
            // The value is captured before the increment because the lambda may run after
            // numReorderLocks has changed.
            int prevReorderLocks = numReorderLocks++;

            FX.run(() -> {
                UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().addEffect(ability, prevReorderLocks);
                UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(logEventEffectTrigger);
                if (ability.getSourceCardIndex().getSourceCard3D() != null) {
                    ability.getSourceCardIndex().getSourceCard3D().glow(Ability.getAbilityColor(ability));
                }
            });
        }
    }

    /**
     * The recursive loop responsible for effect processing.
     */
    public void resolveNext() {

        // This resolves directly while a lock is held, when no reorder is pending, or when exactly
        // one effect is left (for example 3 completed of 4). Don't call it on an empty bucket with
        // no reorder pending, since get(0) would throw.
        if (numReorderLocks > 0 || !shouldReorderEffects || numCompletedEffects == abilities.size() - 1) {

            // Locked effects are read from the front by their own counter, and all others by
            // numCompletedEffects.
            int nextArrayId = numReorderLocks == 0 ? numCompletedEffects : numCompletedReorderLockEffects;
            currentAbility = abilities.get(nextArrayId);
            currentEvent = events.get(nextArrayId);

            // highlight the source card for effect resolution
            if (currentAbility.getSourceCardIndex().getSourceCard3D() != null) {
                FX.run(() -> {
                    currentAbility.getSourceCardIndex().getSourceCard3D().glow(Ability.getAbilityColor(currentAbility));
                });
            }

            // The cost and effect are queued as an action, not run here.
            Game.getCurrentGame().getActionQueue().addAction(new ActionEffectActivatePayCost(currentAbility, currentEvent));

            // Unless the player reorders at once, the flag is set again so the remaining effects
            // are offered for reordering before the next one resolves.
            if (!Game.getCurrentGame().getPlayerGameData(rolePlayer).shouldReorderEffectsAtOnce()) {
                shouldReorderEffects = true;
            }
        }
        else {
            // With the flag cleared, the recursive call takes the first branch, so it recurses
            // only once.
            int remainingEffects = getAbilitiesNum() - getCompletedEffectsNum();
            if (remainingEffects <= 1 && Game.getCurrentGame().getPlayerGameData(rolePlayer).shouldReorderEffectsAtOnce()) {
                shouldReorderEffects = false;
                resolveNext(); // skip the reorder
            }
            else {
                reorderEffects();
            }
        }
    }

    private void reorderEffects() {

        GameAction<?> action;

        if (PlayerControl.isChoosingPlayer(getOwner())) {
            action = new ActionEffectManualWaitReorder(this);
        }
        else {
            action = new ActionEffectWaitReorder(this);
        }

        // Once the order is set, the cleared flag lets resolveNext resolve directly.
        action.setOnActionCompleted(() -> {
            shouldReorderEffects = false;
            resolveNext();
        });

        Game.getCurrentGame().getActionQueue().addAction(action);
    }

    public void setEffectAsCompleted() {
        // This assumes the effect that just resolved sits at numCompletedEffects.
        CardIndex currentCardIndex = abilities.get(numCompletedEffects).getSourceCardIndex();

        // remove the highlight if no later effect in the bucket comes from this card
        if (currentCardIndex.getSourceCard3D() != null) {
            if (abilities.stream().skip(numCompletedEffects + 1)
                    .noneMatch(ability -> ability.getSourceCardIndex() == currentCardIndex)) {
                FX.run(() -> currentCardIndex.getSourceCard3D().removeGlow());
            }
        }

        numCompletedEffects++;

        // clear the next effect's card index if it was scheduled for clearing
        if (hasNextAbility()) {
            CardIndex sourceCardIndex = abilities.get(numCompletedEffects).getSourceCardIndex();
            // remove returns true only for a scheduled index. Removing it also keeps clear from
            // clearing it a second time.
            if (cacheToClear.remove(sourceCardIndex)) {
                sourceCardIndex.getSourceCard3D().clearCardIndex();
            }
        }
        else { // complete the bucket after the last effect
            clear();
        }
    }

    public boolean hasNextAbility() {
        return numCompletedEffects < abilities.size();
    }

    public Ability getNextAbility() {
        return hasNextAbility() ? abilities.get(numCompletedEffects) : null;
    }


    /**
     * @param cardIndex a card index of the source of abilities to check for presence in the bucket
     * @return true if there are no more abilities originating from this card or tracking it in their event accumulator
     */
    public boolean hasNoAwaitingAbilities(CardIndex cardIndex) {
        // A null card index counts as having nothing waiting. Resolved effects are skipped.
        return cardIndex == null || abilities.stream().skip(numCompletedEffects)
                .noneMatch(ability ->
                        ability.getSourceCardIndex() == cardIndex
                        || (ability instanceof AutoAbility autoAbility
                            && autoAbility.getEventAccumulator() != null
                            && autoAbility.getEventAccumulator().containsCard(cardIndex))
                );
    }

    /**
     * Schedules the card index to be cleared once the abilities relying on it have resolved.
     *
     * @param cardIndex the card index to be cleared when all abilities relying on the index are finished
     */
    public void setClearCardIndexAfterFinalResolution(CardIndex cardIndex) {
        // Duplicates are ignored, so each index is cleared once.
        if (!cacheToClear.contains(cardIndex)) {
            cacheToClear.add(cardIndex);
        }
    }

    public void terminate() {
        // onAbilityEnd runs for every ability in the list, including resolved ones.
        for (Ability ability : abilities) {
            ability.onAbilityEnd();
        }
        clear();
    }

    void clear() {
        shouldReorderEffects = false;
        numReorderLocks = 0;
        numCompletedReorderLockEffects = 0;
        numCompletedEffects = 0;
        abilities.clear();
        events.clear();

        // Indexes still scheduled are cleared here, whether or not their abilities resolved.
        for (CardIndex cardIndex : cacheToClear) {
            cardIndex.getSourceCard3D().clearCardIndex();
        }
        cacheToClear.clear();
    }

    public int getAbilitiesNum() {
        return abilities.size();
    }

    public int getCompletedEffectsNum() {
        return numCompletedEffects;
    }

    /**
     * This returns the live list. Any change to it must be mirrored in getEventList to keep the
     * two aligned.
     */
    public List<Ability> getAbilityList() {
        return abilities;
    }

    public List<GameEvent> getEventList() {
        return events;
    }

    public Game.GamePlayerRole getOwner() {
        return rolePlayer;
    }

    @Override
    public void dispose() {
        // Unlike clear, this drops scheduled card indexes without calling clearCardIndex on them.
        abilities.clear();
        events.clear();
        cacheToClear.clear();
        currentAbility = null;
        currentEvent = null;
    }


    //************************//
    /* Static utilities below */
    //************************//

    private static Ability currentResolvingAbility;
    /**
     * These are shared by all buckets, unlike the per-bucket fields above.
     */
    private static GameEvent currentResolvingEvent;

    /**
     * @return the ability currently being resolved
     */
    public static Ability getCurrentResolvingAbility() {
        return currentResolvingAbility;
    }

    /**
     * @return the event of the ability currently being resolved
     */
    public static GameEvent getCurrentResolvingEvent() {
        return currentResolvingEvent;
    }

    public static void setCurrentResolvingAbilityAndEvent(Ability ability, GameEvent event) {
        currentResolvingAbility = ability;
        currentResolvingEvent = event;
    }

    public static boolean isAbilityMandatory(Ability ability) {
        return ability.getCostLists().isEmpty()
                || ability instanceof CheckZoneAbility
                || ability instanceof LifeBurstAbility
                || (ability instanceof ActionAbility && AbilityCostList.canPayDataCostLists(ability.getCostLists()));
    }

}

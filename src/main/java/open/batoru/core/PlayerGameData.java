package open.batoru.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ActionAbility;

/**
 * Stores gameplay data for a given player in a match.
 */
public class PlayerGameData implements Disposable {
    /**
     * A list of all ongoing active abilities associated with the {@link Player}
     */
    private final List<Ability> listPlayerAbilities;

    /**
     * A timer for the {@link Player} used for this match.
     */
    private AtomicInteger playerTimer;

    /**
     * Whether the effects executed by this {@link Player} should be moved to the bottom
     * of the effect list.
     */
    private boolean shouldReorderEffectsAtOnce;

    public PlayerGameData() {
        listPlayerAbilities = new ArrayList<>();
    }

    //region Player Actions (Abilities)

    /**
     * Adds a new {@link Ability} associated with the player.
     *
     * @param ability An ability to be added.
     */
    public void addPlayerAbility(Ability ability) {
        // Give ActionAbility abilities an ID; abilities not owned by the host are offset by a further 100.
        if (ability instanceof ActionAbility) {
            // The ID comes from the current list size, before this ability is added. With 3
            // abilities listed, a host-owned ability gets 103 and any other owner gets 203.
            ability.setAbilityId(100 + listPlayerAbilities.size() + (ability.getAbilityOwner() == Game.GamePlayerRole.HOST ? 0 : 100));
        }
        listPlayerAbilities.add(ability);
    }

    /**
     * Removes a {@link Ability} associated with the player.
     *
     * @param ability An ability to be removed.
     */
    public void removePlayerAbility(Ability ability) {
        // disable() runs only if the ability was actually in the list, so removing it twice, or
        // removing one never added, does not disable it.
        if (listPlayerAbilities.remove(ability)) {
            ability.disable();
        }
    }

    /**
     * Retrieves an unmodifiable list of all active player abilities associated with the player.
     *
     * @return An unmodifiable list of player abilities.
     */
    public List<Ability> getPlayerAbilities() {
        // A read-only view, not a copy, so later adds and removes show through it.
        return Collections.unmodifiableList(listPlayerAbilities);
    }

    //endregion

    //region Timer (Private)

    /**
     * Initializes the player's turn timer if it doesn't already exist.
     */
    void initPlayerTimer(int defaultSeconds) {
        // Only the first call sets the timer; later calls keep the remaining time.
        // getPlayerTimer() returns null until this runs.
        if (playerTimer == null) {
            playerTimer = new AtomicInteger(defaultSeconds);
        }
    }

    /**
     * @return An {@link AtomicInteger} representing the player's remaining turn timer.
     */
    AtomicInteger getPlayerTimer() {
        return playerTimer;
    }

    //endregion

    //region Turn Logic

    /**
     * Sets whether to move the effects executed by the player to the bottom of the effect list at once.
     *
     * @param set A boolean to reorder all effects at once.
     */
    public void setShouldReorderEffectsAtOnce(boolean set) {
        shouldReorderEffectsAtOnce = set;
    }

    /**
     * Whether the effects executed by the player should be moved to the
     * bottom of the effect list.
     *
     * @return True if effects should be moved to the bottom of the list.
     */
    public boolean shouldReorderEffectsAtOnce() {
        return shouldReorderEffectsAtOnce;
    }

    //endregion

    @Override
    public void dispose() {
        // Every ability is disposed, not disabled, before the list is emptied.
        listPlayerAbilities.forEach(Ability::dispose);
        listPlayerAbilities.clear();
    }
}

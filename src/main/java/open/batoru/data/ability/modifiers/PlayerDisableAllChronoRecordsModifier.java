/*
 * Turns off one player's chrono records in the current game's chrono scheduler while the modifier
 * is on, and turns them back on when it is off. The card index is not used.
 */
package open.batoru.data.ability.modifiers;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;

public class PlayerDisableAllChronoRecordsModifier extends ConstantModifier {

    private final Game.GamePlayerRole rolePlayer;

    public PlayerDisableAllChronoRecordsModifier(Game.GamePlayerRole rolePlayer) {
        this.rolePlayer = rolePlayer;
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        Game.getCurrentGame().getChronoScheduler().disableChronoRecords(this.rolePlayer);
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        Game.getCurrentGame().getChronoScheduler().enableChronoRecords(this.rolePlayer);
    }
}

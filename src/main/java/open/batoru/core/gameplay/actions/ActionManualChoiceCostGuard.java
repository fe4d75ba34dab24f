package open.batoru.core.gameplay.actions;

import java.util.List;

import open.batoru.core.Game;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowChoiceCost;
import open.batoru.parsers.LanguageParser;

/**
 * Guard cost choice that overrides the window display rules of {@link ActionManualChoiceCost}.
 */
public class ActionManualChoiceCostGuard extends ActionManualChoiceCost {

    public ActionManualChoiceCostGuard(List<AbilityCostList> dataCostLists, boolean shouldDisableGuardSkip) {
        // The cost is always mandatory, so the early completion in dispatch never applies.
        super(LanguageParser.getString("ABILITY_TARGET_HINT_GUARD"), dataCostLists, true, shouldDisableGuardSkip);
    }

    @Override
    final void addWindow(OverlayWindowChoiceCost window) {
        // display unless there is nothing payable, or a single payable cost that has a single entry or can't be skipped
        if (!window.getDataPayableCostLists().isEmpty() && (window.getDataPayableCostLists().size() != 1 || dataCostLists.get(window.getDataPayableCostLists().getFirst()).getDataArray().size() != 1 && !shouldDisableSkip) || Game.getCurrentGame().getFakeReceiver() != null) {
            OverlayWindow.display(window);
        } else {
            // if there is one payable cost, choose it, otherwise skip
            window.getOnCostChosenHandler().handle(window.getDataPayableCostLists().size() == 1 ? window.getDataPayableCostLists().getFirst() : -1);
        }
    }
}

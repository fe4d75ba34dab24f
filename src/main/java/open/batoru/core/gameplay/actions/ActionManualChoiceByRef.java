/*
 * Shows the parent's text options beside reference abilities of a card in a by-ref window. It
 * reuses the parent's button handlers, so the result is still the picked button number sent
 * through the same "PLCH" round trip.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowChoiceByRef;

public class ActionManualChoiceByRef extends ActionManualChoice {

    private final String titleRefType;
    // card data holding the ref abilities the choice is based on
    private final CardIndex cardIndex;
    /**
     * Passed to the window as the abilities the options refer to.
     */
    private final Ability[] listSourceAbilityRef;

    public ActionManualChoiceByRef(String titleRefType, CardIndex cardIndex, Ability sourceAbility, Ability[] listSourceAbilityRef, String[] listOptions) {
        super(sourceAbility, listOptions);
        this.cardIndex = cardIndex;
        this.listSourceAbilityRef = listSourceAbilityRef;
        this.titleRefType = titleRefType;
    }

    @Override
    protected void dispatch() {
        // Unlike the parent's dispatch, no alias is set and lockOptions has no effect, because
        // this window never receives the lock flag.
        OverlayWindowChoiceByRef window = new OverlayWindowChoiceByRef(titleRefType, cardIndex, getSourceAbility(), listSourceAbilityRef, getOptionsList());
        addButtonChoiceActions(window);
        OverlayWindow.display(window);
    }
}

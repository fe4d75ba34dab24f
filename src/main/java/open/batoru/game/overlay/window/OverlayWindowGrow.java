/*
 * Extends the ener cost window for a grow step. The superclass shows the old card and the cost,
 * this class optionally adds the new card's image next to it, and it adds a skip button. That
 * button reads "cancel" when the new card is an LRIG_ASSIST and "skip" otherwise.
 */
package open.batoru.game.overlay.window;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.image.ImageView;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.CardConst;
import open.batoru.data.DataTable;
import open.batoru.game.FieldZoneEnerGroup;
import open.batoru.parsers.LanguageParser;

public class OverlayWindowGrow extends OverlayWindowEnerCost {
    private final Button buttonSkip;

    public OverlayWindowGrow(String title, String description, List<FieldZoneEnerGroup> listEnerGroups,
                             DataTable<String> dataCostStrings, CardIndex cardIndexOld, CardIndex cardIndexNew) {
        super(title, description, listEnerGroups, dataCostStrings, cardIndexOld, true);

        // With no new card, only the old card is shown and the button label is always the skip
        // text.
        if (cardIndexNew != null) {
            // The negative spacing makes the new card image overlap the old one instead of sitting
            // beside it.
            getContainerCardsNode().setSpacing(-41.580000000000005);
            ImageView imageCardNew = createCardImage(cardIndexNew);
            getContainerCardsNode().getChildren().add(imageCardNew);
        }
        buttonSkip = createButton(LanguageParser.getString(cardIndexNew != null &&
                cardIndexNew.getCardReference().getType() == CardConst.CardType.LRIG_ASSIST ? "UI_GAME_WINDOW_BUTTON_CANCEL" : "UI_GAME_WINDOW_BUTTON_SKIP"));
        addButton(buttonSkip);
    }

    public Button getSkipButton() { return buttonSkip; }

    @Override public void forceFakeChoice(List<String> choices) {
        // A first choice of "!1" triggers the skip button. Any other value enables confirm and
        // passes the choices to the base class.
        if (choices.getFirst().equals("!1"))
            buttonSkip.fire();
        else {
            getConfirmButton().setDisable(false);
            super.forceFakeChoice(choices);
        }
    }


}

/*
 * Opens a list window over the cards in one zone of either player, such as the main deck, trash,
 * LRIG deck or LRIG trash. The title is pieced together from the owner, whether the zone is an
 * LRIG zone, and whether it is a trash. Non-LRIG zones allow sorting. For the main trash, the info
 * row gains a lifeburst icon with a count of cards having a life burst, followed by the total card
 * count.
 */
package open.batoru.game.overlay.window;

import javafx.geometry.Insets;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.ImageCache;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game.FieldData;
import open.batoru.game._3d.Card3D;
import open.batoru.parsers.LanguageParser;

public class OverlayWindowViewDeck extends OverlayWindowCardList {

    public OverlayWindowViewDeck(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location) {
        // For example, the viewer's own main deck gives view title + search-deck title, while the
        // opponent's LRIG trash gives view title + opponent suffix + LRIG suffix + trash
        // description.
        super(LanguageParser.getString("UI_GAME_WINDOW_VIEW_TITLE") + (rolePlayer == Game.getCurrentGame().getPlayerRole() ? "" : LanguageParser.getString("UI_GAME_WINDOW_SEARCH_TITLE_OP")) +
                (location == GameConst.CardLocation.DECK_LRIG || location == GameConst.CardLocation.TRASH_LRIG ? LanguageParser.getString("UI_GAME_WINDOW_VIEW_TITLE_LRIG") : "") +
                (location == GameConst.CardLocation.TRASH || location == GameConst.CardLocation.TRASH_LRIG ?  TargetFilter.TargetHint.TRASH.getActionDescription() : LanguageParser.getString("UI_GAME_WINDOW_SEARCH_TITLE_DECK")),
                null, FieldData.getZoneByLocation(rolePlayer, location).getZoneCardList());

        // Cards in the LRIG deck and LRIG trash stay in their given order; every other location
        // can be sorted.
        if (location != GameConst.CardLocation.DECK_LRIG && location != GameConst.CardLocation.TRASH_LRIG)
            enableCardSorting();

        // Only the main trash gets the life burst counter; the LRIG trash does not.
        if (location == GameConst.CardLocation.TRASH) {
            ImageView imageLB = new ImageView(ImageCache.INSTANCE.getImageIcon("lifeburst"));

            Text textLBCount = createText();
            textLBCount.setFill(Color.KHAKI);
            textLBCount.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
            // The count is taken once here from the current card list, e.g. 4 life burst cards out
            // of 15 shows "4" followed by "/ 15".
            textLBCount.setText(String.valueOf(getCardList().stream().filter((Card3D card3D) -> card3D.getCardIndex().getCardReference().hasLifeBurst()).count()));

            Text textTotalCount = createText();
            textTotalCount.setText("/ " + getCardList().size());
            textTotalCount.setFont(textLBCount.getFont());

            // Inserting at indexes 0, 1 and 2 puts the icon, count and total ahead of whatever the
            // info row already holds.
            getContentInfoNode().getChildren().addFirst(imageLB);
            getContentInfoNode().getChildren().add(1, textLBCount);
            getContentInfoNode().getChildren().add(2, textTotalCount);
            // The right margin separates the total from the next child in the row.
            HBox.setMargin(textTotalCount, new Insets(0, 10, 0, 0));
        }
    }
}

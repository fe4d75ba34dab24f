/*
 * Builds a username label that carries the player's badges. The constructor looks up the badge ids
 * for the name, colours the bold text from the first badge, and lays the text and badge icons out
 * in a horizontal row or a vertical column. When no ids are known, or the first id resolves to no
 * badge, only the plain text is added and box stays null, so setBoxAlignment and setBoxStyle then
 * do nothing. In vertical layout with more than one id, the icons go into a separate row kept in
 * boxBadges, which setBoxAlignment aligns too.
 */
package open.batoru.ui;

import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

import open.batoru.networking.UsernameData;
import open.batoru.parsers.BadgesParser;
import open.batoru.parsers.LanguageParser;

public class UsernameDisplay extends Group {

    private final Orientation orientation;
    private final Text text;
    /**
     * Container holding the text, typed as Pane so both HBox and VBox fit. setBoxAlignment casts
     * it back according to orientation. It is null when the plain-text path was taken.
     */
    private Pane box;
    /**
     * Set only for vertical layout with two or more badge ids; otherwise it stays null.
     */
    private HBox boxBadges;

    public UsernameDisplay(String username, Orientation orientation) {
        super();

        this.orientation = orientation;

        //default display
        text = new Text(username);
        text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));

        final int[] badgeIds = UsernameData.getBadgeIds(username);

        //(if not initialized, null)
        if (badgeIds == null || badgeIds.length <= 0) {
            getChildren().add(text);
            return;
        }

        // The first id alone decides the text colour and whether badges are shown at all. If it
        // resolves to nothing, the later ids are ignored even when they are valid.
        final BadgesParser.PlayerBadge primaryBadge = BadgesParser.getBadge(badgeIds[0]);

        if (primaryBadge == null) {
            getChildren().add(text);
            return;
        }

        //check if text has special color (not black)
        if (!primaryBadge.hexColor().equals("#000"))
            text.setStyle("-fx-fill: " + primaryBadge.hexColor());

        if (orientation == Orientation.HORIZONTAL) {
            HBox container = new HBox(text);
            container.setAlignment(Pos.CENTER);
            container.setSpacing(5);
            getChildren().add(container);
            box = container;

            // Every id is looked up again, the first included, so the primary badge's icon also
            // appears in the row. Unknown ids are skipped and the rest still show.
            for (int badgeId : badgeIds) {
                BadgesParser.PlayerBadge badge = BadgesParser.getBadge(badgeId);
                if (badge == null) continue;
                container.getChildren().add(newBadgeIcon(badge));
            }
        } else {
            var container = new VBox(text);
            container.setSpacing(5);
            getChildren().add(container);
            box = container;

            //in case of single badge set, it will be added to the outer box alongside the text
            if (badgeIds.length == 1) {
                // primaryBadge is already known to be non-null here, so it is reused instead of
                // doing a second lookup.
                container.getChildren().add(newBadgeIcon(primaryBadge));
            } else {
                var containerBadges = new HBox();
                containerBadges.setSpacing(5);

                for (int badgeId : badgeIds) {
                    BadgesParser.PlayerBadge badge = BadgesParser.getBadge(badgeId);
                    if (badge == null) continue;
                    containerBadges.getChildren().add(newBadgeIcon(badge));
                }

                //in case of multiple badge sets, the badges are grouped in their own row below the text
                container.getChildren().add(containerBadges);
                boxBadges = containerBadges;
            }
        }
    }

    /**
     * Makes a new icon on each call, since a node can sit in only one parent. Pick-on-bounds lets
     * the tooltip react over transparent pixels of the image, and the zero delay shows the title
     * at once on hover.
     */
    private ImageView newBadgeIcon(BadgesParser.PlayerBadge badge) {
        ImageView imageIcon = new ImageView(badge.imageIcon());
        imageIcon.setPickOnBounds(true);
        Tooltip tooltip = new Tooltip(badge.title());
        tooltip.setShowDelay(Duration.ZERO);
        Tooltip.install(imageIcon, tooltip);
        return imageIcon;
    }

    public void setTextAlignment(TextAlignment textAlignment) {
        text.setTextAlignment(textAlignment);
    }

    public void setTextWrappingWidth(int wrappingWidth) {
        text.setWrappingWidth(wrappingWidth);
    }

    public void setBoxAlignment(Pos alignment) {
        // box is null for plain-text displays, so alignment is skipped for them.
        if (box == null) return;
        if (orientation == Orientation.HORIZONTAL) {
            ((HBox)box).setAlignment(alignment);
        } else {
            ((VBox)box).setAlignment(alignment);
            // The badge row gets the same alignment so it lines up with the text above it in the
            // column.
            if (boxBadges != null) boxBadges.setAlignment(alignment);
        }
    }

    /**
     * When set is true the CSS class is added, and repeated calls stack duplicate entries in the
     * style class list. When set is false only one occurrence is removed.
     */
    public void setBoxStyle(String cssClass, boolean set) {
        if (box == null) return;
        if (set) box.getStyleClass().add(cssClass);
        else box.getStyleClass().remove(cssClass);
    }
}

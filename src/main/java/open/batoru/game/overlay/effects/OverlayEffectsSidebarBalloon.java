/*
 * Builds a popup panel showing an ability's cached description in a white box, with a white arrow
 * at its left side.
 */
package open.batoru.game.overlay.effects;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

import open.batoru.catalog.description.DescriptionDisplay;
import open.batoru.data.ability.Ability;
import open.batoru.ui.UIConst;

public class OverlayEffectsSidebarBalloon extends Pane {

    public OverlayEffectsSidebarBalloon(Ability ability) {
        StackPane content = new StackPane();
        content.setPadding(new Insets(5));
        content.setBackground(UIConst.Style.BACKGROUND_WHITE);
        content.setMaxSize(320, 100);

        DescriptionDisplay descriptionDisplay = new DescriptionDisplay(DescriptionDisplay.DisplayMode.UI);
        // The fixed 310 by 90 description plus 5 padding on each side fills exactly the 320 by 100
        // maximum of the box.
        descriptionDisplay.setMinSize(310, 90);
        descriptionDisplay.setMaxSize(310, 90);
        descriptionDisplay.display(ability.getCachedAbilityDescription());

        content.getChildren().add(descriptionDisplay);

        // Triangle with its tip at x -10, so it sticks 10 pixels out to the left of the box and
        // points left. It is centred 20 pixels down.
        Polygon leadArrow = new Polygon(new double[]{0, 10, -10, 0, 0, -10});
        leadArrow.setFill(Color.WHITE);
        leadArrow.setLayoutY(20);

        getChildren().addAll(leadArrow, content);
    }
}

/*
 * Base for the online panels of the home tab: a StackPane wrapping a centred, padded VBox that
 * starts with the localized online title. Subclasses append their controls to that VBox through
 * getContent(). Being a StackPane also lets a subclass lay extra nodes, such as a throbber, over
 * the VBox.
 */
package open.batoru.ui.home;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import open.batoru.parsers.LanguageParser;

public abstract class HomePanelOnline extends StackPane
{
    private final VBox content = new VBox();

    public HomePanelOnline()
    {
        super();

        content.setPadding(new Insets(10));
        content.setAlignment(Pos.CENTER);
        content.setSpacing(10);
        content.getStyleClass().add("ui_home_panel_online");

        Label labelTitle = new Label(LanguageParser.getString("UI_HOME_ONLINE"));
        labelTitle.setFont(Font.font(LanguageParser.getString("UI_FONT")));
        content.getChildren().add(labelTitle);

        getChildren().add(content);
    }

    public VBox getContent()
    {
        return content;
    }
}

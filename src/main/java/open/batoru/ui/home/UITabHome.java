/*
 * Builds the home tab: a WebView showing the localized blog page in the center, a disclaimer line
 * along the bottom, and on the right the online panels stacked above an offline panel for opening
 * replay files. The logout panel starts hidden and unmanaged. toggleHomePanels swaps it with the
 * auth and register panels once login succeeds. The blog page reloads whenever the tab is
 * selected, picking up the current language and theme settings.
 */
package open.batoru.ui.home;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;

import open.batoru.Main;
import open.batoru.Settings;
import open.batoru.networking.NetConst;
import open.batoru.parsers.LanguageParser;
import open.batoru.replays.ReplayDataParser;
import open.batoru.replays.ReplayStartProcedure;
import open.batoru.replays.UtilReplays;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;
import open.batoru.ui.UITab;

public class UITabHome extends UITab implements UI.Selectable
{
    private WebView webViewHome;
    private final HomePanelAuth panelAuth = new HomePanelAuth();
    /**
     * The register panel receives the auth panel so its toggle can drive that panel's mode.
     */
    private final HomePanelRegister panelRegister = new HomePanelRegister(panelAuth);
    private final HomePanelLogout panelLogout = new HomePanelLogout();

    public UITabHome()
    {
        super();

        // showHomePage must run first, because showDisclaimerNotice binds the notice's wrapping
        // width to webViewHome, which is null before then.
        showHomePage();
        showDisclaimerNotice();

        //tab::right
        VBox content = new VBox();
        content.setSpacing(10);
        content.setPrefWidth(300);

        VBox contentPanels = new VBox();
        contentPanels.setSpacing(10);
        contentPanels.getChildren().addAll(panelAuth, panelLogout, panelRegister);

        // Unmanaged as well as invisible, so the hidden logout panel takes no space in the column.
        panelLogout.setVisible(false);
        panelLogout.setManaged(false);

        content.getChildren().addAll(contentPanels, showOfflineSubPanel());
        addToTab(content, UITab.Position.RIGHT, new Insets(10, 20, 0, 0));
    }

    private void showHomePage()
    {
        webViewHome = new WebView();
        // With JavaScript off, the page renders without running scripts.
        webViewHome.getEngine().setJavaScriptEnabled(false);
        webViewHome.getEngine().getLoadWorker().stateProperty().addListener((ov, oldValue, newValue) ->
        {
            // The listener stays attached, so each later load that fails, including reloads on tab
            // selection, falls back the same way.
            if (newValue == Worker.State.FAILED)
            {
                //display a basic html body when communication
                //with Open!batoru Blog failed or timed out.
                webViewHome.getEngine().loadContent("<p style=\"color: red;\">" +
                    LanguageParser.getString("UI_HOME_WEB_ERROR") +
                    "</p>");
            }
        });
        loadHomePage();

        StackPane container = new StackPane();
        container.getChildren().add(webViewHome);
        container.setBorder(UIConst.Style.BORDER_SILVER);
        addToTab(container, UITab.Position.CENTER, new Insets(10, 20, 0, 20));
    }

    private void showDisclaimerNotice()
    {
        final HBox container = new HBox();
        container.setAlignment(Pos.CENTER_LEFT);
        container.setSpacing(5);

        Text noticeIcon = new Text("\uD83D\uDEC8"); // i in a circle emoji-like
        noticeIcon.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 21));
        noticeIcon.getStyleClass().add("disclaimer");
        HBox.setMargin(noticeIcon, new Insets(0, 0, 2, 0));

        Text notice = new Text(LanguageParser.getString("UI_HOME_DISCLAIMER"));
        notice.setFont(Font.font(
            LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 8));

        notice.getStyleClass().add("disclaimer");
        // The binding keeps the notice wrapped to the current web view width as the window
        // resizes.
        notice.wrappingWidthProperty().bind(webViewHome.widthProperty());

        container.getChildren().addAll(noticeIcon, notice);
        addToTab(container, UITab.Position.BOTTOM, new Insets(5, 0, 5, 20));
    }

    @Override
    public void onSelected()
    {
        // Reloading on every selection picks up any language or theme change made since the last
        // visit.
        loadHomePage();
    }

    @Override
    public void onDeselected()
    {
    }

    private void loadHomePage()
    {
        // Example: a language value "en" with the dark theme gives SV_HOST_URL +
        // "/blog/index.php?lang=en&theme=dark"; without the dark theme, the theme parameter is
        // left out.
        webViewHome.getEngine().load(
            NetConst.SV_HOST_URL + "/blog/index.php?lang=" +
                Settings.INSTANCE.getGameLanguage() +
                (Settings.INSTANCE.isUsingDarkTheme() ? "&theme=dark" : ""));
    }
    
    private VBox showOfflineSubPanel()
    {
        VBox subPanel = new VBox();
        subPanel.setPadding(new Insets(10));
        subPanel.setAlignment(Pos.CENTER);
        subPanel.setSpacing(10);
        subPanel.getStyleClass().add("ui_home_panel_offline");

        Label labelTitle = new Label(LanguageParser.getString("UI_HOME_OFFLINE"));

        Button buttonWatchReplay = new Button(LanguageParser.getString("UI_HOME_OFFLINE_BUTTON_REPLAY"));
        buttonWatchReplay.setPrefWidth(200);
        buttonWatchReplay.setPrefHeight(28);
        buttonWatchReplay.setOnAction(e ->
        {
            // Returns silently when UtilReplays.canWatchGames() reports false.
            if (!UtilReplays.canWatchGames())
                return;

            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Load Replay");
            fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Open!batoru Replay Data", "*.replay"));

            //set initial directory to "./replays"
            try
            {
                // The relative path resolves against the working directory. createDirectory makes
                // only this one level and throws on failure, which leads to the "." fallback
                // below.
                Path directory = Path.of("replays/");
                if (!Files.exists(directory))
                    Files.createDirectory(directory);

                fileChooser.setInitialDirectory(directory.toFile());
            }
            catch (IOException ex)
            {
                //if anything goes wrong, set the initial directory
                //of fileChooser to the current working dir, "."
                fileChooser.setInitialDirectory(new File("."));
            }

            File file = fileChooser.showOpenDialog(Main.getStage());
            // null means the dialog was cancelled. The other checks skip anything that is not an
            // existing regular file.
            if (file == null || !file.isFile() || !file.exists())
                return;

            ReplayDataParser parser = new ReplayDataParser(file.toPath());
            parser.parse();
            ReplayStartProcedure.play(parser);
        });

        subPanel.getChildren().addAll(labelTitle, buttonWatchReplay);
        return subPanel;
    }

    private void addTestButtons(VBox subPanel)
    {
        Button buttonSandbox = new Button("Sandbox");
        buttonSandbox.setPrefWidth(100);
        buttonSandbox.setPrefHeight(28);
        buttonSandbox.setOnAction(e ->
        {
        });

        subPanel.getChildren().addAll(buttonSandbox);
    }

    /**
     * true hides and unmanages the auth and register panels and shows the logout panel after
     * refreshing its username. false reverses the visibility and leaves the shown name untouched.
     */
    public void toggleHomePanels(boolean isLogged)
    {
        panelAuth.setVisible(!isLogged);
        panelAuth.setManaged(!isLogged);
        panelRegister.setVisible(!isLogged);
        panelRegister.setManaged(!isLogged);
        panelLogout.setVisible(isLogged);
        panelLogout.setManaged(isLogged);

        if (isLogged)
            panelLogout.update();
    }
}

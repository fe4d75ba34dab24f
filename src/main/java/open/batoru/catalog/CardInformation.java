/*
 * Shows the card's detail web page in a utility window kept above other windows, with JavaScript
 * off. If the page fails to load, an inline error message replaces it. Closing the window
 * re-enables the given button.
 */
package open.batoru.catalog;

import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class CardInformation extends Stage
{
	public CardInformation(Button buttonInfo, String imageSet)
	{
		super(StageStyle.UTILITY);
		setTitle("Card Information");
		setAlwaysOnTop(true);

		final StackPane root = new StackPane();
		final Scene scene = new Scene(root, 800.0, 600.0);
		setScene(scene);

		setOnCloseRequest(e -> buttonInfo.setDisable(false));

		WebView webView = new WebView();
		root.getChildren().add(webView);

		WebEngine webEngine = webView.getEngine();
		webEngine.setJavaScriptEnabled(false);

		// The listener is registered before load is called, so a failure of this same load reaches
		// it.
		webEngine.getLoadWorker().stateProperty()
				.addListener((observable, oldValue, newValue) ->
				{
					if (newValue == Worker.State.FAILED) // Page load failed
						webEngine.loadContent("<p style=\"color: red;\">Error: Couldn't load card information page.</p>");
				});

		webEngine.load("https://www.takaratomy.co.jp/products/wixoss/library/card/card_list.php?card=card_detail&card_no=" + imageSet);
	}
}

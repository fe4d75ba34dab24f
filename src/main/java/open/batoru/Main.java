/*
 * Starts the JavaFX client: settings, card data and parsers are loaded before the UI is built,
 * then the window is titled, themed, placed and shown. The stage is kept in a static field so
 * updateWindowTitle can change the title later; before start runs that method does nothing. stop
 * saves the window position and logs out before JavaFX shuts down.
 */
package open.batoru;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

import open.batoru.core.Player;
import open.batoru.data.CardLoader;
import open.batoru.networking.LogoutProcedure;
import open.batoru.parsers.BadgesParser;
import open.batoru.parsers.CardSetsParser;
import open.batoru.parsers.RestrictedCardsParser;
import open.batoru.parsers.UnreleasedCardsParser;
import open.batoru.ui.ThemeController;
import open.batoru.ui.UI;
import open.batoru.ui.WindowController;

public class Main extends Application
{
	private static Stage stage;
	
	/**
	 * Zero means normal mode; above zero it is printed as the client port offset, and Log skips
	 * all file writes.
	 */
	public static int testPort = 0;
	
	@Override
	public void start(final Stage primaryStage)
	{
		Settings.INSTANCE.init();
		
		CardLoader.load();
		
		CardSetsParser.load();
		RestrictedCardsParser.load();
		UnreleasedCardsParser.load();
		
		Settings.INSTANCE.loadDeckCards(Settings.DeckSource.EDIT);
		
		BadgesParser.load();
		
		UI.init();
		
		final Scene scene = new Scene(UI.getRoot(), 1152.0, 768.0);
		stage = primaryStage;
		
		updateWindowTitle("");
		primaryStage.setScene(scene);
		
		ThemeController.loadDefaultTheme();
		ThemeController.applyTheme(Settings.INSTANCE.isUsingDarkTheme());
		
		WindowController.loadWindowPosition();
		
		primaryStage.show();
		
		// Deck builder cards are filled in only after the stage is shown.
		UI.getTabDeck().getDeckBuilder().initCards();
		
		if(testPort > 0)
			System.out.println("test mode: client port +" + testPort);

		// Uncaught exceptions from any thread are printed to stderr and logged, with frames
		// tab-indented as readLastMessages expects.
		Thread.setDefaultUncaughtExceptionHandler((final Thread t, final Throwable e) ->
		{
			final StringBuilder message = new StringBuilder("Exception in thread \"" + t.getName() + "\" " + e);

			for(final StackTraceElement element : e.getStackTrace())
				message.append("\n\tat ").append(element);

			Log.printMessage(true, message.toString());
		});
	}
	
	@Override
	public void stop() throws Exception
	{
		WindowController.saveWindowPosition();
		
		LogoutProcedure.execute();
		
		super.stop();
	}
	
	public static void updateWindowTitle(final String info)
	{
		if(stage == null)
			return;
		
		// With no user: "Open!batoru <version> <info>"; with one, the username appears in brackets
		// between version and info.
		stage.setTitle("Open!batoru " + Settings.INSTANCE.getGameVersionClient() + (Player.getUsername() == null ? " " : " [" + Player.getUsername() + "] ") + info);
	}
	
	public static Stage getStage()
	{
		return stage;
	}
	
	public static void main(final String[] args)
	{
		testPort = 100 * args.length; // test mode: each command line argument shifts the port offset by 100
		launch(args);
	}
}

/*
 * Tab that loads the signed-in player's profile from the server each time it is selected and fills
 * a ProfileUser with it. A background thread posts the username and key hash. The FX thread then
 * parses each '|'-separated response line by its first field and afterwards runs display, the
 * record update, the history labels and the saved filters in that order. isLocked, shown as a
 * throbber overlay, stops a second request from starting while one is in flight. isLoaded stops a
 * late response from adding data twice until onDeselected disposes the view and resets it.
 */
package open.batoru.ui.profile;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.StackPane;

import open.batoru.core.Player;
import open.batoru.data.CardConst.PlayFormat;
import open.batoru.networking.HTTPPostRequest;
import open.batoru.networking.NetConst;
import open.batoru.ui.Throbber;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;
import open.batoru.ui.UITab;

public class UITabProfile extends UITab implements UI.Selectable
{
	private final StackPane container = new StackPane();
	private final ProfileUser profileUser = new ProfileUser();
	private final Throbber throbber = new Throbber();
	/**
	 * True from the start of a request until its response or failure is handled on the FX thread.
	 */
	private boolean isLocked;
	/**
	 * Set once a response has been parsed. Cleared on deselection so the next selection fetches
	 * again.
	 */
	private boolean isLoaded;

	public UITabProfile()
	{
		super();

		container.getChildren().add(profileUser);

		throbber.setBackground(UIConst.Style.BACKGROUND_TRANSPARENT_OVERLAY);

		final ScrollPane scroll = new ScrollPane(container);
		scroll.setStyle("-fx-background-color: transparent;");
		scroll.setFitToWidth(true);
		this.addToTab(scroll, UITab.Position.CENTER, new Insets(5d));
	}

	/**
	 * The child check makes repeated calls with the same value harmless: the throbber is added,
	 * and the view dimmed to 0.75, only when absent, and removed only when present.
	 */
	public void setLocked(final boolean set)
	{
		if (set && !container.getChildren().contains(throbber))
		{
			container.getChildren().add(throbber);
			throbber.playAnimation();
			container.setOpacity(0.75);
		}
		else if (!set && container.getChildren().contains(throbber))
		{
			container.getChildren().remove(throbber);
			throbber.stopAnimation();
			container.setOpacity(1d);
		}
		isLocked = set;
	}

	public boolean isLocked()
	{
		return isLocked;
	}

	@Override
	public void onSelected()
	{
		// Ignores selection while a request is still running.
		if (isLocked) return;
		this.setLocked(true);

		// The network call runs off the FX thread, and every change to the view goes through
		// Platform.runLater.
		new Thread(() -> {
			final HTTPPostRequest request = new HTTPPostRequest();
			// Form-encoded body with UTF-8 URL encoding, so characters like '&' in the username
			// cannot split the fields.
			final String dataPost = "username=" + URLEncoder.encode(Player.getUsername(), StandardCharsets.UTF_8)
				+ "&keyHash=" + URLEncoder.encode(Player.getKeyHash(), StandardCharsets.UTF_8);
			try
			{
				final Stream<String> lines = request.send(NetConst.SV_HOST_URL + "/game/service/profile.php", dataPost);
				Platform.runLater(() -> {
					// A response arriving after data is already loaded only releases the lock and
					// adds nothing.
					if (isLoaded)
					{
						setLocked(false);
						return;
					}
					isLoaded = true;
					lines.forEach(line -> {
						// The -1 limit keeps trailing empty fields, so "USER|123||" still yields
						// data[3] as "".
						final String[] data = line.split("\\|", -1);
						// Unknown tags are skipped. A line without '|' arrives whole as data[0].
						switch (data[0])
						{
							case "GAME":
								final PlayFormat playFormat = PlayFormat.getPlayFormatById(Integer.parseInt(data[1]));
								final String imageSet1 = data[2];
								final String imageSet2 = data[3];
								// Only the exact text "1" counts as a win.
								final boolean isWin = "1".equals(data[4]);
								final long timestamp = Long.parseLong(data[5]);

								profileUser.addGame(playFormat, imageSet1, imageSet2, isWin, timestamp);
								break;
							case "GLOBAL_LRIG":
								final PlayFormat playFormat2 = PlayFormat.getPlayFormatById(Integer.parseInt(data[1]));
								final String imageSet = data[2];
								final int range = Integer.parseInt(data[3]);
								final int globalWins = Integer.parseInt(data[4]);
								final int globalGames = Integer.parseInt(data[5]);

								profileUser.addGlobalLRIGStats(playFormat2, imageSet, range, globalWins, globalGames);
								break;
							case "GLOBAL_MATCHUP":
								final PlayFormat playFormat3 = PlayFormat.getPlayFormatById(Integer.parseInt(data[1]));
								final String imageSet4 = data[2];
								final String imageSet5 = data[3];
								final int range2 = Integer.parseInt(data[4]);
								final int globalWins2 = Integer.parseInt(data[5]);
								final int globalGames2 = Integer.parseInt(data[6]);

								profileUser.addGlobalLRIGMatchupStats(playFormat3, imageSet4, imageSet5, range2, globalWins2, globalGames2);
								break;
							case "HISTORY":
								final int number = Integer.parseInt(data[1]);
								final String label = data[2];
								final long timestampFrom = Long.parseLong(data[3]);
								final long timestampTo = Long.parseLong(data[4]);

								profileUser.addHistoryRange(number, label, timestampFrom, timestampTo);
								break;
							case "USER":
								// The name shown is the local player's name, not a field from the
								// response.
								profileUser.setUsername(Player.getUsername());
								profileUser.setRegisterTimestamp(Long.parseLong(data[1]));
								profileUser.loadBadges(data[2], data[3]);
								break;
							case "ERROR":
								System.err.println(line);
						}
					});
					this.setLocked(false);
					// display must come before updateGamesRecord, which reads the totals display
					// computes. The labels need the HISTORY lines already added.
					profileUser.display(0);
					profileUser.updateGamesRecord();
					profileUser.assignHistoryLabels();
					profileUser.applyControls();
				});
			}
			catch (IOException | InterruptedException ex)
			{
				System.err.println(ex.getMessage());
				// isLoaded stays false on failure, so selecting the tab again retries.
				Platform.runLater(() -> this.setLocked(false));
			}
		}).start();
	}

	@Override
	public void onDeselected()
	{
		// Settings are saved before dispose clears the view's data, and the collapse strings
		// survive because they are static.
		profileUser.updateSettings();
		profileUser.dispose();
		isLoaded = false;
	}
}

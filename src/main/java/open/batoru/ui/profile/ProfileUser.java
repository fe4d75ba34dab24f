/*
 * Shows a player's profile: a record summary, badges, a history slider, two filter checkboxes and
 * one matchup panel per play format. The caller feeds in games, global stats and history ranges,
 * and each is routed to a ProfileFormatMatchups created the first time its format appears.
 * display(range) then has every panel show that range, totals their wins and games, and reorders
 * the panels, while updateGamesRecord turns those totals into the record text. The collapse-state
 * strings are static, so all instances share them; they are read from settings when the class
 * loads and are written back by updateSettings only if they changed. dispose empties all loaded
 * data but keeps the controls.
 */
package open.batoru.ui.profile;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.Duration;
import javafx.util.StringConverter;

import open.batoru.ImageCache;
import open.batoru.Settings;
import open.batoru.core.Disposable;
import open.batoru.data.CardConst.PlayFormat;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UtilDispose;

public class ProfileUser extends VBox implements Disposable
{
	private final Label labelUsername = new Label();
	private final Label labelRegister = new Label();
	private final Label labelRecord = new Label();
	private final ProfileBadges profileBadges = new ProfileBadges();
	private final Slider sliderHistory;
	/**
	 * Keyed by slider position as sent by the caller. Position 0 is handled as "all time" by the
	 * label formatter and needs no entry here.
	 */
	private final Map<Integer, HistoryRange> historyRanges = new HashMap<>();
	/**
	 * EnumMap iterates in enum declaration order, but display re-sorts the panels before showing
	 * them.
	 */
	private final Map<PlayFormat, ProfileFormatMatchups> formatMatchups = new EnumMap<>(PlayFormat.class);
	private final VBox contentMatchups = new VBox();
	/**
	 * Totals from the most recent display call. updateGamesRecord reads them, so it must run after
	 * display.
	 */
	private int wins;
	private int games;
	/**
	 * Current slider position. The slider listener updates it, and updateSettings persists it.
	 */
	private int range;

	public ProfileUser()
	{
		this.setPadding(new Insets(5d));
		this.setSpacing(5d);

		labelUsername.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 36d));
		labelRegister.setFont(Font.font(LanguageParser.getString("UI_FONT"), 12d));
		labelRecord.setFont(Font.font(LanguageParser.getString("UI_FONT"), 14d));

		final HBox contentPanels = new HBox();
		contentPanels.setSpacing(5d);
		final StackPane contentRecord = new StackPane(labelRecord);
		contentRecord.setAlignment(Pos.CENTER_LEFT);
		final TitledPane containerRecord = new TitledPane(LanguageParser.getString("UI_PROFILE_PANEL_RECORD"), contentRecord);
		containerRecord.setMinHeight(70d);
		containerRecord.setMaxHeight(Double.MAX_VALUE);
		containerRecord.setCollapsible(false);

		// Info icon used as the record pane's header graphic, with a tooltip that appears without
		// delay.
		final ImageView iconInfo = new ImageView(ImageCache.INSTANCE.getImageIcon("ui/info"));
		iconInfo.setFitWidth(16d);
		iconInfo.setPreserveRatio(true);
		final Tooltip tooltipInfo = new Tooltip(LanguageParser.getString("UI_PROFILE_PANEL_RECORD_INFO"));
		tooltipInfo.setShowDelay(Duration.ZERO);
		Tooltip.install(iconInfo, tooltipInfo);
		containerRecord.setGraphic(iconInfo);

		// Hands profileBadges to UtilDispose.PERM before it is placed in the titled pane.
		UtilDispose.PERM.attachChildDisposeListener(profileBadges);
		final TitledPane containerBadges = new TitledPane(LanguageParser.getString("UI_PROFILE_PANEL_BADGES"), profileBadges);
		containerBadges.setMaxHeight(Double.MAX_VALUE);
		containerBadges.setCollapsible(false);

		final HBox boxControls = new HBox();
		boxControls.setSpacing(10d);
		boxControls.setAlignment(Pos.TOP_LEFT);

		final Label labelHistory = new Label(LanguageParser.getString("UI_PROFILE_SLIDER_HISTORY"));
		// The saved value is clamped to the slider's 0..3 span, e.g. a stored 7 becomes 3 and -1
		// becomes 0.
		range = Math.clamp(Settings.INSTANCE.getLastSelectedProfileHistory(), 0, 3);
		sliderHistory = new Slider(0d, 3d, range);
		sliderHistory.setShowTickLabels(true);
		sliderHistory.setShowTickMarks(true);
		// Snapping, with a major unit of 1 and no minor ticks, makes the slider settle only on 0,
		// 1, 2 or 3.
		sliderHistory.setSnapToTicks(true);
		sliderHistory.setMajorTickUnit(1);
		sliderHistory.setMinorTickCount(0);
		sliderHistory.setMinWidth(200d);
		// intValue truncates any fractional value seen before snapping, e.g. 2.6 gives range 2.
		// Each change re-runs display over all panels.
		sliderHistory.valueProperty().addListener((ov, oldValue, newValue) -> {
			range = newValue.intValue();
			display(range);
		});

		final HBox controlsCheckboxes = new HBox();
		controlsCheckboxes.setPadding(new Insets(0d, 0d, 0d, 20d));
		controlsCheckboxes.setSpacing(10d);
		controlsCheckboxes.setAlignment(Pos.CENTER_LEFT);
		final CheckBox checkBoxHide1GameMatchups = new CheckBox(LanguageParser.getString("UI_PROFILE_CHECKBOX_HIDE_1GAME_MATCHUPS"));
		checkBoxHide1GameMatchups.setSelected(Settings.INSTANCE.shouldHideProfile1GameMatchups());
		// Persists the choice first, then pushes it to every panel already created.
		checkBoxHide1GameMatchups.setOnAction(event -> {
			final boolean hide = checkBoxHide1GameMatchups.isSelected();
			Settings.INSTANCE.setShouldHideProfile1GameMatchups(hide);
			this.setHide1GameMatchups(hide);
		});
		final CheckBox checkBoxHideLowLevelLRIGs = new CheckBox(LanguageParser.getString("UI_PROFILE_CHECKBOX_HIDE_LOW_LEVEL_LRIG"));
		checkBoxHideLowLevelLRIGs.setSelected(Settings.INSTANCE.shouldHideProfileLowLevelLRIGs());
		checkBoxHideLowLevelLRIGs.setOnAction(event -> {
			final boolean hide = checkBoxHideLowLevelLRIGs.isSelected();
			Settings.INSTANCE.setShouldHideProfileLowLevelLRIGs(hide);
			this.setHideLowLevelLRIGs(hide);
		});
		controlsCheckboxes.getChildren().addAll(checkBoxHide1GameMatchups, checkBoxHideLowLevelLRIGs);

		final HBox boxUpdateInfo = new HBox();
		boxUpdateInfo.setSpacing(3d);
		boxUpdateInfo.setAlignment(Pos.CENTER_LEFT);
		final ImageView iconUpdateInfo = new ImageView(ImageCache.INSTANCE.getImageIcon("ui/info"));
		iconUpdateInfo.setFitWidth(16d);
		iconUpdateInfo.setPreserveRatio(true);
		final Label labelUpdateInfo = new Label(LanguageParser.getString("UI_PROFILE_STATS_UPDATE_INFO"));
		labelUpdateInfo.setFont(Font.font(LanguageParser.getString("UI_FONT"), 10d));
		boxUpdateInfo.getChildren().addAll(iconUpdateInfo, labelUpdateInfo);

		boxControls.getChildren().addAll(labelHistory, sliderHistory, controlsCheckboxes, boxUpdateInfo);

		contentPanels.getChildren().addAll(containerRecord, containerBadges);
		VBox.setMargin(contentPanels, new Insets(5d, 0d, 0d, 0d));
		contentMatchups.setPadding(new Insets(5d));
		contentMatchups.setSpacing(5d);

		this.getChildren().addAll(labelUsername, labelRegister, contentPanels, boxControls, contentMatchups);
	}

	/**
	 * Reaches only the format panels present in the map at the time of the call.
	 */
	public void setHide1GameMatchups(final boolean hide)
	{
		for (final ProfileFormatMatchups formatMatchup : formatMatchups.values())
			formatMatchup.setHide1GameMatchups(hide);
	}

	public void setHideLowLevelLRIGs(final boolean hide)
	{
		for (final ProfileFormatMatchups formatMatchup : formatMatchups.values())
			formatMatchup.setHideLowLevelLRIGs(hide);
	}

	/**
	 * Called after a fresh load. Only filters that are switched on are pushed. A redisplay happens
	 * only when the saved history position is nonzero, since the loader has just displayed range
	 * 0.
	 */
	public void applyControls()
	{
		if (Settings.INSTANCE.shouldHideProfile1GameMatchups())
			setHide1GameMatchups(true);
		if (Settings.INSTANCE.shouldHideProfileLowLevelLRIGs())
			setHideLowLevelLRIGs(true);
		{
			final int lastSelectedHistory = Settings.INSTANCE.getLastSelectedProfileHistory();
			if (lastSelectedHistory != 0)
				display(lastSelectedHistory);
		}
	}

	/**
	 * The reversed() applies to the whole chained comparator, so games and wins both sort
	 * descending. E.g. panels with (10 games, 4 wins), (3, 3) and (10, 6) come out as (10, 6),
	 * (10, 4), (3, 3). setAll replaces the shown children with that order.
	 */
	public void display(final int range)
	{
		this.wins = 0;
		this.games = 0;
		for (final ProfileFormatMatchups formatMatchup : formatMatchups.values())
		{
			formatMatchup.display(range);
			this.wins += formatMatchup.getWins();
			this.games += formatMatchup.getGames();
		}
		final List<ProfileFormatMatchups> sorted = formatMatchups.values().stream()
			.sorted(Comparator.comparing(ProfileFormatMatchups::getGames)
				.thenComparing(ProfileFormatMatchups::getWins).reversed()).toList();
		contentMatchups.getChildren().setAll(sorted);
	}

	private ProfileFormatMatchups getFormatMatchup(final PlayFormat playFormat)
	{
		// One panel per format, created lazily. It gets getHistoryRange so it can resolve a range
		// number to its time window.
		return formatMatchups.computeIfAbsent(playFormat, k -> new ProfileFormatMatchups(playFormat, this::getHistoryRange));
	}

	public void addGame(final PlayFormat playFormat, final String imageSet1, final String imageSet2, final boolean isWin,
		final long timestamp)
	{
		this.getFormatMatchup(playFormat).addGame(imageSet1, imageSet2, isWin, timestamp);
	}

	public void addGlobalLRIGStats(final PlayFormat playFormat, final String imageSet, final int range, final int globalWins,
		final int globalGames)
	{
		// range here is the history position these global figures belong to, not the slider's
		// current value.
		this.getFormatMatchup(playFormat).addGlobalLRIGStats(imageSet, range, globalWins, globalGames);
	}

	public void addGlobalLRIGMatchupStats(final PlayFormat playFormat, final String imageSet1, final String imageSet2,
		final int range, final int globalWins, final int globalGames)
	{
		this.getFormatMatchup(playFormat).addGlobalLRIGMatchupStats(imageSet1, imageSet2, range, globalWins, globalGames);
	}

	public void addHistoryRange(final int range, final String label, final long timestampFrom,
		final long timestampTo)
	{
		// A second call with the same range replaces the earlier entry.
		historyRanges.put(range, new HistoryRange(label, timestampFrom, timestampTo));
	}

	public HistoryRange getHistoryRange(final int range)
	{
		// Returns null for any range never added.
		return historyRanges.get(range);
	}

	public void setUsername(final String username)
	{
		labelUsername.setText(username);
	}

	public void setRegisterTimestamp(final long seconds)
	{
		// Seconds since the epoch, rendered in the machine's time zone, e.g. 0 on a UTC machine
		// gives "1970-01-01 00:00:00".
		labelRegister.setText(LanguageParser.getString("UI_PROFILE_USER_JOIN_DATE") + " "
			+ Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault())
			.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
	}

	public void assignHistoryLabels()
	{
		// Must run after the history ranges are added, or the nonzero ticks show empty text.
		sliderHistory.setLabelFormatter(new StringConverter<>() {
			@Override
			public String toString(Double value)
			{
				final int range = value.intValue();
				if (range == 0)
					return LanguageParser.getString("UI_PROFILE_SLIDER_HISTORY_ALL_TIME");
				final HistoryRange historyRange = historyRanges.get(range);
				return historyRange != null ? historyRange.label() : "";
			}

			@Override
			public Double fromString(String s)
			{
				// The slider only displays these labels and never parses text back, so no
				// conversion is given.
				return null;
			}
		});
	}

	public void loadBadges(final String badges, final String badgesInactive)
	{
		profileBadges.load(badges, badgesInactive);
	}

	public void updateGamesRecord()
	{
		// Two decimals of wins over games, e.g. 7 of 9 gives "77.78". Zero games shows "0" instead
		// of dividing by zero. String.format uses the default locale, so the decimal separator can
		// be a comma.
		final String winrate = games > 0 ? String.format("%.02f", (double)wins / (double)games * 100d) : "0";
		// Losses are derived as games minus wins, not counted separately.
		labelRecord.setText(LanguageParser.getString("UI_PROFILE_STATS_GAMES") + " " + games
			+ "\n" + LanguageParser.getString("UI_PROFILE_STATS_WINS") + " " + wins + " (" + winrate + "%)"
			+ "\n" + LanguageParser.getString("UI_PROFILE_STATS_LOSSES") + " " + (games - wins));
	}

	public void updateSettings()
	{
		// Writes the history position only when it differs from the stored one.
		if (range != Settings.INSTANCE.getLastSelectedProfileHistory())
			Settings.INSTANCE.setLastSelectedProfileHistory(range);
		final String oldCollapsedFormats = Settings.INSTANCE.getParser().getValue("LAST_PROFILE_COLLAPSED_FORMATS");
		final String oldCollapsedLRIGMatchups = Settings.INSTANCE.getParser().getValue("LAST_PROFILE_COLLAPSED_LRIG");
		// The settings file is written only when at least one of the two collapse strings differs
		// from its stored value.
		if (!(oldCollapsedFormats.equals(ProfileUser.collapsedFormats)
			&& oldCollapsedLRIGMatchups.equals(ProfileUser.collapsedLRIGMatchups)))
		{
			Settings.INSTANCE.getParser().updateValue("LAST_PROFILE_COLLAPSED_FORMATS", ProfileUser.collapsedFormats);
			Settings.INSTANCE.getParser().updateValue("LAST_PROFILE_COLLAPSED_LRIG", ProfileUser.collapsedLRIGMatchups);
			Settings.INSTANCE.getParser().writeSettings();
		}
	}

	@Override
	public void dispose()
	{
		// Disposes badges and every format panel, then clears maps and shown panels. The labels,
		// slider and checkboxes stay, so a later load can refill this same instance.
		this.profileBadges.dispose();
		for (final ProfileFormatMatchups formatMatchup : formatMatchups.values())
			formatMatchup.dispose();
		formatMatchups.clear();
		contentMatchups.getChildren().clear();
		historyRanges.clear();
	}

	// Collapsed entries are stored as '|'-terminated ids in one string
	private static String collapsedFormats = Settings.INSTANCE.getParser().getValue("LAST_PROFILE_COLLAPSED_FORMATS");
	/**
	 * Being static, both strings outlive dispose and are shared by every instance. They are read
	 * once, when the class initializes.
	 */
	private static String collapsedLRIGMatchups = Settings.INSTANCE.getParser().getValue("LAST_PROFILE_COLLAPSED_LRIG");

	public static boolean getShouldCollapseFormat(final PlayFormat playFormat)
	{
		// A plain substring test: format id 3 is looked up as "3|" anywhere in the string.
		return collapsedFormats.contains(playFormat.getId() + "|");
	}

	public static boolean getShouldCollapseLRIGMatchup(final PlayFormat playFormat, final String imageSet)
	{
		// Entries take the form "formatId|imageSet|".
		return collapsedLRIGMatchups.contains(playFormat.getId() + "|" + imageSet + "|");
	}

	public static void setShouldCollapseFormat(final PlayFormat playFormat, final boolean set)
	{
		final String entry = playFormat.getId() + "|";
		// Setting appends the entry even if it is already present. Clearing uses replace, which
		// removes every copy, e.g. "1|2|" with format 2 cleared becomes "1|".
		collapsedFormats = set ? collapsedFormats.concat(entry) : collapsedFormats.replace(entry, "");
	}

	public static void setShouldCollapseLRIGMatchup(final PlayFormat playFormat, final String imageSet, final boolean set)
	{
		final String entry = playFormat.getId() + "|" + imageSet + "|";
		collapsedLRIGMatchups = set ? collapsedLRIGMatchups.concat(entry) : collapsedLRIGMatchups.replace(entry, "");
	}

	public record HistoryRange(String label, long timestampFrom, long timestampTo)
	{ }

}

package open.batoru.game.overlay.window;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.SplitPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import open.batoru.core.Disposable;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.DataTable;
import open.batoru.data.ability.Ability;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UIConst;

/**
 * Class for creating distribution choice windows.
 */
public class OverlayWindowChoiceDistribute extends OverlayWindow {
	private static final int INTERVAL = 1000;
	/**
	 * Indexed by card position, so the window supports at most four cards; a fifth would read past
	 * the array.
	 */
	private static final Color[] COLORS = new Color[] { Color.rgb(100, 20, 20), Color.rgb(20, 100, 20), Color.rgb(20, 20, 100), Color.rgb(100, 20, 100) };

	private final SplitPane splitPane;
	private final int total, sign, numCards;
	private final List<CardEntry> entries = new ArrayList<>();
	private final List<ChangeListener<Number>> dividerListeners = new ArrayList<>();
	private final Ability sourceAbility;

	/**
	 * Creates a distribution choice window.
	 *
	 * @param sourceAbility
	 * 		Ability this was created from, used when testing the resulting values.
	 * @param data
	 * 		List of {@link CardIndex CardIndices} to use as targets for the choice window.
	 * @param total
	 * 		The total amount to distribute between all {@link CardEntry CardEntries}.
	 */
	public OverlayWindowChoiceDistribute(Ability sourceAbility, DataTable<CardIndex> data, int total) {
		super(LanguageParser.getString("UI_GAME_WINDOW_DISTRIBUTE_TITLE"), null);
		this.sourceAbility = sourceAbility;
		this.total = total;
		// sign is -1 for negative totals, else 1, including zero; it picks the diff color and
		// whether kill symbols are added.
		this.sign = total < 0 ? -1 : 1;
		numCards = data.size();

		// Create slider area for distributing total between cards
		splitPane = new SplitPane();
		splitPane.setBackground(UIConst.Style.BACKGROUND_GREY);
		splitPane.setMinHeight(20d);

		// Create card icons on top of slider
		HBox contentCards = new HBox();
		contentCards.setAlignment(Pos.CENTER);
		contentCards.setPadding(new Insets(0d, 5d, 0d, 5d));
		contentCards.setSpacing(5d);
		for (int i = 0; i < numCards; i++) {
			CardEntry entry = new CardEntry(data.get(i));
			entry.setBorder(new Border(new BorderStroke(COLORS[i], BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.THIN)));
			HBox.setHgrow(entry, Priority.ALWAYS);
			contentCards.getChildren().add(entry);
			entries.add(entry);

			// Fill split pane items with matching colors
			StackPane splitItem = new StackPane();
			splitItem.setBackground(new Background(new BackgroundFill(COLORS[i], CornerRadii.EMPTY, Insets.EMPTY)));
			splitPane.getItems().add(splitItem);
		}
		setInitialValues();
		if (entries.size() > 1) {
			// Set initial position of divider according to rounded position from setInitialValues()
			splitPane.setDividerPositions(entries.getFirst().getRatio(), entries.getFirst().getRatio() + entries.get(1).getRatio());
		}

		// Create labels for the total and arrow
		Text textTotal = createText(total < 0 ? Color.RED : Color.LIGHTGREEN, 20, total < 0 ? String.valueOf(total) : "+" + total);
		Text textArrows = createText(Color.WHITE, 20, "\uD83E\uDC57   " + (numCards >= 3 ? "\uD83E\uDC53   \uD83E\uDC56" : "\uD83E\uDC56"));
		VBox.setMargin(textArrows, new Insets(-10d, 0d, 0d, 0d));
		Text textInfo = createText(Color.WHITE, 12, "\uD83E\uDC14 " + LanguageParser.getString("UI_GAME_WINDOW_DISTRIBUTE_DESC_HINT") + " \uD83E\uDC16");

		// Update values based on how dividers change position
		for (int i = 0; i < splitPane.getDividers().size(); i++) {
			int id = i;
			ChangeListener<Number> listener = (ov, oldValue, newValue) -> {
				// Prevent dividers from passing each other
				double ratio = newValue.doubleValue();
				double prevRatio = id > 0 ? entries.get(id - 1).getRatio() : 0d;
				double nextRatio = id < splitPane.getDividers().size() - 1 ? splitPane.getDividers().get(id + 1).getPosition() : 1d;
				// Moves that bring a divider within 0.01 of its neighbour are ignored, leaving
				// ratios and values unchanged.
				if (ratio < prevRatio + 0.01d || ratio > nextRatio - 0.01d) return;

				// Update ratios of this entry and the next one to match the new divider position
				double diff = ratio - prevRatio;
				entries.get(id).setRatio(diff);
				// Whatever this divider moved by is added to the next entry's ratio, e.g. moving
				// from 0.5 to 0.4 adds 0.1; setRatio clamps the result to 0..1.
				double valDiff = oldValue.doubleValue() - ratio;
				entries.get(id + 1).setRatio(entries.get(id + 1).getRatio() + valDiff);
				updateValues();
			};
			splitPane.getDividers().get(id).positionProperty().addListener(listener);
			dividerListeners.add(listener);
		}

		getContentNode().getChildren().addAll(textTotal, textArrows, contentCards, splitPane, textInfo);
	}

	/**
	 * Sets the starting values and ratios of the entries.<br>
	 * Each element but the last gets an equal share rounded to a multiple of INTERVAL.<br>
	 * The last element gets the remainder of the total.
	 */
	private void setInitialValues() {
		int tempTotal = total;
		for (int i = 0; i < numCards; i++) {
			// Worked example: total 5000 over 3 cards gives 5000/3 = 1666 by integer division,
			// 1.666 rounds to 2, so 2000, 2000 and the remainder 1000. Total 1000 over 3 gives 0,
			// 0 and 1000. Negative totals round the same way: -2000, -2000, -1000.
			int value = (i != numCards - 1) ? Math.round(total / numCards / (float) INTERVAL) * INTERVAL : tempTotal;
			entries.get(i).setDiff(value);
			// Value and total share a sign, so the ratio is the card's share of the total, e.g.
			// 2000/5000 = 0.4.
			entries.get(i).setRatio(((double) value / total));
			tempTotal -= value;
		}
	}

	/**
	 * Updates value of each card based on distance between dividers in the {@link SplitPane}.<br>
	 * All values are set to a multiple of INTERVAL. The last element gets the remainder of the total.
	 */
	private void updateValues() {
		int tempTotal = total;
		double prevRatio = 0d;
		for (int i = 0; i < numCards; i++) {
			// Non-last values are rounded to the nearest multiple of INTERVAL and the last takes
			// what remains, so the values always sum to total; e.g. a 0.37 share of 5000 is 1850,
			// rounded to 2000.
			int value = (i != numCards - 1) ? ((int) Math.round((entries.get(i).getRatio() - prevRatio) * total / (double) INTERVAL)) * INTERVAL : tempTotal;
			entries.get(i).setDiff(value);
			if (i > 0) prevRatio = entries.get(i).getRatio();
			tempTotal -= value;
		}
	}

	@Override
	public void setLocked(boolean set) {
		super.setLocked(set);
		// Disabling the split pane stops dividers from being dragged while locked.
		splitPane.setDisable(set);
	}

	public String exportChoicesAsPacketData() {
		// Pipe-separated list of the diffs of all entries
		return entries.stream().map(entry -> Integer.toString(entry.getDiff())).collect(Collectors.joining("|"));
	}

	public void applyChoicesToDataTable(DataTable<Integer> data) {
		// Add the diff of each entry in order
		for (CardEntry entry : entries) {
			data.add(entry.getDiff());
		}
	}

	@Override
	public void forceFakeChoice(List<String> choices) {
		// Assign the received diffs directly before passing the choice on
		for (int i = 0; i < entries.size(); i++) {
			// Expects one numeric string per entry in card order; only the diffs and their labels
			// change, not the ratios or dividers.
			entries.get(i).setDiff(Integer.parseInt(choices.get(i)));
		}
		super.forceFakeChoice(choices);
	}

	@Override
	public void dispose() {
		super.dispose();
		// Removal by index relies on dividerListeners being in divider order, as added in the
		// constructor.
		for (int i = 0; i < splitPane.getDividers().size(); i++) {
			splitPane.getDividers().get(i).positionProperty().removeListener(dividerListeners.get(i));
		}
		dividerListeners.clear();
		for (CardEntry entry : entries) {
			entry.dispose();
		}
		entries.clear();
	}

	/**
	 * Helper class to create pairs of card icons and diff labels.
	 */
	private class CardEntry extends VBox implements Disposable {
		/**
		 * Marks infinite power; such a card shows ∞ and skips the effect test in setDiff.
		 */
		private static final int INFINITE = -1;

		private final CardIndex cardIndex;
		private final Text textSideIcons, textDiff, textNewValue, textEffectDiff;
		private Text textIconKill;
		private final ImageView imageCard;
		private final HBox containerDiff = new HBox();
		private final int initialValue;
		private int diff;
		private double ratio;

		/**
		 * Creates an entry for a single card.
		 *
		 * @param cardIndex
		 * 		CardIndex to use as an icon for this entry.
		 */
		public CardEntry(CardIndex cardIndex) {
			this.cardIndex = cardIndex;
			setAlignment(Pos.CENTER);
			setPadding(new Insets(5d));
			setSpacing(5d);

			// Display current BP value to start, or infinity symbol
			double power = cardIndex.getIndexedInstance().getPower().getValue();
			// Finite power is truncated to int.
			initialValue = (power != Double.POSITIVE_INFINITY) ? (int) power : INFINITE;
			Text textInitialValue = createText(Color.WHITE, 14, initialValue != INFINITE ? String.valueOf(initialValue) : "∞");

			containerDiff.setAlignment(Pos.CENTER);
			containerDiff.setSpacing(5d);
			textSideIcons = createText(Color.KHAKI, 20, "");
			containerDiff.getChildren().add(textSideIcons);
			VBox containerDiffValues = new VBox();
			containerDiffValues.setAlignment(Pos.CENTER);
			containerDiffValues.setSpacing(5d);
			textDiff = createText(sign == -1 ? Color.RED : Color.LIGHTGREEN, 14, "");

			// Value of card after applying diff value, accounting for other effects
			textNewValue = createText(Color.KHAKI, 14, initialValue != INFINITE ? "" : "∞");

			// Label for the effective diff, shown when it differs from the chosen diff
			textEffectDiff = createText(Color.YELLOW, 14, "");
			textEffectDiff.setVisible(false);
			textEffectDiff.setManaged(false);

			containerDiffValues.getChildren().addAll(textDiff, textEffectDiff, textNewValue);

			containerDiff.getChildren().add(containerDiffValues);
			VBox.setMargin(containerDiff, new Insets(0d, 0d, 0d, -16d));

			StackPane containerImage = new StackPane();
			imageCard = createCardImage(cardIndex);
			containerImage.getChildren().addAll(imageCard);

			// For negative totals, add a kill symbol on cards with a finite value
			if (sign < 0 && initialValue != INFINITE) {
				textIconKill = new Text("✘");
				textIconKill.setFont(Font.font("file:fonts/Symbola-12.ttf", 64));
				textIconKill.setFill(Color.RED);
				textIconKill.setStroke(Color.DARKRED);
				textIconKill.setStrokeWidth(3);
				containerImage.getChildren().add(textIconKill);
			}

			getChildren().addAll(containerImage, textInitialValue, containerDiff);
		}

		public void setRatio(double ratio) {
			this.ratio = Math.max(0d, Math.min(1d, ratio));
		}

		public double getRatio() {
			return ratio;
		}

		public void setDiff(int diff) {
			this.diff = diff;
			textDiff.setText(String.valueOf(diff));

			if (initialValue != INFINITE) {
				// Test how much of the diff would actually be applied after other effects
				cardIndex.getIndexedInstance().getPower().setSourceAbility(sourceAbility);
				int effectDiff = cardIndex.getIndexedInstance().getPower().testAddedValue((double) diff).intValue();
				int newValue = initialValue + effectDiff;
				textNewValue.setText(String.valueOf(newValue));
				textNewValue.setFill(newValue > 0 ? Color.KHAKI : Color.RED);

				if (effectDiff != diff) {
					textSideIcons.setText("🗲\n⤹");
					textEffectDiff.setText((effectDiff < 0 ? "" : "+") + effectDiff);
					textEffectDiff.setFill(effectDiff < 0 ? Color.RED : Color.LIGHTGREEN);
					textEffectDiff.setVisible(true);
					textEffectDiff.setManaged(true);
				} else {
					textSideIcons.setText("⤹");
					textEffectDiff.setVisible(false);
					textEffectDiff.setManaged(false);
				}

				// Show the kill symbol if the resulting value would be 0 or less
				if (textIconKill != null) {
					// For negative totals the kill symbol follows the preview, showing only once
					// the new value drops to 0 or below.
					textIconKill.setVisible(newValue <= 0);
				}
			}

			// The diff area is hidden for a zero diff, such as an entry whose share rounded to 0.
			containerDiff.setVisible(diff != 0);
		}

		public int getDiff() {
			return diff;
		}

		@Override
		public void dispose() {
			imageCard.setOnMouseEntered(null);
		}
	}
}

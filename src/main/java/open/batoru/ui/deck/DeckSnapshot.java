/*
 * Renders the current deck to a PNG file. It builds a VBox that is never shown, holding the deck
 * name, a line of non-zero card counts, the color counts, and tile grids for the MAIN and LRIG
 * decks. It takes a snapshot of it at a fixed size, then asks for a file with a save dialog and
 * writes the image there. Nothing is written if the dialog is cancelled.
 */
package open.batoru.ui.deck;

import java.io.File;
import java.io.IOException;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import open.batoru.ImageCache;
import open.batoru.Main;
import open.batoru.Settings;
import open.batoru.core.Deck;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardLoader;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class DeckSnapshot {

	private static final int SPACE = 10;
	/**
	 * The image is 3120 px wide and 1511 + 479 = 1990 px high.
	 */
	private static final int WIDTH  = 80 * 39;
	private static final int HEIGHT_MAIN = 1511;
	private static final int HEIGHT_LRIG = 479;

	public static void saveSnapshot() {
		final VBox container = new VBox();
		container.setPadding(new Insets(SPACE));
		container.setAlignment(Pos.CENTER);

		// The minimum size matches the image size so the layout fills the whole snapshot area.
		container.setMinSize(WIDTH, HEIGHT_MAIN + HEIGHT_LRIG);

		final Text textDeckName = new Text(Settings.INSTANCE.getCurrentDeck().getSourceFileName());
		textDeckName.setFont(Font.font(LanguageParser.getString("UI_FONT"), 36));

		// Setup Card Count Text Strings (They are on a single text)
		StringBuilder strCardCount = new StringBuilder();
		final CardCountBar cardCountBar = UI.getTabDeck().getCardCountBar();
		for (int i = 0; i < cardCountBar.getChildren().size(); i++) {
			final Text text = (Text) cardCountBar.getChildren().get(i);
			// Entries whose text ends in " 0" are skipped; this relies on each count text ending
			// with its number. The cast requires every child of the bar to be a Text.
			if (!text.getText().endsWith(" 0")) {
				strCardCount.append(text.getText()).append("    ");
			}
		}
		// Setup Deck Colors Count List
		HBox boxColors = new HBox();
		boxColors.setSpacing(5);
		final ColorsCountBar colorsCountBar = UI.getTabDeck().getColorsCountBar();
		colorsCountBar.getMapColorEntries().forEach((color, entry) -> {
			// New entries are built from the color and value because the bar's own entries already
			// have a parent.
			ColorsCountBar.ColorEntry snapshotEntry = new ColorsCountBar.ColorEntry(color, entry.getValue());
			// Non-colorless entries are inserted at index 0, so they come out in reverse map order
			// with colorless last. For example, the order RED, COLORLESS, BLUE gives BLUE, RED,
			// COLORLESS.
			boxColors.getChildren().add(color != CardConst.CardColor.COLORLESS ? 0 : boxColors.getChildren().size(), snapshotEntry);
		});

		final Text textCardCount = new Text(strCardCount.toString());
		textCardCount.setFont(Font.font(LanguageParser.getString("UI_FONT"), 21));

		final TilePane flowMain = newDeckList(Deck.DeckType.MAIN);
		flowMain.setPadding(new Insets(5, 5, 0, 5));
		flowMain.setMinSize(WIDTH, HEIGHT_MAIN);

		final TilePane flowLRIG = newDeckList(Deck.DeckType.LRIG);
		flowLRIG.setPadding(new Insets(0, 5, 0, 5));
		flowLRIG.setMinSize(WIDTH, HEIGHT_LRIG);

		container.getChildren().addAll(textDeckName, textCardCount, boxColors, flowMain, flowLRIG);

		final WritableImage snapshot = new WritableImage(WIDTH, HEIGHT_MAIN + HEIGHT_LRIG);
		// The snapshot lays out the container and crops it to 3120x1990.
		container.snapshot(new SnapshotParameters(), snapshot);
		try {
			final FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Save Snapshot");
			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Image File (PNG)", "*.png"));
			fileChooser.setInitialDirectory(new File("."));
			// The suggested name drops ".deck", so "mydeck.deck" becomes "snapshot-mydeck".
			fileChooser.setInitialFileName("snapshot-" + Settings.INSTANCE.getCurrentDeck().getSourceFileName().replace(".deck", ""));
			File newFile = fileChooser.showSaveDialog(Main.getStage());
			if (newFile != null) {
				// The check is case-sensitive, so "out" becomes "out.png" and "out.PNG" becomes
				// "out.PNG.png".
				if (!newFile.getPath().endsWith(".png")){
					newFile = new File(newFile.getPath() + ".png");
				}
				ImageIO.write(SwingFXUtils.fromFXImage(snapshot, null), "png", newFile);
			}
		} catch (IOException ex) {
			// Write errors are only printed to standard error; the user sees no message.
			System.err.println(ex.getMessage());
		}
	}

	/**
	 * Builds one 250x349 tile per card copy of the given deck type. Each tile is 20 px taller to
	 * leave room for an optional name line.
	 */
	private static TilePane newDeckList(Deck.DeckType deckType) {
		final TilePane flow = new TilePane(Orientation.HORIZONTAL, SPACE, SPACE);
		flow.setPrefTileWidth(250);
		flow.setPrefTileHeight(349 + 20);
		for (String imageSet : Settings.INSTANCE.getCurrentDeck().getDeckList(deckType)) {
			VBox container = new VBox();
			container.setAlignment(Pos.CENTER);
			StackPane containerImage = new StackPane();
			ImageView image = new ImageView(ImageCache.INSTANCE.getCardImage(imageSet));
			image.setFitWidth(250);
			image.setFitHeight(349);
			Rectangle clip = new Rectangle(250, 349);
			clip.setArcWidth(24);
			clip.setArcHeight(24);
			image.setClip(clip);
			containerImage.getChildren().add(image);
			Card cardObject = CardLoader.getCardByImageSet(imageSet);
			if (cardObject.canGuard()) {
				ImageView iconGuard = new ImageView(ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("guard")));
				containerImage.getChildren().add(iconGuard);
			}
			if (cardObject.hasLifeBurst()) {
				ImageView iconLifeBurst = new ImageView(ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("lifeburst")));
				containerImage.getChildren().add(iconLifeBurst);
			}
			container.getChildren().add(containerImage);
			// The name is shown under the image only when the displayed name differs from the
			// original name.
			if (!cardObject.getName().equals(cardObject.getOriginalName())) {
				Text textName = new Text(cardObject.getName());
				container.getChildren().add(textName);
			}
			flow.getChildren().add(container);
		}
		return flow;
	}
}

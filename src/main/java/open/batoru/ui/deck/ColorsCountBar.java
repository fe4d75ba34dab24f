/*
 * Keeps a vertical column of per-color card counts for a deck. Each entry shows a color icon above
 * its number. addCard and removeCard go through updateCard: a colored card counts once for each
 * color in its color data, and a card whose primary color is COLORLESS counts once under
 * COLORLESS. updateColorCount creates an entry on a color's first card and removes it when the
 * count reaches zero. The map and the children must stay in step, which clearAll does by resetting
 * both.
 */
package open.batoru.ui.deck;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import open.batoru.ImageCache;
import open.batoru.data.Card;
import open.batoru.data.CardConst.CardColor;
import open.batoru.data.CardDataColor;

public class ColorsCountBar extends VBox {

	private final Map<CardColor, ColorEntry> mapColorEntries = new HashMap<>();
	
	public ColorsCountBar() {
		setAlignment(Pos.TOP_CENTER);
		setSpacing(2.0);
		getStyleClass().add("ui_deck_panel");
	}
	
	public void addCard(Card cardObject) {
		updateCard(cardObject, true);
	}
	
	public void removeCard(Card cardObject) {
		updateCard(cardObject, false);
	}
	
	private void updateCard(Card cardObject, boolean isAdded) {
		CardDataColor dataColor = cardObject.getColor();
		
		// Only the primary value decides colorless, and colorless cards never reach the color
		// loop.
		if(dataColor.getPrimaryValue() != CardColor.COLORLESS) {
			dataColor.getValue().forEach(color -> {
				updateColorCount(color, isAdded);
			});
		}
		else {
			updateColorCount(CardColor.COLORLESS, isAdded);
		}
	}
	
	private void updateColorCount(CardColor color, boolean isAdded) {
    	if(mapColorEntries.containsKey(color)) {
    		ColorEntry entry = mapColorEntries.get(color);
    		// The count is worked out before the entry changes, so an entry that would drop to
    		// zero is taken out of the column instead of showing 0.
    		int newCount = entry.getValue() + (isAdded ? 1 : -1);
    		
    		if(newCount > 0) {
    			entry.updateValue(isAdded);
    		}
    		else {
    			mapColorEntries.remove(color);
    			getChildren().remove(entry);
    		}
    	}
    	else {
    		ColorEntry entry = new ColorEntry(color);
    		mapColorEntries.put(color, entry);
    		// A new colored entry goes to the top, while COLORLESS is added at the end and so sits
    		// below colors that already exist.
    		getChildren().add(color != CardColor.COLORLESS ? 0 : getChildren().size(), entry);
    	}
	}
	
	public void clearAll() {
		mapColorEntries.clear();
		getChildren().clear();
	}
	
	/**
	 * Returns a read-only view, so callers can read counts without changing the map.
	 */
	public Map<CardColor, ColorEntry> getMapColorEntries() {
		return Collections.unmodifiableMap(mapColorEntries);
	}
	
	/** Class for representing each entry of the color bar. */
	public static class ColorEntry extends VBox {
		private final Text text;
		private int value;
		
		public ColorEntry(CardColor color) {
			this(color, 1);
		}
		
		public ColorEntry(CardColor color, int value) {
			setAlignment(Pos.CENTER);
			setSpacing(2.0);
			
			// The icon path is the color's path from ImageCache with "i" appended.
			ImageView icon = new ImageView(ImageCache.INSTANCE.getImageIcon(ImageCache.getColorIconPath(color) + "i"));
			text = new Text(String.valueOf(value));
			
			this.value = value;
			getChildren().addAll(icon, text);
		}
		
		/**
		 * Moves the count by one in either direction and rewrites the text. The parent column
		 * removes the entry before it would reach zero.
		 */
		public void updateValue(boolean isAdded) {
			value += isAdded ? 1 : -1;
			text.setText(String.valueOf(value));
		}

		public int getValue() {
			return value;
		}
		
	}
	
}

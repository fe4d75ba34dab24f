/*
 * Keeps running counts of a deck's cards as a row of small "label: count" texts, one per card
 * type, one per SIGNI level and one for cards that can guard. Callers report each card through
 * addCard and removeCard, and updateCard adjusts every matching counter. Each count lives only in
 * its Text: getTextCount parses it back out before adding the change. The maps and textGuard point
 * at the Texts currently shown, so clearAll must reset them together with the children.
 */
package open.batoru.ui.deck;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import open.batoru.data.Card;
import open.batoru.data.CardConst.CardType;
import open.batoru.parsers.LanguageParser;

public class CardCountBar extends HBox {
	
	/**
	 * Counters are keyed by card type after LRIG_ASSIST is folded into LRIG; a key is present only
	 * while its count is above zero.
	 */
	private final Map<CardType, Text> typeTexts = new HashMap<>();
	private final Map<Integer, Text> levelTexts = new HashMap<>();
	private Text textGuard;
	
	private static final Font TEXT_FONT = Font.font(LanguageParser.getString("UI_FONT"), 10.0);
	
	public CardCountBar() {
		setSpacing(10.0);
		setPadding(new Insets(2.0, 5.0, 0.0, 5.0));
		setMinHeight(15.0);
		getStyleClass().add("ui_deck_panel");
	}
	
	public void addCard(Card cardObject) {
		updateCard(cardObject, 1);
	}
	
	public void removeCard(Card cardObject) {
		updateCard(cardObject, -1);
	}
	
	/**
	 * addCount is +1 or -1. A counter reaching zero is removed from both its map and the row, and
	 * it is recreated with a count of 1 when that key turns up again.
	 */
	private void updateCard(Card cardObject, int addCount) {
		if(cardObject == null) {
			return;
		}
		
		CardType cardType = cardObject.getType();
		if(cardType == CardType.LRIG_ASSIST) {
			cardType = CardType.LRIG;
		}
		
		if(typeTexts.containsKey(cardType)) {
			Text text = typeTexts.get(cardType);
			int newCount = getTextCount(text) + addCount;
			
			if(newCount > 0) {
				text.setText(cardType.label + ": " + newCount);
			}
			else {
				typeTexts.remove(cardType);
				getChildren().remove(text);
			}
		}
		else { // New card type
			Text text = newText(cardType.label);
			typeTexts.put(cardType, text);
			getChildren().add(text);
		}
		
		// Level counters apply only to SIGNI cards, so a SIGNI adds to both its type counter and
		// its level counter.
		if(cardType == CardType.SIGNI) {
			int level = cardObject.getLevel();
			
			if(levelTexts.containsKey(level)) {
				Text textLevel = levelTexts.get(level);
				int newLevelCount = getTextCount(textLevel) + addCount;
				
				if(newLevelCount > 0) {
					textLevel.setText("LV" + level + ": " + newLevelCount);
				}
				else {
					levelTexts.remove(level);
					getChildren().remove(textLevel);
				}
			}
			else { // New level
				Text textLevel = newText("LV" + level);
				levelTexts.put(level, textLevel);
				// Level texts sit in a block at the start of the row in the order they first
				// appeared. After the put, size()-1 is the index just past the existing level
				// texts, so a third level goes in at index 2.
				getChildren().add(levelTexts.size() - 1, textLevel);
			}
		}
		
		// Guard is counted by the card's canGuard flag, apart from its type, so one card can bump
		// three counters.
		if(cardObject.canGuard()) {
			if(textGuard == null) {
				textGuard = newText(LanguageParser.getString("CARD_TEXT_GUARD"));
				getChildren().add(textGuard);
			}
			else {
				int newCount = getTextCount(textGuard) + addCount;
				
				if(newCount > 0) {
					textGuard.setText(LanguageParser.getString("CARD_TEXT_GUARD") + ": " + newCount);
				}
				else {
					getChildren().remove(textGuard);
					textGuard = null;
				}
			}
		}
		
	}
	
	private Text newText(String label) {
		Text text = new Text(label + ": 1");
		text.setFont(TEXT_FONT);
		return text;
	}
	
	private int getTextCount(Text text) {
		// Reads the number after the first ": ". For example, with "LV3: 4" the colon is at index
		// 3, so parsing starts at index 5 and gives 4.
		return Integer.parseInt(text.getText().substring(text.getText().indexOf(":") + 2));
	}
	
	public void clearAll() {
		typeTexts.clear();
		levelTexts.clear();
		textGuard = null;
		getChildren().clear();
	}
	
}

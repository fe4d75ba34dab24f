/*
 * Renders card description text written in a compact markup into a scrollable JavaFX view. Callers
 * pass a Card, a CardIndex or a raw string. The Card and CardIndex forms first build one markup
 * string from headers, attached and accessory abilities, and base abilities run through
 * description modifiers, then hand it to display(String). display(String) resets the parser state
 * and feeds the string to append. append scans the markup one or two characters at a time: plain
 * text collects in currentString and is flushed as styled Text nodes into currentTextFlow, opening
 * tokens push VBoxes onto currentBlocks, and closing tokens pop them. All of this parse state
 * lives in instance fields, so display must reset it before append runs.
 */
package open.batoru.catalog.description;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Shear;

import open.batoru.ImageCache;
import open.batoru.Settings;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardLoader;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.LifeBurstAbility;
import open.batoru.game.Zone;
import open.batoru.parsers.LanguageParser;

public class DescriptionDisplay extends ScrollPane {

	/**
	 * Each mode supplies four CSS colour values in this order: text, background, nested-block
	 * background and nested-block text. setDisplayMode copies them into properties on the content
	 * node. GAME leaves the background transparent, and GAME and LOG give nested backgrounds an
	 * eight-digit hex value that includes an alpha byte.
	 */
	public enum DisplayMode {
		UI("#000", "#c6c6c6", "#eee", "#221816"),
		GAME("#fff", "transparent", "#44444480", "#eee"),
		LOG("#fff", "#000", "#44444480", "#000");
		
		private final String colorText;
		private final String colorBackground;
		private final String colorBackgroundNested;
		private final String colorTextNested;
		
		DisplayMode(String colorText, String colorBackground, String colorBackgroundNested, String colorTextNested) {
			this.colorText = colorText;
			this.colorBackground = colorBackground;
			this.colorBackgroundNested = colorBackgroundNested;
			this.colorTextNested = colorTextNested;
		}
	}
	
	/**
	 * Root of all rendered output. Top-level text flows and blocks are added here, and its inline
	 * style carries the font and colour properties that descendant nodes inherit.
	 */
	private final VBox content = new VBox();

	/**
	 * Read by pushBlock to decide whether the opaque style class applies. Changing the mode later
	 * restyles the root node but not blocks that were already built.
	 */
	private DisplayMode displayMode;
	
	/**
	 * Pending plain text that has not yet become a Text node. pushText flushes it, so a style
	 * change affects only the text that follows it.
	 */
	private final StringBuilder currentString = new StringBuilder();
	/**
	 * Style classes applied to every flushed Text. The list works as a multiset: nested bold
	 * tokens add "b" twice and each closing token removes one copy, so text stays bold until the
	 * last bold token closes.
	 */
	private final List<String> currentStyles = new ArrayList<>();
	/**
	 * Stack of open blocks, both full-width and inline. The push methods add to the end and
	 * endBlock pops the last one, so tokens must close in the reverse order they opened.
	 */
	private final Deque<VBox> currentBlocks = new ArrayDeque<>();
	/**
	 * The TextFlow that receives the next Text or inline node. Each push replaces it with a flow
	 * inside the new block, and endBlock restores or recreates the parent's flow.
	 */
	private TextFlow currentTextFlow;
	/**
	 * Set when a full-width block closes, so that a newline right after the closing token does not
	 * add an empty line. The very next character clears it, whether or not that character is a
	 * newline.
	 */
	private boolean shouldSkipNextNewLine;

	private static final Insets MARGIN_BLOCK = new Insets(5, 0, 2, 0);
	private static final Insets MARGIN_ATTACHED_ABILITY = new Insets(4, 0, 2, 0);
	/**
	 * The negative top margin shifts a title block 12 pixels upward from its place inside the
	 * enclosing attached-ability block.
	 */
	private static final Insets MARGIN_ATTACHED_ABILITY_TITLE = new Insets(-12, 0, 0, 0);

	/**
	 * Resolved once, when the class is loaded, from the language's UI_FONT list.
	 */
	private static final String FONT_FAMILY;

	static {
		// The language string is a comma-separated list of preferred fonts. The first entry whose
		// trimmed name matches an installed family, ignoring case, wins and keeps the spelling
		// from the list. For "A, B" with only "b" installed, "B" is chosen; if none is installed,
		// the platform default family is kept.
		Set<String> availableFonts =
				Font.getFamilies().stream().map(f -> f.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
		String selected = Font.getDefault().getFamily();
		String[] langFonts = LanguageParser.getString("UI_FONT").split(",");
		for (String family : langFonts) {
			family = family.trim();
			if (availableFonts.contains(family.toLowerCase(Locale.ROOT))) {
				selected = family;
				break;
			}
		}

		FONT_FAMILY = selected;
	}

	/**
	 * setFitToWidth makes the content as wide as the viewport, so text flows wrap instead of
	 * scrolling sideways. The pane is also left out of focus traversal.
	 */
	public DescriptionDisplay(DisplayMode displayMode) {
		setContent(content);
		setFitToWidth(true);
		setDisplayMode(displayMode);
		setFocusTraversable(false);
	}

	/**
	 * Colours reach descendants through inherited CSS. -fx-background sets the viewport colour
	 * while the pane itself stays transparent, and the custom -card-* properties on content can be
	 * looked up by descendant style classes. The font size is recomputed from settings on every
	 * call; for example, a UI text size of 12 gives 16.
	 */
	public final void setDisplayMode(DisplayMode displayMode) {
		setStyle(
				"-fx-background: " + displayMode.colorBackground + "; -fx-background-color: transparent;"
		);
		content.setStyle("-fx-font-family: " + FONT_FAMILY + ";" +
						"-fx-font-size: " + getCardTextFontSize() + ";" +
						"-fx-text-color: " + displayMode.colorText + ";" +
						"-fx-background-color: " + displayMode.colorBackground + ";" +
						"-card-background-color-nested: " + displayMode.colorBackgroundNested + ";" +
						"-card-text-color: " + displayMode.colorText + ";" +
						"-card-text-color-nested: " + displayMode.colorTextNested
		);

		this.displayMode = displayMode;
	}

	/**
	 * With showHeader set, the header markup from DescriptionParser is placed before the card
	 * description in one string, so both are parsed in a single pass.
	 */
	public void display(Card cardObject, boolean showHeader) {
		if (showHeader) {
			StringBuilder description = new StringBuilder();
			DescriptionParser.appendCardHeader(description, cardObject);
			description.append(cardObject.getDescription());
			display(description.toString());
		} else {
			display(cardObject.getDescription());
		}
	}

	/**
	 * Builds the markup in a fixed order: the optional header, a craft marker, a block naming the
	 * original image set's card, accessory abilities from cards under this one, attached
	 * non-Life-Burst abilities, the initial extra description, and then each base ability.
	 * Attached Life Burst abilities are collected separately and appended only after display has
	 * rendered everything else.
	 */
	public void display(CardIndex cardIndex, boolean showHeader) {
		StringBuilder description = new StringBuilder();
		Card cardObject = cardIndex.getCardReference();

		if (showHeader) {
			DescriptionParser.appendCardHeader(description, cardObject);
		}
		
		// The craft marker is added only when the instance is flagged as craft but its card data
		// is not.
		if (cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.IS_CRAFT) && !cardObject.isCraft()) {
			description.append("[[CRAFT]]\n\n");
		}

		// The appended markup opens an info block with a title block inside it. The card name is
		// wrapped in backticks so any markup characters in it stay literal; then "]@" drops bold,
		// and the two "@@" close the title block and the info block.
		if (cardIndex.getIndexedInstance().getOriginalImageSet() != null) {
			description.append("@=|=`").append(CardLoader.getCardByImageSet(cardIndex.getIndexedInstance().getOriginalImageSet()).getName())
			           .append("`]@@@@@");
		}

		//collect all Attached Acce abilities
		if (cardIndex.isSIGNIOnField()) {
			Zone zone = cardIndex.getZoneByLocation();
			// Walks the zone list from index totalCards-2 down to 0, so the entry at the last
			// index is not scanned. Only cards whose under type is ATTACHED_ACCESSORY contribute.
			for (int i = zone.getTotalCards() - 2; i >= 0; i--) {
				CardIndex cardIndexUnder = zone.getZoneCardList().get(i).getCardIndex();
				if (cardIndexUnder.getUnderType() == GameConst.CardUnderType.ATTACHED_ACCESSORY) {
					for (Ability ability : cardIndexUnder.getIndexedInstance().getAbilityList()) {
						// An ability is shown only when it is enabled and its active-under flags
						// equal the accessory flags exactly.
						if (!ability.isDisabled() && ability.getActiveUnderFlags() == GameConst.CardUnderType.ATTACHED_ACCESSORY.flags) {
							String abilityDescription = DescriptionParser.getFullAbilityDescription(ability);
							// A leading "~[" or "~|" would open an accessory-colour block of its
							// own. Stripping it keeps the text directly inside the accessory block
							// opened below.
							if (abilityDescription.startsWith("~[") || abilityDescription.startsWith("~|")) {
								abilityDescription = abilityDescription.substring(2);
							}
							// Each accessory ability becomes an "@*" block whose "|*" title holds
							// the localized label and the quoted card name. The "]@" and "@@"
							// after the title drop bold and close the title, the ability text
							// follows, and the final "@@" closes the block.
							description.append("@*|*").append(LanguageParser.getString("CARD_TEXT_ABILITY_ACCESSORY"))
							           .append(" `").append(cardIndexUnder.getCardReference().getName()).append("`]")
							           .append("@@@").append(abilityDescription).append("@@");
						}
					}
				}
			}
		}

		//All attached non-Lifeburst abilities come first
		//All attached Lifeburst abilities come last
		//  (Two separate lists are created for them)
		List<Ability> abilities = cardIndex.getIndexedInstance().getAbilityList();
		StringBuilder extraFinalDescription = null;
		// Abilities from index totalBaseAbilities onward lie past the base list. Only enabled ones
		// that carry a source attach ability are rendered here.
		for (int i = cardIndex.getIndexedInstance().getTotalBaseAbilities(); i < abilities.size(); i++) {
			Ability ability = abilities.get(i);
			Ability sourceAttachAbility = ability.getSourceAttachAbility();
			if (sourceAttachAbility == null || ability.isDisabled()) {
				continue;
			}

			StringBuilder desc;
			if (!(ability instanceof LifeBurstAbility)) {
				desc = description;
			} else {
				if (extraFinalDescription == null) {
					extraFinalDescription = new StringBuilder();
				}
				desc = extraFinalDescription;
				// Each Life Burst entry starts with "@@", which closes any block the previous
				// entry left open and does nothing when no block is open.
				desc.append("@@");
			}

			// Nested-text markers are removed so the attached text is not wrapped in an inline
			// nested block. When nothing remains, neither the header nor the text is written,
			// though a Life Burst entry keeps its leading "@@".
			String abilityDescription = DescriptionParser.getAbilityDescription(ability).replace("@#", "");
			if (!abilityDescription.isEmpty()) {
				DescriptionParser.appendCardAttachedAbilityHeader(desc, cardIndex, sourceAttachAbility);
				desc.append(abilityDescription);
				desc.append("@@");
			}
		}

		//Initial description
		String extraInitialDescription = cardIndex.getIndexedInstance().getInitialExtraDescription();
		if (extraInitialDescription != null) {
			description.append(extraInitialDescription);
		}
		
		//All base abilities
		for (int i = 0; i < cardIndex.getIndexedInstance().getTotalBaseAbilities(); i++) {
			final Ability ability = abilities.get(i);
			// Starts from the cached description and passes it through each applicable modifier in
			// turn, each one receiving the previous result. Reordering these checks therefore
			// changes how the markings combine.
			String abilityDescription = ability.getCachedAbilityDescription();

			if (ability.getEnerCostDescriptionModifier() != null) {
				abilityDescription = ability.getEnerCostDescriptionModifier().processModifier(ability, abilityDescription);
			}
			
			if (ability.getCoinCostDescriptionModifier() != null) {
				abilityDescription = ability.getCoinCostDescriptionModifier().processModifier(ability, abilityDescription);
			}

			if (ability.isMuted() || ability.isCancelled()) {
				abilityDescription = SuppressedDescriptionModifier.INSTANCE.processModifier(ability, abilityDescription);
			}
			
			if (ability.isDisabled()) {
				abilityDescription = DisabledDescriptionModifier.INSTANCE.processModifier(ability, abilityDescription);
			}
			
			if (ability.isUseLimited()) {
				abilityDescription = DisabledDescriptionModifier.INSTANCE.processModifier(ability, abilityDescription);
			}

			// The unbonded marking applies only to bonded abilities while the instance has no
			// active bond.
			if (ability.isBonded() && !cardIndex.getIndexedInstance().hasActiveBond()) {
				abilityDescription = UnbondedDescriptionModifier.INSTANCE.processModifier(ability, abilityDescription);
			}

			if (ability.hasRecollect() && !ability.isRecollectFulfilled()) {
				abilityDescription = UnfulfilledRecollectDescriptionModifier.INSTANCE.processModifier(ability, abilityDescription);
			}

			// The values are compared as ints, so two boxed numbers of equal value count as
			// unchanged. The marking applies only when the base use limit differs from its
			// default.
			if (ability.getModifiableUseLimit() != null &&
					ability.getModifiableUseLimit().getBaseValue().intValue() != ability.getModifiableUseLimit().getDefaultValue().intValue()) {
				abilityDescription = UseLimitDescriptionModifier.INSTANCE.processModifier(ability, abilityDescription);
			}

			description.append(abilityDescription);
		}

		display(description.toString());

		if (extraFinalDescription != null) {
			//Any previous block is automatically closed - we want a fresh start for the footnote
			while (!currentBlocks.isEmpty()) {
				endBlock();
			}
			currentStyles.clear();

			append(extraFinalDescription.toString());
		}
	}
	
	/**
	 * Clears every piece of parse state before parsing. An empty string leaves the view empty and
	 * creates no flow.
	 */
	public void display(String description) {
		content.getChildren().clear();
		currentString.setLength(0);
		currentStyles.clear();
		currentBlocks.clear();
		shouldSkipNextNewLine = false;

		if (description.isEmpty()) {
			return;
		}

		// A top-level flow is created before parsing, so text that comes before the first block
		// has a place to go.
		currentTextFlow = new TextFlow();
		content.getChildren().add(currentTextFlow);

		append(description);
	}

	/**
	 * Parses markup into nodes, adding to the current tree rather than resetting it. The
	 * backtick-quote, double-quote and dynamic-text flags are local, so they do not carry across
	 * calls, while styles, open blocks and the skip-newline flag do. The final pushText flushes
	 * any trailing text.
	 */
	private void append(String description) {
		int len = description.length();
		boolean inQuotes = false, inDoubleQuotes = false;
		boolean inDynamicText = false, inDynamicTextFormat = false;

		for (int i = 0; i < len; i++) {
			char ch = description.charAt(i);
			
			// The skip flag is consumed by whichever character comes first: a newline is dropped,
			// and any other character is processed normally.
			if (shouldSkipNextNewLine) {
				shouldSkipNextNewLine = false;
				if (ch == '\n') {
					continue;
				}
			}

			//Special character handling needed even within quotes
			switch (ch) {
				// Inside a {{ }} span, '$' starts a format section that is skipped up to the next
				// '}'. That '}' ends the section and still goes on to pair matching, so "}}"
				// closes the span. For example, "{{x$fmt}}" shows only "x".
				case '$':
					if (inDynamicText) {
						inDynamicTextFormat = true;
					}
					break;
				case '}':
					if (inDynamicTextFormat) {
						inDynamicTextFormat = false;
					}
					break;
				// A backtick toggles literal mode and is never shown itself.
				case '`':
					inQuotes = !inQuotes;
					continue;
				// These bracket characters render bold, brackets included. The text before them is
				// flushed first so it keeps its own styles.
				case '\u3010': case '\uff1c':
					pushText();
					currentStyles.add("b");
					currentString.append(ch);
					continue;
				case '\u3011': case '\uff1e':
					currentString.append(ch);
					pushText();
					currentStyles.remove("b");
					continue;
				// A double quote opens or closes an italic run that includes both quote marks. On
				// opening, the preceding text is flushed before italics are added; on closing, the
				// quote is appended and then flushed while italics still apply.
				case '\"':
					if (!inDoubleQuotes) {
						pushText();
						currentStyles.add("i");
					}
					currentString.append(ch);
					if (inDoubleQuotes) {
						pushText();
						currentStyles.remove("i");
					}
					inDoubleQuotes = !inDoubleQuotes;
					continue;
			}
			
			//Ignore most other token parsing/formatting if the current text is to be treated as text (i.e. any character between (``) or after $ within {{ }} until })
			if (inQuotes) {
				currentString.append(ch);
				continue;
			} else if (inDynamicTextFormat) {
				continue;
			} else if (i + 1 == len) {
				//the current character is the last character - nothing further to check
				currentString.append(ch);
				continue;
			}
			
			//Full pattern checks
			String seq = description.substring(i, i + 2);
			i++;
			switch (seq) {
				// The open and close pairs in this group apply bold, italic or underline. The
				// doubled-angle and doubled-parenthesis forms keep one of their own characters as
				// visible text, "[[" and "]]" show localized brackets, and the '@' forms add
				// styling only.
				case "<<":
					pushText();
					currentStyles.add("b");
					currentString.append(ch);
					break;
				case ">>":
					currentString.append(ch);
					pushText();
					currentStyles.remove("b");
					break;
				case "[[":
					pushText();
					currentStyles.add("b");
					currentString.append(LanguageParser.getString("CARD_INFO_BRACKET_1L"));
					break;
				case "]]":
					currentString.append(LanguageParser.getString("CARD_INFO_BRACKET_1R"));
					pushText();
					currentStyles.remove("b");
					break;
				case "((":
					pushText();
					currentStyles.add("i");
					currentString.append(ch);
					break;
				case "))":
					currentString.append(ch);
					pushText();
					currentStyles.remove("i");
					break;
				case "@|":
					pushText();
					currentStyles.add("u");
					break;
				case "|@":
					pushText();
					currentStyles.remove("u");
					break;
				case "@[":
					pushText();
					currentStyles.add("b");
					break;
				case "]@":
					pushText();
					currentStyles.remove("b");
					break;
				case "@?":
					// These open a full-width block that is desaturated and faded. "@?" removes a
					// quarter of the saturation at half opacity, and "@<" removes all saturation
					// at full opacity. Each block stays open until "@@" or "@0".
					pushColorAdjustmentBlock(0.25, 0.5);
					break;
				case "@!":
					pushColorAdjustmentBlock(0.5, 0.3);
					break;
				case "@<":
					pushColorAdjustmentBlock(1, 1);
					break;
				case "@R":
					pushInlineBlock("inline_red_background");
					break;
				case "@G":
					pushInlineBlock("inline_green_background");
					break;
				case "@>":
					pushBlock(MARGIN_BLOCK, "block_generic");
					break;
				case "@#":
					//Nested card text block
					pushInlineBlock("inline_nested_text");
					break;
				case "@+":
					// Attached-ability blocks come in pairs: the '@' form opens the outer block
					// and the '|' form opens its title inside it. Each is closed by its own "@@".
					pushBlock(MARGIN_ATTACHED_ABILITY, "block_attached_ability_own");
					break;
				case "|+":
					pushBlock(MARGIN_ATTACHED_ABILITY_TITLE, "block_attached_ability_title_own");
					break;
				case "@-":
					pushBlock(MARGIN_ATTACHED_ABILITY, "block_attached_ability_op");
					break;
				case "|-":
					pushBlock(MARGIN_ATTACHED_ABILITY_TITLE, "block_attached_ability_title_op");
					break;
				case "@=":
					pushBlock(MARGIN_ATTACHED_ABILITY, "block_attached_ability_info");
					break;
				case "|=":
					pushBlock(MARGIN_ATTACHED_ABILITY_TITLE, "block_attached_ability_title_info");
					break;
				case "@*":
					pushBlock(MARGIN_ATTACHED_ABILITY, "block_attached_ability_acce");
					break;
				case "|*":
					pushBlock(MARGIN_ATTACHED_ABILITY_TITLE, "block_attached_ability_title_acce");
					break;
				// Both forms close the innermost open block. Extra closers are ignored when
				// nothing is open.
				case "@@":
				case "@0":
					endBlock();
					break;
				case "{{":
					inDynamicText = true;
					break;
				case "}}":
					inDynamicText = false;
					break;
				// The pair is consumed and produces no output.
				case "||":
					break;
				case "--":
					currentString.append("\u2212");
					break;
				case "$$":
					// When the next character is a digit from 1 to 8, this appends code point
					// 0x278A plus that digit minus one, so "$$3" appends 0x278C. With any other
					// following character, only "$$" is consumed and nothing is shown.
					if (i + 1 < len) {
						char next = description.charAt(i + 1);
						if (next >= '1' && next <= '8') {
							i++;
							currentString.appendCodePoint(0x278A + (next - '1'));
						}
					}
					break;
				case "$T":
					// When the next character is 1 to 9, this builds a turn oval: an outer inline
					// block holding the label and a nested digit block, closed in reverse order.
					// 'O' or 'P' picks the own-turn or opponent-turn badge instead. Any other
					// character is left for the next iteration, and "$T" shows nothing.
					if (i + 1 < len) {
						char next = description.charAt(i + 1);
						if (next >= '1' && next <= '9') {
							i++;
							pushInlineBlock("inline_numbered_oval", "inline_black_text");
							currentStyles.add("b");
							currentString.append(LanguageParser.getString("CARD_TEXT_TURN"));
							pushInlineBlock("inline_numbered_oval_digit");
							currentString.append(next);
							endBlock();
							endBlock();
							currentStyles.remove("b");
						}
						else if (next == 'O' || next == 'P') {
							i++;
							pushInlineBlock("inline_player_turn", next == 'O' ? "inline_player_own_background" : "inline_player_op_background", "inline_white_text");
							currentStyles.add("b");
							currentString.append(LanguageParser.getString(next == 'O' ? "CARD_TEXT_OWN_TURN" : "CARD_TEXT_OP_TURN"));
							endBlock();
							currentStyles.remove("b");
						}
					}
					break;
				case "$G":
					if (i + 1 < len) {
						char next = description.charAt(i + 1);
						if (next >= '1' && next <= '9') {
							i++;
							pushInlineBlock("inline_numbered_oval", "inline_dark_red_text");
							currentStyles.add("b");
							currentString.append(LanguageParser.getString("CARD_TEXT_GAME"));
							pushInlineBlock("inline_numbered_oval_digit");
							currentString.append(next);
							endBlock();
							endBlock();
							currentStyles.remove("b");
						}
					}
					break;
				case "%X":
				case "%W":
				case "%R":
				case "%B":
				case "%G":
				case "%K":
					// The second letter selects a card colour. pushColorIcon returns 1 when the
					// following character is '0' or 'i', which it has used as an icon variant, so
					// "%R0" loads an image path ending in '0' and i moves past the '0'. At the end
					// of the string, '\0' is passed and never matches a variant.
					i += pushColorIcon(CardConst.CardColor.getColorByShortLabel(seq.charAt(1)).name().toLowerCase(),
							i + 1 < len ? description.charAt(i + 1) : '\0');
					break;
				case "~@":
					// The guard block is complete in itself: an icon and a bold label, closed
					// immediately.
					pushBlock(new Insets(0, 0, 5, 0), "block_guard");
					pushIcon(ImageCache.INSTANCE.getImageIcon("guard"), 20);
					currentStyles.add("b");
					currentString.append(' ').append(LanguageParser.getString("CARD_TEXT_GUARD"));
					endBlock();
					currentStyles.remove("b");
					break;
				case "~#":
					// Unlike guard, the Life Burst and song-fragment blocks stay open after their
					// header, so the following text lands inside them until a closing token.
					pushBlock(MARGIN_BLOCK, "block_life_burst", true);
					pushIcon(ImageCache.INSTANCE.getImageIcon("lifeburst"));
					currentStyles.add("b");
					currentString.append(' ').append(LanguageParser.getString("CARD_TEXT_LIFEBURST"));
					pushText();
					currentStyles.remove("b");
					break;
				case "~>":
					pushBlock(MARGIN_BLOCK, "block_song_fragment");
					pushIcon(ImageCache.INSTANCE.getImageIcon("song_fragment"), 24, 20);
					currentStyles.add("b");
					currentString.append(' ').append(LanguageParser.getString("CARD_TEXT_SONG_FRAGMENT"));
					pushText();
					currentStyles.remove("b");
					break;
				case "~{":
					// These open blocks that are opaque in UI mode and have no header; their
					// content and closing come from the markup that follows.
					pushBlock(MARGIN_BLOCK, "block_bond", true);
					break;
				case "~[":
					pushBlock(MARGIN_BLOCK, "block_acce_blue", true);
					break;
				case "~|":
					pushBlock(MARGIN_BLOCK, "block_acce_green", true);
					break;
				case "#D":
					pushIcon(ImageCache.INSTANCE.getImageIcon("down"));
					break;
				case "#S":
					pushIcon(ImageCache.INSTANCE.getImageIcon("dissona"), 20);
					break;
				case "#F":
					pushIcon(ImageCache.INSTANCE.getImageIcon("song_fragment"), 24, 20);
					break;
				case "#H":
					pushIcon(ImageCache.INSTANCE.getImageIcon("heaven"), 20);
					break;
				case "#C":
					// A following '0' selects the coin0 image and is consumed; otherwise the plain
					// coin image is used.
					boolean isZeroIcon = i + 1 < len && description.charAt(i + 1) == '0';
					pushIcon(ImageCache.INSTANCE.getImageIcon("coin" + (isZeroIcon ? "0" : "")), 20);
					if (isZeroIcon) {
						i++;
					}
					break;
				case "#!":
					pushIcon(ImageCache.INSTANCE.getImageIcon("trap"));
					break;
				case "#L":
					pushIcon(ImageCache.INSTANCE.getImageIcon("layer"));
					break;
				case "##":
					pushIcon(ImageCache.INSTANCE.getImageIcon("lifeburst"));
					break;
				case "#G":
					pushIcon(ImageCache.INSTANCE.getImageIcon("guard"), 20);
					break;
				case "-M":
					pushInlineBlock("inline_use_timing", "inline_white_text");
					currentStyles.add("b");
					currentString.append(LanguageParser.getString("CARD_TEXT_TIMING_MAIN"));
					endBlock();
					currentStyles.remove("b");
					break;
				case "-A":
					pushInlineBlock("inline_use_timing", "inline_white_text");
					currentStyles.add("b");
					currentString.append(LanguageParser.getString("CARD_TEXT_TIMING_ATTACK"));
					endBlock();
					currentStyles.remove("b");
					break;
				case "-S":
					pushInlineBlock("inline_use_timing", "inline_white_text");
					currentStyles.add("b");
					currentString.append(LanguageParser.getString("CARD_TEXT_TIMING_SPELLCUTIN"));
					endBlock();
					currentStyles.remove("b");
					break;
				case "@C": case "@U": case "@A": case "@E":
				case "+C": case "+U": case "+A": case "+E":
				case "\\C": case "\\U":
				case "^C": case "^U": case "^A": case "^E":
				case "{C": case "{U": case "{A": case "{E":
					// The first character picks a decoration placed before the label: a cross SVG
					// for '+', the bond image for '{', the team SVG for '^', a fixed prefix
					// character for backslash, and nothing for '@'. The second character picks the
					// arrow colour and the label, and the default branch gives any unlisted letter
					// the 'E' values.
					String color, tokenText;
					switch (seq.charAt(1)) {
						default: case 'E': color = "#2254a2"; tokenText = "CARD_TEXT_ENTER"; break;
						case 'U': color = "#e1b622"; tokenText = "CARD_TEXT_AUTO"; break;
						case 'C': color = "#cf2221"; tokenText = "CARD_TEXT_CONST"; break;
						case 'A': color = "#24983c"; tokenText = "CARD_TEXT_ACTION"; break;
					}
					
					// The arrow block stays open while the icon and label are added, and the
					// single endBlock below closes it. The backslash prefix already carries its
					// own trailing space, so only the other icon forms add one.
					pushInlineLeadArrow(color);
					switch (ch) {
						case '+':
							pushSVGIcon(getSVGIconCross());
							break;
						case '{':
							pushIcon(ImageCache.INSTANCE.getImageIcon("bond"), 15, 13);
							break;
						case '^':
							pushSVGIcon(getSVGIconTeam());
							break;
						case '\\':
							currentString.append("\u2707 ");
							break;
					}
					if (ch == '+' || ch == '^' || ch == '{') {
						currentString.append(' ');
					}
					
					currentStyles.add("b");
					currentString.append(LanguageParser.getString(tokenText));
					endBlock();
					currentStyles.remove("b");
					break;
				case "=M":
					pushInlineHeaderUseTiming();
					currentStyles.add("b");
					currentString.append(LanguageParser.getString("CARD_TEXT_TIMING_MAIN"));
					endBlock();
					currentStyles.remove("b");
					break;
				case "=A":
					pushInlineHeaderUseTiming();
					currentStyles.add("b");
					currentString.append(LanguageParser.getString("CARD_TEXT_TIMING_ATTACK"));
					endBlock();
					currentStyles.remove("b");
					break;
				case "=S":
					pushInlineHeaderUseTiming();
					currentStyles.add("b");
					currentString.append(LanguageParser.getString("CARD_TEXT_TIMING_SPELLCUTIN"));
					endBlock();
					currentStyles.remove("b");
					break;
				case "=X":
					pushInlineCross();
					currentStyles.add("b");
					currentString.append(LanguageParser.getString("CARD_TEXT_CROSS"));
					endBlock();
					currentStyles.remove("b");
					break;
				case "=T": case "=E":
					// Uses a padded wrapper, so endBlock finds the HBox parent and steps up to the
					// TextFlow above it.
					pushInlineBlock(new Insets(2, 0, 2 ,0), "inline_team", "inline_white_text");
					pushIcon(ImageCache.INSTANCE.getImageIcon("formats/diva_small"));
					currentStyles.add("b");
					currentString.append(' ').append(LanguageParser.getString(seq.charAt(1) == 'T' ? "CARD_TEXT_TEAM" : "CARD_TEXT_TEAM_DREAM"));
					endBlock();
					currentStyles.remove("b");
					break;
				case "=P":
					pushInlineOval("CARD_TEXT_COND_PLAY");
					break;
				case "=U":
					pushInlineOval("CARD_TEXT_COND_USE");
					break;
				case "=G":
					pushInlineOval("CARD_TEXT_COND_GROW");
					break;
				case "=R":
					pushInlineOval("CARD_TEXT_RISE");
					break;
				case "=H":
					pushInlineOval("CARD_TEXT_HARMONY");
					break;
				case "==":
					pushInlineOval("\u3000\u3000\u3000\u3000");
					break;
				case "=I":
					pushInlineRide();
					currentStyles.add("b");
					currentString.append(LanguageParser.getString("CARD_TEXT_RIDE"));
					endBlock();
					currentStyles.remove("b");
					break;
				case "=D":
					pushInlineDecorate();
					currentStyles.add("b");
					currentString.append(LanguageParser.getString("CARD_TEXT_DECORATE")).append("\u2726");
					endBlock();
					currentStyles.remove("b");
					break;
				case "&R":
					pushInlineRise();
					currentStyles.add("b");
					currentString.append(LanguageParser.getString("CARD_TEXT_RISE"));
					endBlock();
					currentStyles.remove("b");
					break;
				case "&E":
					// Opens the recollect block and leaves it open, so the condition text that
					// follows flows inside it until a closing token.
					pushInlineRecollect();
					break;
				default:
					currentString.append(ch);
					// Undoes the second increment, so the next character is examined on its own.
					i--;
					break;
			}
		}
		pushText();
	}

	/**
	 * Drops at most one trailing newline, so a block that starts or ends right after a line break
	 * adds no empty line. Two newlines still leave one.
	 */
	private void removeTrailingNewLine() {
		int length = currentString.length();
		if (length > 0 && currentString.charAt(length - 1) == '\n') {
			currentString.setLength(--length);
		}
	}

	/**
	 * Turns pending text into one Text node tagged card_text plus the active styles. Returning
	 * early when the text is empty avoids empty nodes between adjacent tokens.
	 */
	private void pushText() {
		if (currentString.isEmpty()) {
			return;
		}

		Text text = new Text(currentString.toString());
		text.getStyleClass().add("card_text");
		text.getStyleClass().addAll(currentStyles);
		currentTextFlow.getChildren().add(text);

		currentString.setLength(0);
	}

	private VBox pushBlock(Insets margin, String style) {
		return pushBlock(margin, style, false);
	}

	/**
	 * A full-width block nests inside the innermost open block or, at top level, inside content.
	 * The new block becomes the top of the stack and receives a fresh flow. Opaque styling is
	 * added only in UI mode, and only when the caller asks for it.
	 */
	private VBox pushBlock(Insets margin, String style, boolean isOpaqueInUI) {
		//A block starts on its own line, so a trailing newline before it is dropped
		removeTrailingNewLine();
		pushText();

		VBox block = new VBox();
		VBox.setMargin(block, margin);
		if (isOpaqueInUI && displayMode == DisplayMode.UI) {
			block.getStyleClass().add("opaque");
		}
		block.getStyleClass().add(style);
		if (currentBlocks.isEmpty()) {
			content.getChildren().add(block);
		} else {
			currentBlocks.getLast().getChildren().add(block);
		}
		currentBlocks.add(block);

		currentTextFlow = new TextFlow();
		block.getChildren().add(currentTextFlow);

		return block;
	}

	/**
	 * In ColorAdjust a saturation of -1 is full grayscale, so a grayscale value of 1 removes all
	 * colour. The opacity applies to the whole block and its children.
	 */
	private void pushColorAdjustmentBlock(double grayscale, double opacity) {
		VBox block = pushBlock(Insets.EMPTY, "");

		block.setOpacity(opacity);
		ColorAdjust colorAdjust = new ColorAdjust();
		colorAdjust.setSaturation(-grayscale);
		block.setEffect(colorAdjust);
	}
	
	private void pushInlineBlock(String... styles) {
		pushInlineBlock(Insets.EMPTY, styles);
	}
	
	/**
	 * The block sits inline in the current flow. The margin is compared by identity with
	 * Insets.EMPTY, so any other Insets object, even one with all zero values, gets an HBox
	 * wrapper that carries the padding; endBlock steps over that wrapper when it restores the
	 * flow. The baseline offset is 0.3 times the font size, for example 4.8 at size 16.
	 */
	private void pushInlineBlock(Insets margin, String... styles) {
		pushText();

		InlineVBox inlineBlock = new InlineVBox(getCardTextFontSize() * 0.3);
		inlineBlock.getStyleClass().addAll(styles);
		if (margin == Insets.EMPTY) {
			currentTextFlow.getChildren().add(inlineBlock);
		} else {
			InlineHBox wrapper = new InlineHBox(getCardTextFontSize() * 0.3);
			wrapper.setPadding(margin);
			wrapper.getChildren().add(inlineBlock);
			currentTextFlow.getChildren().add(wrapper);
		}
		currentBlocks.add(inlineBlock);

		currentTextFlow = new TextFlow();
		inlineBlock.getChildren().add(currentTextFlow);
	}

	/**
	 * The coloured label and an 8-pixel arrow region sit side by side in a wrapper. The arrow
	 * colour comes from the -arrow-background-color property set on the wrapper. Only the label
	 * block is pushed, so text parsed later goes into the label and never into the arrow.
	 */
	private void pushInlineLeadArrow(String colorBackground) {
		pushText();

		InlineHBox wrapper = new InlineHBox(getCardTextFontSize() * 0.3);
		wrapper.setAlignment(Pos.CENTER_LEFT);
		wrapper.setStyle("-arrow-background-color: " + colorBackground);
		wrapper.setPadding(new Insets(2, 0, 2, 0));

		InlineVBox inlineBlock = new InlineVBox(getCardTextFontSize() * 0.3);
		inlineBlock.getStyleClass().addAll("inline_lead_arrow", "inline_white_text");

		Region arrow = new Region();
		arrow.getStyleClass().add("inline_arrow_shape");
		arrow.setMinSize(8, 0);
		arrow.setMaxSize(8, Double.MAX_VALUE);
		wrapper.getChildren().addAll(inlineBlock, arrow);

		currentTextFlow.getChildren().add(wrapper);
		currentBlocks.add(inlineBlock);

		currentTextFlow = new TextFlow();
		inlineBlock.getChildren().add(currentTextFlow);
	}
	
	/**
	 * Follows the lead-arrow layout but puts arrows on both sides, the left one rotated 180
	 * degrees. The label has a 120-pixel minimum width and a centred flow, so shorter labels are
	 * widened to that size and centred.
	 */
	private void pushInlineHeaderUseTiming() {
		pushText();
		
		InlineHBox wrapper = new InlineHBox(getCardTextFontSize() * 0.3);
		wrapper.setAlignment(Pos.CENTER_LEFT);
		wrapper.setStyle("-arrow-background-color: #221816;");
		wrapper.setPadding(new Insets(0, 0, 2, 0));
		
		InlineVBox inlineBlock = new InlineVBox(getCardTextFontSize() * 0.3);
		inlineBlock.getStyleClass().addAll("inline_lead_arrow", "inline_white_text");
		inlineBlock.setMinWidth(120);
		
		Region arrowLeft = new Region();
		arrowLeft.getStyleClass().add("inline_arrow_shape");
		arrowLeft.setMinSize(8, 0);
		arrowLeft.setMaxSize(8, Double.MAX_VALUE);
		arrowLeft.setRotate(180);
		
		Region arrowRight = new Region();
		arrowRight.getStyleClass().add("inline_arrow_shape");
		arrowRight.setMinSize(8, 0);
		arrowRight.setMaxSize(8, Double.MAX_VALUE);
		
		wrapper.getChildren().addAll(arrowLeft, inlineBlock, arrowRight);
		currentTextFlow.getChildren().add(wrapper);
		currentBlocks.add(inlineBlock);
		
		currentTextFlow = new TextFlow();
		currentTextFlow.setTextAlignment(TextAlignment.CENTER);
		inlineBlock.getChildren().add(currentTextFlow);
	}

	/**
	 * Follows the timing-header layout, but with cut-arrow shapes and no padding or minimum width.
	 */
	private void pushInlineCross() {
		pushText();
		
		InlineHBox wrapper = new InlineHBox(getCardTextFontSize() * 0.3);
		wrapper.setAlignment(Pos.CENTER_LEFT);
		wrapper.setStyle("-arrow-background-color: #221816;");
		
		InlineVBox inlineBlock = new InlineVBox(getCardTextFontSize() * 0.3);
		inlineBlock.getStyleClass().addAll("inline_lead_arrow", "inline_white_text");
		
		Region arrowCutLeft = new Region();
		arrowCutLeft.getStyleClass().add("inline_arrow_cut_shape");
		arrowCutLeft.setMinSize(8, 0);
		arrowCutLeft.setMaxSize(8, Double.MAX_VALUE);
		arrowCutLeft.setRotate(180);
		
		Region arrowCutRight = new Region();
		arrowCutRight.getStyleClass().add("inline_arrow_cut_shape");
		arrowCutRight.setMinSize(8, 0);
		arrowCutRight.setMaxSize(8, Double.MAX_VALUE);
		
		wrapper.getChildren().addAll(arrowCutLeft, inlineBlock, arrowCutRight);
		currentTextFlow.getChildren().add(wrapper);
		currentBlocks.add(inlineBlock);
		
		currentTextFlow = new TextFlow();
		inlineBlock.getChildren().add(currentTextFlow);
	}
	
	/**
	 * A shear of -tan(20°), about -0.364, slants the badge, shifting x by that factor times y. A
	 * spacing of -1 makes the checker region overlap the label by one pixel.
	 */
	private void pushInlineRide() {
		pushText();
		
		InlineHBox wrapper = new InlineHBox(getCardTextFontSize() * 0.3);
		wrapper.setAlignment(Pos.CENTER_LEFT);
		wrapper.getTransforms().add(new Shear(-Math.tan(Math.toRadians(20)), 0));
		wrapper.setPadding(new Insets(0, 0, 3, 6));
		wrapper.setSpacing(-1);
		
		InlineVBox inlineBlock = new InlineVBox(getCardTextFontSize() * 0.3);
		inlineBlock.getStyleClass().addAll("inline_ride", "inline_white_text");
		
		Region checkers = new Region();
		checkers.getStyleClass().add("inline_ride_checkers");
		checkers.setMinSize(12, 0);
		checkers.setMaxSize(12, Double.MAX_VALUE);
		
		wrapper.getChildren().addAll(inlineBlock, checkers);
		currentTextFlow.getChildren().add(wrapper);
		currentBlocks.add(inlineBlock);
		
		currentTextFlow = new TextFlow();
		inlineBlock.getChildren().add(currentTextFlow);
	}

	/**
	 * Uses the same slant and padding as the ride badge but has no checker region; the caller
	 * appends a fixed symbol after the label.
	 */
	private void pushInlineDecorate() {
		pushText();
		
		InlineHBox wrapper = new InlineHBox(getCardTextFontSize() * 0.3);
		wrapper.setAlignment(Pos.CENTER_LEFT);
		wrapper.getTransforms().add(new Shear(-Math.tan(Math.toRadians(20)), 0));
		wrapper.setPadding(new Insets(0, 0, 3, 6));
		
		InlineVBox inlineBlock = new InlineVBox(getCardTextFontSize() * 0.3);
		inlineBlock.getStyleClass().addAll("inline_decorate", "inline_white_text");
		
		wrapper.getChildren().addAll(inlineBlock);
		currentTextFlow.getChildren().add(wrapper);
		currentBlocks.add(inlineBlock);
		
		currentTextFlow = new TextFlow();
		inlineBlock.getChildren().add(currentTextFlow);
	}

	/**
	 * Places a 12-pixel steps region before the label and a cut arrow after it, with dark text on
	 * a light arrow colour.
	 */
	private void pushInlineRise() {
		pushText();
		
		InlineHBox wrapper = new InlineHBox(getCardTextFontSize() * 0.3);
		wrapper.setAlignment(Pos.CENTER_LEFT);
		wrapper.setStyle("-arrow-background-color: #f5e1bc;");
		
		Region steps = new Region();
		steps.getStyleClass().add("inline_rise_steps");
		steps.setMinSize(12, 0);
		steps.setMaxSize(12, Double.MAX_VALUE);
		
		InlineVBox inlineBlock = new InlineVBox(getCardTextFontSize() * 0.3);
		inlineBlock.getStyleClass().addAll("inline_lead_arrow", "inline_black_text");
		
		Region arrowCutRight = new Region();
		arrowCutRight.getStyleClass().add("inline_arrow_cut_shape");
		arrowCutRight.setMinSize(8, 0);
		arrowCutRight.setMaxSize(8, Double.MAX_VALUE);
		
		wrapper.getChildren().addAll(steps, inlineBlock, arrowCutRight);
		currentTextFlow.getChildren().add(wrapper);
		currentBlocks.add(inlineBlock);
		
		currentTextFlow = new TextFlow();
		inlineBlock.getChildren().add(currentTextFlow);
	}

	/**
	 * Unlike the other badges, the pushed block is a content area that stays open. Its flow is
	 * seeded with the label and a 4-pixel spacer, and the block is added to the wrapper only at
	 * the end, so the text parsed next follows the label inside the same block.
	 */
	private void pushInlineRecollect() {
		pushText();
		
		InlineHBox wrapper = new InlineHBox(getCardTextFontSize() * 0.3);
		wrapper.setAlignment(Pos.BOTTOM_CENTER);
		wrapper.setPadding(new Insets(2, 2, 2, 6));
		
		InlineVBox inlineBlock = new InlineVBox(getCardTextFontSize() * 0.3);
		inlineBlock.getStyleClass().add("inline_recollect_block");
		currentTextFlow.getChildren().add(wrapper);
		currentBlocks.add(inlineBlock);
		
		currentTextFlow = new TextFlow();
		inlineBlock.getChildren().add(currentTextFlow);

		InlineHBox label = new InlineHBox(getCardTextFontSize() * 0.3);
		label.setAlignment(Pos.CENTER);
		label.getStyleClass().addAll("inline_recollect_label", "inline_black_text");
		InlineImageView icon = new InlineImageView(ImageCache.INSTANCE.getImageIcon("recollect"), getCardTextFontSize() * 0.3);
		// The icon is unmanaged, so it takes no layout space, and it is shifted 6 pixels left into
		// the wrapper's left padding. The binding below keeps its height equal to the block's
		// height.
		icon.setManaged(false);
		icon.setTranslateX(-6);
		Text title = new Text(LanguageParser.getString("CARD_TEXT_RECOLLECT"));
		title.getStyleClass().add("card_text");
		HBox.setMargin(title, new Insets(0, 0, 0, 8));
		label.getChildren().addAll(icon, title);
		
		Region spacer = new Region();
		spacer.setMinSize(4, 4);
		spacer.setMaxSize(4, 4);
		currentTextFlow.getChildren().addAll(label, spacer);
		
		Region arrowRight = new Region();
		arrowRight.getStyleClass().add("inline_recollect_arrow_shape");
		arrowRight.setMinSize(8, 0);
		arrowRight.setMaxSize(8, Double.MAX_VALUE);

		icon.fitHeightProperty().bind(inlineBlock.heightProperty());
		wrapper.getChildren().addAll(inlineBlock, arrowRight);
	}

	/**
	 * Closes the innermost open block after flushing its text. The parent of an inline block, or
	 * of its wrapper, is a TextFlow, and parsing resumes in that flow right after the block. The
	 * parent of a full-width block is a VBox, so a new flow is appended after the block to keep
	 * later text below it. Does nothing when no block is open.
	 */
	private void endBlock() {
		if (currentBlocks.isEmpty()) {
			return;
		}
		
		removeTrailingNewLine();
		pushText();

		VBox block = currentBlocks.removeLast();
		Parent parent = block.getParent();
		if (parent instanceof HBox wrapper) {
			parent = wrapper.getParent();
		}

		if (parent instanceof TextFlow parentTextFlow) {
			currentTextFlow = parentTextFlow;
		} else if (parent instanceof VBox parentBlock) {
			currentTextFlow = new TextFlow();
			parentBlock.getChildren().add(currentTextFlow);

			//No need for a newline until we end up appending more text to this TextFlow
			shouldSkipNextNewLine = true;
		}
	}
	
	/**
	 * Builds a complete bold oval badge with a 3-pixel bottom pad; tokenText is looked up through
	 * LanguageParser.
	 */
	private void pushInlineOval(String tokenText) {
		pushInlineBlock(new Insets(0, 0, 3, 0), "inline_oval", "inline_white_text");
		currentStyles.add("b");
		currentString.append(LanguageParser.getString(tokenText));
		endBlock();
		currentStyles.remove("b");
	}
	
	private void pushIcon(Image image) {
		pushIcon(image, 0);
	}

	private void pushIcon(Image image, int size) {
		pushIcon(image, size, size);
	}
	
	/**
	 * Without a positive size, the image keeps its natural size. When width equals height, only
	 * the fit width is set and the ratio is preserved, so the height follows the image's aspect.
	 * Unequal values set both fits, for example 24 by 20 for song-fragment icons.
	 */
	private void pushIcon(Image image, int width, int height) {
		pushText();
		InlineImageView icon = new InlineImageView(image, getCardTextFontSize() * 0.3);
		if (width > 0 && height > 0) {
			icon.setFitWidth(width);
			if (width == height) {
				icon.setPreserveRatio(true);
			} else {
				icon.setFitHeight(height);
			}
		}
		currentTextFlow.getChildren().add(icon);
	}

	private void pushSVGIcon(Group shapes) {
		pushText();
		
		// The shapes are drawn in a coordinate space about 4.23 units wide. Scaling by 50/21,
		// about 2.38, makes them roughly 10 pixels, and the fixed 10 by 10 pane size and clip cut
		// off any overflow.
		shapes.getTransforms().add(new Scale(50 / 21.0, 50 / 21.0, 0, 0));
		
		Pane icon = new Pane(shapes);
		icon.setMinSize(10, 10);
		icon.setMaxSize(10, 10);
		icon.setClip(new Rectangle(10, 10));
		
		InlineHBox container = new InlineHBox(getCardTextFontSize() * 0.3);
		container.getChildren().add(icon);
		
		currentTextFlow.getChildren().add(container);
	}

	/**
	 * Drawn in white in the same small coordinate space as the cross icon. The circle's radius
	 * plus half its stroke reaches about 4.23 units.
	 */
	private Group getSVGIconTeam() {
		Circle circle = new Circle(2.1167, 2.1167, 1.9567);
		circle.setStroke(Color.WHITE);
		circle.setStrokeWidth(0.32);
		circle.setFill(Color.TRANSPARENT);
		
		SVGPath path = new SVGPath();
		path.setContent("M2.1167,0.7938a1.3229,1.3229 0 0 0 -1.3229,1.3229 1.3229,1.3229 0 0 0 1.3229,1.3229 1.3229,1.3229 0 0 0 1.3229,-1.3229 1.3229,1.3229 0 0 0 -1.3229,-1.3229z m0,0.2033l0.9207,1.7701h-1.8419z");
		path.setFill(Color.WHITE);
		
		return new Group(circle, path);
	}
	
	private Group getSVGIconCross() {
		SVGPath path = new SVGPath();
		path.setContent("M4.23335,4.23334 2.11666,3.08725 0,4.23337 1.14612,2.1167 0,0.00003 2.11669,1.14612 4.23336,0 3.08723,2.11667 z");
		path.setFill(Color.WHITE);
		
		return new Group(path);
	}

	/**
	 * Only '0' and 'i' count as variants, and they are appended to the image path. The return
	 * value tells the caller how many extra characters were consumed.
	 */
	private int pushColorIcon(String colorName, char iconMode) {
		boolean hasMode = iconMode == '0' || iconMode == 'i';
		
		pushIcon(ImageCache.INSTANCE.getImageIcon("colors/" + colorName + (hasMode ? iconMode : "")));
		
		return hasMode ? 1 : 0;
	}
	
	//Custom ImageView taking into account descent of text
	private static class InlineImageView extends ImageView {
		private final double baselineOffset;

		public InlineImageView(Image image, double baselineOffset) {
			super(image);
			this.baselineOffset = baselineOffset;
		}
		
		/**
		 * TextFlow aligns inline nodes by their baseline offset. Setting it to half the preferred
		 * height plus the offset centres the node on a line that far above the text baseline. For
		 * example, a 20-pixel icon at font size 16 gets 10 + 4.8 = 14.8.
		 */
		public double getBaselineOffset() {
			return prefHeight(-1) / 2 + baselineOffset;
		}
	}
	
	/**
	 * Scales the settings value by 4/3, so 12 becomes 16. It is read on every call, so a size
	 * change affects nodes built afterwards and the next setDisplayMode.
	 */
	private static double getCardTextFontSize() {
		return Settings.INSTANCE.getUITextSize() * 4d / 3d;
	}
	
	//Custom VBox taking into account descent of text
	private static class InlineVBox extends VBox {
		private final double baselineOffset;
		
		public InlineVBox(double baselineOffset) {
			this.baselineOffset = baselineOffset;
		}
		
		public double getBaselineOffset() {
			return prefHeight(-1) / 2 + baselineOffset;
		}
	}

	//Custom HBox taking into account descent of text
	private static class InlineHBox extends HBox {
		private final double baselineOffset;

		public InlineHBox(double baselineOffset) {
			this.baselineOffset = baselineOffset;
		}

		public double getBaselineOffset() {
			return prefHeight(-1) / 2 + baselineOffset;
		}
	}
}

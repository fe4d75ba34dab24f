/*
 * Draws the column of warning and restriction icons beside one card in the deck editor. The card
 * is looked up once, in the constructor, but the current deck is fetched again on each update(),
 * so the icons follow later deck changes. update() removes every icon and runs each check in turn,
 * adding an icon for each one that fires. The icons appear in the order of the checks, and the
 * box's maximum height grows by 24 for each icon.
 */
package open.batoru.ui.deck;

import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import open.batoru.ImageCache;
import open.batoru.Settings;
import open.batoru.core.Deck;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardConst.CardType;
import open.batoru.data.CardConst.PlayFormat;
import open.batoru.data.CardLoader;
import open.batoru.parsers.LanguageParser;
import open.batoru.parsers.RestrictedCardsParser;
import open.batoru.parsers.UnreleasedCardsParser;

public class RestrictIconsContainer extends VBox {
    
    /**
     * The card's image-set identifier. It is passed to the deck's per-copy checks, while
     * cardObject is used for the card's own attributes.
     */
    private final String imageSet;
    private final Card cardObject;
    
    public RestrictIconsContainer(String imageSet) {
        this.imageSet = imageSet;
        this.cardObject = CardLoader.getCardByImageSet(imageSet);
        // A 24-pixel width matches the 24-pixel height step that addRestrictIcon adds for each
        // icon.
        setSpacing(2);
        setMaxWidth(24);
    }
    
    public void update() {
        getChildren().clear();
        // The height is reset to 0 and then grows by 24 for each icon, so a card with no warnings
        // takes no vertical space.
        setMaxHeight(0);
        Deck currentDeck = Settings.INSTANCE.getCurrentDeck();
        // Warns when an LRIG above level 0 that is not White Room has no LRIG one level lower of a
        // matching type in the deck's LRIG list. For example, a level 3 card is flagged unless the
        // LRIG deck holds a level 2 card whose type matches.
        if (cardObject.getLevel() != 0 && CardType.isLRIG(cardObject.getType()) //not first level or white room, although having 0 lv is a paradox
                && !cardObject.getLRIGType().matches(CardConst.CardLRIGType.WHITE_ROOM)
                && currentDeck.getDeckList(Deck.DeckType.LRIG).stream().map(CardLoader::getCardByImageSet).noneMatch(c -> c.getLevel() == cardObject.getLevel() - 1 && CardType.isLRIG(c.getType()) && c.getLRIGType().matches(cardObject.getLRIGType()))) {
            addRestrictIcon(ImageCache.INSTANCE.getImageIcon("restrict/warning"), LanguageParser.getString("UI_DECK_INFO_WARN_LRIG"));
        }
        if (currentDeck.isLRIGLimitMismatch(cardObject)) { //warn about mixing lrigs with different limits
            addRestrictIcon(ImageCache.INSTANCE.getImageIcon("restrict/warning"), RestrictedCardsParser.formatLRIGLimitMismatchWarningText());
        }
        if (cardObject.getReleaseDate() != null) { //releaseDate
            addRestrictIcon(ImageCache.INSTANCE.getImageIcon("restrict/unreleased"), UnreleasedCardsParser.formatUnreleasedTooltipText(cardObject));
        }
        if (currentDeck.isCardMarkedAsSpecialRestricted(imageSet)) { //multiple copies per team
            addRestrictIcon(ImageCache.INSTANCE.getImageIcon("restrict/special"), RestrictedCardsParser.formatSpecialRestrictTooltipText(currentDeck, imageSet));
        }
        if (cardObject.getBanlistRestriction() != RestrictedCardsParser.RestrictType.NONE) { //restrict
            addRestrictIcon(ImageCache.INSTANCE.getImageIcon(ImageCache.getRestrictIconPath(cardObject.getBanlistRestriction())), RestrictedCardsParser.formatRestrictTooltipText(cardObject.getBanlistRestriction()));
        }
        // The simultaneous icon needs both a non-zero simultaneous number on the card and a
        // conflict found in the current deck.
        if (cardObject.getBanlistSimultaneousNum() != 0 && (currentDeck.checkSimultaneousConflicts(cardObject))) { //simultaneous
            addRestrictIcon(ImageCache.INSTANCE.getImageIcon("restrict/simultaneous"), RestrictedCardsParser.formatSimultaneousRestrictTooltipText(cardObject));
        }
        //flag pieces unless the deck has exactly three level 0 LRIGs and a piece team limit count of at most 1
        if (cardObject.getType() == CardType.PIECE && ((currentDeck.getZeroLevelLRIGCount() != 3) || (currentDeck.getPieceTeamLimitCount() > 1))) {
            addRestrictIcon(ImageCache.INSTANCE.getImageIcon("restrict/diva"), null);
        }
        //diva specific checks only apply if the deck is compatible with the diva format
        if (currentDeck.isPlayFormatCompatible(PlayFormat.DIVA)) {
            if (cardObject.getLRIGType().getValue().stream().anyMatch(cardLRIGType -> //highlight lrigs whose type has mismatched colors
                    currentDeck.checkDivaMismatchedColorLRIGTypes().contains(cardLRIGType))) {
                addRestrictIcon(ImageCache.INSTANCE.getImageIcon("restrict/diva"), LanguageParser.getString("UI_DECK_INFO_WARN_LRIG_COLORS")+" ("+PlayFormat.DIVA.label+")");
            }
            if ((cardObject.getBanlistRestriction() == RestrictedCardsParser.RestrictType.UP_TO_TWO) 
                    && (currentDeck.containsFormatRestrictedCards(PlayFormat.DIVA))) {
                addRestrictIcon(ImageCache.INSTANCE.getImageIcon("restrict/diva"), null);
            }
        }
    }
    
    /**
     * With a null tooltip the icon is added without a tooltip, as the piece and up-to-two Diva
     * icons are.
     */
    private void addRestrictIcon(Image icon, String tooltip) {
        ImageView restrictIcon = new ImageView(icon);
        if (tooltip != null) {
            Tooltip toolTip = new Tooltip(tooltip);
            toolTip.setShowDelay(Duration.ZERO); //no delay
            Tooltip.install(restrictIcon, toolTip);
        }
        getChildren().add(restrictIcon);
        // Adds 24 for each icon, on top of the 0 set at the start of update().
        setMaxHeight(getMaxHeight() + 24);
    }
    
}

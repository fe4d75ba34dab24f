/*
 * Shows a scrollable list of abilities the player may activate, one clickable row each, and passes
 * the picked ability's index in the given list to the chosen handler from the parent class. Each
 * row shows the ability's description. Sources outside the field zones, or face down, also get a
 * card image with overlays for a forced reduction payment and an unmet condition. Clicking an
 * ability whose condition is in the WARN state first opens a confirmation window while this one is
 * hidden; confirming reports the choice and locks the window, while cancelling shows the list
 * again. The confirm button is relabeled as cancel.
 */
package open.batoru.game.overlay.window;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.ImageCache;
import open.batoru.catalog.description.DescriptionDisplay;
import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.CardConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.CoinCost;
import open.batoru.game._3d.textures.UtilTexture;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;
import open.batoru.ui.UtilDispose;

public class OverlayWindowEffectActivateAction extends OverlayWindowChoiceEffect {

    /**
     * Holds one row per ability; cleared in dispose.
     */
    private final VBox scrollContent;

    public OverlayWindowEffectActivateAction(List<Ability> listAbilities) {
        super(LanguageParser.getString("UI_GAME_WINDOW_ABILITY_TITLE_ACTION"), LanguageParser.getString("UI_GAME_WINDOW_ABILITY_DESC_ACTION"));

        scrollContent = new VBox();

        scrollContent.setSpacing(10);
        scrollContent.setPadding(new Insets(0, 20, 0, 20));

        ScrollPane scroll = new ScrollPane(scrollContent);
        scroll.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
        scroll.setMaxHeight(500);
        scroll.setFitToWidth(true);
        getContentNode().getChildren().add(scroll);

        // The loop index becomes the row's arrayId, which is the value the chosen handler
        // receives.
        for (int i = 0; i < listAbilities.size(); i++) {
            addAbility(i, listAbilities.get(i));
        }

        getConfirmButton().setText(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CANCEL"));
    }

    private void addAbility(int arrayId, final Ability ability) {
        //Initialize components
        HBox container = new HBox();
        container.setAlignment(Pos.CENTER);
        container.setSpacing(10);

        DescriptionDisplay descriptionDisplay = new DescriptionDisplay(DescriptionDisplay.DisplayMode.UI);
        descriptionDisplay.setMinSize(400, 80);
        descriptionDisplay.setMaxSize(400, 80);

        //Ability string
        final GameConst.CardLocation location = ability.getSourceCardIndex().getLocation();
        // Abilities whose source is in the lrig deck are displayed from the card index itself
        // rather than from the parsed ability description.
        if (location != GameConst.CardLocation.DECK_LRIG) {
            descriptionDisplay.display(DescriptionParser.getAbilityDescription(ability));
        } else {
            descriptionDisplay.display(ability.getSourceCardIndex(), false);
        }

        //Card image
        ImageView imageCard = null;
        // The image is added when the source is in neither a SIGNI nor an LRIG zone, or when it is
        // face down; a face-up field card falls to the branches below.
        if (!(GameConst.CardLocation.isSIGNI(location) || GameConst.CardLocation.isLRIG(location)) //Non-field placements
                || !ability.getSourceCardIndex().isFaceUp()) {
            final StackPane containerImage = new StackPane();
            imageCard = createCardImage(ability.getCachedSourceCardImageSet());
            containerImage.getChildren().add(imageCard);

            if (ability instanceof CheckZoneAbility checkZoneAbility) {
                //Info about forced payment in reductions
                if (checkZoneAbility.getReductionForcedPaymentMinCount() > 0) {
                    VBox containerWarnForcedReduction = new VBox();
                    containerWarnForcedReduction.setAlignment(Pos.CENTER);
                    containerWarnForcedReduction.setPadding(new Insets(5));

                    Text textMinRequiredPayment = new Text(checkZoneAbility.getReductionForcedPaymentMinCount() + "\u00d7");
                    textMinRequiredPayment.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 32));
                    textMinRequiredPayment.setFill(Color.RED);
                    textMinRequiredPayment.setStroke(Color.BLACK);
                    textMinRequiredPayment.setStrokeWidth(1);

                    AbilityCost reductionCost = checkZoneAbility.getReductionPayCostList().getDataArray().getFirst();
                    ImageView imageCostIcon;
                    if (!(reductionCost instanceof CoinCost)) {
                        imageCostIcon = new ImageView(UtilTexture.colorize(ImageCache.INSTANCE.getImage(ImageCache.getBorderIconTexturePath(reductionCost.getDefaultTargetHintType())), Color.RED));
                        imageCostIcon.setFitWidth(48);
                        imageCostIcon.setFitHeight(48);
                    } else {
                        imageCostIcon = new ImageView(ImageCache.INSTANCE.getImageIcon("coin"));
                    }

                    containerWarnForcedReduction.getChildren().addAll(textMinRequiredPayment, imageCostIcon);
                    containerImage.getChildren().add(containerWarnForcedReduction);
                }
            }

            //Add warning icon if condition requirement is not met
            final CardIndex cardIndex = ability.getSourceCardIndex();
            // The warning icon is skipped for lrig deck cards unless they are ARTS or PIECE, which
            // is the same rule the click handler uses when deciding whether to ask for
            // confirmation.
            if (((cardIndex.getLocation() != GameConst.CardLocation.DECK_LRIG)
                    || (cardIndex.getCardReference().getType() == CardConst.CardType.ARTS
                    || cardIndex.getCardReference().getType() == CardConst.CardType.PIECE))
                    && (ability.getConditionState(cardIndex) == AbilityCondition.ConditionState.WARN)) {
                ImageView iconWarn = new ImageView(ImageCache.INSTANCE.getImageIcon("restrict/warning"));
                containerImage.getChildren().add(iconWarn);
            }

            container.getChildren().addAll(containerImage, descriptionDisplay);
        } else if (ability.getConditionState(ability.getSourceCardIndex()) == AbilityCondition.ConditionState.WARN) {
            ImageView iconWarn = new ImageView(ImageCache.INSTANCE.getImageIcon("restrict/warning"));
            StackPane containerDescription = new StackPane();
            containerDescription.getChildren().addAll(descriptionDisplay, iconWarn);
            descriptionDisplay.setOpacity(0.5);
            container.getChildren().add(containerDescription);
        } else {
            container.getChildren().add(descriptionDisplay);
        }

        //Handlers
        ImageView finalImageCard = imageCard;
        container.setOnMouseEntered(e -> {
            if (isLocked()) return;
            container.setBackground(UIConst.Style.BACKGROUND_HOVER);
            // Hovering also shows the source card in the field's card preview.
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(ability.getSourceCardIndex());
        });
        container.setOnMouseExited(e -> {
            if (isLocked()) return;
            container.setBackground(UIConst.Style.BACKGROUND_TRANSPARENT);
        });
        container.setOnMouseClicked(e -> {
            if (isLocked()) return;
            // Clicks do nothing until a chosen handler is set.
            if (getOnAbilityChosenHandler() != null) {
                final CardIndex cardIndex = ability.getSourceCardIndex();
                // The choice goes straight through when the condition is not WARN, or for lrig
                // deck cards that are neither ARTS nor PIECE in any state; locking afterwards
                // stops every row from reacting, since each handler returns while the window is
                // locked.
                if ((cardIndex.getLocation() == GameConst.CardLocation.DECK_LRIG
                        && cardIndex.getCardReference().getType() != CardConst.CardType.ARTS
                        && cardIndex.getCardReference().getType() != CardConst.CardType.PIECE)
                        || ability.getConditionState(cardIndex) != AbilityCondition.ConditionState.WARN) {
                    getOnAbilityChosenHandler().handle(arrayId);
                    setLocked(true);
                } else {
                    // Otherwise this window is hidden and a warning confirmation is shown under
                    // the alias "warn".
                    OverlayWindowWarnConfirmation windowWarn = getOverlayWindowEffectWarnConfirmation(arrayId);
                    windowWarn.setAlias("warn");

                    //Display
                    OverlayWindow.setVisible(this, false);
                    OverlayWindow.display(windowWarn);
                }
            }
        });

        final ImageView refImageCard = finalImageCard;
        UtilDispose.TEMP.setOnDisposed(container, () -> {
            container.setOnMouseEntered(null);
            container.setOnMouseExited(null);
            container.setOnMouseClicked(null);
            if (refImageCard != null) {
                refImageCard.setOnMouseEntered(null);
            }
        });

        //Add row to the list
        scrollContent.getChildren().add(container);
    }

    /**
     * The confirmation's result first closes the dialog, then either reports arrayId and locks
     * this window or makes this window visible again for another pick.
     */
    private OverlayWindowWarnConfirmation getOverlayWindowEffectWarnConfirmation(int arrayId) {
        OverlayWindowWarnConfirmation windowWarn = new OverlayWindowWarnConfirmation(LanguageParser.getString("UI_GAME_WINDOW_ABILITY_DESC_WARN"));
        windowWarn.setOnConfirm(isConfirmed -> {
            //Close
            OverlayWindow.close(windowWarn);

            //Proceed
            if (isConfirmed) {
                getOnAbilityChosenHandler().handle(arrayId);
                setLocked(true);
            } else {
                OverlayWindow.setVisible(this, true);
            }
        });
        return windowWarn;
    }

    @Override
    public void dispose() {
        super.dispose();
        // The rows are cleared while the child dispose listener is attached, which pairs with the
        // setOnDisposed cleanup each row registered in addAbility.
        UtilDispose.TEMP.attachChildDisposeListener(scrollContent);
        scrollContent.getChildren().clear();
        UtilDispose.TEMP.detachChildDisposeListener(scrollContent);
    }
}

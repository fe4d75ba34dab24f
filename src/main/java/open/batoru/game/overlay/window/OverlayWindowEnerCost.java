/*
 * Builds an overlay window in which the player pays an ener cost, showing the cost as icons beside
 * the card image. A single cost option is shown alone; several options become radio buttons, and
 * changing the selection clears the old option's marks and reports the new cost string through the
 * registered handler. Below it, an expandable scroll strip shows one column per ener group, and
 * each colour icon forwards mouse events to its EnerColor. The picker logic then calls
 * updatePickedCount, which outlines the matching cost icons and enables the confirm button once
 * enough ener is picked. dispose detaches the listeners and handlers this window installed.
 */
package open.batoru.game.overlay.window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.ImageCache;
import open.batoru.Settings;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.pickers.EnerColorPicker;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.CardConst.CardColor;
import open.batoru.data.DataTable;
import open.batoru.game.FieldZoneEnerGroup;
import open.batoru.game._3d.Card3DSubstitute;
import open.batoru.game._3d.EnerColor;
import open.batoru.networking.PacketParser;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UIConst;
import open.batoru.ui.UtilDispose;

public class OverlayWindowEnerCost extends OverlayWindow
{
    /**
     * Callback given the cost string of the option the player has just selected.
     */
    @FunctionalInterface
    public interface OnPayCostChangedHandler
    {
        void handle(String newPayCost);
    }

    /**
     * Holds the card image on the right of the content area; exposed through getContainerCardsNode
     * so other code can reach it.
     */
    private final HBox containerCards = new HBox();
    private final Button buttonExpand;
    private String costString;
    private final boolean isMandatory;
    private final List<FieldZoneEnerGroup> listEnerGroups;
    /**
     * Maps each cost string to the EnerIcons built for it, so marks can be placed and cleared on
     * the active option. Two options with the same string share one list, because addEnerCostIcons
     * appends to it.
     */
    private final Map<String, List<EnerIcon>> enerIcons = new HashMap<>();
    /**
     * Holds one column per ener group; updateEnerGroups rebuilds its children.
     */
    private final HBox contentPayEner = new HBox();
    private final DataTable<String> dataAvailablePayCostStrings;
    private ToggleGroup toggleGroup;
    private ChangeListener<Toggle> listenerToggle;
    private List<RadioButton> listRadioButtons;
    private List<HBox> listPayCostOptionBoxes;
    private final String buttonTextConfirm = LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CONFIRM");
    private final String buttonTextSkip = LanguageParser.getString("UI_GAME_WINDOW_BUTTON_SKIP");
    private final String buttonTextExpand = "\u21CA " + LanguageParser.getString("UI_GAME_WINDOW_BUTTON_ENER_EXPAND") + " \u21CA";
    private final String buttonTextHide = "\u21C8 " + LanguageParser.getString("UI_GAME_WINDOW_BUTTON_ENER_HIDE") + " \u21C8";

    private OnPayCostChangedHandler handlerOnPayCostChanged;

    /**
     * The initial cost is whatever dataAvailablePayCostStrings.get() returns. The option list, the
     * listener and the option boxes are created only when there is more than one cost string; code
     * that touches them checks for null first.
     */
    public OverlayWindowEnerCost(String title, String description, List<FieldZoneEnerGroup> listEnerGroups,
                                 DataTable<String> dataAvailablePayCostStrings,
                                 CardIndex cardIndex, boolean isMandatory)
    {
        super(title, description);
        this.listEnerGroups = listEnerGroups;
        this.dataAvailablePayCostStrings = dataAvailablePayCostStrings;
        this.costString = dataAvailablePayCostStrings.get();
        this.isMandatory = isMandatory;

        final VBox container = new VBox();
        container.setSpacing(25);
        container.setPadding(new Insets(0, 0, 20, 0));

        final StackPane content = new StackPane();

        containerCards.setAlignment(Pos.CENTER_RIGHT);
        StackPane.setAlignment(containerCards, Pos.CENTER_RIGHT);
        StackPane.setMargin(containerCards, new Insets(0, 100, 0, 0));

        // A single option needs no choice, so its icons are shown directly, with a fixed height of
        // 87 pixels.
        if(dataAvailablePayCostStrings.size() == 1)
        {
            final FlowPane containerIcons = addEnerCostIcons(this.costString);
            containerIcons.setPrefHeight(87);
            containerIcons.setMinHeight(87);
            StackPane.setAlignment(containerIcons, Pos.CENTER_LEFT);
            content.getChildren().add(containerIcons);
        }
        else
        {
            final VBox containerPayCostOptions = new VBox();
            containerPayCostOptions.setSpacing(10);
            this.toggleGroup = new ToggleGroup();
            this.listRadioButtons = new ArrayList<>();
            this.listPayCostOptionBoxes = new ArrayList<>();

            final var optionIcons = new HashMap<Toggle, FlowPane>();
            final var optionCostStrings = new HashMap<Toggle, String>();
            for(int i = 0; i < dataAvailablePayCostStrings.size(); i++)
            {
                final String costString = dataAvailablePayCostStrings.get(i);
                final HBox optionBox = new HBox();
                optionBox.setAlignment(Pos.CENTER);
                optionBox.setPadding(new Insets(0, 40, 0, 20));
                final RadioButton radioButton = new RadioButton();
                radioButton.setToggleGroup(this.toggleGroup);
                this.listRadioButtons.add(radioButton);
                final FlowPane containerIcons = addEnerCostIcons(costString);
                HBox.setMargin(containerIcons, new Insets(0, 0, 0, -15));
                HBox.setHgrow(containerIcons, Priority.ALWAYS);
                optionIcons.put(radioButton, containerIcons);
                optionCostStrings.put(radioButton, costString);
                // The first option starts selected and all others are dimmed to 0.5 opacity. This
                // happens before the toggle listener is attached, so it does not call the pay-cost
                // handler.
                if(i == 0)
                    radioButton.setSelected(true);
                else
                    containerIcons.setOpacity(0.5);
                optionBox.getChildren().addAll(radioButton, containerIcons);
                optionBox.setOnMouseEntered(e -> optionBox.setBackground(UIConst.Style.BACKGROUND_HOVER));
                optionBox.setOnMouseExited(e -> optionBox.setBackground(UIConst.Style.BACKGROUND_TRANSPARENT));
                // Clicking anywhere in the row fires the radio button, so the whole row acts as
                // the selector.
                optionBox.setOnMouseClicked(e -> radioButton.fire());
                this.listPayCostOptionBoxes.add(optionBox);
                containerPayCostOptions.getChildren().add(optionBox);
            }
            // Dims the old option, brightens the new one and clears marks on the old cost's icons,
            // because picks made for one cost do not carry over. Only then does it switch
            // costString and report it. The handler is called without a null check, so
            // setOnPayCostChanged must be called before the player can change the selection.
            this.listenerToggle = (ov, oldValue, newValue) ->
            {
                optionIcons.get(oldValue).setOpacity(0.5);
                optionIcons.get(newValue).setOpacity(1.0);
                final List<EnerIcon> activeIcons = this.enerIcons.getOrDefault(this.costString, List.of());
                for(EnerIcon icon : activeIcons)
                    icon.deselect();
                this.costString = optionCostStrings.get(newValue);
                this.handlerOnPayCostChanged.handle(this.costString);
            };
            this.toggleGroup.selectedToggleProperty().addListener(this.listenerToggle);

            StackPane.setMargin(containerPayCostOptions, new Insets(0, 0, 20, 0));
            content.getChildren().add(containerPayCostOptions);
        }

        final ImageView imageCard = createCardImage(cardIndex);
        this.containerCards.setMaxWidth(imageCard.getFitWidth());
        this.containerCards.getChildren().add(imageCard);
        content.getChildren().add(this.containerCards);

        this.buttonExpand = createButton(Settings.INSTANCE.shouldExpandEnerPay() ? this.buttonTextHide : this.buttonTextExpand);
        StackPane.setAlignment(this.buttonExpand, Pos.BOTTOM_CENTER);
        StackPane.setMargin(this.buttonExpand, new Insets(0, 20, -20, 20));
        content.getChildren().add(this.buttonExpand);

        // The expand button is pointless when there are no groups to show, or when the group list
        // is empty and there is only one option.
        if(listEnerGroups == null || (listEnerGroups.isEmpty() && dataAvailablePayCostStrings.size() == 1))
        {
            this.buttonExpand.setVisible(false);
            this.buttonExpand.setManaged(false);
        }

        UtilDispose.TEMP.attachChildDisposeListener(this.contentPayEner);
        final ScrollPane scrollPayEner = new ScrollPane(this.contentPayEner);
        scrollPayEner.setStyle("-fx-background: black;");
        scrollPayEner.setPrefWidth(660);
        scrollPayEner.setFitToWidth(true);
        scrollPayEner.setFitToHeight(true);
        // With 10 or more ener groups the strip gets a fixed preferred height of 127.
        if(listEnerGroups != null && listEnerGroups.size() >= 10)
            scrollPayEner.setPrefHeight(127);
        // The strip starts visible only if it has something to show and the saved setting asks for
        // it expanded. Its managed flag follows visibility, so a hidden strip takes no layout
        // space.
        scrollPayEner.setVisible(listEnerGroups != null && (!listEnerGroups.isEmpty() || dataAvailablePayCostStrings.size() > 1) &&
                                 Settings.INSTANCE.shouldExpandEnerPay());
        scrollPayEner.setManaged(scrollPayEner.isVisible());

        // Toggles the strip, updates the button label to match, and saves the new state in
        // Settings so later windows open the same way.
        this.buttonExpand.setOnAction(e ->
        {
            scrollPayEner.setVisible(!scrollPayEner.isVisible());
            scrollPayEner.setManaged(scrollPayEner.isVisible());
            this.buttonExpand.setText(scrollPayEner.isVisible() ? this.buttonTextHide : this.buttonTextExpand);
            Settings.INSTANCE.setShouldExpandEnerPay(scrollPayEner.isVisible());
        });

        updateEnerGroups();

        container.getChildren().addAll(content, scrollPayEner);

        // An optional payment shows Skip until something is picked. A mandatory payment with a
        // non-empty cost starts with confirm disabled; updatePickedCount enables it later.
        getConfirmButton().setText(isMandatory ? this.buttonTextConfirm : this.buttonTextSkip);
        if(!this.costString.isEmpty() && isMandatory)
            getConfirmButton().setDisable(true);

        getContentNode().getChildren().add(container);
    }

    /**
     * Builds one icon per character of the cost string. Example: "RRG" gives three EnerIcons, with
     * colours looked up by short label, and they are recorded under the key "RRG". A string
     * starting with "C" instead gives one coin image per character, and these are not recorded in
     * enerIcons, so they never receive pick marks.
     */
    private FlowPane addEnerCostIcons(String costString)
    {
        final FlowPane containerIcons = new FlowPane();
        containerIcons.setAlignment(Pos.CENTER);
        containerIcons.setHgap(5);
        containerIcons.setVgap(5);
        containerIcons.setPrefWrapLength(5);
        // Each character other than the leading check is read as a colour short label;
        // getColorByShortLabel decides how an unknown letter is handled.
        if(!costString.startsWith("C"))
        {
            for(int i = 0; i < costString.length(); i++)
            {
                final EnerIcon enerIcon = new EnerIcon(CardColor.getColorByShortLabel(costString.charAt(i)));
                containerIcons.getChildren().add(enerIcon);
                this.enerIcons.computeIfAbsent(costString, k -> new ArrayList<>()).add(enerIcon);
            }
        }
        else
        {
            for(int i = 0; i < costString.length(); i++)
            {
                final ImageView coinIcon = new ImageView(ImageCache.INSTANCE.getImageIcon("coin"));
                coinIcon.setFitWidth(32);
                coinIcon.setPreserveRatio(true);
                containerIcons.getChildren().add(coinIcon);
            }
        }
        return containerIcons;
    }

    /**
     * Rebuilds every ener-group column from scratch, so it can be called again when the groups
     * change. It does nothing when the window was created without a group list.
     */
    public final void updateEnerGroups()
    {
        if(this.listEnerGroups == null)
            return;

        this.contentPayEner.getChildren().clear();

        for(FieldZoneEnerGroup enerGroup : this.listEnerGroups)
        {
            final VBox contentCard = new VBox();
            contentCard.setAlignment(Pos.TOP_CENTER);
            contentCard.setMaxWidth(71);

            // A Card3DSubstitute shows the texture of its own mesh face instead of the image built
            // from its card index.
            final CardIndex cardIndex = enerGroup.getSourceCard3D().getCardIndex();
            final ImageView imageCardEner = createCardImage(cardIndex, false);

            if(enerGroup.getSourceCard3D() instanceof Card3DSubstitute)
                imageCardEner.setImage(enerGroup.getSourceCard3D().getCardMeshFace().getTexture());

            // The card's rule registry gives how much ener this card pays. Any value other than 1
            // is drawn as a red "N×" label over the image, for example "2×".
            final int countPayEner =
                    cardIndex.getIndexedInstance().getRCRegistry().getRuleValue(CardRuleCheckRegistry.CardRuleValueType.PAY_ENER_COUNT).getValue();

            if(countPayEner == 1)
            {
                contentCard.getChildren().add(imageCardEner);
            }
            else
            {
                final Text textCount = new Text(countPayEner + "\u00D7");
                textCount.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 32));
                textCount.setFill(Color.RED);
                textCount.setStroke(Color.BLACK);
                textCount.setStrokeWidth(1);
                textCount.setMouseTransparent(true);
                final StackPane containerCardImage = new StackPane();
                containerCardImage.getChildren().addAll(imageCardEner, textCount);
                contentCard.getChildren().add(containerCardImage);
            }

            final FlowPane contentEner = new FlowPane();
            contentEner.setAlignment(Pos.CENTER);
            contentEner.setPadding(new Insets(2));
            contentEner.setHgap(2);
            contentEner.setVgap(2);
            contentEner.setMinWidth(contentCard.getMaxWidth());
            contentEner.setMaxWidth(contentCard.getMaxWidth());

            // Icons are prepended both to the pane and to listEnerIcons, so both run opposite to
            // getEnerColorsList. Example: colours [A, B, C] give icons [C, B, A], the same order
            // as reversedEnerColorsList, so the same index finds a colour's icon in both lists.
            final List<ImageView> listEnerIcons = new ArrayList<>();
            for(EnerColor enerColor : enerGroup.getEnerColorsList())
            {
                final ImageView iconEner = new ImageView(ImageCache.INSTANCE.getImageIcon(ImageCache.getColorIconPath(enerColor.getColor())));
                iconEner.setFitWidth(20);
                iconEner.setFitHeight(20);
                iconEner.setOpacity(0.75);
                iconEner.setCursor(Cursor.HAND);

                iconEner.setOnMouseEntered(e ->
                {
                    enerColor.fireEvent(e);
                    // Hover brightening only happens while the colour is unlocked and its group
                    // has no colour selected, so a committed choice keeps its look.
                    if(!enerColor.isLocked() && enerColor.getSourceEnerGroup().getSelectedEnerColor() == null)
                        iconEner.setOpacity(1.0);
                });
                iconEner.setOnMouseExited(e ->
                {
                    enerColor.fireEvent(e);
                    if(!enerColor.isLocked() && enerColor.getSourceEnerGroup().getSelectedEnerColor() == null)
                        iconEner.setOpacity(0.75);
                });
                iconEner.setOnMouseClicked(enerColor::fireEvent);
                // When the colour locks, the icon takes the material's diffuse map and drops the
                // hand cursor while the colour is locked.
                enerColor.setOnEnerColorLocked(() ->
                {
                    iconEner.setImage(enerColor.getMaterial().getDiffuseMap());
                    iconEner.setCursor(enerColor.isLocked() ? Cursor.DEFAULT : Cursor.HAND);
                });

                contentEner.getChildren().addFirst(iconEner);
                listEnerIcons.addFirst(iconEner);
            }

            final List<EnerColor> reversedEnerColorsList = enerGroup.getEnerColorsList().reversed();

            // Mouse events on the card image go to the icon of the first unlocked colour in
            // reversed order, which is the leftmost unlocked icon shown. With no unlocked colour
            // the event is dropped. The exited and clicked handlers below use the same lookup.
            imageCardEner.setOnMouseEntered(e -> reversedEnerColorsList.stream()
                    .filter(enerColor -> !enerColor.isLocked()).findFirst()
                    .ifPresent(enerColor -> listEnerIcons.get(reversedEnerColorsList.indexOf(enerColor)).fireEvent(e)));
            imageCardEner.setOnMouseExited(e -> reversedEnerColorsList.stream()
                    .filter(enerColor -> !enerColor.isLocked()).findFirst()
                    .ifPresent(enerColor -> listEnerIcons.get(reversedEnerColorsList.indexOf(enerColor)).fireEvent(e)));
            imageCardEner.setOnMouseClicked(e -> reversedEnerColorsList.stream()
                    .filter(enerColor -> !enerColor.isLocked()).findFirst()
                    .ifPresent(enerColor -> listEnerIcons.get(reversedEnerColorsList.indexOf(enerColor)).fireEvent(e)));

            contentCard.getChildren().add(contentEner);

            // The cleanup registered for the column clears the card-image handlers and image, the
            // lock callbacks and the icon handlers.
            UtilDispose.TEMP.setOnDisposed(contentCard, () ->
            {
                imageCardEner.setOnMouseEntered(null);
                imageCardEner.setOnMouseExited(null);
                imageCardEner.setOnMouseClicked(null);
                imageCardEner.setImage(null);
                for(EnerColor enerColor : enerGroup.getEnerColorsList())
                    enerColor.setOnEnerColorLocked(null);
                for(ImageView iconEner : listEnerIcons)
                {
                    iconEner.setOnMouseEntered(null);
                    iconEner.setOnMouseExited(null);
                    iconEner.setOnMouseClicked(null);
                }
            });

            this.contentPayEner.getChildren().add(contentCard);
        }
    }

    /**
     * Must be set before the player switches options; see the toggle listener.
     */
    public void setOnPayCostChanged(OnPayCostChangedHandler handler)
    {
        this.handlerOnPayCostChanged = handler;
    }

    /**
     * Besides the base window lock, disables every radio button, so the chosen cost cannot change
     * while locked.
     */
    @Override
    public void setLocked(boolean set)
    {
        super.setLocked(set);
        if(this.listRadioButtons != null)
            for(RadioButton radioButton : this.listRadioButtons)
                radioButton.setDisable(set);
    }

    public final HBox getContainerCardsNode()
    {
        return this.containerCards;
    }

    /**
     * Called with the picker's new picked count after an ener colour is picked or unpicked. If the
     * colour has no picked value, nothing changes.
     */
    public void updatePickedCount(int newPickedCount, EnerColor enerColor, EnerColorPicker picker)
    {
        final String pickedValue = enerColor.getPickedValue();
        if(pickedValue == null)
            return;

        final List<EnerIcon> activeIcons = this.enerIcons.getOrDefault(this.costString, List.of());
        // For a newly picked colour, each character of its picked value marks the first unmarked
        // icon of that colour in the active option. Example: value "RR" against cost "RRG" marks
        // both R icons for this EnerColor; a character with no free matching icon marks nothing.
        if(picker.getPickedList().contains(enerColor))
        {
            for(char c : pickedValue.toCharArray())
            {
                final CardColor pickedColor = CardColor.getColorByShortLabel(c);
                for(EnerIcon icon : activeIcons)
                    if(icon.getColor() == pickedColor && !icon.isSelected())
                    {
                        icon.select(enerColor);
                        break;
                    }
            }
        }
        else
        {
            // For an unpicked colour, clears only the icons it marked, which the identity check in
            // isSelectedBy finds.
            for(EnerIcon icon : activeIcons)
                if(icon.isSelectedBy(enerColor))
                    icon.deselect();
        }

        if(!this.isMandatory)
            getConfirmButton().setText(newPickedCount > 0 ? this.buttonTextConfirm : this.buttonTextSkip);

        // A picker without a condition counts as valid; otherwise the condition must accept the
        // picked card indices.
        final boolean isConditionValid = picker.getCondition() == null ||
                picker.getCondition().isValid(picker.getPickedCardIndexList());

        // Confirm stays disabled while the condition fails, or while a payment that is mandatory
        // or already started is short of the cost length. Example: cost "RRG", mandatory, 2 picked
        // gives disabled; 3 picked gives enabled. An optional payment with 0 picked stays enabled
        // as Skip.
        getConfirmButton().setDisable(!isConditionValid ||
                (this.isMandatory || newPickedCount > 0) && newPickedCount < this.costString.length());
    }

    /**
     * Only acts when the current picker is an EnerColorPicker. With options present, it rebuilds a
     * cost string from the odd-indexed arguments of the last fake pick packet and concatenates
     * them. Example: arguments [a, "R", b, "G"] give "RG". It selects the matching option, which
     * triggers the toggle listener, then confirms the fake pick before the base handling runs.
     */
    @Override
    public void forceFakeChoice(List<String> choices)
    {
        if(Game.getCurrentGame().getPlayerControl().getCurrentPicker() instanceof EnerColorPicker picker)
        {
            if(this.listRadioButtons != null)
            {
                final PacketParser lastFakePickData = picker.getLastFakePickData();
                final StringBuilder costString = new StringBuilder();
                for(int i = 1; i < lastFakePickData.getDataArgsNum(); i += 2)
                    costString.append(lastFakePickData.getDataArgument(i));
                for(int i = 0; i < this.dataAvailablePayCostStrings.size(); i++)
                    if(this.dataAvailablePayCostStrings.get(i).contentEquals(costString))
                    {
                        this.listRadioButtons.get(i).setSelected(true);
                        break;
                    }
            }
            picker.confirmForcedFakePick();
        }
        super.forceFakeChoice(choices);
    }

    /**
     * Undoes the listeners and handlers installed by the constructor and updateEnerGroups.
     * Clearing contentPayEner happens before its dispose listener is detached.
     */
    @Override
    public void dispose()
    {
        super.dispose();

        this.contentPayEner.getChildren().clear();
        UtilDispose.TEMP.detachChildDisposeListener(this.contentPayEner);

        if(this.toggleGroup != null)
        {
            this.toggleGroup.selectedToggleProperty().removeListener(this.listenerToggle);
            this.listenerToggle = null;
        }

        if(this.listPayCostOptionBoxes != null)
        {
            for(HBox optionBox : this.listPayCostOptionBoxes)
            {
                optionBox.setOnMouseEntered(null);
                optionBox.setOnMouseExited(null);
                optionBox.setOnMouseClicked(null);
            }
        }

        // Only the mouse-entered handler and the image are cleared on the card images in
        // containerCards.
        for(Node node : this.containerCards.getChildren())
            if(node instanceof ImageView imageView)
            {
                imageView.setOnMouseEntered(null);
                imageView.setImage(null);
            }

        this.buttonExpand.setOnAction(null);

        // Clearing the map and the handler drops the last references to the icons and the
        // callback.
        this.enerIcons.clear();
        this.handlerOnPayCostChanged = null;
    }

    /**
     * Cost icon: a 32-pixel colour texture drawn over a green circle of radius 19. The circle is
     * hidden until the icon is marked as paid.
     */
    public static class EnerIcon extends StackPane
    {
        private final Circle outline;
        private final CardColor color;
        /**
         * The EnerColor that paid this icon, or null when unpaid.
         */
        private EnerColor sourceSelected;

        public EnerIcon(CardColor color)
        {
            this.color = color;
            final ImageView iconEner = new ImageView(ImageCache.INSTANCE.getImage(ImageCache.getColorTexturePath(color)));
            iconEner.setFitWidth(32);
            iconEner.setFitHeight(32);
            this.outline = new Circle(19, Color.GREEN);
            this.outline.setVisible(false);
            getChildren().addAll(this.outline, iconEner);
        }

        /**
         * Passing null both clears the source and hides the outline; deselect relies on this.
         */
        public void select(EnerColor enerColor)
        {
            this.sourceSelected = enerColor;
            this.outline.setVisible(enerColor != null);
        }

        public void deselect()
        {
            select(null);
        }

        public boolean isSelected()
        {
            return this.sourceSelected != null;
        }

        /**
         * Compares by reference, so only the exact EnerColor object that marked the icon matches.
         */
        public boolean isSelectedBy(EnerColor enerColor)
        {
            return this.sourceSelected == enerColor;
        }

        public CardColor getColor()
        {
            return this.color;
        }
    }
}

package open.batoru.game.overlay.window;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import open.batoru.ImageCache;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter.TargetHint;
import open.batoru.data.CardConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.CoinCost;
import open.batoru.data.ability.cost.CollaboLiverCost;
import open.batoru.data.ability.cost.DisableAbilityCost;
import open.batoru.data.ability.cost.DownCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.game.FieldZoneNumbers.NumberTexture;
import open.batoru.game._3d.textures.UtilTexture;
import open.batoru.game.overlay.OverlayConst;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UIConst;
import open.batoru.ui.UtilDispose;

/**
 * Class for creating choice windows for ability costs.
 */
public class OverlayWindowChoiceCost extends OverlayWindow {

	private OnCostChosenHandler handler;
	/**
	 * Indices into the constructor's dataCostLists; when not mandatory every index is added.
	 * getDataPayableCostLists returns this list itself, not a copy.
	 */
	private final List<Integer> cachePayableCostListsId = new ArrayList<>();

	/**
	 * Creates a cost choice window.
	 *
	 * @param title
	 * 		Title to display on the choice window.
	 * @param dataCostLists
	 * 		List of {@link AbilityCostList AbilityCostLists} to display.
	 * @param isMandatory
	 * 		If true, only cost lists that can be paid are selectable and a skip button is shown unless disabled.
	 * @param shouldDisableSkip
	 * 		If true, don't show the skip button while a cost can be paid.
	 */
	public OverlayWindowChoiceCost(String title, List<AbilityCostList> dataCostLists, boolean isMandatory, boolean shouldDisableSkip) {
		super(title, LanguageParser.getString("UI_GAME_WINDOW_COST_DESC"));

		// Make costs interactable or not based on certain conditions
		getContentNode().setSpacing(10d);
		for (int i = 0; i < dataCostLists.size(); i++) {
			AbilityCostList costList = dataCostLists.get(i);
			if (!isMandatory) {
				// Allow player to decide whether to pay any of the costs or not
				cachePayableCostListsId.add(i);
				addCost(costList, i, true);
			} else {
				// Only payable cost lists are selectable; those not payable privately stay inactive unless skip is disabled
				boolean canBePaid = costList.canBePaid();
				if (canBePaid) {
					cachePayableCostListsId.add(i);
				}
				// An index recorded as payable can still be drawn inactive here, when skipping is
				// allowed and the list can't be paid privately, so getDataPayableCostLists may
				// hold ids the player cannot click.
				addCost(costList, i, canBePaid && (shouldDisableSkip || costList.canBePaidPrivately()));
			}
		}

		// Check conditions for skip button
		if ((!isMandatory || shouldDisableSkip) && !cachePayableCostListsId.isEmpty()) {
			// Hide skip button if a cost can be paid and the window is optional or skipping is disabled
			hideConfirmButton();
		} else {
			// Reached when the window is mandatory with skipping allowed, or when no list is
			// payable at all; in the latter case skip is shown even if shouldDisableSkip is set,
			// so the player always has a way out.
			getConfirmButton().setText(OverlayConst.BUTTON_TEXT_SKIP);
			getConfirmButton().setOnAction(e -> {
				// Locking first makes the cost rows ignore further clicks and hover, since their
				// handlers check isLocked.
				setLocked(true);
				if (handler != null) {
					handler.handle(-1);
				}
			});
		}
	}

	public void setOnCostChosen(OnCostChosenHandler handler) {
		this.handler = handler;
	}

	public OnCostChosenHandler getOnCostChosenHandler() {
		return handler;
	}

	/**
	 * Adds a single cost to the choice window.
	 *
	 * @param costList
	 * 		List of {@link AbilityCost AbilityCost} objects to use as costs.
	 * @param costId
	 * 		ID of the cost, must match indices in dataCosts from the constructor.
	 * @param isActive
	 * 		If false, make cost uninteractable.
	 */
	private void addCost(AbilityCostList costList, int costId, boolean isActive) {
		// Construct UI for the cost, display it in the window
		StackPane container = new StackPane();
		HBox content = new HBox();
		content.setAlignment(Pos.CENTER);
		content.setSpacing(10d);
		content.setMinHeight(60.9d);
		if (isActive) {
			content.setOnMouseEntered(e -> {
				if (!isLocked()) {
					content.setBackground(UIConst.Style.BACKGROUND_HOVER);
				}
			});
			content.setOnMouseExited(e -> {
				if (!isLocked()) {
					content.setBackground(UIConst.Style.BACKGROUND_TRANSPARENT);
				}
			});
			content.setOnMouseClicked(e -> {
				// Reports the index into the constructor's dataCostLists; the click does not lock
				// the window, so the row stays clickable until something else locks it.
				if (!isLocked() && handler != null) {
					handler.handle(costId);
				}
			});
		} else {
			// Disable cost
			content.setOpacity(0.5d);
		}


		// Create container for card images that determine origin of cost.
		HBox contentSources = new HBox();
		// Negative spacing makes the source card images overlap, so several sources fit in the
		// 63-wide column at the row's left edge.
		contentSources.setSpacing(-41.580000000000005d);
		contentSources.setPadding(new Insets(0d, 0d, 0d, 5d));
		contentSources.setMaxWidth(63d);
		StackPane.setAlignment(contentSources, Pos.CENTER_LEFT);

		container.getChildren().addAll(content, contentSources);
		List<ImageView> sourceImages = new ArrayList<>();

		// Create an icon for each cost in the list
		for (AbilityCost cost : costList.getDataArray()) {
			// If displayed cost has a source ability, show the attacher card on-screen
			// The consequence of this is that the same source can appear multiple times if the source ability has multiple costs
			Ability sourceAbility = cost.getSourceAbility();
			if (sourceAbility != null) {
				// Sources outside a SIGNI location show the card from getRootSourceAttachAbility;
				// SIGNI sources show their own card.
				Ability sourceAttachAbility = !GameConst.CardLocation.isSIGNI(sourceAbility.getSourceCardIndex().getLocation()) ? Ability.getRootSourceAttachAbility(sourceAbility) : sourceAbility;
				ImageView imageSourceCard = createCardImage(sourceAttachAbility.getSourceCardIndex(), false);
				contentSources.getChildren().add(imageSourceCard);
				sourceImages.add(imageSourceCard);
			}

			// Create an icon based on the cost's type
			switch (cost) {
				case EnerCost enerCost:
					// One icon per character of the cost string, each read as a color short label;
					// a three-character string gives three icons.
					for (char c : enerCost.getCostString().getValue().toCharArray()) {
						content.getChildren().add(new OverlayWindowEnerCost.EnerIcon(CardConst.CardColor.getColorByShortLabel(c)));
					}
					break;
				case CoinCost coinCost:
					// Coin costs count by minimum; a zero minimum still shows a single coin0 icon
					// so the row is not empty.
					if (coinCost.getCostMinCount() > 0) {
						for (int i = 0; i < coinCost.getCostMinCount(); i++) {
							content.getChildren().add(new ImageView(ImageCache.INSTANCE.getImageIcon("coin")));
						}
					} else {
						content.getChildren().add(new ImageView(ImageCache.INSTANCE.getImageIcon("coin0")));
					}
					break;
				case DownCost downCost:
					// Down costs count by maximum, so a zero maximum adds no icon.
					for (int i = 0; i < downCost.getCostMaxCount(); i++) {
						content.getChildren().add(new ImageView(ImageCache.INSTANCE.getImageIcon("down")));
					}
					break;
				case CollaboLiverCost collaboLiverCost:
					for (int i = 0; i < collaboLiverCost.getCostMinCount(); i++) {
						content.getChildren().add(new ImageView(ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("vtuber/cost_icon"))));
					}
					break;
				case DisableAbilityCost disableAbilityCost:
					content.getChildren().add(new ImageView(ImageCache.INSTANCE.getImage(ImageCache.getBorderIconTexturePath(TargetHint.MUTE))));
					break;
				default:
					// Other costs are shown as card backs, one per required card
					boolean hasZeroCost = (cost.getCostMaxCount() == 0);
					int maxCount = !hasZeroCost ? cost.getCostMaxCount() : 1;
					for (int i = 0; i < maxCount; i++) {
						// Get back side cardfaces first
						StackPane containerImage = new StackPane();
						containerImage.setMinSize(44.099999999999994d, 60.9d);
						containerImage.setMaxSize(containerImage.getMinWidth(), containerImage.getMinHeight());
						ImageView imageCard = new ImageView(ImageCache.BACK_MAIN);
						imageCard.setFitWidth(44.099999999999994d);
						imageCard.setFitHeight(60.9d);
						Rectangle clip = new Rectangle(44.099999999999994d, 60.9d);
						clip.setArcWidth(6.3d);
						clip.setArcHeight(6.3d);
						imageCard.setClip(clip);
						containerImage.getChildren().add(imageCard);

						// Cost overrides its default target hint type if it also has a filter that fits a different type
						TargetHint hintTargetType = (cost.getFilter() == null || cost.getFilter().getHintTargetType() == TargetHint.GENERIC) ? cost.getDefaultTargetHintType() : cost.getFilter().getHintTargetType();

						// Add hint icon showing the target type of this cost
						if (hintTargetType != TargetHint.GENERIC) {
							ImageView imageHint = new ImageView(ImageCache.INSTANCE.getImage(ImageCache.getBorderIconTexturePath(hintTargetType)));
							imageHint.setScaleX(0.75d);
							imageHint.setScaleY(0.75d);
							containerImage.getChildren().add(imageHint);

							// Force a zero-cost to be displayed explicitly
							if (hasZeroCost) {
								ImageView imageZero = new ImageView(UtilTexture.colorize(ImageCache.INSTANCE.getImage(ImageCache.getDigitsTexturePath(0, NumberTexture.OUTLINE)), Color.LIMEGREEN));
								imageZero.setScaleX(0.4d);
								imageZero.setScaleY(0.4d);
								containerImage.getChildren().add(imageZero);
							}
						}
						content.getChildren().add(containerImage);
					}
					break;
			}
		}

		// Trigger dispose on container nodes removal from choice window
		UtilDispose.TEMP.setOnDisposed(container, () -> {
			content.setOnMouseEntered(null);
			content.setOnMouseExited(null);
			content.setOnMouseClicked(null);
			for (ImageView image : sourceImages) {
				image.setOnMouseEntered(null);
			}
		});

		getContentNode().getChildren().add(container);
	}

	/**
	 * @return List containing the cost lists that were possible to pay according to the original data.<br>
	 * These ID's can then be compared to the output in {@link OnCostChosenHandler}.
	 */
	public List<Integer> getDataPayableCostLists() {
		return cachePayableCostListsId;
	}

	@Override
	public void forceFakeChoice(List<String> choices) {
		// Expects a non-empty choices list and a set handler; an empty first string means skip
		// (-1), otherwise it must parse as a cost index.
		if (!choices.getFirst().isEmpty()) {
			handler.handle(Integer.parseInt(choices.getFirst()));
		} else {
			handler.handle(-1);
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		// Dispose all child nodes of the content node
		UtilDispose.TEMP.attachChildDisposeListener(getContentNode());
		getContentNode().getChildren().clear();
		UtilDispose.TEMP.detachChildDisposeListener(getContentNode());

		// Clear references
		handler = null;
	}

	/**
	 * Functional interface to use to get output once the player chooses a cost to pay.
	 */
	@FunctionalInterface
	public interface OnCostChosenHandler {

		/**
		 * Function to run when a cost has been chosen.
		 *
		 * @param choice
		 * 		A value of -1 (e.g. left clicking the "Skip" button) will interpret this as the player skipping the cost choice,
		 * 		if applicable. Any other number will tell the game to pay the cost at said index.
		 */
		void handle(int choice);
	}
}

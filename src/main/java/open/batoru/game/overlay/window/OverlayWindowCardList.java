/*
 * Shows a list of `Card3D` cards in a JavaFX overlay window, each as a clickable `CardEntry`, and
 * lets the player pick between `minPicks` and `maxPicks` of them. The constructor builds a scroll
 * pane of entries through `populate`, which walks the list backwards, so the last card is shown
 * first and carries the highest number. Clicking an entry toggles it in `listPickedCards` and in
 * `listChangedPickedStateCards`. Each change calls `updatePickedCount`, which recomputes the
 * confirm button's text, its disabled state and the "n / max" counter. When a validator is given,
 * main-deck cards with a cost-to-add rule get a checkbox that feeds a shared test `EnerCost`, and
 * that cost must be payable before the player can confirm. Optional sorting reorders the existing
 * entries and renumbers them, and `dispose` clears the nodes and drops the references.
 */
package open.batoru.game.overlay.window;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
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
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.SearchDeckAction;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.PickValidator;
import open.batoru.core.gameplay.pickers.Picker;
import open.batoru.core.gameplay.rulechecks.CostRuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardData;
import open.batoru.data.ModifiableString;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.game._3d.Card3D;
import open.batoru.game.overlay.OverlayConst;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UIConst;
import open.batoru.ui.UtilDispose;

/**
 * Also serves as a `SearchDeckAction` by reporting, through `getDataCardsAddedDuringSearch`, the
 * cards whose extra cost-to-add was opted into.
 */
public class OverlayWindowCardList extends OverlayWindow implements SearchDeckAction
{
	/*
	 * SORTING
	 */
	private enum SortingOperations
	{
		/**
		 * `NONE` has no comparator, so `sortCards` puts the entries back in their original order.
		 */
		NONE("UI_GAME_WINDOW_COMBOBOX_SORT_NONE", null),
		NAME("UI_GAME_WINDOW_COMBOBOX_SORT_NAME", createComparator(cardObject -> cardObject::getName)),
		/**
		 * Cards of the same type fall back to ordering by name.
		 */
		TYPE("UI_GAME_WINDOW_COMBOBOX_SORT_TYPE", createComparator(cardObject -> cardObject::getType).thenComparing(NAME.comparator)),
		COLOR("UI_GAME_WINDOW_COMBOBOX_SORT_COLOR", createComparator(Card::getColor).thenComparing(NAME.comparator)),
		/**
		 * `reversed()` flips the whole `nullsLast` comparator, so the highest level comes first
		 * and entries without a card move to the front. Ties then use `TYPE`, which in turn breaks
		 * ties by name.
		 */
		LEVEL("UI_GAME_WINDOW_COMBOBOX_SORT_LEVEL", createComparator(cardObject -> cardObject::getLevel).reversed().thenComparing(TYPE.comparator)),
		SIGNI_CLASS("UI_GAME_WINDOW_COMBOBOX_SORT_CLASS", createComparator(Card::getSIGNIClass).thenComparing(NAME.comparator)),
		/**
		 * The key is the negation of `hasLifeBurst()`, and `Boolean`'s natural order puts `false`
		 * before `true`, so cards with a Life Burst are listed first.
		 */
		LIFE_BURST("UI_GAME_WINDOW_COMBOBOX_SORT_LIFEBURST", createComparator(cardObject -> () -> !cardObject.hasLifeBurst()).thenComparing(NAME.comparator));

		private final String label;
		private final Comparator<CardEntry> comparator;
		/**
		 * Maps each localized label back to its operation for the combo box. `Collectors.toMap`
		 * throws `IllegalStateException` if two labels localize to the same text.
		 */
		private static final Map<String, SortingOperations> labels = Arrays.stream(values()).collect(Collectors.toMap(operation -> operation.label, Function.identity()));

		private SortingOperations(String label, Comparator<CardEntry> comparator)
		{
			// The stored label is the localized "sort" prefix, a space, then the localized
			// operation name. This text is what the combo box displays and what `sortCards` looks
			// up.
			this.label = LanguageParser.getString("UI_GAME_WINDOW_COMBOBOX_SORT") + " " + LanguageParser.getString(label);
			this.comparator = comparator;
		}

		// Compares entries by the primary value of the given card data, entries without card last
		private static <T extends Comparable<? super T>> Comparator<CardEntry> createComparator(Function<Card, CardData<T>> handlerMod)
		{
			return Comparator.comparing(c ->
			{
				Card cardObject = c.getCardReference();
				// A `null` key comes either from a missing card reference or from a `null` primary
				// value; both sort after real values.
				return (cardObject != null) ? handlerMod.apply(cardObject).getPrimaryValue() : null;
			}, Comparator.nullsLast(Comparator.naturalOrder()));
		}

		public static SortingOperations getSortingOperationByLabel(String label)
		{
			return labels.get(label);
		}
	}

	/*
	 * ATTRIBUTES
	 */
	private final List<Card3D> listCards;
	/**
	 * Cards currently picked in this window, in click order. Confirm is enabled or disabled
	 * against its size.
	 */
	private final List<Card3D> listPickedCards;
	/**
	 * Cards whose picked state has flipped an odd number of times since the last
	 * `togglePicksWithChangedState`. Clicking the same card twice takes it back out.
	 */
	private final List<Card3D> listChangedPickedStateCards;

	private PickValidator<Card3D> validator;
	private final HBox content;
	private final HBox contentInfo;
	private ComboBox<String> boxSorting;
	private ChangeListener<String> listenerSortingValue;

	private ConditionHandler<CardIndex> condition;
	private CardPicker picker;
	private final String description;

	/**
	 * Number of entries accepted by the validator, counted by `populate` and recounted by
	 * `updateList`.
	 */
	private int totalValidTargets;
	private final int minPicks;
	private final int maxPicks;
	/**
	 * With `BOOLEAN`, the pick count must equal exactly `minPicks` or `maxPicks`, and auto-confirm
	 * is not used.
	 */
	private final AbilityConst.ChoiceLogic choiceLogic;
	private boolean autoConfirm;

	private HBox contentAdditionalCost;
	private HBox containerAdditionalCostIcons;
	/**
	 * Set only by `addAdditionalCostInfo`. While it is `null`, the payability check in
	 * `updatePickedCount` is skipped.
	 */
	private AbilityCostList testCardToAddCostList;
	/**
	 * Cost string of the test cost. Each checked cost checkbox appends its own cost value here.
	 */
	private ModifiableString modTestCardToAddCostString;
	private List<AddedCardsDuringSearchData> dataCardsAddedDuringSearch;

	private String buttonTextConfirm = OverlayConst.BUTTON_TEXT_CONFIRM;
	private String buttonTextSkip = OverlayConst.BUTTON_TEXT_SKIP;

	/*
	 * INITIALIZATION
	 */
	public OverlayWindowCardList(String title, String description, List<Card3D> listCards, CardPicker picker)
	{
		// Picker-driven windows allow zero picks and take their validator, condition and maximum
		// from the picker.
		this(title, description, listCards, picker, picker.getValidator(), picker.getCondition(),
			0, picker.getMaxPicks(), AbilityConst.ChoiceLogic.DEFAULT);
	}

	public OverlayWindowCardList(String title, String description, List<Card3D> listCards)
	{
		// Display-only form: `maxPicks` of 0 means entries get no click handler and the button
		// reads Close.
		this(title, description, listCards, null, null, null, 0, 0, AbilityConst.ChoiceLogic.DEFAULT);
	}

	public OverlayWindowCardList(String title, String description, List<Card3D> listCards, PickValidator<Card3D> validator, ConditionHandler<CardIndex> condition, int minPicks, int maxPicks)
	{
		this(title, description, listCards, null, validator, condition, minPicks, maxPicks, AbilityConst.ChoiceLogic.DEFAULT);
	}

	public OverlayWindowCardList(String title, String description, List<Card3D> listCards,
		CardPicker picker, PickValidator<Card3D> validator, ConditionHandler<CardIndex> condition, int minPicks, int maxPicks, AbilityConst.ChoiceLogic choiceLogic)
	{
		// Prefixes the description with a counter when the choice is a range or allows more than
		// one pick, unless `maxPicks` is 100. For example, min 1 and max 3 gives "0 / 3" plus a
		// newline and the description, while min 1 and max 1 gives the description alone.
		super(title, (maxPicks > minPicks || maxPicks > 1) && maxPicks != 100 ? "0 / " + maxPicks + "\n" + (description != null ? description : "") : (description != null ? description : ""));
		this.description = description;
		this.picker = picker;
		this.validator = validator;
		this.condition = condition;
		this.minPicks = minPicks;
		this.maxPicks = maxPicks;
		this.choiceLogic = choiceLogic;

		listPickedCards = new ArrayList<>();
		listChangedPickedStateCards = new ArrayList<>();
		content = new HBox();

		ScrollPane contentScroll = new ScrollPane(content);
		contentScroll.setStyle("-fx-background: black;");
		contentScroll.setPrefWidth(660);
		// Fixed height once there are 10 or more cards
		if(listCards.size() >= 10)
		{
			contentScroll.setPrefHeight(127);
		}

		// Close when nothing can be picked; otherwise Confirm when picks are required or a picker
		// exists, else Skip.
		getConfirmButton().setText(maxPicks > 0 ? (minPicks > 0 || picker != null) ? buttonTextConfirm : buttonTextSkip : OverlayConst.BUTTON_TEXT_CLOSE);

		// Copied so that clearing it in `dispose` leaves the caller's list alone.
		this.listCards = new ArrayList<>(listCards);
		contentInfo = new HBox();
		contentInfo.setAlignment(Pos.CENTER_LEFT);
		contentInfo.setPadding(new Insets(-5, 0, 0, 5));
		contentInfo.setSpacing(5);
		getContentNode().getChildren().addAll(contentScroll, contentInfo);

		// Must run last, since entries read the pick limits, validator, picker and content boxes
		// set above.
		populate();
	}

	public void setConfirmButtonText(String textConfirm, String textSkip)
	{
		// Whatever text the button shows, other than the current confirm text, is replaced by
		// `textSkip`; this includes Close.
		getConfirmButton().setText(getConfirmButton().getText().equals(buttonTextConfirm) ? textConfirm : textSkip);
		buttonTextConfirm = textConfirm;
		buttonTextSkip = textSkip;
	}

	public final void enableCardSorting()
	{
		// Repeated calls have no effect once the combo box exists.
		if(boxSorting != null)
		{
			return;
		}

		// Snapshot of the entry order at this moment. The `NONE` option restores it, and every
		// sort starts from it.
		List<CardEntry> listOriginal = new ArrayList<>();
		content.getChildren().forEach(node -> listOriginal.add((CardEntry)node));
		boxSorting = new ComboBox<>(FXCollections.observableArrayList(Arrays.stream(SortingOperations.values()).map(operation -> operation.label).toList()));
		boxSorting.getSelectionModel().selectFirst();
		listenerSortingValue = (ov, oldValue, newValue) -> sortCards(newValue, listOriginal);
		boxSorting.valueProperty().addListener(listenerSortingValue);

		contentInfo.getChildren().add(boxSorting);
	}

	private void sortCards(String value, List<CardEntry> listOriginal)
	{
		Comparator<CardEntry> comparator = SortingOperations.getSortingOperationByLabel(value).comparator;
		// Existing entry nodes are reordered, not recreated. The loop below then numbers them from
		// the top down, so three entries show 3, 2 and 1, as `populate` did.
		content.getChildren().setAll((comparator != null) ? listOriginal.stream().sorted(comparator).toList() : listOriginal);
		// Reaffect the card number
		for(int i = 0; i < content.getChildren().size(); i++)
		{
			((CardEntry)content.getChildren().get(i)).setId(content.getChildren().size() - i);
		}
	}

	private void populate()
	{
		// Walking backwards puts the last card at the top. With 4 cards, the first node is card
		// index 3, numbered 4.
		for(int i = listCards.size() - 1; i >= 0; i--)
		{
			Card3D card3D = listCards.get(i);
			// With no validator, every card counts as a valid target.
			boolean isValid = (validator == null || validator.isPickValid(card3D));

			if(isValid)
			{
				totalValidTargets++;
			}

			CardEntry entry = new CardEntry(i + 1, card3D);
			entry.setIsValid(isValid);
			content.getChildren().add(entry);

			// The only usage for this is for the deck search since there is no other case
			if(validator != null)
			{
				// Cost-to-add checks apply only to main-deck cards that have an indexed instance.
				CardIndex cardIndex = card3D.getCardIndex();
				if(cardIndex.getLocation() == GameConst.CardLocation.DECK_MAIN && cardIndex.getIndexedInstance() != null)
				{
					CostRuleCheck costRuleCheckAddDuringSearch = (CostRuleCheck)cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.COST_TO_ADD_DURING_SEARCH);
					List<AbilityCostList> dataCostListsAddDuringSearch = costRuleCheckAddDuringSearch.check(cardIndex).getSourceCostList().getSourceDataCostLists();
					if(!dataCostListsAddDuringSearch.isEmpty())
					{
						// Only the first cost list returned by the rule check is offered.
						entry.addCostCheckBox(dataCostListsAddDuringSearch.getFirst());
						if(contentAdditionalCost == null)
						{
							// The shared additional-cost row and test cost are created once, for
							// the first card that needs them.
							addAdditionalCostInfo();
						}
					}
				}
			}
		}
		// Sets the initial disabled state from the counted targets.
		updateConfirmButtonState();
	}

	public void updateList()
	{
		// Recounted from zero, because `setIsValid` may also drop picks that are no longer valid.
		totalValidTargets = 0;
		content.getChildren().forEach(node ->
		{
			if(node instanceof CardEntry entry)
			{
				boolean isValid = (validator == null || validator.isPickValid(entry.getSourceCard3D()));

				if(isValid)
				{
					totalValidTargets++;
				}

				entry.setIsValid(isValid);
			}
		});
		updateConfirmButtonState();
	}

	private void updateConfirmButtonState()
	{
		// The button starts disabled only when picks are required and either a valid target exists
		// or a condition must be met. With `minPicks` of 1, no valid targets and no condition, the
		// player can confirm empty-handed.
		getConfirmButton().setDisable(minPicks > 0 && (totalValidTargets > 0 || condition != null));
	}

	private void addAdditionalCostInfo()
	{
		this.dataCardsAddedDuringSearch = new ArrayList<>();
		// The empty cost string starts with no ener. Checked cards add their costs to it through
		// `modTestCardToAddCostString`.
		EnerCost testEnerCost = new EnerCost("");
		this.modTestCardToAddCostString = testEnerCost.getCostString();
		this.testCardToAddCostList = new AbilityCostList(testEnerCost);
		// Ties the test cost to the current player role and the ability being resolved before any
		// `canBePaid` check runs on it.
		testEnerCost.setPayerRole(Game.getCurrentGame().getPlayerRole());
		testEnerCost.setSourceAbility(EffectBucket.getCurrentResolvingAbility());
		this.contentAdditionalCost = new HBox();
		contentAdditionalCost.setMinHeight(20);
		contentAdditionalCost.setAlignment(Pos.CENTER_LEFT);
		contentAdditionalCost.setSpacing(5);
		contentAdditionalCost.setPadding(new Insets(0.0, 0.0, 0.0, 20.0));

		Text textAdditionalCostInfo = OverlayWindow.createText(Color.WHITE, 12, LanguageParser.getString("UI_GAME_SIDEBAR_CHOICE_COST_ADDITIONAL") + ":");
		this.containerAdditionalCostIcons = new HBox();
		containerAdditionalCostIcons.setSpacing(2);
		contentAdditionalCost.getChildren().addAll(textAdditionalCostInfo, containerAdditionalCostIcons);
		// The row is added below the info bar, inside the same content node.
		getContentNode().getChildren().add(contentAdditionalCost);
	}

	public void setAutoConfirm(boolean set)
	{
		// When set, `updatePickedCount` fires the confirm button as soon as the pick count and
		// condition allow it.
		autoConfirm = set;
	}

	final List<Card3D> getCardList()
	{
		// Returns the internal copy, not a defensive one.
		return listCards;
	}

	public Picker<Card3D> getPicker()
	{
		return picker;
	}

	public List<Card3D> getPickedList()
	{
		return listPickedCards;
	}

	public int getPickedCount()
	{
		return listPickedCards.size();
	}

	@Override
	public List<AddedCardsDuringSearchData> getDataCardsAddedDuringSearch()
	{
		// Stays `null` unless the additional-cost row was created or `forceFakeChoice` recorded a
		// starred card.
		return dataCardsAddedDuringSearch;
	}

	public void togglePicksWithChangedState()
	{
		// Only picker-driven windows forward their changes.
		if(picker == null)
		{
			return;
		}

		// Calls `picker.pick` once for each card whose state changed, then clears the list, so a
		// second call does nothing until new clicks arrive.
		for(Card3D card3D : listChangedPickedStateCards)
		{
			picker.pick(card3D);
		}
		listChangedPickedStateCards.clear();
	}

	public HBox getContentInfoNode()
	{
		return contentInfo;
	}

	private List<CardIndex> getPickedListCardIndexes()
	{
		// Condition handlers work on `CardIndex` values, so picks are mapped to their indexes
		// first.
		return listPickedCards.stream().map(Card3D::getCardIndex).toList();
	}

	/*
	 * GETTERS
	 */
	public int getTotalValidTargets()
	{
		return totalValidTargets;
	}

	public void updatePickedCount(int newPickedCount)
	{
		// Only optional choices switch between Confirm and Skip as picks come and go.
		if(minPicks == 0)
		{
			getConfirmButton().setText((newPickedCount > 0 || picker != null) ? buttonTextConfirm : buttonTextSkip);
		}

		// The condition is not checked when an optional choice has no picks, so skipping stays
		// possible.
		boolean isConditionValid = (condition == null || (minPicks == 0 && newPickedCount == 0) || condition.isValid(getPickedListCardIndexes()));
		// The button is disabled when any of these holds: the condition fails; the count is
		// outside the allowed bounds; or the opted-in additional costs cannot be paid. Bounds are
		// min to max, or for `BOOLEAN` exactly min or max. With `BOOLEAN`, min 0 and max 2, a
		// count of 0 or 2 is accepted and 1 is not.
		getConfirmButton().setDisable(!isConditionValid
			|| ((choiceLogic != AbilityConst.ChoiceLogic.BOOLEAN) ? (minPicks > 0 && newPickedCount < minPicks) || newPickedCount > maxPicks
			: (newPickedCount != minPicks && newPickedCount != maxPicks))
											|| (testCardToAddCostList != null && !testCardToAddCostList.canBePaid()));

		if(autoConfirm && choiceLogic != AbilityConst.ChoiceLogic.BOOLEAN && newPickedCount >= minPicks && isConditionValid)
		{
			// `ButtonBase.fire` does nothing while the button is disabled, so the checks above
			// still hold for auto-confirm.
			getConfirmButton().fire();
		}

		// Update the description text if it can change during the checks
		if((maxPicks > minPicks || maxPicks > 1) && maxPicks != 100)
		{
			updateDescriptionText(newPickedCount + " / " + maxPicks + "\n" + (description != null ? description : ""));
		}
	}

	@Override
	public void forceFakeChoice(List<String> choices)
	{
		// Skipped for picker-driven windows and for display-only windows without a validator.
		if(picker != null || (minPicks == 0 && maxPicks == 0 && validator == null))
		{
			return;
		}

		// A first choice of "0" means nothing was picked. Otherwise each choice is an index
		// registry id, and a leading "*" marks a card added during the search together with its
		// cost. For example, "12" picks card 12, while "*34" records card 34 with its first cost
		// list.
		if(!choices.getFirst().equals(String.valueOf(0)))
		{
			for(String choice : choices)
			{
				if(!choice.startsWith("*"))
				{
					CardIndex cardIndex = Game.getCurrentGame().getIndexRegistry().getIndex(Integer.parseInt(choice));
					listPickedCards.add(cardIndex.getSourceCard3D());
				}
				else //This is a card added during the search, keep it with its additional cost
				{
					CardIndex cardIndex = Game.getCurrentGame().getIndexRegistry().getIndex(Integer.parseInt(choice.substring(1)));
					CostRuleCheck costRuleCheckAddDuringSearch = (CostRuleCheck)cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.COST_TO_ADD_DURING_SEARCH);
					List<AbilityCostList> dataCostListsAddDuringSearch = costRuleCheckAddDuringSearch.check(cardIndex).getSourceCostList().getSourceDataCostLists();
					if(!dataCostListsAddDuringSearch.isEmpty())
					{
						if(dataCardsAddedDuringSearch == null)
						{
							dataCardsAddedDuringSearch = new ArrayList<>();
						}
						dataCardsAddedDuringSearch.add(new AddedCardsDuringSearchData(cardIndex, dataCostListsAddDuringSearch.getFirst()));
					}
				}
			}
		}
		// Re-enabled before the parent handles the forced choice, whatever the count checks would
		// say.
		getConfirmButton().setDisable(false);
		super.forceFakeChoice(choices);
	}

	@Override
	public void dispose()
	{
		super.dispose();
		// The entries are cleared only while the child dispose listener is attached to `content`.
		UtilDispose.TEMP.attachChildDisposeListener(content);
		content.getChildren().clear();
		UtilDispose.TEMP.detachChildDisposeListener(content);

		if(boxSorting != null)
		{
			// Removes the listener, which holds the original-order snapshot.
			boxSorting.valueProperty().removeListener(listenerSortingValue);
			listenerSortingValue = null;
		}
		listCards.clear();
		listPickedCards.clear();
		listChangedPickedStateCards.clear();
		validator = null;
		condition = null;
		picker = null;
		testCardToAddCostList = null;
		dataCardsAddedDuringSearch = null;
		modTestCardToAddCostString = null;
	}

	/*
	 * INNER CLASS
	 */
	private class CardEntry extends VBox implements Disposable
	{
		private Card3D card3D;
		private Card cardObject;
		private final StackPane containerImage;
		private final ImageView cardImage;
		private final Text text;
		private boolean isValid;
		/**
		 * Set while the cost checkbox is checked, and it blocks hover and clicks. The unqualified
		 * `isLocked()` in the handlers is the window's own lock.
		 */
		private boolean isLocked;

		private CheckBox checkBoxCostToAdd;
		/**
		 * Handle returned by `addValue`, needed to remove exactly this cost from the shared
		 * string.
		 */
		private ModifiableVariable.ModifiableValueReference<String> valueReference;

		/*
		 * INITIALIZATION
		 */
		public CardEntry(int id, Card3D card3D)
		{
			this.containerImage = new StackPane();
			this.card3D = card3D;
			this.cardObject = card3D.getCardIndex().getCardReference();

			setPadding(new Insets(5));
			setAlignment(Pos.CENTER);
			setBackground(UIConst.Style.BACKGROUND_BLACK);
			setSpacing(2);

			this.cardImage = OverlayWindow.createCardImage(card3D.getCardIndex(), false);
			containerImage.getChildren().add(cardImage);

			setOnMouseEntered(e ->
			{
				// The image's own mouse-entered handler runs first, even for invalid or locked
				// entries. Only the background highlight is conditional.
				cardImage.getOnMouseEntered().handle(e);
				if(!isValid || isLocked() || this.isLocked || listPickedCards.contains(card3D))
				{
					return;
				}
				this.setBackground(UIConst.Style.BACKGROUND_HOVER);
			});
			setOnMouseExited(e ->
			{
				// Picked entries keep their picked background when the mouse leaves.
				if(!isValid || isLocked() || this.isLocked || listPickedCards.contains(card3D))
				{
					return;
				}
				this.setBackground(UIConst.Style.BACKGROUND_BLACK);
			});
			// Windows that allow no picks get no click handler at all.
			if(maxPicks > 0)
			{
				setOnMouseClicked(e ->
				{
					if(!isValid || isLocked() || this.isLocked)
					{
						return;
					}

					if(!listPickedCards.contains(card3D))
					{
						listPickedCards.add(card3D);
						// While a card is picked, its cost checkbox is disabled, so its extra cost
						// cannot change after the pick.
						this.setBackground(UIConst.Style.BACKGROUND_MID);
						if(checkBoxCostToAdd != null)
						{
							checkBoxCostToAdd.setDisable(true);
						}
					}
					else
					{
						listPickedCards.remove(card3D);
						// Unpicking leaves the hover background, since the pointer is still over
						// the entry.
						this.setBackground(UIConst.Style.BACKGROUND_HOVER);
						if(checkBoxCostToAdd != null)
						{
							checkBoxCostToAdd.setDisable(false);
						}
					}

					// Flips membership, so an even number of clicks leaves nothing to forward to
					// the picker.
					if(!listChangedPickedStateCards.contains(card3D))
					{
						listChangedPickedStateCards.add(card3D);
					}
					else
					{
						listChangedPickedStateCards.remove(card3D);
					}
					updatePickedCount(listPickedCards.size());
				});
			}

			this.text = new Text(String.valueOf(id));
			text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 10));
			text.setFill(Color.WHITE);

			getChildren().addAll(containerImage, text);

			// Show the hidden text of the under categories if they exist
			GameConst.CardUnderCategory underCategory = card3D.getCardIndex().getUnderType().underCategory;
			// Under-category cards get a second label styled like the number.
			if(underCategory != GameConst.CardUnderCategory.NONE)
			{
				Text textUnderCategory = new Text(underCategory.label);
				textUnderCategory.setFont(text.getFont());
				textUnderCategory.setFill(text.getFill());
				getChildren().add(textUnderCategory);
			}
		}

		public void setId(int id)
		{
			text.setText(String.valueOf(id));
		}

		public void setIsValid(boolean isValid)
		{
			// `setIsValid` runs from `populate` and `updateList`, so picks are reconciled on every
			// recount.
			this.isValid = isValid;

			if(isValid)
			{
				if(picker != null)
				{
					// With a picker, its picked list is the source of truth and is copied into
					// this window without duplicates.
					if(picker.getPickedList().contains(card3D))
					{
						if(!listPickedCards.contains(card3D))
						{
							listPickedCards.add(card3D);
						}
						this.setBackground(UIConst.Style.BACKGROUND_MID);
						updatePickedCount(listPickedCards.size());
					}
				}
				else
				{
					// Without a picker, only the background is restored for cards already picked
					// here.
					if(listPickedCards.contains(card3D))
					{
						this.setBackground(UIConst.Style.BACKGROUND_MID);
					}
				}
				this.cardImage.setOpacity(1);
			}
			else
			{
				if(picker == null)
				{
					// Without a picker, a card that turns invalid loses its pick and the count is
					// recomputed. With a picker, its pick is kept.
					if(listPickedCards.remove(card3D))
					{
						updatePickedCount(listPickedCards.size());
					}
				}
				this.cardImage.setOpacity(0.75);
				this.setBackground(UIConst.Style.BACKGROUND_BLACK);
			}
		}

		public void addCostCheckBox(AbilityCostList costList)
		{
			// Expects the first entry of the cost list to be an `EnerCost`.
			EnerCost enerCost = (EnerCost)costList.getDataArray().getFirst();
			String costString = enerCost.getCostString().getValue();
			HBox containerIcons = new HBox();
			containerIcons.setSpacing(2);
			// One icon per character of the cost string, each mapped through its short color
			// label. A two-character cost shows two icons.
			for(char c : costString.toCharArray())
			{
				StackPane containerIcon = new StackPane();
				containerIcon.setBackground(UIConst.Style.BACKGROUND_RED_DEEP);
				ImageView icon = new ImageView(ImageCache.INSTANCE.getImageIcon(ImageCache.getColorIconPath(CardConst.CardColor.getColorByShortLabel(c))));
				containerIcon.getChildren().add(icon);
				containerIcons.getChildren().add(containerIcon);
			}
			// Built once, so the same object is added and later removed on unchecking.
			AddedCardsDuringSearchData data = new AddedCardsDuringSearchData(card3D.getCardIndex(), costList);
			checkBoxCostToAdd = new CheckBox();
			// This runs only after `populate` has created the shared row, test cost and list, even
			// though `populate` calls this method before `addAdditionalCostInfo` for the first
			// such card.
			checkBoxCostToAdd.setOnAction(e ->
			{
				this.isLocked = checkBoxCostToAdd.isSelected();
				if(isLocked)
				{
					// Checking adds this cost to the shared test cost, shows its icons in the row
					// and records the card. Unchecking reverses all three.
					valueReference = modTestCardToAddCostString.addValue(costString);
					containerAdditionalCostIcons.getChildren().add(containerIcons);
					dataCardsAddedDuringSearch.add(data);
				}
				else
				{
					modTestCardToAddCostString.removeValue(valueReference);
					containerAdditionalCostIcons.getChildren().remove(containerIcons);
					dataCardsAddedDuringSearch.remove(data);
				}
				// Recomputes the button state so the new total cost is checked with `canBePaid`.
				updatePickedCount(listPickedCards.size());
			});
			StackPane.setAlignment(checkBoxCostToAdd, Pos.BOTTOM_LEFT);
			containerImage.getChildren().add(checkBoxCostToAdd);
			// The border marks cards that can be added during the search for an extra cost.
			containerImage.setBorder(UIConst.Style.BORDER_SKYBLUE);
		}

		public Card3D getSourceCard3D()
		{
			return card3D;
		}

		public Card getCardReference()
		{
			return cardObject;
		}

		/*
		 * DISPOSE
		 */
		@Override
		public void dispose()
		{
			// Clears the image and every handler so the entry no longer holds the card or the
			// window.
			cardImage.setImage(null);
			cardImage.setOnMouseEntered(null);
			setOnMouseEntered(null);
			setOnMouseExited(null);
			setOnMouseClicked(null);
			card3D = null;
			cardObject = null;

			if(checkBoxCostToAdd != null)
			{
				checkBoxCostToAdd.setOnAction(null);
				valueReference = null;
			}
		}
	}
}

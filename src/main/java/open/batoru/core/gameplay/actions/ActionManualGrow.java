package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import open.batoru.Log;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.CardIndexSnapshot;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.pickers.EnerColorPicker;
import open.batoru.core.gameplay.rulechecks.DataTableRuleCheck;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.Cost;
import open.batoru.data.DataTable;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.CoinCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.game.FieldZoneEnerGroup;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneEner;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Card3DSubstitute;
import open.batoru.game._3d.EnerColor;
import open.batoru.game.animations.AnimationCardMoveInsertEnerSubstitute;
import open.batoru.game.animations.AnimationCardMoveRemoveEnerSubstitute;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowGrow;
import open.batoru.game.overlay.window.OverlayWindowWarnConfirmation;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * A game action that allows a player to grow an existing LRIG of the player.
 */
public class ActionManualGrow extends GameAction<CardIndex> {
	
	/** The card index of the current LRIG. */
	private final CardIndex cardIndexCurrentLRIG;
	
	/** The card index of the LRIG to grow into. */
	private final CardIndex cardIndexNextLRIG;
	
	/** True, if the current LRIG data should be sent as well in the user action. */
	private final boolean shouldSendCurrentLRIGData;
	
	/** The grow window of this action. */
	private OverlayWindowGrow window;
	
	/** The list of ener groups that can be picked to pay the cost. */
	private final List<FieldZoneEnerGroup> listEnerGroups = new ArrayList<>();
	
	/** The mapped list of cost strings and their respective {@link AbilityCost}. */
	private final Map<String, AbilityCost> costStrings = new HashMap<>();
	
	/** True, if the grow requires to pay a coin. */
	private boolean hasCoinCost;
	
	/** The currently selected cost string. */
	private String currentCostString;
	
	/** The list of Ener substitutes used for this action. Null if no substitutes were placed. */
	private List<Card3DSubstitute> listEnerSubstitutes;
	
	/**
	 * Constructs a new {@code ActionManualGrow} object.
	 * 
	 * @param cardIndexCurrentLRIG The card index of the current LRIG.
	 * @param cardIndexNextLRIG The card index of the LRIG to grow into.
	 */
	public ActionManualGrow(CardIndex cardIndexCurrentLRIG, CardIndex cardIndexNextLRIG) {
		this(cardIndexCurrentLRIG, cardIndexNextLRIG, false);
	}
	
	/**
	 * Constructs a new {@code ActionManualGrow} object.
	 * 
	 * @param cardIndexCurrentLRIG The card index of the current LRIG.
	 * @param cardIndexNextLRIG The card index of the LRIG to grow into.
	 * @param shouldSendCurrentLRIGData
	 *        True, if the current LRIG data should be sent as well in the data buffer of the user action.
	 */
	public ActionManualGrow(CardIndex cardIndexCurrentLRIG, CardIndex cardIndexNextLRIG,
			boolean shouldSendCurrentLRIGData) {
		this.cardIndexCurrentLRIG = cardIndexCurrentLRIG;
		this.cardIndexNextLRIG = cardIndexNextLRIG;
		this.shouldSendCurrentLRIGData = shouldSendCurrentLRIGData;
		// The source card index is the current LRIG, not the LRIG being grown into.
		setSourceCardIndex(cardIndexCurrentLRIG);
	}

	@Override
	protected void dispatch() {
		// Besides returning the cost strings, this fills costStrings and sets hasCoinCost, so it
		// has to run before hasCoinCost is read below. The table is never empty, because "" is
		// added when no cost was found.
		var dataCostStrings = getDataCostStrings();
		// Ener substitutes are only placed for a non-empty cost that is not paid with coins.
		if(!dataCostStrings.get().isEmpty() && !hasCoinCost) {
			DataTableRuleCheck<CardIndex> ruleCheckDataEnerSubstitute = (DataTableRuleCheck<CardIndex>)
					Game.getCurrentGame().getGameRules().getPlayerRuleChecks(Game.getCurrentGame().getPlayerRole())
					.getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.DATA_CARDS_ENER_SUBSTITUTE);
			var cardsEnerSubstitute = ruleCheckDataEnerSubstitute.check(Game.getCurrentGame().getPlayerRole(), this);
			if(!cardsEnerSubstitute.isEmpty()) {
				listEnerSubstitutes = new ArrayList<>();
				// The tracker expects one finished animation per substitute. dispatchGrow runs
				// only once every insert has finished, so the ener groups are built after the
				// substitutes are in the ener zone.
				var tracker = new AnimationTracker(cardsEnerSubstitute.size());
				tracker.setOnTrackerAllFinished(() -> dispatchGrow(dataCostStrings));
				var seqAni = new TrackableSequentialTransition(tracker);
				for(int i = 0; i < cardsEnerSubstitute.size(); i++) {
					Card3D card3D = cardsEnerSubstitute.get(i).getSourceCard3D();
					Card3DSubstitute card3DSubstitute = new Card3DSubstitute(card3D);
					listEnerSubstitutes.add(card3DSubstitute);
					var aniInsert = new AnimationCardMoveInsertEnerSubstitute(card3DSubstitute,
							UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getEnerZone());
					aniInsert.setAnimationTracker(tracker);
					seqAni.getAnimationList().add(aniInsert);
				}
				seqAni.play();
				// Returning here keeps dispatchGrow from running a second time, before the
				// animations end.
				return;
			}
		}
		dispatchGrow(dataCostStrings);
	}
	
	/**
	 * Dispatches this action by initializing the ener cost data and its respective window. 
	 * 
	 * @param dataCostStrings The data cost strings, stored in a {@link DataTable}.
	 */
	private void dispatchGrow(DataTable<String> dataCostStrings) {
		// Checked again because dispatchGrow is reached both directly and from the substitute
		// animation.
		if(!dataCostStrings.get().isEmpty() && !hasCoinCost) {
			resetEnerGroups(dataCostStrings.get());
		}
		window = new OverlayWindowGrow(LanguageParser.getString("UI_GAME_WINDOW_GROW_TITLE"),
				!dataCostStrings.get().isEmpty() ? LanguageParser.getString("UI_GAME_WINDOW_GROW_DESC") : null,
				listEnerGroups, dataCostStrings, cardIndexCurrentLRIG, cardIndexNextLRIG);
		window.setAlias("grow");
		// Without a target LRIG only the skip button is offered.
		if(cardIndexNextLRIG == null) {
			window.hideConfirmButton();
		} else {
			UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndexNextLRIG);
		}
		EnerColorPicker picker;
		if(!hasCoinCost) {
			picker = new EnerColorPicker(dataCostStrings.get(), listEnerGroups);
			// The pay cost callback is only needed when there is more than one cost alternative.
			// Switching cost undoes every selection and rebuilds the ener groups for the new
			// string.
			if(dataCostStrings.size() > 1) {
				window.setOnPayCostChanged(costString -> {
					picker.setCostString(costString);
					resetEnerGroups(costString);
					window.updateEnerGroups();
				});
			}
			picker.setOnPickHandled((enerColor, wasAdded) -> window.updatePickedCount(picker.getPickedCount(),
					enerColor, picker));
			Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);
		} else {
			// Pays with coins, so no need for a picker.
			picker = null;
			// The coin path never calls resetEnerGroups, so the first cost string is selected
			// here. Confirm stays disabled while that cost cannot be paid.
			currentCostString = getDataCostStrings().get(0);
			window.getConfirmButton().setDisable(!costStrings.get(currentCostString).canBePaid());
		}
		// The warning needs currentCostString, which stays null when the grow has no cost. Such a
		// skip is sent without asking.
		window.getSkipButton().setOnAction(event -> {
			// Asks for confirmation before skipping a grow that could be paid.
			if(Game.getCurrentGame().getFakeReceiver() == null && cardIndexNextLRIG != null &&
					cardIndexNextLRIG.getCardReference().getType() == CardConst.CardType.LRIG &&
					currentCostString != null && costStrings.get(currentCostString).canBePaid()) {
				var windowWarn = new OverlayWindowWarnConfirmation(LanguageParser.getString(
						"UI_GAME_WINDOW_GROW_DESC_WARN"));
				windowWarn.setAlias("warn");
				windowWarn.setOnConfirm(isConfirmed -> {
					OverlayWindow.close(windowWarn);
					if(isConfirmed) {
						sendAttempt("!1");
					} else {
						OverlayWindow.setVisible(window, true);
					}
				});
				OverlayWindow.setVisible(window, false);
				OverlayWindow.display(windowWarn);
			} else {
				sendAttempt("!1");
			}
		});
		window.getConfirmButton().setOnAction(event -> {
			var packetData = new StringBuilder();
			if(picker != null && picker.getPickedCount() > 0) {
				// Appends each picked ener card with its picked value.
				Set<EnerColor> pickedEnerColors = new HashSet<>(picker.getPickedList());
				for(EnerColor enerColor : pickedEnerColors) {
					packetData.append(enerColor.getSourceEnerGroup().getSourceCard3D().getCardIndex().getId())
							.append("|").append(enerColor.getPickedValue()).append("|");
				}
				if(!shouldSendCurrentLRIGData) {
					sendAttempt(packetData.substring(0, packetData.length() - "|".length()));
				} else {
					sendAttempt(packetData.append(cardIndexCurrentLRIG.getId()).toString());
				}
			} else if(picker == null && hasCoinCost) {
				sendAttempt(packetData.append(currentCostString).toString());
			} else {
				// No ener was picked.
				packetData.append("!2");
				if(shouldSendCurrentLRIGData) {
					packetData.append("|").append(cardIndexCurrentLRIG.getId());
				}
				sendAttempt(packetData.toString());
			}
		});
		// With a fake receiver the window is always shown. Otherwise, when no higher level
		// candidate exists, the skip handler runs without the window being displayed.
		if(Game.getCurrentGame().getFakeReceiver() != null ||
				existsHigherLevelGrowCandidate(cardIndexCurrentLRIG)) {
			OverlayWindow.display(window);
		} else {
			window.getSkipButton().fire();
		}
	}
	
	/**
	 * Sends the grow attempt and handles its response.
	 * 
	 * @param packetData The packet data containing values to pay the grow requirements.
	 * <ul>
	 * <li>{@code !1}: Skips the grow action.</li>
	 * <li>{@code !2}: No ener is selected.</li>
	 * <li>The picked ener data, or the coin cost string.</li>
	 * </ul>
	 */
	private void sendAttempt(String packetData) {
		// Locks further input while the attempt is pending. A picker exists whenever the cost is
		// not paid with coins, even for a grow without cost.
		window.setLocked(true);
		if(!hasCoinCost) {
			Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLocked(true);
		}
		try {
			GameSendActionAttempt attempt = new GameSendActionAttempt("PAY", this, packetData);
			Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt,
					RedirectedReceiver.RedirectValidator.ofGameAction(getOrderId()), pp -> {
				if(!packetData.equals("!1")) {
					var listPaidEnerData = new ArrayList<ActionEnerPay.PaidEnerData>();
					if(!hasCoinCost) {
						// Every group is detached from its card. Groups without a selection are
						// removed from the list, with i decremented so that the next group is not
						// skipped.
						for(int i = 0; i < listEnerGroups.size(); i++) {
							FieldZoneEnerGroup enerGroup = listEnerGroups.get(i);
							enerGroup.getSourceCard3D().getChildren().remove(enerGroup);
							if(enerGroup.getSelectedEnerColor() == null) {
								listEnerGroups.remove(i--);
							} else {
								// Each paid ener is recorded as a snapshot of its card index with
								// the selected color.
								listPaidEnerData.add(new ActionEnerPay.PaidEnerData(new CardIndexSnapshot(
										enerGroup.getSourceCard3D().getCardIndex()), enerGroup.getSelectedEnerColor()
										.getColor()));
							}
						}
					}
					var actionGrow = !hasCoinCost ? new ActionGrow(cardIndexNextLRIG, listPaidEnerData) :
						new ActionGrow(cardIndexNextLRIG, currentCostString);
					if(shouldSendCurrentLRIGData) {
						actionGrow.setCard3DCurrentLRIG(cardIndexCurrentLRIG.getSourceCard3D());
					}
					// This branch does not call setAsCompleted; the grow runs as a child action of
					// this one.
					actionGrow.dispatchAsChild(this);
				} else {
					// Removes any existing ener groups.
					if(!hasCoinCost) {
						for(FieldZoneEnerGroup enerGroup : listEnerGroups) {
							if(enerGroup.getSelectedEnerColor() != null) {
								enerGroup.toggleSelect(enerGroup.getSelectedEnerColor());
							}
							enerGroup.getSourceCard3D().getChildren().remove(enerGroup);
						}
						listEnerGroups.clear();
					}
					// Removes any animated ener substitutes placed earlier.
					if(listEnerSubstitutes != null && !listEnerSubstitutes.isEmpty()) {
						var tracker = new AnimationTracker(listEnerSubstitutes.size());
						// On a skip the action completes only after every substitute has been
						// moved back out, or at once when none were placed.
						tracker.setOnTrackerAllFinished(this::setAsCompleted);
						var seqAni = new TrackableSequentialTransition(tracker);
						for(Card3DSubstitute card3DSubstitute : listEnerSubstitutes) {
							var aniMove = new AnimationCardMoveRemoveEnerSubstitute(card3DSubstitute,
									UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField()
									.getEnerZone());
							aniMove.setAnimationTracker(tracker);
							seqAni.getAnimationList().add(aniMove);
						}
						seqAni.play();
					} else {
						setAsCompleted();
					}
				}
				// Runs for both branches, possibly while the removal animations are still playing.
				Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
				OverlayWindow.close(window);
			});
			attempt.send();
		} catch(UnknownHostException ex) {
			Log.printMessage(ex);
		}
	}
	
	/**
	 * Returns the data cost strings for this action.
	 * 
	 * @return The cost strings, stored in a {@code DataTable}.
	 */
	private DataTable<String> getDataCostStrings() {
		var dataCostStrings = new DataTable<String>();
		if(cardIndexNextLRIG != null) {
			// Only the first cost of each cost list counts, and empty lists are skipped. Cost
			// types other than ener and coin are ignored. An identical string overwrites the
			// earlier entry in costStrings.
			List<AbilityCostList> dataCostLists = cardIndexNextLRIG.getIndexedInstance().getCost();
			for(AbilityCostList costList : dataCostLists) {
				if(costList.getDataArray().isEmpty()) {
					continue;
				}
				AbilityCost cost = costList.getDataArray().get(0);
				if(cost instanceof EnerCost enerCost) {
					String enerValue = enerCost.getCostString().getValue();
					dataCostStrings.add(enerValue);
					costStrings.put(enerValue, cost);
				} else if(cost instanceof CoinCost coinCost) {
					String coinValue = Cost.coin(coinCost.getCostMinCount());
					dataCostStrings.add(coinValue);
					costStrings.put(coinValue, cost);
					// A single list starting with a coin cost switches the whole action to coin
					// payment.
					hasCoinCost = true;
				}
			}
		}
		if(dataCostStrings.isEmpty()) {
			// Keeps the table non-empty; an empty string means nothing has to be paid.
			dataCostStrings.add("");
		}
		return dataCostStrings;
	}
	
	/**
	 * Resets and updates the list of ener groups, according to {@code costString}.
	 * 
	 * @param costString The actual cost string.
	 */
	private void resetEnerGroups(String costString) {
		if(hasCoinCost) {
			// Does nothing as this action does not use ener groups.
			return;
		}
		if(!listEnerGroups.isEmpty()) {
			for(FieldZoneEnerGroup enerGroup : listEnerGroups) {
				if(enerGroup.getSelectedEnerColor() != null) {
					enerGroup.toggleSelect(enerGroup.getSelectedEnerColor());
				}
				enerGroup.getSourceCard3D().getChildren().remove(enerGroup);
			}
			listEnerGroups.clear();
		}
		currentCostString = costString;
		// Each character is read as a color short label.
		String costStringUnique = Cost.getUniqueCostString(costString);
		ZoneEner zoneEner = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getEnerZone();
		// Creates a FieldZoneEnerGroup from each ener card if it is of an acceptable color.
		for(Card3D card3D : zoneEner.getZoneCardList()) {
			CardIndex cardIndex = card3D.getCardIndex();
			FieldZoneEnerGroup enerGroup = new FieldZoneEnerGroup(card3D);
			for(int i = costStringUnique.length() - 1; i >= 0; i--) {
				CardConst.CardColor color = CardConst.CardColor.getColorByShortLabel(costStringUnique.charAt(i));
				// A color becomes selectable only when the card's CAN_PAY_COLOR rule check returns
				// OK for it.
				if(cardIndex.getIndexedInstance().getRCRegistry()
						.getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_PAY_COLOR)
						.check(cardIndex, this, color) == RuleCheck.RuleCheckState.OK) {
					enerGroup.addEnerColor(color);
				}
			}
			// Cards that cannot pay any of the colors get no group.
			if(!enerGroup.getEnerColorsList().isEmpty()) {
				// Inserting at index 0 keeps the list in reverse zone order and places the group
				// as the card's first child.
				listEnerGroups.add(0, enerGroup);
				card3D.getChildren().add(0, enerGroup);
			}
		}
	}
	
	/**
	 * Checks whether the current card index can grow into a higher level LRIG.
	 * <p>The grow is skipped without asking if there is no possible candidate.
	 * Below LV3 a candidate is assumed; at LV3 and LV4 the owner's LRIG deck must not be empty.
	 * 
	 * @param cardIndexCurrentLRIG The card index of the current LRIG.
	 * @return True, if a grow candidate exists.
	 */
	private boolean existsHigherLevelGrowCandidate(CardIndex cardIndexCurrentLRIG) {
		int level = cardIndexCurrentLRIG.getIndexedInstance().getLevel().getValue();
		if(level < 3) {
			return true;
		} else if(level == 5) {
			return false;
		}
		if(UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(cardIndexCurrentLRIG
				.getCurrentOwnerSafe()).getDeckZone(Deck.DeckType.LRIG).getTotalCards() == 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the next grow candidate for {@code cardIndexCurrentLRIG}.
	 * <p>This method searches the LRIG deck of the bottom player, and a valid candidate for growing must also
	 * fulfill the conditions of {@link ActionGrow#canGrowInto(CardIndex, CardIndex)}. If none is found, null is
	 * returned.
	 * 
	 * @param cardIndexCurrentLRIG The card index of the current LRIG.
	 * @return A valid grow target card to be placed over {@code cardIndexCurrentLRIG}, if there is any. Otherwise,
	 * returns null.
	 */
	public static CardIndex getNextGrowCandidateLRIG(CardIndex cardIndexCurrentLRIG) {
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
		// Only the bottom player's LRIG deck is searched, whoever owns the current LRIG. The first
		// matching card in zone order is returned.
		for(Card3D card3D : field.getDeckZone(Deck.DeckType.LRIG).getZoneCardList()) {
			CardIndex cardIndex = card3D.getCardIndex();
			if(cardIndex.getCardReference().getType() == CardConst.CardType.LRIG &&
					ActionGrow.canGrowInto(cardIndexCurrentLRIG, cardIndex)) {
				return cardIndex;
			}
		}
		return null;
	}
}

/*
 * Previews the cross indicators for a card whose first ability comes from a CROSS stock ability,
 * placed in a chosen SIGNI zone, and later undoes that preview. apply installs indicators on the
 * chosen zone. When a neighbouring zone's top card has one of the listed names, apply activates
 * that indicator and the neighbour's facing one, recording the chosen zone and the neighbour's
 * earlier state in two lazily created collections. clear reads those collections to uninstall the
 * chosen zones' indicators and restore the neighbours' states, so it only undoes what earlier
 * apply calls recorded.
 */
package open.batoru.game;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst.CardLocation;
import open.batoru.core.gameplay.GameConst.SIGNIZonePosition;
import open.batoru.data.ability.stock.StockAbilityCross;
import open.batoru.game.FieldZoneCrossIndicator.CrossPosition;
import open.batoru.game.FieldZoneCrossIndicator.CrossState;

/**
 * A class used to temporarily highlight field zones.
 * Shows the cross indicators a SIGNI with CROSS would have in the chosen zone.
 */
public class FieldZoneCrossIndicatorGuides {
	/**
	 * Zones that received guide indicators; stays null until apply installs the first one.
	 */
	private Set<ZoneSIGNI> tempGuideEmptyZones;
	/**
	 * Neighbour indicators switched to ACTIVE, each mapped to the state it had before, which clear
	 * restores.
	 */
	private Map<FieldZoneCrossIndicator, CrossState> tempPreviewChangedIndicators;

	public FieldZoneCrossIndicatorGuides() {
	}

	public void apply(CardIndex cardIndex, ZoneSIGNI justChosenZone) {
		// Only the first ability is checked: a card with no abilities, or whose first ability does
		// not come from a CROSS stock ability, gets no guides.
		if(cardIndex.getIndexedInstance().getAbilityList().isEmpty()
				|| !(cardIndex.getIndexedInstance().getAbilityList().getFirst().getSourceStockAbility() instanceof StockAbilityCross stockAbilityCross)) {
			return;
		}

		for(CrossPosition position : CrossPosition.values()) {
			// A LEFT indicator is paired with the zone to the left, so it is matched against the
			// getRightOf names; the other side uses getLeftOf. A null list means no indicator is
			// installed on that side.
			String[] crossNames = position == CrossPosition.LEFT ? (stockAbilityCross.getRightOf() != null ? stockAbilityCross.getRightOf().names() : null) : (stockAbilityCross.getLeftOf() != null ? stockAbilityCross.getLeftOf().names() : null);

			if(crossNames != null) {
				FieldZoneCrossIndicator crossIndicator = justChosenZone.installZoneCrossIndicator(position);

				if(this.tempGuideEmptyZones == null) {
					this.tempGuideEmptyZones = new HashSet<>();
				}

				this.tempGuideEmptyZones.add(justChosenZone);

				SIGNIZonePosition zonePosition = SIGNIZonePosition.getSIGNIPositionByCardLocation(justChosenZone.getZoneLocation());

				// When the chosen zone's SIGNI position equals the indicator's side (LEFT with
				// LEFT, RIGHT with RIGHT), no neighbour is looked up and the indicator is set to
				// DISABLED. Otherwise the neighbour on that side is fetched from the current
				// player role's field.
				if((position == CrossPosition.LEFT && zonePosition != SIGNIZonePosition.LEFT) || (position == CrossPosition.RIGHT && zonePosition != SIGNIZonePosition.RIGHT)) {
					ZoneSIGNI zoneSIGNIOther = (ZoneSIGNI) FieldData.getZoneByLocation(Game.getCurrentGame().getPlayerRole(),
							position == CrossPosition.LEFT ? CardLocation.getLeftSIGNILocation(justChosenZone.getZoneLocation())
									: CardLocation.getRightSIGNILocation(justChosenZone.getZoneLocation()));

					// Check other, check if matches one of the crosses
					if(zoneSIGNIOther != null && FieldZone.isOccupied(zoneSIGNIOther)) {
						for(String name : crossNames) {
							// The neighbour's top card is compared by original name. On a match
							// the indicator becomes ACTIVE; with no match, or an empty neighbour,
							// it keeps the state it was installed with.
							if(zoneSIGNIOther.getTopCard().getCardIndex().getCardReference().getOriginalName().equals(name)) {
								crossIndicator.setState(CrossState.ACTIVE);

								FieldZoneCrossIndicator crossIndicatorOther = zoneSIGNIOther.installZoneCrossIndicator(position == CrossPosition.LEFT ? CrossPosition.RIGHT : CrossPosition.LEFT);

								if(this.tempPreviewChangedIndicators == null) {
									this.tempPreviewChangedIndicators = new HashMap<>();
								}

								// Store original state for reverting
								this.tempPreviewChangedIndicators.put(crossIndicatorOther, crossIndicatorOther.getState());
								crossIndicatorOther.setState(CrossState.ACTIVE);

								// Stops at the first matching name, so the neighbour's previous
								// state is stored only once per call.
								break;
							}
						}
					}
				} else {
					crossIndicator.setState(CrossState.DISABLED);
				}
			}
		}
	}

	public void clear() {
		if(this.tempGuideEmptyZones != null) {
			this.tempGuideEmptyZones.forEach(ZoneSIGNI::uninstallAllZoneCrossIndicators);
		}

		if(this.tempPreviewChangedIndicators != null) {
			this.tempPreviewChangedIndicators.forEach(FieldZoneCrossIndicator::setState);
		}
	}
}

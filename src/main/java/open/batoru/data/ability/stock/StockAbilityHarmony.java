/*
 * When the source card enters, and unless it is already downed, its player may pick up to numPicks
 * of their own upped LRIG that match the given filter; the picked cards are downed. If none are
 * picked, the source card itself is downed. The displayed text is cut out of the card's own
 * description at init.
 */
package open.batoru.data.ability.stock;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.DataTable;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.AbilityEffectNoSource;

public final class StockAbilityHarmony extends StockAbility {
	private final int numPicks;
	private TargetFilter filter;

	public StockAbilityHarmony(int numPicks, TargetFilter filter) {
		this.numPicks = numPicks;
		// The filter passed in is narrowed to the player's own upped LRIG before it is stored. The
		// field is nulled in dispose.
		this.filter = filter.own().anyLRIG().upped();

		HarmonyAbility ability = new HarmonyAbility(this::onHarmonyEff);
		setAbility(ability);
		ability.setOnAbilityInit(() -> {
				String sourceDescription = ability.getSourceCardIndex().getCardReference().getDescription();
				// The text runs from the first "=H" up to, but not including, the next newline.
				// For example, "A=H B\nC" gives "=H B". With no newline the rest of the text is
				// used, and with no token the bare "=H" is used.
				int tokenHarmony = sourceDescription.indexOf("=H");

				if (tokenHarmony != -1) {
					String descriptionCut = sourceDescription.substring(tokenHarmony);
					int tokenEnd = descriptionCut.indexOf("\n");
					setAbilityDescription(tokenEnd != -1 ? descriptionCut.substring(0, tokenEnd) : descriptionCut);
				}
				else setAbilityDescription("=H");
		});
	}

	private void onHarmonyEff() {
		CardIndex cardIndex = getAbility().getSourceCardIndex();

		if (cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.DOWNED)) return;

		// A minimum of 0 lets the player choose nothing. That leaves data.get() null, which sends
		// control to the branch that downs the source card.
		DataTable<CardIndex> data = cardIndex.getIndexedInstance().playerTargetCard(0, numPicks, AbilityConst.ChoiceLogic.BOOLEAN, filter);

		// Without a chosen partner the source itself is downed
		if (data.get() != null)
			cardIndex.getIndexedInstance().down(data);
		else cardIndex.getIndexedInstance().down(cardIndex);
	}

	@Override
	public void dispose() {
		filter = null;

		super.dispose();
	}

	private static class HarmonyAbility extends Ability {
		public HarmonyAbility(AbilityEffectNoSource effect) {
			setEffect(effect);

			setActiveEvent(GameConst.GameEventId.ENTER);
		}
	}
}

/*
 * Holds the row of ener color markers shown for one card and tracks which one is selected. Markers
 * are added one at a time as children, and their size comes from the owning player's ener zone
 * spacing. toggleSelect keeps a single selection and plays a select or deselect animation on the
 * source card.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.Game;
import open.batoru.data.CardConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.EnerColor;
import open.batoru.game._3d.Group3D;
import open.batoru.game.animations.AnimationEnerColorSelect;
import open.batoru.ui.UI;

public class FieldZoneEnerGroup extends Group3D {
	private final List<EnerColor> listEnerColors = new ArrayList<>();
	private EnerColor selectedEnerColor;
	private final double enerColorSize;
	private final Card3D card3D;
	private AnimationEnerColorSelect aniSelect;

	public FieldZoneEnerGroup(Card3D card3D) {
		this.card3D = card3D;
		// Marker size is 83% of what calculateSpacing(1, 0) returns for the owner's ener zone.
		this.enerColorSize = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Card3D.getCurrentOwner(card3D)).getEnerZone().calculateSpacing(1, 0) * 0.83;

		this.setTransX(125 - this.enerColorSize / 2d);
		this.setTransY(-174.5);
	}

	public void addEnerColor(CardConst.CardColor color) {
		// The index passed is 1-based: the first color added gets 1, the second 2.
		EnerColor enerColor = new EnerColor(this, color, this.listEnerColors.size() + 1);
		this.listEnerColors.add(enerColor);
		this.getChildren().add(enerColor);
	}

	/**
	 * @param enerColor the selected EnerColor, or null to deselect all.
	 */
	public void toggleSelect(EnerColor enerColor) {
		// Passing the already selected marker clears the selection; any other argument, null
		// included, becomes the selection. The animation runs forward when the argument is now
		// selected. For example, selecting A plays forward and selecting A again plays backward.
		this.selectedEnerColor = enerColor != this.selectedEnerColor ? enerColor : null;

		this.playSelectionAnimation(this.card3D, enerColor, enerColor == this.selectedEnerColor);
	}

	private void playSelectionAnimation(Card3D card3D, EnerColor enerColor, boolean forward) {
		// No animation is played while the current game has a fake receiver.
		if(Game.getCurrentGame().getFakeReceiver() != null) {
			return;
		}

		// A still-running animation is stopped first so two never overlap.
		if(this.aniSelect != null) {
			this.aniSelect.stop();
		}

		this.aniSelect = new AnimationEnerColorSelect(card3D, enerColor, forward);
		this.aniSelect.play();
	}

	public EnerColor getSelectedEnerColor() {
		return this.selectedEnerColor;
	}

	public Card3D getSourceCard3D() {
		return this.card3D;
	}

	public List<EnerColor> getEnerColorsList() {
		return this.listEnerColors;
	}

	public double getEnerColorSize() {
		return this.enerColorSize;
	}
}

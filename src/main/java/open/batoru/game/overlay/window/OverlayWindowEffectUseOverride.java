/*
 * Builds an overlay window that lists abilities and reports the player's pick through the
 * inherited chosen-ability handler. Each ability gets a row showing its source card image and its
 * description. Clicking a row passes that row's list index to the handler, and the skip button
 * passes -1. Whichever comes first locks the window, which blocks further choices and hover
 * effects. Hovering a row previews its source card and highlights its field zone.
 */
package open.batoru.game.overlay.window;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import open.batoru.catalog.description.DescriptionDisplay;
import open.batoru.catalog.description.DescriptionParser;
import open.batoru.data.ability.Ability;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;
import open.batoru.ui.UtilDispose;

public class OverlayWindowEffectUseOverride extends OverlayWindowChoiceEffect {

	/**
	 * Creates a new UI component made for choosing which ability to use or skip. It
	 * also adds listed abilities with integrated descriptions.
	 * @param listAbilities List of abilities to display within the component
	 * @param allowSkip Indicates if the player can skip the use of overrides
	 */
	public OverlayWindowEffectUseOverride(
			List<Ability> listAbilities,
			boolean allowSkip) {
		super(
				LanguageParser.getString("UI_GAME_WINDOW_OVERRIDE_TITLE"),
				LanguageParser.getString("UI_GAME_WINDOW_OVERRIDE_DESC"));

		// The loop index becomes the row's id, so the handler gets the ability's position in
		// listAbilities: the third ability reports 2.
		for (int i = 0; i < listAbilities.size(); i++)
			addAbility(i, listAbilities.get(i));

		// With skipping disallowed, the confirm button is hidden, so picking a row is the only way
		// to answer.
		if (!allowSkip)
			hideConfirmButton();
		else {
			getConfirmButton().setText(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_SKIP"));
			getConfirmButton().setOnAction(event -> {
				if (!isLocked() && getOnAbilityChosenHandler() != null) {
					// -1 means skip and cannot clash with a row id, since row ids start at 0.
					getOnAbilityChosenHandler().handle(-1);
					setLocked(true);
				}
			});
		}
	}

	private void addAbility(
			int arrayId,
			Ability ability) {
		HBox container = new HBox();
		container.setAlignment(Pos.CENTER);
		container.setSpacing(10);

		DescriptionDisplay descriptionDisplay = new DescriptionDisplay(DescriptionDisplay.DisplayMode.UI);
		// Equal min and max sizes fix every description at 400x80, so the rows line up.
		descriptionDisplay.setMinSize(400, 80);
		descriptionDisplay.setMaxSize(400, 80);
		descriptionDisplay.display(
				DescriptionParser.getActionReplacementAbilityDescription(ability.getCachedAbilityDescription()));

		ImageView imageCard = createCardImage(ability.getSourceCardIndex());

		container.getChildren().addAll(imageCard, descriptionDisplay);

		// Add hover and click handlers
		container.setOnMouseEntered(event -> {
			if (isLocked())
				return;

			container.setBackground(UIConst.Style.BACKGROUND_HOVER);
			UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(ability.getSourceCardIndex());

			Zone zone = ability.getSourceCardIndex().getZoneByLocation();
			if (zone instanceof FieldZone fieldZone)
				fieldZone.installZoneHighlighter();
		});

		container.setOnMouseExited(event -> {
			// The highlight is removed before the lock check, so a highlight installed before the
			// choice is still cleared after locking.
			Zone zone = ability.getSourceCardIndex().getZoneByLocation();
			if (zone instanceof FieldZone fieldZone)
				fieldZone.uninstallZoneHighlighter();

			// Once locked, the background is left alone, so the chosen row keeps its hover
			// background.
			if (isLocked())
				return;

			container.setBackground(UIConst.Style.BACKGROUND_TRANSPARENT);
		});

		container.setOnMouseClicked(event -> {
			if (!isLocked() && getOnAbilityChosenHandler() != null) {
				getOnAbilityChosenHandler().handle(arrayId);
				setLocked(true);
			}
		});

		// Release handlers and image when the container is disposed
		UtilDispose.TEMP.setOnDisposed(container, () -> {
			container.setOnMouseEntered(null);
			container.setOnMouseExited(null);
			container.setOnMouseClicked(null);

			imageCard.setOnMouseEntered(null);
			imageCard.setImage(null);
		});

		// Add effect
		getContentNode().getChildren().add(container);
	}

	@Override
	public void dispose() {
		super.dispose();

		// The child dispose listener is attached only while the rows are cleared, so every row
		// removed here passes through it.
		UtilDispose.TEMP.attachChildDisposeListener(getContentNode());
		getContentNode().getChildren().clear();
		UtilDispose.TEMP.detachChildDisposeListener(getContentNode());
	}

}

package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Cursor;

import open.batoru.ImageCache;
import open.batoru.core.Disposable;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.events.EventAbilityGain;
import open.batoru.game._3d.Plane;
import open.batoru.game.overlay.log.events.LogEventAbility;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowAbilityInfo;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

/**
 * Represents an indicator showing that the card has abilities attached to it.
 * <p>
 * The indicator is also an interactive button; clicking on it opens an information window listing the attached abilities.
 * The indicator is visible only while at least one ability is attached.
 */
public class FieldZoneAttachedAbilitiesIndicator extends Plane implements Disposable
{
	/**
	 * The list of the abilities attached to the owner card. 
	 */
	private final List<Ability> listAbilities = new ArrayList<>();

	/**
	 * Instantiates a new indicator for displaying abilities attached to the card.
	 */
	public FieldZoneAttachedAbilitiesIndicator()
	{
		super(72, ImageCache.INSTANCE.getImage(ImageCache.getBorderIconTexturePath(TargetFilter.TargetHint.ACTIVATE)));
	
		setCursor(Cursor.HAND);
		// Picking on bounds lets clicks land on transparent parts of the icon texture as well.
		setPickOnBounds(true);
		setOnMouseClicked((event) ->
		{
			OverlayWindowAbilityInfo window = new OverlayWindowAbilityInfo(listAbilities);
			// The window alias is built from this indicator's string form.
			window.setAlias("view" + this);
			window.setIsInformationWindow();
			OverlayWindow.display(window);
			
			window.getConfirmButton().setOnAction((actionEvent) -> OverlayWindow.close(window));
		});

		// initially set the indicator to invisible
		setVisible(false);
	}
	
	/**
	 * Updates the indicator with given ability having been attached to the owner card, and logs the change.
	 * <p>
	 * If the same ability is already in the list, the operation is ignored.
	 *
	 * @param ability the ability being attached
	 */
	public void addAbility(Ability ability)
	{
		// A repeated ability, compared with equals, is dropped before anything is shown or logged.
		if (listAbilities.contains(ability))
			return;

		listAbilities.add(ability);
		
		// Visibility changes only on the 0-to-1 and 1-to-0 transitions of the list size.
		if (listAbilities.size() == 1) // if the size is 1, then this also means that the indicator was previously not visible 
			setVisible(true);
		
		// Log the change on the game panel:
		FX.run(() ->
		{
			LogEventAbility logEventAbilityGained = new LogEventAbility(new EventAbilityGain(ability.getSourceCardIndex(), ability, ability.getSourceAttachAbility()), true);
			UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(logEventAbilityGained);
		});
	}
	
	/**
	 * Updates the indicator with given ability having been removed from the owner card, and logs the change.
	 * <p>
	 * If the ability is not in the list, the operation is ignored.
	 * 
	 * @param ability the ability which is being removed
	 */
	public void removeAbility(Ability ability)
	{
		if (!listAbilities.remove(ability))
			return;

		if (listAbilities.isEmpty())
			setVisible(false);
		
		// Log the change on the game panel:
		FX.run(() ->
		{
			// Loss is logged with the same gain event type; the false flag distinguishes it from a
			// gain.
			LogEventAbility logEventAbilityLost = new LogEventAbility(new EventAbilityGain(ability.getSourceCardIndex(), ability, ability.getSourceAttachAbility()), false);
			UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(logEventAbilityLost);
		});
	}

	/**
	 * Cleans up the indicator: unsets its click listener and clears the list of attached abilities.
	 */
	@Override
	public void dispose()
	{
		setOnMouseClicked(null);
		// The list is cleared, but the visibility of the indicator is left as it was.
		listAbilities.clear();
	}
}

package open.batoru.game.overlay.window;

import java.util.List;

/**
 * Choice window where player selects one of many defined abilities to resolve immediately.
 */
public abstract class OverlayWindowChoiceEffect extends OverlayWindow {

	/**
	 * Null until setOnAbilityChosen is called.
	 */
	private OnAbilityChosenHandler handler;

	public OverlayWindowChoiceEffect(String title, String description) {
		super(title, description);
	}

	/**
	 * {@link OnAbilityChosenHandler} to be called when an ability is selected by the player locally or remotely.
	 *
	 * @param handler
	 * 		The handler defined.
	 */
	public void setOnAbilityChosen(OnAbilityChosenHandler handler) {
		this.handler = handler;
	}

	public OnAbilityChosenHandler getOnAbilityChosenHandler() {
		return handler;
	}

	@Override
	public void forceFakeChoice(List<String> choices) {
		// With no handler set the forced choice is dropped; otherwise the first string must parse
		// as the chosen ability's id.
		if (handler != null) {
			handler.handle(Integer.parseInt(choices.getFirst()));
		}
	}

	/**
	 * Functional interface to use to get output from the choice window once the player makes a selection.
	 */
	@FunctionalInterface
	public interface OnAbilityChosenHandler {

		/**
		 * Function to run when an ability has been chosen.
		 *
		 * @param choice
		 * 		ID of choice selected, represents the option selected by the player.
		 */
		void handle(int choice);
	}
}

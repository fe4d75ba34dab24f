package open.batoru.core.gameplay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javafx.application.Platform;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.ui.FX;

/**
 * The purpose of this class is to call specific handlers only when there are no busy objects left.
 */
public class IdleStateCoordinator implements Disposable {

	private final Set<Object> busyObjects = new HashSet<>();
	private final ArrayList<Runnable> handlers = new ArrayList<>();

	public void markAsBusy(Object object) {

		// onBusy is scheduled only on the change from no busy objects to one. When it runs, the
		// set is checked again because it may have emptied meanwhile.
		if (busyObjects.add(object) && busyObjects.size() == 1) {

			FX.run(() -> {
				if (!busyObjects.isEmpty()) {
					Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().onBusy();
				}
			});
		}
	}

	public void markAsIdle(Object object) {

		// Removing an object that is not in the set still runs the idle logic if the set is empty.
		busyObjects.remove(object);
		if (!busyObjects.isEmpty()) {
			return;
		}

		// Handlers run once, synchronously, when the last busy object leaves, and are then
		// dropped.
		for (final Runnable runnable : handlers) {
			runnable.run();
		}
		handlers.clear();

		// let the fake receiver process its idle state, then switch to OnIdle
		FX.run(() -> {
			if (Game.getCurrentGame().getFakeReceiver() != null) {
				// The fake receiver is given the order after the last processed one.
				Game.getCurrentGame().getFakeReceiver().processIdle(
						Game.getCurrentGame().getActionQueue().getLastProcessedOrder() + 1);
			}
			Platform.runLater(() -> {
				// check once again if we're still idle (new busy objects may have appeared meanwhile)
				if (busyObjects.isEmpty()) {
					// switch to the corresponding phase's OnIdle() method
					Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().internalOnIdle();
				}
			});
		});
	}

	public void setOnNextIdle(Runnable handler) {
		handlers.add(handler);
	}

	@Override
	public void dispose() {
		handlers.clear();
		busyObjects.clear();
	}
}

/*
 * Shows a mode-choice window for an ability's modal effect and reports the picked modes to the
 * server with a "PLCH" packet. The packet holds the picked-modes value as a string, followed by
 * the repeat tracker's exported data when a tracker exists. The whole player control stays locked
 * from the moment of confirming until the reply for this order id arrives. Then control is
 * unlocked and the picked modes become the action's result.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.ModalChoiceRepeatTracker;
import open.batoru.data.ability.ModalChoiceSupport;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowChoiceMode;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;

public class ActionManualChoiceMode extends GameAction<Integer>{
	private final int minPicks;
	private final int maxPicks;
	/**
	 * The second constructor leaves this at 0, and the first leaves sourceCostList null; both are
	 * handed to the window as they are.
	 */
	private int bitsDisabled;
	private final Ability sourceAbility;
	private final ModalChoiceRepeatTracker choiceRepeatTracker;
	private AbilityCostList sourceCostList;
	
	public ActionManualChoiceMode(int minPicks, int maxPicks, Ability sourceAbility, int bitsDisabled, ModalChoiceRepeatTracker choiceRepeatTracker) {
		this.minPicks = minPicks;
		this.maxPicks = maxPicks;
		this.bitsDisabled = bitsDisabled;
		this.sourceAbility = sourceAbility;
		this.choiceRepeatTracker = choiceRepeatTracker;
	}
	
	/**
	 * Takes the pick bounds, source ability and repeat tracker from the modal choice support.
	 */
	public ActionManualChoiceMode(ModalChoiceSupport modalChoiceSupport, AbilityCostList sourceCostList) {
		this.minPicks = modalChoiceSupport.getModalChoiceMinPicks();
		this.maxPicks = modalChoiceSupport.getModalChoiceMaxPicks();
		this.sourceAbility = modalChoiceSupport.getSourceAbility();
		this.choiceRepeatTracker = modalChoiceSupport.getModalChoiceRepeatTracker();
		this.sourceCostList = sourceCostList;
	}

	@Override
	protected void dispatch() {
		OverlayWindowChoiceMode window = new OverlayWindowChoiceMode(this.minPicks, this.maxPicks, sourceAbility, this.bitsDisabled, this.choiceRepeatTracker, this.sourceCostList);
		window.getConfirmButton().setOnAction(e -> {
			window.setLocked(true);
			// Locks the whole player control, not just a picker; only the reply callback unlocks
			// it again.
			Game.getCurrentGame().getPlayerControl().setLocked(true);
			String packetData = String.valueOf(window.getPickedModes());
			
			if (choiceRepeatTracker != null) {
				// The repeat data is appended straight after the modes value, with no separator.
				packetData += choiceRepeatTracker.exportChoiceRepeatsData();
			}
			
			try {
				GameSendActionAttempt attempt = new GameSendActionAttempt("PLCH", ActionManualChoiceMode.this, packetData);
				
				Player.getNetworkFrame().getGameReceiver().setPacketRedirect(
						attempt, 
						RedirectedReceiver.RedirectValidator.ofGameAction(getOrderId()), 
						(pp) -> {
							Game.getCurrentGame().getPlayerControl().setLocked(false);
							// The picked modes are read again on reply; the window was locked at
							// confirm, so they match what was sent.
							getDataTable().add(window.getPickedModes());
							OverlayWindow.close(window);
							setAsCompleted();
						}
				);
				attempt.send();
			} catch (UnknownHostException ex) { Log.printMessage(ex); }
		});
		
		OverlayWindow.display(window);
	}
}

/*
 * Reads a mode choice from the reply: argument 1 is the chosen mode id, and when the modal support
 * tracks repeats and the reply has at least four arguments, the rest are read as (mode id, repeat
 * count) pairs that increment the tracker.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.data.ability.ModalChoiceSupport;
import open.batoru.networking.PacketParser;

/**
 * Requests player to choose a mode.
 *
 */
public class ActionPlayerChoiceMode extends ActionPlayerChoiceInteger {
    private final ModalChoiceSupport modalChoiceSupport;

    public ActionPlayerChoiceMode(ModalChoiceSupport modalChoiceSupport) {
        this.modalChoiceSupport = modalChoiceSupport;
    }

    @Override
    protected void processReceivedData(PacketParser pp) {
        getDataTable().add(Integer.parseInt(pp.getDataArgument(1)));
        // mode choice repeats
        if (modalChoiceSupport.getModalChoiceRepeatTracker() != null
                && pp.getDataArgsNum() >= 4) { // followed by pairs of mode id and repeat count
            // Example: arguments [x, 2, 1, 3] record mode 2 as chosen and add three repeats to
            // mode 1.
            for (int i = 2; i < pp.getDataArgsNum(); i += 2) {
                final int modeId = Integer.parseInt(pp.getDataArgument(i));
                final int repeats = Integer.parseInt(pp.getDataArgument(i + 1));
                modalChoiceSupport.getModalChoiceRepeatTracker().incrementChoiceRepeats(modeId, repeats);
            }
        }
    }
}

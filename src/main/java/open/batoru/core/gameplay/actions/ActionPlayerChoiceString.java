package open.batoru.core.gameplay.actions;

import open.batoru.networking.PacketParser;

/**
 * Requests player to choose a string value. <br>
 * <p>To retrieve the value, use {@link #getFirstChosen}.</p>
 *
 */
public class ActionPlayerChoiceString extends ActionPlayerChoice<String> {
    /**
     * No filter: the choice is untargeted and completes as soon as it succeeds.
     */
    public ActionPlayerChoiceString() {
        super(null);
    }

    @Override
    protected void dispatchOnSuccess() {
        setAsCompleted();
    }

    @Override
    protected boolean isTargeted() {
        return false;
    }

    @Override
    protected void processReceivedData(PacketParser pp) {
        // Arguments from index 1 are stored unchanged and in order; with none, the table stays
        // empty.
        for (int i = 1; i < pp.getDataArgsNum(); i++) {
            getDataTable().add(pp.getDataArgument(i));
        }
    }
}

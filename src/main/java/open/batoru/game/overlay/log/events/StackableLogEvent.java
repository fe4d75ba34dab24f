/*
 * Base for log events whose identical repeats share a count, which starts at one.
 */
package open.batoru.game.overlay.log.events;

public abstract class StackableLogEvent extends LogEvent {
    private int stacks = 1;

    public void increaseStacks() {
        this.stacks++;
    }

    public int getStacks() {
        return stacks;
    }

    public abstract boolean equalsEvent(LogEvent event);
}

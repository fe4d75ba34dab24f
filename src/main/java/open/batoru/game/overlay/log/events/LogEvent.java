/*
 * Base for game-log events that build display entries on demand. Each event holds an enabled,
 * blocked or disabled state that is copied onto whichever LogEntry is attached. State may be set
 * before or after an entry is attached: setSourceEntry applies the stored state, and the state
 * setters pass it on to the entry if there is one.
 */
package open.batoru.game.overlay.log.events;

import open.batoru.core.Disposable;
import open.batoru.data.ability.Ability;
import open.batoru.game.overlay.log.LogEntry;

public abstract class LogEvent implements Disposable {
    public abstract LogEntry createNewLogEntry();

    private static final int STATE_ENABLED = 0;
    private static final int STATE_BLOCKED = 1;
    private static final int STATE_DISABLED = 2;

    /**
     * Starts at 0, so a new event is enabled until block or disable is called.
     */
    private int state;

    private LogEntry sourceEntry;
    private boolean isRuleCheck;

    private Ability disabledSourceAbilityRC;

    public void setIsRuleCheck(boolean set) { this.isRuleCheck = set; }
    public boolean isRuleCheck() { return this.isRuleCheck; }

    /**
     * The entry must not be null, because the stored state is applied to it at once; this is how
     * an earlier block or disable call reaches an entry attached later.
     */
    public final void setSourceEntry(LogEntry sourceEntry) {
        this.sourceEntry = sourceEntry;

        if (this.state == STATE_BLOCKED) {
            sourceEntry.block();
        } else if (this.state == STATE_DISABLED) {
            sourceEntry.disable(disabledSourceAbilityRC);
        } else {
            sourceEntry.enable();
        }
    }

    public final void block() {
        this.state = STATE_BLOCKED;
        if (this.sourceEntry != null) {
            this.sourceEntry.block();
        }
    }

    public final void disable() {
        disable(null);
    }

    /**
     * The ability is stored so that an entry attached later gets the same disable call; null is
     * kept as it is.
     */
    public final void disable(Ability sourceAbilityRC) {
        this.state = STATE_DISABLED;
        this.disabledSourceAbilityRC = sourceAbilityRC;
        if (this.sourceEntry != null) {
            this.sourceEntry.disable(sourceAbilityRC);
        }
    }

    public final void enable() {
        this.state = STATE_ENABLED;
        if (this.sourceEntry != null) {
            this.sourceEntry.enable();
        }
    }

    @Override
    public void dispose() {
        this.sourceEntry = null;
    }
}

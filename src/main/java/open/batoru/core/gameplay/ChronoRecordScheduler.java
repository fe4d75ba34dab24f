package open.batoru.core.gameplay;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.Disposable;
import open.batoru.core.Game;

/**
 * Handles chronological records for action processing and effect conditions.
 */
public class ChronoRecordScheduler implements Disposable {

    /**
     * Records stay in the order they were added, and tick and the erase methods visit them in that
     * order.
     */
    private final List<ChronoRecord> records = new ArrayList<>();

    public void tick(Game.GamePlayerRole roleTurnPlayer, GameConst.GamePhase currentPhase, boolean isPhaseEnd) {
        // This loops over a copy because expiry handlers run inside the loop and may add or
        // force-expire records, which would break iteration over the live list.
        List<ChronoRecord> cacheRecords = new ArrayList<>(records);
        List<ChronoRecord> cacheToBeRemoved = new ArrayList<>();
        for (ChronoRecord record : cacheRecords) {
            if (!record.tick(roleTurnPlayer, currentPhase, isPhaseEnd)) {
                cacheToBeRemoved.add(record);
            }
        }
        // All expired records leave the list before any is disposed. Dispose clears the duration
        // and handlers, which a later tick would need.
        records.removeAll(cacheToBeRemoved);
        for (ChronoRecord record : cacheToBeRemoved) {
            record.dispose();
        }
    }

    /**
     * @param record the chronological record to add (doesn't add null)
     */
    public void addChronoRecord(ChronoRecord record) {
        // Null is ignored and no handlers run.
        if (record == null) {
            return;
        }
        // The record is listed before its added handlers run, so a handler already sees it as
        // scheduled.
        records.add(record);
        for (Runnable handler : record.handlersOnAdded) {
            handler.run();
        }
    }

    private void removeChronoRecord(ChronoRecord record) {
        records.remove(record);
    }

    private boolean hasChronoRecord(ChronoRecord record) {
        return records.contains(record);
    }

    /**
     * Forcefully completes the effects of all chronological records active on the same card index.
     *
     * @param cardIndex a card index to erase chronological records for
     * @param isSafe true if protected records should be kept
     */
    public void eraseChronoRecords(CardIndex cardIndex, boolean isSafe) {
        List<ChronoRecord> cacheRecords = new ArrayList<>(records);
        List<ChronoRecord> cacheToBeRemoved = new ArrayList<>();
        for (ChronoRecord record : cacheRecords) {
            // Card indexes are compared by reference, so a null index matches every record built
            // without a source card. With isSafe false, protected records are erased too.
            if (record.sourceCardIndex == cardIndex && !(isSafe && record.isProtected)) {
                // This runs the expiry handlers while the record is still listed. forceExpire
                // skips records that are no longer in the current game's scheduler.
                record.forceExpire();
                cacheToBeRemoved.add(record);
            }
        }
        records.removeAll(cacheToBeRemoved);
        for (ChronoRecord record : cacheToBeRemoved) {
            record.dispose();
        }
    }

    /**
     * Forcefully completes the effects of all chronological records of the card index named the same as the provided alias.
     *
     * @param cardIndex a card index to check chronological records for
     * @param alias the name of the chronological records to erase
     */
    public void eraseChronoRecords(CardIndex cardIndex, String alias) {
        // A null alias erases nothing, not even records that have no alias.
        if (alias == null) {
            return;
        }
        List<ChronoRecord> cacheRecords = new ArrayList<>(records);
        List<ChronoRecord> cacheToBeRemoved = new ArrayList<>();
        for (ChronoRecord record : cacheRecords) {
            if (record.sourceCardIndex == cardIndex && alias.equals(record.alias)) {
                record.forceExpire();
                cacheToBeRemoved.add(record);
            }
        }
        records.removeAll(cacheToBeRemoved);
        for (ChronoRecord record : cacheToBeRemoved) {
            record.dispose();
        }
    }

    /**
     * Disables all chronological records owned by the player.
     */
    public void disableChronoRecords(Game.GamePlayerRole rolePlayer) {
        // This takes a snapshot because disable runs handlers that may change the list.
        List<ChronoRecord> recordsSnapshot = new ArrayList<>(records);
        for (ChronoRecord record : recordsSnapshot) {
            if (record.rolePlayerOwner == rolePlayer) {
                record.disable();
            }
        }
    }

    /**
     * Re-enables all of the player's chronological records that haven't expired.
     */
    public void enableChronoRecords(Game.GamePlayerRole rolePlayer) {
        List<ChronoRecord> recordsSnapshot = new ArrayList<>(records);
        for (ChronoRecord record : recordsSnapshot) {
            // Expired records stay disabled.
            if (record.rolePlayerOwner == rolePlayer && !record.isExpired) {
                record.enable();
            }
        }
    }

    @Override
    public void dispose() {
        for (ChronoRecord record : records) {
            record.dispose();
        }
        records.clear();
    }

    /**
     * A timed state of a certain type of action or a condition.
     */
    public static class ChronoRecord implements Disposable {

        private CardIndex sourceCardIndex;
        private ChronoDuration chronoDuration;
        private final List<Runnable> handlersOnAdded = new ArrayList<>();
        private final List<Runnable> handlersOnExpired = new ArrayList<>();
        private Runnable handlerOnDisabled; // replaces the expiry handlers on disable if set

        private boolean isProtected; // protected records are kept by a safe erase
        private String alias;

        private boolean isDisabled;
        private boolean isExpired;
        private Game.GamePlayerRole rolePlayerOwner;

        /**
         * sourceCardIndex may be null. Such records match only erase calls given a null card
         * index.
         */
        public ChronoRecord(CardIndex sourceCardIndex, ChronoDuration chronoDuration) {
            this.sourceCardIndex = sourceCardIndex;
            this.chronoDuration = chronoDuration;
        }

        public ChronoRecord(ChronoDuration chronoDuration) {
            this(null, chronoDuration);
        }

        public ChronoDuration getChronoDuration() {
            return chronoDuration;
        }

        public void setIsProtected(boolean set) {
            isProtected = set;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        /**
         * Sets the chronological record as associated to the player.
         */
        public void assignOwner(Game.GamePlayerRole rolePlayer) {
            rolePlayerOwner = rolePlayer;
        }

        /**
         * Adds a handler to be called when this record is added to the scheduler or enabled again.
         */
        public void setOnChronoRecordAdded(Runnable handler) {
            if (handler != null) {
                handlersOnAdded.add(handler);
            }
        }

        /**
         * Adds a handler to be called when this record expires.
         */
        public void setOnChronoRecordExpired(Runnable handler) {
            if (handler != null) {
                handlersOnExpired.add(handler);
            }
        }

        /**
         * Sets a handler that replaces the expiry handlers when this chronological record is disabled.
         */
        public void setOnChronoRecordDisabled(Runnable handler) {
            if (handler != null) {
                handlerOnDisabled = handler;
            }
        }

        /**
         * Updates the chronological record and runs the expired handlers if the record is expired.
         * @return false if the record is expired
         */
        private boolean tick(Game.GamePlayerRole roleTurnPlayer, GameConst.GamePhase currentPhase, boolean isPhaseEnd) {
            // permanent records never expire here
            if (chronoDuration != ChronoDuration.permanent() && chronoDuration.check(roleTurnPlayer, currentPhase, isPhaseEnd)) {
                if (!isDisabled || handlerOnDisabled != null) { // otherwise the expiry handlers already ran on disable
                    for (Runnable handler : handlersOnExpired) {
                        handler.run();
                    }
                }
                // This is set even when the handlers were skipped, so enableChronoRecords leaves
                // the record disabled.
                isExpired = true;
                return false;
            }
            return true;
        }

        /**
         * Makes the chronological record expire at once and removes it from the scheduler.
         */
        public void forceExpire() {
            // A record that is not in the current game's scheduler is left untouched, so this path
            // runs the expiry handlers at most once.
            if (!Game.getCurrentGame().getChronoScheduler().hasChronoRecord(this)) {
                return;
            }
            chronoDuration = ChronoDuration.nextPhase();
            // The result is ignored, and the record is removed from the scheduler whatever the
            // check returns.
            tick(null, null, false);
            Game.getCurrentGame().getChronoScheduler().removeChronoRecord(this);
        }

        /**
         * Disables the record, running the disabled handler if set, or else the expiry handlers.
         */
        public void disable() {
            // Records without an owner can't be disabled, and a second disable does nothing, so
            // the handlers run once per disable.
            if (!isDisabled && rolePlayerOwner != null) {
                isDisabled = true;
                if (handlerOnDisabled == null) {
                    for (Runnable handler : handlersOnExpired) {
                        handler.run();
                    }
                }
                else {
                    handlerOnDisabled.run();
                }
            }
        }

        /**
         * Enables the record again, running its added handlers.
         */
        public void enable() {
            if (isDisabled && rolePlayerOwner != null) {
                // The added handlers run while isDisabled() still returns true.
                for (Runnable handler : handlersOnAdded) {
                    handler.run();
                }
                isDisabled = false;
            }
        }

        public boolean isDisabled() {
            return isDisabled;
        }

        @Override
        public void dispose() {
            // Only call this after the record has left the scheduler, since tick would dereference
            // the null duration.
            sourceCardIndex = null;
            chronoDuration = null;
            handlersOnAdded.clear();
            handlersOnExpired.clear();
            handlerOnDisabled = null;
        }
    }

}

/*
 * Shared state for the pickers: a mutable picked list, fixed minimum and maximum counts, a lock
 * flag and a status. Subclasses edit the list returned by getPickedList directly, then call
 * updatePickerStatus to recompute the status.
 */
package open.batoru.core.gameplay.pickers;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.Disposable;
import open.batoru.networking.PacketParser;

public abstract class Picker<T> implements Disposable
{
    public enum PickerStatus
    {
        NO, FEW, MIN, MAX;
    }

    private final List<T> listPicks;
    private final int minPicks;
    private final int maxPicks;
    /**
     * Null until updatePickerStatus first runs.
     */
    private PickerStatus status;
    private boolean isLocked;

    public Picker(int minPicks, int maxPicks)
    {
        this.listPicks = new ArrayList<>();

        this.minPicks = minPicks;
        this.maxPicks = maxPicks;
    }

    public abstract void pick(Object pickedObject);

    /**
     * Example with minimum 2 and maximum 3: 0 picks gives NO, 1 gives FEW, 2 gives MIN, 3 gives
     * MAX. When the minimum equals the maximum, MIN is never reached.
     */
    public void updatePickerStatus()
    {
        if (listPicks.isEmpty())
        {
            status = PickerStatus.NO;
            return;
        }

        if (listPicks.size() < minPicks)
        {
            status = PickerStatus.FEW;
            return;
        }

        if (listPicks.size() < maxPicks)
        {
            status = PickerStatus.MIN;
            return;
        }
        status = PickerStatus.MAX;
    }

    public PickerStatus getStatus()
    {
        return status;
    }

    public int getMinPicks()
    {
        return minPicks;
    }

    public int getMaxPicks()
    {
        return maxPicks;
    }

    public int getPickedCount()
    {
        return listPicks.size();
    }

    public void setLocked(boolean set)
    {
        this.isLocked = set;
    }

    public boolean isLocked()
    {
        return isLocked;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<T> getPickedList()
    {
        return listPicks;
    }

    public abstract void forceFakePick(PacketParser pp);

    @Override
    public void dispose()
    {
        listPicks.clear();
    }
}

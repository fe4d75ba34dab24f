/*
 * A named, non-daemon thread bound to one callback action that parks itself with pause and is
 * released by resume through a semaphore that starts with zero permits.
 */
package open.batoru.core.gameplay.callback;

import java.util.concurrent.Semaphore;

import open.batoru.Log;

public abstract class CallbackThread extends Thread
{
    private final CallbackGameAction sourceAction;
    private final Semaphore semaphore = new Semaphore(0);
    
    
    
    public CallbackThread(CallbackGameAction sourceAction)
    {
        super("callback");
        this.setDaemon(false);
        this.sourceAction = sourceAction;
    }
    
    
    
    public final CallbackGameAction getSourceAction()
    {
        return sourceAction;
    }
    
    /**
     * Blocks until a permit exists; on interrupt it logs, restores the interrupt flag and returns
     * without a permit.
     */
    public final void pause(String hint)
    {
        Log.printMessage(">>>CB: wait ["+hint+"]");
        
        try
        {
            semaphore.acquire();
        } catch (InterruptedException ex)
        {
            Log.printMessage(true, "Warning: Interrupt attempt in Callback thread (" + this + ").");
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Releases only when no permit is pending, so several resumes before a pause bank at most one
     * permit and let only the next pause pass immediately.
     */
    public final void resume(String hint)
    {
        Log.printMessage(">>>CB: ok! ["+hint+"]");
        
        if (semaphore.availablePermits() == 0)
            semaphore.release();
    }
    
    
    
}

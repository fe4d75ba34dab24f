/*
 * An abstract Void game action, marked mid-effect on construction, that owns a CallbackThread and
 * can hold another callback action whose thread it later resumes.
 */
package open.batoru.core.gameplay.callback;

import open.batoru.core.gameplay.GameAction;

public abstract class CallbackGameAction extends GameAction<Void>
{
    private CallbackThread threadCallback;
    private CallbackGameAction oldActionCallback;
    
    
    public CallbackGameAction()
    {
        treatAsMidEffAction();
    }
    
    
    
    public void startCallbackThread(CallbackThread threadCallback)
    {
        this.threadCallback = threadCallback;
        threadCallback.start();
    }
    
    /**
     * Stores the given callback and clears this action's own callback action, so the stored thread
     * can be resumed later with the hint "old"; nothing happens if none was stored.
     */
    public void haltCurrentCallbackAction(CallbackGameAction callbackAction)
    {
        this.oldActionCallback = callbackAction;
        this.setCallbackAction(null);
    }
    
    public void resumeHaltedCallback()
    {
        if (this.oldActionCallback != null)
            this.oldActionCallback.getCallbackThread().resume("old");
    }
    
    public CallbackThread getCallbackThread()
    {
        return threadCallback;
    }
    
}

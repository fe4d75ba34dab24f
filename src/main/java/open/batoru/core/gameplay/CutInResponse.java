/*
 * Models one cut-in response to an ability. waitForResponse pauses the given callback thread under
 * the "cut-in" key, and endResponse resumes it under that same key. The card, type and bucket
 * getters all derive from the source ability, the bucket one via the current game's effect
 * processor.
 */
package open.batoru.core.gameplay;

import open.batoru.core.Game;
import open.batoru.core.gameplay.callback.EffectCallbackThread;
import open.batoru.data.CardConst;
import open.batoru.data.ability.Ability;

public class CutInResponse {

    private final Ability sourceAbility;
    private EffectCallbackThread callbackThread;
    private boolean hasBeenResponded;
    private boolean isWaitingForOpponentResponse;

    public CutInResponse(Ability sourceAbility) {
        this.sourceAbility = sourceAbility;
    }


    public void waitForResponse(EffectCallbackThread callbackThread) {
        // Only the first call stores a thread and pauses it; any later call returns at once.
        if (this.callbackThread != null) {
            return;
        }
        this.callbackThread = callbackThread;
        // The waiting flag is true only from just before the pause call until that call returns.
        isWaitingForOpponentResponse = true;
        callbackThread.pause("cut-in");
        isWaitingForOpponentResponse = false;
    }

    void endResponse() {
        // Does nothing if waitForResponse was never called.
        if (callbackThread != null) {
            callbackThread.resume("cut-in");
        }
    }

    public EffectBucket getSourceEffectBucket() {
        return Game.getCurrentGame().getGameRules().getEffectProcessor().getSourceBucket(sourceAbility);
    }

    public CardConst.CardType getCutInCardType() {
        return getSourceCardIndex().getCardReference().getType();
    }

    public CardIndex getSourceCardIndex() {
        return sourceAbility.getSourceCardIndex();
    }

    public Ability getSourceAbility() {
        return sourceAbility;
    }

    public boolean isWaitingForOpponentResponse() {
        return isWaitingForOpponentResponse;
    }

    public void setHasBeenResponded() {
        hasBeenResponded = true;
    }

    public boolean hasBeenResponded() {
        return hasBeenResponded;
    }

}

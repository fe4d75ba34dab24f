/*
 * Raises an activate-action event for a card's ability, asking for the card and ability id when
 * they are not known yet. Ids of 100 and above raise the event at once, even with no card, while
 * lower ids need a resolved card. When data has arrived and the card is still unresolved, the
 * action completes without raising anything.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.events.EventActivateAction;
import open.batoru.networking.PacketParser;

public class ActionEffectActivateAction extends GameAction<Void> {

    private CardIndex cardIndex;
    private int abilityIdAction;

    public ActionEffectActivateAction(CardIndex cardIndex, int abilityIdAction) {
        this.cardIndex = cardIndex;
        this.abilityIdAction = abilityIdAction;
    }

    /**
     * Builds the action from an already received packet instead of a card and id.
     */
    public ActionEffectActivateAction(PacketParser pp) {
        setReceivedPacketData(pp);
    }

    @Override
    protected void dispatch() {
        // Ability ids of 100 and above are processed even without a resolved card
        if ((abilityIdAction >= 100) || (cardIndex != null && cardIndex.getIndexedInstance() != null)) {
            // Processing does not wait for the abilities, and the action completes right away.
            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(new EventActivateAction(cardIndex, abilityIdAction));
            setAsCompleted();
        }
        else {
            if (!isDataReceived()) {
                requestData();
            }
            else {
                // After data has arrived, an unresolved card below id 100 completes the action
                // with no event.
                setAsCompleted();
            }
        }
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // Argument 1: card, argument 2 (optional): ability id
        CardIndex.getCardFromPacketData(pp.getDataArgument(1)).ifPresent(card3D -> cardIndex = card3D.getCardIndex());
        // Without a second argument the id keeps its earlier value, which is 0 for the packet
        // constructor.
        if (pp.getDataArgsNum() > 2) {
            abilityIdAction = Integer.parseInt(pp.getDataArgument(2));
        }
    }
}

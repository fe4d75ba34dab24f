/*
 * Plays an ARTS card: a card that is not the local player's own is shown in the preview first,
 * then the card is animated into its owner's Check Zone. After the animation, the card's ARTS
 * ability, if found, recalculates its dynamic cost, abilities triggered by using the ARTS are
 * processed, and only then does the action complete.
 */
package open.batoru.core.gameplay.actions;

import java.util.Optional;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.ARTSAbility;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.events.EventUseARTS;
import open.batoru.game.PlayerField;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.ui.UI;

/**
 * Puts an Ensign as your ARTS.
 *
 */
public class ActionPutOnFieldARTS extends GameAction<CardIndex> {
    private final CardIndex cardIndex;

    public ActionPutOnFieldARTS(CardIndex cardIndex) {
        this.cardIndex = cardIndex;
    }

    @Override
    protected void dispatch() {
        // The field comes from the instance's current owner, so the card must have an indexed
        // instance here.
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(cardIndex.getIndexedInstance().getCurrentOwner());

        if (!CardIndex.isOwnCard(cardIndex))
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);

        AnimationCardMove aniMove = new AnimationCardMove(cardIndex.getSourceCard3D(), field.getCheckZone());
        aniMove.setOnAnimationFinished(() -> {
            // update dynamic costs for ARTS ability of this card
            Optional<ARTSAbility> found = ARTSAbility.findARTSAbility(cardIndex);
            found.ifPresent(CheckZoneAbility::updateDynamicCost);

            // abilities triggered by using this ARTS
            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(new EventUseARTS(cardIndex, getSourceAbility()));

            setAsCompleted();
        });
        aniMove.play();
    }
}

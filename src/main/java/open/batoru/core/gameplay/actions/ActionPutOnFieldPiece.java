package open.batoru.core.gameplay.actions;

import java.util.Optional;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.PieceAbility;
import open.batoru.data.ability.events.EventUsePiece;
import open.batoru.game.PlayerField;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.ui.UI;

/**
 * The action to put a PIECE card on the play zone.
 */
public class ActionPutOnFieldPiece extends GameAction<CardIndex> {

    /**
     * The type of the card to put to the play zone.
     */
    private final CardIndex cardIndex;

    /**
     * Creates a new action to put a PIECE card on the play zone.
     *
     * @param cardIndex The type of the card to put to the play zone.
     */
    public ActionPutOnFieldPiece(CardIndex cardIndex) {
        this.cardIndex = cardIndex;
    }

    @Override
    protected void dispatch() {

        // The owner's field is looked up once and reused inside the animation callback.
        final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(cardIndex.getIndexedInstance().getCurrentOwner());

        //Play the "put on play zone" animation.
        if(!CardIndex.isOwnCard(cardIndex)) {
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
        }

        AnimationCardMove aniMove = new AnimationCardMove(cardIndex.getSourceCard3D(), field.getCheckZone());
        aniMove.setOnAnimationFinished(() -> {

            //Try to update the base PIECE ability dynamic cost as soon as the PIECE card is on the play zone.
            final Optional<PieceAbility> pieceAbility = PieceAbility.findPieceAbility(cardIndex);
            pieceAbility.ifPresent(CheckZoneAbility::updateDynamicCost);

            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(new EventUsePiece(cardIndex));
            // Unlike the KEY action, this completes only after the move animation ends.
            setAsCompleted();
        });
        aniMove.play();
    }
}

/*
 * Mirrors another card: it shares that card's index, overlays an extra texture on the face, and
 * routes hover events to the source's field zone and clicks to the source card.
 */
package open.batoru.game._3d;

import javafx.scene.input.MouseEvent;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.game.FieldZone;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.ui.UI;

public class Card3DSubstitute extends Card3D {

    private Card3D source;

    public Card3DSubstitute(Card3D source) {
        super(Deck.DeckType.MAIN);
        this.source = source;
        // Unlike swapCardIndex, this keeps the index's source card pointing at the source, so
        // disposing this substitute leaves that mapping intact.
        adoptCardIndex(source);
        getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.TANABATA));
        installSubstituteMouseEvents();
    }

    private void installSubstituteMouseEvents() {
        // Replaces the handlers set by the Card3D constructor, so the preview updates without the
        // face-visibility or image-set checks.
        setOnMouseEntered((MouseEvent e) -> {
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(getCardIndex());
            // forward the event to the source's zone to affect zone behavior
            var owner = source.getOwnerZone();
            if (owner instanceof FieldZone fieldZone) {
                fieldZone.getZoneMesh().fireEvent(e);
            }
        });
        setOnMouseExited((MouseEvent e) -> {
            // forward the event to the source's zone to affect zone behavior
            var owner = source.getOwnerZone();
            if (owner instanceof FieldZone fieldZone) {
                fieldZone.getZoneMesh().fireEvent(e);
            }
        });
        setOnMouseClicked((event) -> {
            Game.getCurrentGame().getPlayerControl().onCardClicked(source);
        });
    }

    public Card3D getSource() {
        return source;
    }

    @Override
    public void dispose() {
        super.dispose();
        source = null;
    }

}

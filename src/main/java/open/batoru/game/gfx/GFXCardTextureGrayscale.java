/*
 * Greys out the card's front by adding the shared DISABLED texture from UtilTextureLayer on attach
 * and removing it on detach.
 */
package open.batoru.game.gfx;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.game._3d.textures.UtilTextureLayer;

public class GFXCardTextureGrayscale extends GFX {

    private final CardIndex cardIndex;

    public GFXCardTextureGrayscale(CardIndex cardIndex) {
        this.cardIndex = cardIndex;
    }

    @Override
    protected void onAttached() {
        cardIndex.getSourceCard3D().getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(
                UtilTextureLayer.TextureType.DISABLED));
    }

    @Override
    protected void onDetached() {
        // Removal is by the type's alias rather than by layer instance.
        cardIndex.getSourceCard3D().getCardMeshFace().removeTextureLayer(
                UtilTextureLayer.TextureType.DISABLED.alias);
    }

}

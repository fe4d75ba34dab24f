/*
 * Overlays one texture layer on either the front or back mesh of a card's 3D model. Constructors
 * choose the source: a named GFX image file, a canvas's image view, or a predefined
 * UtilTextureLayer type. ofFace installs a function that picks the face. Both attach and detach
 * look up the mesh again at call time, so the face decision is made twice.
 */
package open.batoru.game.gfx;

import java.util.function.Function;

import open.batoru.ImageCache;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.CardConst;
import open.batoru.game._3d.CardMeshPlane;
import open.batoru.game._3d.textures.ImageTextureLayer;
import open.batoru.game._3d.textures.TextureLayer;
import open.batoru.game._3d.textures.UtilTextureLayer;

public class GFXCardTextureLayer extends GFX {

    private final CardIndex cardIndex;
    private final TextureLayer<?> layer;

    /**
     * By default the front face is requested.
     */
    private Function<CardIndex, CardConst.CardFace> handlerCardFace = cardIndex -> CardConst.CardFace.FRONT;

    /**
     * Creates simple texture overlay from a GFX texture.
     * @param cardIndex Target card index to modify.
     * @param textureName GFX texture name.
     */
    public GFXCardTextureLayer(CardIndex cardIndex, String textureName) {
        this(cardIndex, textureName, ImageTextureLayer.ImageLayerType.DIFFUSE);
    }

    public GFXCardTextureLayer(CardIndex cardIndex, String textureName, ImageTextureLayer.ImageLayerType imageLayerType) {
        this.cardIndex = cardIndex;
        layer = new ImageTextureLayer("GFX", ImageCache.INSTANCE.getImage(
                ImageCache.getGFXTexturePath("zones/overlay/card/" + textureName)), imageLayerType);
    }

    public GFXCardTextureLayer(CardIndex cardIndex, GFXTextureCardCanvas textureCanvas) {
        this.cardIndex = cardIndex;
        layer = new ImageTextureLayer("GFX", textureCanvas.imageView);
    }

    public GFXCardTextureLayer(CardIndex cardIndex, UtilTextureLayer.TextureType textureType) {
        this.cardIndex = cardIndex;
        layer = UtilTextureLayer.getTexture(textureType);
    }

    /**
     * Returns this, so it can be chained after the constructor. Set it before attaching, because
     * detach looks up the mesh again and a different answer would remove from a mesh the layer was
     * never added to.
     */
    public GFXCardTextureLayer ofFace(Function<CardIndex, CardConst.CardFace> handlerCardFace) {
        this.handlerCardFace = handlerCardFace;
        return this;
    }

    @Override
    protected void onAttached() {
        getMeshByFace(cardIndex).addTextureLayer(layer);
    }

    @Override
    protected void onDetached() {
        getMeshByFace(cardIndex).removeTextureLayer(layer);
    }

    private CardMeshPlane getMeshByFace(CardIndex cardIndex) {
        // The front mesh is used when the handler asks for FRONT. In a neutral-perspective game it
        // is also used unless the card is an opponent's card in the LOOKED location; otherwise the
        // back mesh is used. Example: handler BACK, neutral game, opponent's LOOKED card gives the
        // back mesh; the same card elsewhere gives the front. The current game is only read when
        // the handler does not return FRONT.
        return (handlerCardFace.apply(cardIndex) == CardConst.CardFace.FRONT ||
                (Game.getCurrentGame().isNeutralPerspectiveGame() &&
                        !(cardIndex.getLocation() == GameConst.CardLocation.LOOKED && !CardIndex.isOwnCard(cardIndex)))) ?
                cardIndex.getSourceCard3D().getCardMeshFace() : cardIndex.getSourceCard3D().getCardMeshBack();
    }

}

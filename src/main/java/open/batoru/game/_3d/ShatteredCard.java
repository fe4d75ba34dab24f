package open.batoru.game._3d;

import open.batoru.core.Deck;
import open.batoru.core.Disposable;
import open.batoru.ui.UtilDispose;

/**
 * A card split into 3D fragments, each built from pieces of the card's face, edge and back meshes.
 */
public class ShatteredCard extends Group3D implements Disposable
{
	public ShatteredCard(Card3D sourceCard)
	{
		Group3D fragment = new Group3D();
		
		// One iteration per face of the card plane. Each face gets a front piece, an edge piece
		// and a back piece.
		for(int faceId = 0; faceId < CardMeshPlane.getTotalFaces(true); faceId++)
		{
			final CardMeshEdge fragmentEdge = new CardMeshEdge(Card3D.isMainDeckCard(sourceCard) ? Deck.DeckType.MAIN : Deck.DeckType.LRIG, faceId);
			// The card's face texture is used only when its index has an instance. Otherwise the
			// back texture shows on both sides.
			final CardMeshPlane fragmentFace = new CardMeshPlane((sourceCard.getCardIndex().getIndexedInstance() != null ? sourceCard.getCardMeshFace() : sourceCard.getCardMeshBack()).getTexture(), faceId);
			// The back piece uses the Y-mirrored face, because it is turned 180 degrees around Y
			// and must line up behind the front piece.
			final CardMeshPlane fragmentBack = new CardMeshPlane(sourceCard.getCardMeshBack().getTexture(), CardMeshPlane.utilGetYSymmetricalFace(faceId));

			fragmentFace.setTransZ(-4);
			fragmentBack.setRotateY(180);
			
			fragment.getChildren().addAll(fragmentFace, fragmentEdge, fragmentBack);
			
			//	Faces in these ranges are kept in the same fragment as the faces that follow them:
			if
			(
				!(faceId < 2 || ((faceId >= 7) && (faceId < 9)) || ((faceId >= 10) && (faceId < 12)) ||
						((faceId >= 17) && (faceId < 19)) || ((faceId >= 20) && (faceId < 22)) ||
						((faceId >= 27) && (faceId < 29)) || ((faceId >= 30) && (faceId < 32)) || 
						((faceId >= 37) && (faceId < 39)))
			)
			{
				// A fragment closes after any face outside the ranges above. For example, faces 0,
				// 1 and 2 form one fragment, as do 7, 8 and 9.
				getChildren().add(fragment);
				fragment = new Group3D();
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 * <hr/>
	 * Disposes the fragments while removing them.
	 */
	@Override
	public void dispose()
	{
		// The listener disposes each fragment as clear() removes it. It is detached again
		// afterwards.
		UtilDispose.TEMP.attachChildDisposeListener(this);
		getChildren().clear();
		UtilDispose.TEMP.detachChildDisposeListener(this);
	}
}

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
		
		for(int sqrid = 0; sqrid < CardMeshPlane.getTotalFaces(true); sqrid++)
		{
			final CardMeshEdge fragmentEdge = new CardMeshEdge(Card3D.isMainDeckCard(sourceCard) ? Deck.DeckType.MAIN : Deck.DeckType.LRIG, sqrid);
			final CardMeshPlane fragmentFace = new CardMeshPlane((sourceCard.getCardIndex().getIndexedInstance() != null ? sourceCard.getCardMeshFace() : sourceCard.getCardMeshBack()).getTexture(), sqrid);
			final CardMeshPlane fragmentBack = new CardMeshPlane(sourceCard.getCardMeshBack().getTexture(), CardMeshPlane.utilGetYSymmetricalFace(sqrid));

			fragmentFace.setTransZ(-4);
			fragmentBack.setRotateY(180);
			
			fragment.getChildren().addAll(fragmentFace, fragmentEdge, fragmentBack);
			
			//	Faces in these ranges are kept in the same fragment as the faces that follow them:
			if
			(
				!(sqrid < 2 || ((sqrid >= 7) && (sqrid < 9)) || ((sqrid >= 10) && (sqrid < 12)) ||
						((sqrid >= 17) && (sqrid < 19)) || ((sqrid >= 20) && (sqrid < 22)) ||
						((sqrid >= 27) && (sqrid < 29)) || ((sqrid >= 30) && (sqrid < 32)) || 
						((sqrid >= 37) && (sqrid < 39)))
			)
			{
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
		UtilDispose.TEMP.attachChildDisposeListener(this);
		getChildren().clear();
		UtilDispose.TEMP.detachChildDisposeListener(this);
	}
}

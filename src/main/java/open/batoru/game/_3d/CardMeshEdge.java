package open.batoru.game._3d;

import javafx.scene.paint.Color;

import open.batoru.core.Deck;

public class CardMeshEdge extends TexturedMesh {

    /**
     * Builds the edge of a whole card from the outer points of {@code CardMeshPlane} and a copy of them 4 units
     * lower, joined by side faces.
     */
    public CardMeshEdge(Deck.DeckType deckType) {
        super(null);
        getMaterial().setDiffuseColor(deckType == Deck.DeckType.MAIN ? Color.DIMGREY : Color.SNOW);

        // Outer points 0–31 of the plane form the top ring, keeping indices 0–31 here.
        for (int i = 0; i < CardMeshPlane.getTotalPoints(false); i++) {
            getMesh().getPoints().addAll(CardMeshPlane.getPoint(i));
        }
        // The same ring copied 4 units lower becomes indices 32–63. getPoint returns a copy, so
        // lowering z leaves the plane's data untouched.
        for (int i = 0; i < CardMeshPlane.getTotalPoints(false); i++) {
            float[] point = CardMeshPlane.getPoint(i);
            point[2] -= 4;
            getMesh().getPoints().addAll(point);
        }
        getMesh().getTexCoords().setAll(new float[] {
                0, 0,
                0, 1,
                1, 0,
                1, 1
        });
        // add all perimeter edges first
        for (int i = 0; i < 31; i++) {
            // Each quad joins ring points i and i+1 with their lower copies i+32 and i+33, as two
            // triangles. The last quad wraps from 31 back to 0.
            getMesh().getFaces().addAll(new int[] {
                    i + 1, 1, i, 3, i + 32, 2,
                    i + 32, 2, i + 33, 0, i + 1, 1
            });
        }
        // last one
        getMesh().getFaces().addAll(new int[] {
                0, 1, 31, 3, 32, 2,
                63, 2, 32, 0, 31, 1
        });
    }

    /**
     * Builds the edge of a single fragment of a card, i.e. the sides of one triangular face of
     * {@code CardMeshPlane}.
     * @param deckType The deck type that will output the leftover fragment color
     * @param fragmentFaceId The fragment face index to get (zero-based)
     */
    public CardMeshEdge(Deck.DeckType deckType, int fragmentFaceId) {
        super(null);
        getMaterial().setDiffuseColor(deckType == Deck.DeckType.MAIN ? Color.DIMGREY : Color.SNOW);
        int[] face = CardMeshPlane.getFace(fragmentFaceId);
        for (int i = 0; i < 3; i++) { // input top points
            // Face entries interleave point and texcoord indices; even slots are the points.
            int p = face[i * 2];
            float[] point = CardMeshPlane.getPoint(p);
            getMesh().getPoints().addAll(point);
        }
        for (int i = 0; i < 3; i++) { // input bottom points
            int p = face[i * 2];
            float[] point = CardMeshPlane.getPoint(p);
            point[2] -= 4;
            getMesh().getPoints().addAll(point);
        }
        getMesh().getTexCoords().setAll(new float[] {
                0, 0,
                0, 1,
                1, 0,
                1, 1
        });
        // add all perimeter edges first
        for (int i = 0; i < 2; i++) {
            // Builds sides 0–1 and 1–2 from top points i and i+1 and their lower copies i+3 and
            // i+4. The closing side joins 2 back to 0.
            getMesh().getFaces().addAll(new int[] {
                    i, 3, i + 1, 1, i + 3, 2,
                    i + 4, 0, i + 3, 2, i + 1, 1
            });
        }
        // closing side
        getMesh().getFaces().addAll(new int[] {
                2, 3, 0, 1, 3, 2,
                3, 0, 5, 2, 2, 1
        });
    }

}

package open.batoru.game._3d;

import javafx.scene.image.Image;

public class CardMeshPlane extends LayeredTexturedMesh {

    /**
     * W and H are half extents: points span -125..125 by -174.5..174.5, so a card is 250 by 349
     * units. WQ and HQ are 62.5 and 87.25.
     */
    private static final float W = 125;
    private static final float H = 174.5f;
    private static final float WQ = W / 2;
    private static final float HQ = H / 2;
    /**
     * Points 0–31 run around the outline, including the rounded corners, and 32–40 form an inner
     * 3x3 grid. Edge meshes and the getTotal counts depend on the outline coming first.
     */
    private static final float[] POINTS = {
            -W, -164.5f, 0, // 0
            -123.75f, -168f, 0,
            -121.25f, -170.75f, 0,
            -118.5f, -173.25f, 0,
            -115f, -H, 0,
            -WQ, -H, 0,
            0, -H, 0,
            WQ, -H, 0,
            115f, -H, 0,
            118.5f, -173.25f, 0,
            121.25f, -170.75f, 0, // 10
            123.75f, -168f, 0,
            W, -164.5f, 0,
            W, -HQ, 0,
            W, 0, 0,
            W, HQ, 0,
            W, 164.5f, 0,
            123.75f, 168f, 0,
            121.25f, 170.75f, 0,
            118.5f, 173.25f, 0,
            115f, H, 0, // 20
            WQ, H, 0,
            0, H, 0,
            -WQ, H, 0,
            -115f, H, 0,
            -118.5f, 173.25f, 0,
            -121.25f, 170.75f, 0,
            -123.75f, 168f, 0,
            -W, 164.5f, 0,
            -W, HQ, 0,
            -W, 0, 0, // 30
            -W, -HQ, 0,
            -WQ, -HQ, 0, // 32, first inner point
            0, -HQ, 0,
            WQ, -HQ, 0,
            -WQ, 0, 0,
            0, 0, 0,
            WQ, 0, 0,
            -WQ, HQ, 0,
            0, HQ, 0,
            WQ, HQ, 0, // 40
    };
    /**
     * Entry i belongs to point i and maps x from -W..W and y from -H..H onto 0..1. For example, x
     * -115 gives 10/250 = .04, and y -164.5 gives 10/349 ≈ .029.
     */
    private static final float[] TEX_COORDS = {
            0, .029f,
            .005f, .019f,
            .015f, .011f,
            .026f, .004f,
            .04f, 0,
            .25f, 0,
            .5f, 0,
            .75f, 0,
            .96f, 0,
            .974f, .004f,
            .985f, .011f,
            .995f, .019f,
            1, .029f,
            1, .25f,
            1, .5f,
            1, .75f,
            1, .971f,
            .995f, .981f,
            .985f, .989f,
            .974f, .996f,
            .96f, 1,
            .75f, 1,
            .5f, 1,
            .25f, 1,
            .04f, 1,
            .026f, .996f,
            .015f, .989f,
            .005f, .981f,
            0, .971f,
            0, .75f,
            0, .5f,
            0, .25f,
            .25f, .25f,
            .5f, .25f,
            .75f, .25f,
            .25f, .5f,
            .5f, .5f,
            .75f, .5f,
            .25f, .75f,
            .5f, .75f,
            .75f, .75f
    };
    /**
     * Holds 48 triangles as point/texcoord pairs, with each texcoord index equal to its point
     * index. Faces 0–39 touch the outline and 40–47 use only inner points; getTotalFaces and
     * utilGetYSymmetricalFace rely on this order.
     */
    private static final int[] FACES = {
            3, 3, 2, 2, 32, 32, // 0
            4, 4, 3, 3, 32, 32,
            5, 5, 4, 4, 32, 32,
            6, 6, 5, 5, 32, 32, // 3
            6, 6, 32, 32, 33, 33, //4th row
            6, 6, 33, 33, 34, 34,
            7, 7, 6, 6, 34, 34,
            7, 7, 34, 34, 8, 8, // 7
            8, 8, 34, 34, 9, 9,
            9, 9, 34, 34, 10, 10,
            11, 11, 10, 10, 34, 34,
            12, 12, 11, 11, 34, 34, // 11
            13, 13, 12, 12, 34, 34,
            14, 14, 13, 13, 34, 34,
            34, 34, 37, 37, 14, 14, // 14
            14, 14, 37, 37, 40, 40,
            15, 15, 14, 14, 40, 40,
            40, 40, 16, 16, 15, 15,
            17, 17, 16, 16, 40, 40, // 18
            18, 18, 17, 17, 40, 40,
            19, 19, 18, 18, 40, 40,
            20, 20, 19, 19, 40, 40, // 21
            21, 21, 20, 20, 40, 40,
            21, 21, 40, 40, 22, 22,
            22, 22, 40, 40, 39, 39,
            22, 22, 39, 39, 38, 38, // 25
            22, 22, 38, 38, 23, 23,
            38, 38, 24, 24, 23, 23,
            25, 25, 24, 24, 38, 38,
            26, 26, 25, 25, 38, 38, // 29
            27, 27, 26, 26, 38, 38,
            28, 28, 27, 27, 38, 38,
            29, 29, 28, 28, 38, 38,
            30, 30, 29, 29, 38, 38, // 33
            38, 38, 35, 35, 30, 30,
            30, 30, 35, 35, 32, 32,
            32, 32, 31, 31, 30, 30,
            32, 32, 0, 0, 31, 31, // 37
            1, 1, 0, 0, 32, 32,
            2, 2, 1, 1, 32, 32,
            36, 36, 32, 32, 35, 35,
            36, 36, 33, 33, 32, 32, // 41
            34, 34, 33, 33, 36, 36,
            34, 34, 36, 36, 37, 37,
            37, 37, 36, 36, 40, 40, // 44
            40, 40, 36, 36, 39, 39,
            36, 36, 38, 38, 39, 39,
            36, 36, 35, 35, 38, 38,
    };

    public CardMeshPlane(Image cardImage) {
        super(cardImage);
        getMesh().getPoints().setAll(POINTS);
        getMesh().getTexCoords().setAll(TEX_COORDS);
        getMesh().getFaces().setAll(FACES);
    }

    /**
     * Creates one fragment of a card, a triangle of 3 vertices. Total fragments you could get from a card
     * is {@code getTotalFaces} of cards. The face id must be within that range.
     * @param cardImage The image to texture the fragment with
     * @param faceId The fragment id to get (zero-based)
     */
    public CardMeshPlane(Image cardImage, int faceId) {
        super(cardImage);
        // An out-of-range faceId gives null here and fails on the next line.
        int[] face = getFace(faceId);
        // The fragment gets its own 3 points and texcoords, renumbered 0–2.
        for (int i = 0; i < 3; i++) {
            int p = face[i * 2];
            int t = face[i * 2 + 1];
            float[] point = getPoint(p);
            float[] texCoord = getTexCoord(t);
            getMesh().getPoints().addAll(point);
            getMesh().getTexCoords().addAll(texCoord);
        }
        //p0, t0, p1, t1, p2, t2
        getMesh().getFaces().setAll(new int[] {
                0, 0, 1, 1, 2, 2
        });
    }

    public static int getTotalPoints(boolean includeInner) {
        // The 27 floats dropped are the 9 inner points: 123 floats give 41 points with them and 32
        // without.
        return (includeInner ? POINTS.length : POINTS.length - 27) / 3;
    }

    public static int getTotalTexCoords(boolean includeInner) {
        // The 18 floats dropped are the 9 inner texcoords, leaving 32 of 41.
        return (includeInner ? TEX_COORDS.length : TEX_COORDS.length - 18) / 2;
    }

    public static int getTotalFaces(boolean includeInner) {
        // The 48 ints dropped are the 8 inner-only faces, leaving 40 of 48.
        return (includeInner ? FACES.length : FACES.length - 48) / 6;
    }

    /**
     * Utility for finding a face symmetrical to a given face index along the Y-axis.
     * @param faceId The face index to mirror
     * @return int relevant symmetrical face index, return -1 if the input is invalid / less than 0 or
     * more than total faces
     */
    public static int utilGetYSymmetricalFace(int faceId) {
        if (faceId < 0 || faceId >= getTotalFaces(true)) {
            return -1;
        } else if (faceId < 40) {
            // This is (49 - faceId) mod 40. Face 0 (points 3, 2, 32) maps to face 9 (points 9, 34,
            // 10), and 10 maps to 39.
            return (9 - faceId + 40) % 40;
        } else if (faceId <= 43) {
            // Pairs 40 with 43 and 41 with 42.
            return 43 - faceId + 40;
        } else if (faceId <= 47) {
            // Pairs 44 with 47 and 45 with 46.
            return 47 - faceId + 44;
        } else {
            return -1;
        }
    }

    /**
     * Returns a point-vector of 3 floats (x,y,z) based on the given id.
     * @param id The point id to get. Index starts at zero
     * @return The float array that has x-[y-[z]]
     */
    public static float[] getPoint(int id) {
        // Scaled to a float offset before the range check, so a negative or too large id gives
        // null. Each call returns a new array that callers may change.
        id *= 3;
        if (id < 0 || id >= POINTS.length) {
            return null;
        }
        float[] point = new float[3];
        System.arraycopy(POINTS, id, point, 0, 3);
        return point;
    }

    /**
     * Returns a texture vector of 2 floats (x,y) between 0 and 1.
     * @param id The id to get. Index starts at zero
     * @return The float array with x-[y]
     */
    public static float[] getTexCoord(int id) {
        // Same scheme with 2 floats per entry.
        id *= 2;
        if (id < 0 || id >= TEX_COORDS.length) {
            return null;
        }
        float[] texCoord = new float[2];
        System.arraycopy(TEX_COORDS, id, texCoord, 0, 2);
        return texCoord;
    }

    /**
     * Returns a face of 6 integer indices based on the given id.<br>
     * The index goes: point0 index, point texCoord 0 index, point1 index, point texCoord 1 index,
     * point2 index, point texCoord2 index.<br>
     * It's up to the user to combine the indices and distinct points/texCoords to build the face.
     * @param id The id to get index for vertices to build a face. Index starts at zero
     * @return The int array in form of p0-t0-p1-t1-p2-t2
     */
    public static int[] getFace(int id) {
        // Same scheme with 6 ints per face.
        id *= 6;
        if (id < 0 || id >= FACES.length) {
            return null;
        }
        int[] face = new int[6];
        System.arraycopy(FACES, id, face, 0, 6);
        return face;
    }

}

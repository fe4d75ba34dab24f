package open.batoru.game;

import javafx.scene.paint.Color;

public final class FieldConst {

    private FieldConst() { }

    /**
     * Screen dimensions of a standard card.
     */
    public static final int FIELD_CARD_WIDTH = 250;
    /**
     * Card height to width is 349 to 250.
     */
    public static final int FIELD_CARD_HEIGHT = 349;

    public static final double FIELD_CARD_THICKNESS = 4.0;

    /**
     * Default camera field of view value.
     */
    public static final int FIELD_3D_CAMERA_FOV = 65;

    /**
     * Geometry nearer than 100 or farther than 4096 from the camera is clipped.
     */
    public static final int FIELD_3D_CAMERA_NEARCLIP = 100;
    public static final int FIELD_3D_CAMERA_FARCLIP = 4096;

    /**
     * Default camera distance.
     * Negative values mean the camera is further from the screen.
     */
    public static final int FIELD_3D_CAMERA_DISTANCE = -2100;

    public static final int FIELD_3D_CAMERA_YAWOFFSET = 30;

    public static final int FIELD_3D_CAMERA_XOFFSET = 750;
    public static final int FIELD_3D_CAMERA_YOFFSET = 1200;
    public static final int FIELD_3D_CAMERA_ZOFFSET = -10;

    /**
     * Far away Z position for the nodes in the field.
     * These nodes are then expected to move to near Z (0) when animated.
     */
    public static final int FIELD_3D_GFX_FAR_Z = 2000;

    /**
     * Field effects colors.
     */
    public static final Color FIELD_COLOR_DIMMED = Color.rgb(194, 194, 194);
    /**
     * Own side is tinted blue and the opponent's side red.
     */
    public static final Color FIELD_COLOR_OWN = Color.rgb(120, 180, 255);
    public static final Color FIELD_COLOR_OPPONENT = Color.rgb(255, 100, 100);
    public static final Color FIELD_COLOR_DARK = Color.rgb(80, 80, 80);

    /**
     * Default X offset used for rendering the cards list.
     */
    public static final int FIELD_XOFFSET = 400;

    /**
     * Default Y offset used for rendering the top player's field.
     */
    public static final int FIELD_TOP_PLAYER_YOFFSET = 700;

    /**
     * Default Y offset for where the bottom player cards begin rendered.
     */
    public static final int FIELD_BOTTOM_PLAYER_YOFFSET = 1200;

    /**
     * Spacing (horizontal) to prepare before placing a card into the field.
     */
    public static final int FIELD_ZONE_HSPACING = 90;

    public static final int FIELD_ZONE_VSPACING = 160;

    public static final int FIELD_ZONE_NUMBERS_WIDTH   = 45;
    public static final int FIELD_ZONE_NUMBERS_HEIGHT  = 64;
    public static final int FIELD_ZONE_NUMBERS_SPACING = 5;
    public static final int FIELD_ZONE_NUMBERS_YOFFSET = 185;

    public static final int FIELD_ZONE_ARROW_WIDTH  = 64;
    public static final int FIELD_ZONE_ARROW_HEIGHT = 34;
    public static final int FIELD_ZONE_ARROW_YOFFSET = -235;

    /**
     * Card zones.
     */
    public static final int FIELD_CARD_ZONE_WIDTH  = 349,
                            FIELD_CARD_ZONE_HEIGHT = FIELD_CARD_HEIGHT * 450 / 349;

    /**
     * Cards sit slightly up in SIGNI zones and slightly down in LRIG assist zones, relative to the
     * zone plane.
     */
    public static final int FIELD_SIGNI_ZONE_CARD_YOFFSET = -24;
    public static final int FIELD_LRIG_ASSIST_ZONE_CARD_YOFFSET = 14;

    public static final int FIELD_KEY_ZONE_WIDTH = 395,
                            FIELD_KEY_ZONE_HEIGHT = 450;

    public static final int FIELD_LIFECLOTH_ZONE_WIDTH = 1054,
                            FIELD_LIFECLOTH_ZONE_HEIGHT = 269;

    public static final int FIELD_ENER_ZONE_WIDTH = 369,
            FIELD_ENER_ZONE_HEIGHT = 973;

    /*
     * Card positions.
     * It's normal to move cards up or down just to create a more fancy visual effect.
     */

    public static final int FIELD_HAND_ZOFFSET = -160;

    /**
     * Max amount of dynamic LifeCloth cards that fit before they begin overlapping.
     */
    public static final int FIELD_ZONE_LIFECLOTH_MAX_FIT = 7;

    /**
     * Max amount of dynamic Ener cards that fit before they begin overlapping.
     */
    public static final int FIELD_ZONE_ENER_MAX_FIT = 9;

    /**
     * The hand fits the same count as the LifeCloth zone before overlapping.
     */
    public static final int FIELD_HAND_MAX_FIT = 7;

    /**
     * Position where the Lrig coin is placed in relation to its card plane.
     */
    public static final int FIELD_ZONE_LRIG_COIN_ZOFFSET = -64;

    /**
     * Origin offset of where the first Ener card begins being placed.
     * It remains constant; doesn't change if there are fewer/more Ener cards in a zone.
     */
    public static final int FIELD_ZONE_ENER_OFFSET_ORIGIN = -0x15E;

    /**
     * This is -340, ten units to the right of the Ener origin of -350.
     */
    public static final int FIELD_ZONE_LIFECLOTH_OFFSET_ORIGIN = -0x154;

    /**
     * Ener colour-cost icons are drawn at 83% of their base size.
     */
    public static final double FIELD_ZONE_ENER_COLORCOST_SIZE_RATIO = 0.83;

    public static final int FIELD_ZONE_BARRIER_INDICATOR_SIZE = 100;
}

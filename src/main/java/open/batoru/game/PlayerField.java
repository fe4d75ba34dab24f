/*
 * Builds one player's 3D playing field and keeps handles to every zone on it. The constructor
 * places each zone on a grid with a column unit of 439 and a row unit of 509. It adds their nodes
 * to this group and then either sets the group on the near side or turns it 180° about Z for the
 * far side. Bond avatars sit in a separate group that installExtraNodes places from the check
 * zone's scene position and adds to the game field. collapseLRIGAssistZones later hides the assist
 * zones, shifts neighbouring zones and records centerOffset. The highlighter and the coordinator
 * are created on demand; dispose releases every zone and nulls it, after which setZoneColor and
 * dispose return at once.
 */
package open.batoru.game;

import java.util.Arrays;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

import open.batoru.core.Deck;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.CardConst;
import open.batoru.game._3d.Group3D;
import open.batoru.ui.UI;
import open.batoru.ui.UtilDispose;

/**
 * A class to represent a player field.
 * 
 */
public class PlayerField extends Group3D implements Disposable {

    /**
     * Null until initZoneHighlighter is called; that method creates it only once and also adds it
     * as a child node of this group.
     */
    private FieldZoneHighlighter highlighter;
    /**
     * Null until initVisualStateCoordinator is called; it is created only once and, unlike the
     * highlighter, is not added to the scene graph.
     */
    private FieldVisualStateCoordinator coordinator;

    /**
     * Given by the constructor to both this group and the LRIG zone, so both refer to the same
     * background node.
     */
    private final FieldBackground background;
    /**
     * Stays 0 until collapseLRIGAssistZones runs; with the constructor layout it becomes 570.7
     * (LRIG at column 1.3) minus 439 (center SIGNI at column 1), which is 131.7.
     */
    private double centerOffset;

    /* Field Extra Nodes (not part of the Group3D) */

    private final Group3D bonds = new Group3D();

    /* Main Zones */

    private ZoneCheer cheerZone;
    /**
     * Indexed by SIGNIZonePosition.getId(); the constructor fills the three slots for LEFT, CENTER
     * and RIGHT, and dispose sets the array to null.
     */
    private ZoneSIGNI[] SIGNI = new ZoneSIGNI[3];
    private ZoneDeck deckMain;
    private ZoneDeck trash;

    /* LRIG Zones */

    private ZoneCheck checkZone;
    private ZoneLRIGAssist LRIGZoneAssistLeft;
    private ZoneLRIG LRIGZone;
    private ZoneLRIGAssist LRIGZoneAssistRight;
    private ZoneKeyLRIG zoneKeyLRIG;
    private ZoneKey zoneKey;
    private ZoneDeck deckLRIG;
    private ZoneDeck trashLRIG;

    /* Extra Zones */

    private ZoneEner enerZone;
    private ZoneLifeCloth lifeCloth;
    private ZoneReveal revealZone;
    private ZoneLook lookZone;

    /* Hand */

    private PlayerHand hand;

    /* Field Data */

    private final FieldData data = new FieldData();

    /**
     * The constructor.
     * 
     * @param shouldFlip Whether the field should be flipped.
     */
    public PlayerField(boolean shouldFlip) {
        // The flip setting goes through a static FieldZone method and is called before any zone
        // below is built.
        FieldZone.setShouldFlip(shouldFlip);
        /* Background */
        background = new FieldBackground(getColumn(1.1) - 15d, getRow(1));
        /* Main Zones */
        cheerZone = new ZoneCheer(0, 0);
        // The three SIGNI zones sit in columns 0, 1 and 2 (x = 0, 439, 878), raised 20 on y.
        SIGNI[GameConst.SIGNIZonePosition.LEFT.getId()] = new ZoneSIGNI(0, 20d, GameConst.CardLocation.SIGNI_LEFT);
        SIGNI[GameConst.SIGNIZonePosition.CENTER.getId()] = new ZoneSIGNI(getColumn(1), 20d, GameConst.CardLocation.SIGNI_CENTER);
        SIGNI[GameConst.SIGNIZonePosition.RIGHT.getId()] = new ZoneSIGNI(getColumn(2), 20d, GameConst.CardLocation.SIGNI_RIGHT);
        // Main deck and main trash share DeckType.MAIN and differ only in the boolean flag; they
        // sit in columns 3 and 4 (x = 1317 and 1756).
        deckMain = new ZoneDeck(Deck.DeckType.MAIN, false, getColumn(3), 0);
        trash = new ZoneDeck(Deck.DeckType.MAIN, true, getColumn(4), 0);
        revealZone = new ZoneReveal(getColumn(1), 0, -250);
        lookZone = new ZoneLook(getColumn(1), getRow(1), -250);
        /* Hand */
        hand = new PlayerHand(getColumn(1), getRow(shouldFlip ? 2.5 : 2));
        /* LRIG Zones */
        FieldZoneSpinner spinnerLRIGCoins = new FieldZoneSpinner(getColumn(1.3), getRow(1));
        // Placed left of column 0 at x = -153.65, on the second row (y = 509).
        checkZone = new ZoneCheck(getColumn(-0.35), getRow(1));
        LRIGZoneAssistLeft = new ZoneLRIGAssist(getColumn(0.5) + 6d, getRow(1), GameConst.CardLocation.LRIG_ASSIST_LEFT);
        // The LRIG zone receives the background and the coin spinner, and the spinner is built at
        // the same spot (570.7, 509), which lets collapseLRIGAssistZones move the spinner along
        // with the zone.
        LRIGZone = new ZoneLRIG(getColumn(1.3), getRow(1), background, spinnerLRIGCoins);
        LRIGZoneAssistRight = new ZoneLRIGAssist(getColumn(2.1) - 6d, getRow(1), GameConst.CardLocation.LRIG_ASSIST_RIGHT);
        deckLRIG = new ZoneDeck(Deck.DeckType.LRIG, false, getColumn(3), getRow(1));
        trashLRIG = new ZoneDeck(Deck.DeckType.LRIG, true, getColumn(4), getRow(1));
        // Ener sits left of the check zone at x = -548.75, y = 254.5 - 10 = 244.5.
        enerZone = new ZoneEner(getColumn(-1.25), getRow(0.5) - 10d);
        lifeCloth = new ZoneLifeCloth(getColumn(1), getRow(1.75));
        zoneKeyLRIG = new ZoneKeyLRIG(getColumn(1.8) + 20d, getRow(1));
        zoneKey = new ZoneKey(getColumn(2.7), getRow(1.75));
        // The plain key zone is shown here only for the ALLSTAR and KEY formats; in other formats
        // its visibility is left as ZoneKey sets it.
        CardConst.PlayFormat playFormat = Game.getCurrentGame().getRoom().getPlayFormat();
        if (playFormat == CardConst.PlayFormat.ALLSTAR || playFormat == CardConst.PlayFormat.KEY) {
            zoneKey.getNode().setVisible(true);
        }
        /* Add Zones */
        getChildren().addAll(background, spinnerLRIGCoins, SIGNI[GameConst.SIGNIZonePosition.LEFT.getId()].getNode(), SIGNI[GameConst.SIGNIZonePosition.CENTER.getId()].getNode(), SIGNI[GameConst.SIGNIZonePosition.RIGHT.getId()].getNode(),
                deckMain.getNode(), trash.getNode(), checkZone.getNode(), LRIGZoneAssistLeft.getNode(), LRIGZone.getNode(), LRIGZoneAssistRight.getNode(), deckLRIG.getNode(), trashLRIG.getNode(), enerZone.getNode(), lifeCloth.getNode(),
                zoneKeyLRIG.getNode(), zoneKey.getNode(), revealZone.getNode(), lookZone.getNode(), hand.getNode());
        /* Flip Field */
        if (shouldFlip) {
            // A flipped field is turned 180° about Z and shifted by 400 + 878 = 1278 on x, so the
            // turned layout lands opposite the unflipped one at x 400, y 1200.
            setRotateZ(180);
            setTransX(400 + getColumn(2));
            setTransY(700);
        } else {
            setTransX(400);
            setTransY(1200);
        }
    }

    /**
     * Hide the LRIG Assist zones and adjust the positions of the other zones.
     */
    public void collapseLRIGAssistZones() {
        // The left assist zone's visibility doubles as a "not yet collapsed" flag, so a second
        // call returns here without shifting anything twice.
        if (!LRIGZoneAssistLeft.getNode().isVisible()) {
            return;
        }
        boolean isFlipped = LRIGZone.isFlipped();
        LRIGZoneAssistLeft.getNode().setVisible(false);
        LRIGZoneAssistRight.getNode().setVisible(false);
        /* Expand zones toward center */
        centerOffset = LRIGZone.getNode().getTransX() - SIGNI[GameConst.SIGNIZonePosition.CENTER.getId()].getNode().getTransX();
        // Ener moves right by 0.2 columns (87.8) into the room the check zone gives up.
        enerZone.getNode().setTransX(enerZone.getNode().getTransX() + getColumn(0.2));
        checkZone.getNode().setTransX(SIGNI[GameConst.SIGNIZonePosition.LEFT.getId()].getNode().getTransX());
        // The LRIG zone takes the center SIGNI column, and its coin spinner is moved to the same x
        // so the two stay together.
        LRIGZone.getNode().setTransX(SIGNI[GameConst.SIGNIZonePosition.CENTER.getId()].getNode().getTransX());
        LRIGZone.getSpinnerCoins().setTransX(LRIGZone.getNode().getTransX());
        LRIGZone.getZoneAttachedAbilitiesIndicator().setTransX(LRIGZone.getZoneAttachedAbilitiesIndicator().getTransX() - centerOffset);
        CardConst.PlayFormat playFormat = Game.getCurrentGame().getRoom().getPlayFormat();
        // In DIVA the LRIG trash moves under the right SIGNI column; otherwise the key LRIG zone
        // appears, and in ALLSTAR and KEY it replaces the plain key zone.
        if (playFormat == CardConst.PlayFormat.DIVA) {
            trashLRIG.getNode().setTransX(SIGNI[GameConst.SIGNIZonePosition.RIGHT.getId()].getNode().getTransX());
        } else {
            // Showing this zone changes which instance getKeyZone returns.
            zoneKeyLRIG.getNode().setVisible(true);
            if (playFormat == CardConst.PlayFormat.ALLSTAR || playFormat == CardConst.PlayFormat.KEY) {
                zoneKey.getNode().setVisible(false);
            }
        }
        // The bond group shifts 36 to the left or right according to flip; barrier indicators move
        // 0.14 columns (61.46) only on an unflipped field.
        if (isFlipped) {
            bonds.setTransX(bonds.getTransX() - 36);
        } else {
            bonds.setTransX(bonds.getTransX() + 36);
            lifeCloth.getZoneBarrierIndicators().setTransX(lifeCloth.getZoneBarrierIndicators().getTransX() + getColumn(0.14));
        }
        /* Hide LRIG Assist panel */
        Game.getCurrentGame().getRoom().getPlayerData(Zone.getZoneOwner(LRIGZone)).getLRIGAssistLeftImageProperty().set("");
        // The owner of the LRIG zone has both assist image properties cleared, which empties the
        // assist panel images tied to this field.
        Game.getCurrentGame().getRoom().getPlayerData(Zone.getZoneOwner(LRIGZone)).getLRIGAssistRightImageProperty().set("");
    }

    /**
     * Add a Bond Avatar to the field.
     * 
     * @param imageSet A filename.
     */
    public void addBondAvatar(String imageSet) {
        // Each avatar stacks 90 units past the last one: with two bonds already present, an
        // unflipped field puts the new one at y = 2 × -1 × 90 = -180.
        FieldZoneBond fieldBond = new FieldZoneBond(imageSet);
        fieldBond.setTransY(bonds.getChildren().size() * (checkZone.isFlipped() ? 1 : -1) * 90);
        // On a flipped field new avatars are appended; otherwise they go first in the child list,
        // so child order follows y order in both cases.
        if (checkZone.isFlipped()) {
            bonds.getChildren().add(fieldBond);
        } else {
            bonds.getChildren().addFirst(fieldBond);
        }
    }

    /**
     * Add the extra field nodes into the field.
     */
    public void installExtraNodes() {
        // Uses scene coordinates, so the result depends on where the field already sits in the
        // scene. This method sets the bond group's x outright, while collapseLRIGAssistZones only
        // adds ±36 to it, so calling it after a collapse would discard that shift.
        Point2D scenePos = checkZone.getNode().localToScene(0, 0);
        if (checkZone.isFlipped()) {
            bonds.setTransX(scenePos.getX() + 90);
            bonds.setTransY(scenePos.getY() + 280);
        } else {
            bonds.setTransX(scenePos.getX() - 90);
            bonds.setTransY(scenePos.getY() - 300);
        }
        /* Add nodes into the SceneGraph */
        UI.getTabGame().getFieldScene().getGameField().getChildren().add(bonds);
        // Each SIGNI zone and the LRIG zone receive this field when their overlay pieces are
        // installed.
        SIGNI[GameConst.SIGNIZonePosition.LEFT.getId()].installZoneNumbers(this);
        SIGNI[GameConst.SIGNIZonePosition.CENTER.getId()].installZoneNumbers(this);
        SIGNI[GameConst.SIGNIZonePosition.RIGHT.getId()].installZoneNumbers(this);
        LRIGZone.installZoneAttachedAbilitiesIndicator(this);
    }

    /**
     * @param deckType Deck.DeckType
     * @return The Deck zone instance.
     */
    public ZoneDeck getDeckZone(Deck.DeckType deckType) {
        // Any type other than MAIN gets the LRIG deck; getTrashZone below follows the same rule.
        return deckType == Deck.DeckType.MAIN ? deckMain : deckLRIG;
    }

    /**
     * @param deckType Deck.DeckType
     * @return The Trash zone instance.
     */
    public ZoneDeck getTrashZone(Deck.DeckType deckType) {
        return deckType == Deck.DeckType.MAIN ? trash : trashLRIG;
    }

    /**
     * Get a SIGNI zone.
     * 
     * @param position SIGNIZonePosition
     * @return ZoneSIGNI
     */
    public ZoneSIGNI getSIGNIZone(GameConst.SIGNIZonePosition position) {
        return SIGNI[position.getId()];
    }

    /**
     * @return ZoneCheer
     */
    public ZoneCheer getCheerZone() {
        return cheerZone;
    }

    /**
     * @return ZoneLRIG
     */
    public ZoneLRIG getLRIGZone() {
        return LRIGZone;
    }

    /**
     * @return ZoneLRIGAssist
     */
    public ZoneLRIGAssist getLRIGAssistZoneLeft() {
        return LRIGZoneAssistLeft;
    }

    /**
     * @return ZoneLRIGAssist
     */
    public ZoneLRIGAssist getLRIGAssistZoneRight() {
        return LRIGZoneAssistRight;
    }

    /**
     * @return ZoneKey{LRIG}
     */
    public ZoneKey getKeyZone() {
        // Returns the key LRIG zone once it is visible, which happens in collapseLRIGAssistZones
        // for every format except DIVA; otherwise the plain key zone.
        return (zoneKeyLRIG.getNode().isVisible() ? zoneKeyLRIG : zoneKey);
    }

    /**
     * @return ZoneCheck
     */
    public ZoneCheck getCheckZone() {
        return checkZone;
    }

    /**
     * @return ZoneEner
     */
    public ZoneEner getEnerZone() {
        return enerZone;
    }

    /**
     * @return ZoneLifeCloth
     */
    public ZoneLifeCloth getLifeClothZone() {
        return lifeCloth;
    }

    /**
     * @return ZoneReveal
     */
    public ZoneReveal getRevealZone() {
        return revealZone;
    }

    /**
     * @return ZoneLook
     */
    public ZoneLook getLookZone() {
        return lookZone;
    }

    /**
     * @return PlayerHand
     */
    public PlayerHand getHand() {
        return hand;
    }

    /**
     * Set the default color of each zone, affecting empty zone regions.
     * 
     * @param color Color
     */
    public void setZoneColor(Color color) {
        // deckMain is null only after dispose, so a disposed field ignores color changes.
        if (deckMain == null) {
            return;
        }
        deckMain.setDefaultColor(color);
        deckLRIG.setDefaultColor(color);
        trash.setDefaultColor(color);
        trashLRIG.setDefaultColor(color);
        SIGNI[GameConst.SIGNIZonePosition.LEFT.getId()].setDefaultColor(color);
        SIGNI[GameConst.SIGNIZonePosition.CENTER.getId()].setDefaultColor(color);
        SIGNI[GameConst.SIGNIZonePosition.RIGHT.getId()].setDefaultColor(color);
        cheerZone.setDefaultColor(color);
        LRIGZone.setDefaultColor(color);
        LRIGZoneAssistLeft.setDefaultColor(color);
        LRIGZoneAssistRight.setDefaultColor(color);
        zoneKeyLRIG.setDefaultColor(color);
        zoneKey.setDefaultColor(color);
        checkZone.setDefaultColor(color);
        enerZone.setDefaultColor(color);
        lifeCloth.setDefaultColor(color);
    }

    /**
     * Intialize the zone highlighter object.
     */
    public void initZoneHighlighter() {
        // Repeated calls keep the first highlighter and avoid adding a second child node.
        if (highlighter != null) {
            return;
        }
        highlighter = new FieldZoneHighlighter(this);
        getChildren().add(highlighter);
    }

    /**
     * @return FieldZoneHighlighter
     */
    public FieldZoneHighlighter getZoneHighlighter() {
        return highlighter;
    }

    /**
     * Initialize the field visual state coordinator object.
     */
    public void initVisualStateCoordinator() {
        if (coordinator != null) {
            return;
        }
        coordinator = new FieldVisualStateCoordinator(this);
    }

    /**
     * @return FieldVisualStateCoordinator
     */
    public FieldVisualStateCoordinator getVisualStateCoordinator() {
        return coordinator;
    }

    /**
     * @return The field background image of this field.
     */
    public FieldBackground getFieldBackground() {
        return background;
    }

    /**
     * @return FieldData
     */
    public FieldData getData() {
        return data;
    }

    /**
     * @param index A zone configuration index.
     * @return A row position.
     */
    private double getRow(double index) {
        // Row unit of 509; fractional indexes give in-between rows, such as 1.75 → 890.75.
        return index * 509;
    }

    /**
     * @param index A zone configuration index.
     * @return A column position.
     */
    private double getColumn(double index) {
        // Column unit of 439; for example 2.7 → 1185.3, which is the plain key zone's x.
        return index * 439;
    }

    /**
     * @return Get the offset of zones for the center SIGNI zone.
     */
    public double getCenterOffset() {
        return centerOffset;
    }

    /**
     * @return The total of the SIGNI{occupied} limit consumption as a number.
     */
    public int getSIGNILimitSum() {
        // Adds the top card's SIGNI limit consumption in each occupied SIGNI zone, cast to int per
        // zone; empty zones add nothing, so an empty field gives 0.
        return Arrays.stream(SIGNI).filter(FieldZone::isOccupied).mapToInt(zoneSIGNI -> (int) zoneSIGNI.getTopCard().getCardIndex().getSIGNILimitConsumption()).sum();
    }

    /**
     * @param calculateCheerZone Condition to count a SIGNI on the Cheer Zone.
     * @return The number of SIGNI occupying the SIGNI zones of this field.
     */
    public int getSIGNICount(boolean calculateCheerZone) {
        // With two SIGNI zones occupied and an occupied cheer zone, the result is 3 when
        // calculateCheerZone is true and 2 when it is false.
        return (int) Arrays.stream(SIGNI).filter(FieldZone::isOccupied).count() + ((calculateCheerZone && FieldZone.isOccupied(cheerZone)) ? 1 : 0);
    }

    /**
     * Clear the zones and disposable instance variables.
     */
    @Override
    public void dispose() {
        // deckMain is set to null further down, so any later call to dispose returns here.
        if (deckMain == null) {
            return;
        }
        deckMain.dispose();
        deckLRIG.dispose();
        trash.dispose();
        trashLRIG.dispose();
        SIGNI[GameConst.SIGNIZonePosition.LEFT.getId()].dispose();
        SIGNI[GameConst.SIGNIZonePosition.CENTER.getId()].dispose();
        SIGNI[GameConst.SIGNIZonePosition.RIGHT.getId()].dispose();
        cheerZone.dispose();
        LRIGZone.dispose();
        LRIGZoneAssistLeft.dispose();
        LRIGZoneAssistRight.dispose();
        zoneKeyLRIG.dispose();
        zoneKey.dispose();
        checkZone.dispose();
        enerZone.dispose();
        lifeCloth.dispose();
        revealZone.dispose();
        lookZone.dispose();
        hand.dispose();
        deckMain = null;
        deckLRIG = null;
        trash = null;
        trashLRIG = null;
        // The slots are cleared before the array itself is dropped, so getSIGNIZone is unusable
        // after dispose.
        Arrays.fill(SIGNI, null);
        SIGNI = null;
        cheerZone = null;
        LRIGZone = null;
        LRIGZoneAssistLeft = null;
        LRIGZoneAssistRight = null;
        zoneKeyLRIG = null;
        zoneKey = null;
        checkZone = null;
        enerZone = null;
        lifeCloth = null;
        revealZone = null;
        lookZone = null;
        hand = null;
        // Registered before the bond children are cleared on the next line.
        UtilDispose.TEMP.attachChildDisposeListener(bonds);
        /* Remove nodes */
        bonds.getChildren().clear();
        // Removes the background, spinner, zone nodes and highlighter from this group; the bond
        // group itself stays on the game field.
        getChildren().clear();
        highlighter = null;
        coordinator = null;
    }

}

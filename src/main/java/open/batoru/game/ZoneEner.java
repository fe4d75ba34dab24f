/*
 * Ener zone: cards are laid out along Y and turned -90 degrees about Z. Spacing is 87 units for up
 * to 8 cards and shrinks to fit 696 units beyond that. A counter fixed to the zone node shows the
 * total. On each add, the preview shows the top card. prepareRearrangeAnimation records how far
 * each card must slide and installs a handler that moves them.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;
import open.batoru.ui.UI;

public class ZoneEner extends FieldZone {

    private static final Vector3D CARD_ROTATION = new Vector3D(0, 0, -90);
    private static final Vector3D CARD_SKEWED_ROTATION = new Vector3D(0, 2, -90);

    private static final double OFFSET_FIRST = -106.5;
    private static final double DEFAULT_SPACE = 87.0;
    private static final double FIT_SIZE = 8 * 87; // 696
    private static final double OFFSET_PADDING = -1;

    private final FieldZoneNumbers zoneNumbers = new FieldZoneNumbers(FieldZoneNumbers.NumberTexture.GRADIENT);

    public ZoneEner(double x, double y) {
        super(x, y, 369, 973, ZoneType.ENER);

        zoneNumbers.setScale(0.6d);
        zoneNumbers.setTransZ(-4);
        zoneNumbers.setTransX(219.5);
        zoneNumbers.setTransY(-447.5);
        if (getShouldFlip()) {
            zoneNumbers.setRotateZ(180);
        }

        getNode().getChildren().add(zoneNumbers);
        zoneNumbers.setValue(0);
    }

    public double calculateSpacing(int i, int offset) {
        // Index 0 returns the first-card offset instead of a gap. The count plus offset is treated
        // as at least 8, so 12 cards give 696 / 12 = 58.
        return i == 0 ? OFFSET_FIRST
                : FIT_SIZE / (getTotalCards() + offset < 9 ? 8 : getTotalCards() + offset);
    }

    private double calculateCardOffset(int i) {
        // With 3 cards, index 2 sits at -350 + 2 * 87 = -176.
        return -350.0 + i * calculateSpacing(i, 0);
    }

    private double calculateCardOffsetY(int i, int offset) {
        // This is the target transY used by the animation. With 3 cards, index 2 gives -106.5 +
        // 174 + 1 = 68.5.
        return OFFSET_FIRST + i * calculateSpacing(i, offset) - OFFSET_PADDING;
    }

    @Override
    protected Vector3D getCardOriginOffset(int i) {
        // Only the first card lies at depth 0; each later card is raised 4 units and, per
        // getCardRotation, skewed 2 degrees.
        return new Vector3D(0, calculateCardOffset(i), i > 0 ? -4 : 0);
    }

    @Override
    protected Vector3D getCardRotation(int i) {
        return i > 0 ? CARD_SKEWED_ROTATION : CARD_ROTATION;
    }

    @Override
    public void updateZone(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType) {
        if (rearrangeType == OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED)
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(getTopCard().getCardIndex());

        zoneNumbers.setValue(getTotalCards());
        super.updateZone(rearrangeType);
    }

    @Override
    public void prepareRearrangeAnimation(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType,
            ZonePosition addPosition) {

        // An empty zone returns before setting a handler, so the previous interpolation handler
        // stays installed.
        if (getZoneCardList().isEmpty())
            return;

        // On removal the offset of -1 computes the spacing for one card fewer.
        int offset = (rearrangeType == OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED ? 0 : -1);

        List<RearrangeAnimationData> listData = new ArrayList<>();
        for (int i = 0; i < getTotalCards(); i++) {
            Card3D card3D = getZoneCardList().get(i);

            double start = card3D.getTransY();
            double end = calculateCardOffsetY(i, offset);
            double diff = start - end;

            // Cards already at their target are left out of the animation.
            if (diff != 0) {
                listData.add(new RearrangeAnimationData(card3D, start, diff));
            }
        }

        // This replaces any earlier handler. Each card moves linearly: start 100, end 40 gives
        // diff 60, so at frac 0.5 the card is at 70, and at frac 1 it reaches the target.
        setOnRearrangeAnimationInterpolate(frac -> {
            for (RearrangeAnimationData data : listData) {
                data.card3D().setTransY(data.start() - data.diff() * frac);
            }
        });
    }

    @Override
    public GameConst.CardLocation getZoneLocation() {
        return GameConst.CardLocation.ENER;
    }
}

/*
 * Stacks LRIG keys along Y in a taller zone, spreading them over a fixed span of 140 instead of
 * using fixed steps. On each rearrange, every card is animated toward its recomputed Y target.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;

public class ZoneKeyLRIG extends ZoneKey {
    
    private static final Vector3D CARD_ROTATION = new Vector3D(0, 0, 90);
    private static final Vector3D CARD_SKEWED_ROTATION = new Vector3D(0, -2, 90);
    
    public ZoneKeyLRIG(double x, double y) {
        super(x, y, 395, 450, ZoneType.LRIG_KEY);
    }
    
    public double calculateSpacing(int i, int offset) {
        // Slot 0 gets the fixed 440. Later slots get -140 divided by the card count plus offset,
        // and the count is floored at 2 when offset is 0.
        if (i == 0) return 440;
        int num = getTotalCards() + offset;
        return -140.0 / (offset == 0 ? Math.max(num, 2) : num);
    } 

    /**
     * Example: with three cards, slot 0 sits at -70, slot 1 at about -23.3 and slot 2 at about
     * 23.3, while a lone card sits at 0.
     */
    private double calculateCardOffset(int i) {
        return (getTotalCards() < 2 ? 0 : -70) 
                - i * calculateSpacing(i, 0);
    } 
    
    private double calculateCardOffsetY(int i, int offset) {
        return 440 - i * calculateSpacing(i, offset);
    }    

    @Override
    protected Vector3D getCardOriginOffset(int i) {
        return new Vector3D(0, calculateCardOffset(i), i > 0 ? -4 : 0);
    }
    
    @Override
    protected Vector3D getCardRotation(int i) {
        return i > 0 ? CARD_SKEWED_ROTATION : CARD_ROTATION;
    }        
    
    @Override
    public void prepareRearrangeAnimation(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType, ZonePosition addPosition) {
        if (getZoneCardList().isEmpty()) return;
        
        int offset = rearrangeType == OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED ? 0 : -1;
        List<RearrangeAnimationData> listData = new ArrayList<>();
        
        int num = getTotalCards();
        for (int i = 0; i < num; i++) {
            Card3D card3D = getZoneCardList().get(i);
            double start = card3D.getTransY();
            double end = calculateCardOffsetY(i, offset);
            double diff = start - end;
                        
            if (i == 0) {
                // When a removal leaves a single card, its target moves 70 further. This matches
                // the jump in calculateCardOffset from -70 to 0 once fewer than two cards remain.
                if (num == 1 && offset == -1)
                    diff -= 70;
                
                // The first card takes the unskewed rotation and zero depth of slot 0.
                card3D.setRotate(CARD_ROTATION);
                card3D.setTransZ(0);
            }
            // Cards already at their target are skipped, so the interpolator touches only cards
            // that move.
            if (diff != 0) {
                listData.add(new RearrangeAnimationData(card3D, start, diff));
            }
        }
        
        setOnRearrangeAnimationInterpolate((double frac) -> {
            for (RearrangeAnimationData data : listData) {
                data.card3D().setTransY(data.start() - data.diff() * frac);
            }
        });
    }    
    
}

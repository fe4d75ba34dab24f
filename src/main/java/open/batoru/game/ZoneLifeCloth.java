/*
 * Lays life cloth cards face down along X and attaches barrier indicators to the zone's node. Up
 * to six cards use a step of 684 / 6 = 114, while more cards share the 684 span. In a game in
 * progress, each update flashes the zone green for an added card and red otherwise, then publishes
 * the card count to the room. Cards after the first are animated toward their new X.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;

public class ZoneLifeCloth extends FieldZone {
        
    private static final Vector3D CARD_ROTATION = new Vector3D(0, 180, -90);
    private static final Vector3D CARD_SKEWED_ROTATION = new Vector3D(-2, 180, -90);
    private static final double OFFSET_FIRST = -1218;
    private static final double DEFAULT_SPACE = 114;
    private static final double FIT_SIZE = 684;
    private static final double OFFSET_PADDING = 15;
    private final FieldZoneBarrierIndicators zoneBarrierIndicators;
    
    public ZoneLifeCloth(double x, double y) {
        super(x, y, 1054, 269, ZoneType.LIFE_CLOTH);
        zoneBarrierIndicators = new FieldZoneBarrierIndicators();
        zoneBarrierIndicators.setTranslate(587, -134.5, -75);
        getNode().getChildren().add(zoneBarrierIndicators);
    }
    
    private double calculateSpacing(int i, int offset) {
        // Slot 0 returns OFFSET_FIRST. Later slots divide FIT_SIZE by the count plus offset, never
        // by fewer than 6, so five cards give 114 and nine give 76.
        if (i == 0) return OFFSET_FIRST;
        return FIT_SIZE / (getTotalCards() + offset < 7 ? 6 : getTotalCards() + offset);
    }
    
    private double calculateCardOffset(int i) {
        // Slot 0 sits at -340 because i is 0; slot 3 of five cards sits at -340 + 3 * 114 = 2.
        return -340 + i * calculateSpacing(i, 0);
    }    
    
    private double calculateCardOffsetX(int i, int offset) {
        // Padding of 15 applies only below seven cards. Example: five cards, slot 1, offset 0
        // gives 2 * 114 - 15 = 213.
        return (i + 1) * calculateSpacing(i, offset) - getOffsetPadding(offset);
    }
    
    private double getOffsetPadding(int offset) {
        return getTotalCards() + offset < 7 ? OFFSET_PADDING : 0;
    }
    
    @Override
    protected Vector3D getCardOriginOffset(int i) {
        return new Vector3D(calculateCardOffset(i), 0, i > 0 ? -4 : 0);
    }
    
    @Override
    protected Vector3D getCardRotation(int i) {
        return i != 0 ? CARD_SKEWED_ROTATION : CARD_ROTATION;
    }    

    @Override
    public void updateZone(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType) {
        // Outside IN_PROGRESS the method also returns before the base update.
        if (Game.getCurrentGame().getGameState() != Game.GameState.IN_PROGRESS) return;
        
        flashZoneMesh(rearrangeType == OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED 
                ? Color.GREEN 
                : Color.RED);
        
        if (Game.getCurrentGame().isActiveGame()) {
            Game.getCurrentGame().getRoom().getPlayerData(Zone.getZoneOwner(this)).getLifeClothCountProperty().set(getTotalCards());
        }
        
        super.updateZone(rearrangeType);
    }
    
    @Override
    public void prepareRearrangeAnimation(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType, ZonePosition addPosition) {
        if (getZoneCardList().isEmpty()) return;
        
        // Removal passes -1 into both spacing and padding, so the count used is one lower.
        int offset = rearrangeType == OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED ? 0 : -1;
        List<RearrangeAnimationData> listData = new ArrayList<>();
        
        // Starts at 1, so the first card never moves; cards already at their target are skipped.
        for (int i = 1; i < getTotalCards(); i++) {
            Card3D card3D = getZoneCardList().get(i);
            double start = card3D.getTransX();
            double end = calculateCardOffsetX(i, offset);
            double diff = start - end;
            
            if (diff != 0) {
                listData.add(new RearrangeAnimationData(card3D, start, diff));
            }
        }
        
        setOnRearrangeAnimationInterpolate((double frac) -> {
            for (RearrangeAnimationData data : listData) {
                data.card3D().setTransX(data.start() - data.diff() * frac);
            }
        });
    }

    public FieldZoneBarrierIndicators getZoneBarrierIndicators() {
        return zoneBarrierIndicators;
    }
    
    @Override
    public GameConst.CardLocation getZoneLocation() {
        return GameConst.CardLocation.LIFE_CLOTH;
    }
    
}

/*
 * Lays out revealed cards side by side along X, on a zone node moved to the given point. It also
 * animates the cards when the set changes. calculateCardOffset feeds getCardOriginOffset.
 * prepareRearrangeAnimation installs a per-frame handler that slides each card's X. Adding a card
 * that has an indexed instance refreshes the game tab's card preview. getWidth reports the span
 * the cards cover, and the zone reports the REVEALED location.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Vector3D;
import open.batoru.ui.UI;

/**
 * 場に出ていない状態で相手から見えるカード群を格納する。
 */
public class ZoneReveal extends Zone
{
    public ZoneReveal(double x, double y, double z)
    {
        super(0, 349);
        getNode().setTranslate(x, y, z);
    }

    protected double calculateCardOffset(int index)
    {
        int totalCards = getTotalCards();
        //カードの幅 + 位置をずらす単位
        final int CAT_IMAGE_WIDTH = 250, CAT_AXIS_STEP = CAT_IMAGE_WIDTH;
        // With no cards the offset is 0 for any index.
        if (totalCards == 0) return 0.0;
        int middleIndex = totalCards / 2;
        // Every index below middleIndex gets the negative side and every other index the positive
        // side, with one distance for the whole side whatever the index's distance from the
        // middle.
        int side =  index < middleIndex ? -1 : 1;
        if (totalCards % 2 == 0)
        {
            // With 4 cards middleIndex is 2 and the far value is 250 + 250*1 = 500, so indices 0
            // and 1 get -500, index 2 gets 0 and index 3 gets 500.
            if (index == middleIndex) return 0.0;
            else return (CAT_IMAGE_WIDTH + CAT_AXIS_STEP * (middleIndex - 1)) * side;
        }
        else
        {
            // With 3 cards middleLeftoverCards is 1.0 and centerCardOffset is 250*1 + 125 = 375,
            // so index 0 gets -375 and indices 1 and 2 get 375.
            double middleLeftoverCards = (totalCards - 1) / 2.0f;
            double centerCardOffset = CAT_AXIS_STEP * middleLeftoverCards + CAT_AXIS_STEP / 2.0f;
            return centerCardOffset * side;
        }
    }
    
    @Override
    protected Vector3D getCardOriginOffset(int index)
    {
        return new Vector3D(calculateCardOffset(index), 0.0, 0.0);
    }
    
    @Override
    public void prepareRearrangeAnimation(
            OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType,
            ZonePosition addPosition
    ){
        // Without a recorded modification or with no cards no handler is set here, so no card
        // moves.
        if (getLastModifiedIndex() == -1 || getZoneCardList().isEmpty()) return;
        List<RearrangeAnimationData> listData = new ArrayList<>();
        for (int i = 0; i < getTotalCards(); i++)
        {
            Card3D card3D = getZoneCardList().get(i);
            double start = card3D.getTransX();
            // The end value is 125, half the card width, and is negated for cards below the last
            // modified index when a card was removed; the handler then moves each X from start by
            // diff scaled by frac.
            double end = 250 / 2.0F;
            if (rearrangeType == OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_REMOVED
                    && i < getLastModifiedIndex())
            {
                end *= -1.0F;
            }
            listData.add(new RearrangeAnimationData(card3D, start, end));
        }
        setOnRearrangeAnimationInterpolate(frac ->
        {
            listData.forEach((data) -> {
                data.card3D().setTransX(data.start() - data.diff() * frac);
            });
        });
    }

    @Override
    public void addCardToZoneList(Card3D card3D, ZonePosition addPosition)
    {
        super.addCardToZoneList(card3D, addPosition);
        //カードプレビューを更新。
        if (card3D.getCardIndex().getIndexedInstance() != null)
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(card3D.getCardIndex());
    }

    @Override
    public int getWidth()
    {
        switch (getTotalCards())
        {
            case 0:
                return 0;
            case 1:
                return 250;
            default:
                // With two or more cards the width is measured in scene space and truncated to
                // int; both transforms are applied to the top card's local bounds.
                Group3D nodeFirst = getBottomCard(), nodeLast = getTopCard();
                return (int) (nodeLast.localToScene(nodeLast.getBoundsInLocal()).getMaxX()
                        - nodeFirst.localToScene(nodeLast.getBoundsInLocal()).getMinX());
        }
    }

    @Override
    public GameConst.CardLocation getZoneLocation()
    {
        return GameConst.CardLocation.REVEALED;
    }
}

/*
 * Slides the cards of two SIGNI zones over to each other's position in 500 ms, then calls
 * ZoneSIGNI.transferCardListData when it finishes. The constructor counts the cards at the start
 * of each list that are not moved, and orders the zones so that zone1 has more moving cards. play
 * records where each stack starts and how far it travels. Each frame moves every card past the
 * offset along X and shifts its depth toward the place it will take in the other zone.
 */
package open.batoru.game.animations;

import java.util.List;

import javafx.animation.Interpolator;

import open.batoru.core.gameplay.GameConst;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.tracker.TrackableAnimation;

//exchanges the data lists of two SIGNI zones
public class AnimationZoneExchange extends TrackableAnimation {
    private final ZoneSIGNI zone1;
    private final ZoneSIGNI zone2;

    //the number of cards under the zone to skip (they are at the beginning of the list)
    private final int offset1;
    /**
     * The same skip count, for zone2.
     */
    private final int offset2;

    /**
     * Start X of zone1's stack and its distance to zone2's next card origin, both filled in by
     * play.
     */
    private double zone1CardOriginStartX;
    private double zone1CardOriginDiffX;
    /**
     * The same pair for zone2, computed only when zone2 has a top card.
     */
    private double zone2CardOriginStartX;
    private double zone2CardOriginDiffX;

    private static final int DURATION = 500;

    public AnimationZoneExchange(ZoneSIGNI zone1, ZoneSIGNI zone2){
        setCycleDuration(DURATION);
        setInterpolator(Interpolator.LINEAR);

        //find the offset of the cards under each zone (in order to exchange the correct lists)

        List<Card3D> listCards1 = zone1.getZoneCardList();
        int skipped1 = 0;

        for (int i = 0; i < listCards1.size(); i++){
            // The skip count is the index just past the first card whose under category is ZONE,
            // for example 2 when that card is at index 1; it stays 0 if there is no such card.
            if (listCards1.get(i).getCardIndex().getUnderType().underCategory == GameConst.CardUnderCategory.ZONE){
                skipped1 = i + 1;
                break;
            }
        }

        List<Card3D> listCards2 = zone2.getZoneCardList();
        int skipped2 = 0;

        for (int i = 0; i < listCards2.size(); i++){
            if (listCards2.get(i).getCardIndex().getUnderType().underCategory == GameConst.CardUnderCategory.ZONE){
                skipped2 = i + 1;
                break;
            }
        }

        //zone1 always holds the zone with the most cards
        if ((zone1.getTotalCards() - skipped1) < (zone2.getTotalCards() - skipped2)){
            // The swap applies only to the fields; the finish handler below uses the constructor's
            // arguments.
            this.zone1 = zone2;
            offset1 = skipped2;
            this.zone2 = zone1;
            offset2 = skipped1;
        }
        else{
            this.zone1 = zone1;
            offset1 = skipped1;
            this.zone2 = zone2;
            offset2 = skipped2;
        }

        // Runs only when the animation finishes, after the cards have been moved into place.
        setOnAnimationFinished(() -> {
            ZoneSIGNI.transferCardListData(zone1, zone2);
        });
    }

    @Override
    public void play(){
        // For the same zone, play returns before starting, so no frame runs and the finish
        // handler's transfer never fires.
        if (zone1 == zone2) return;

        // The origins are read in play rather than in the constructor, so they reflect the zones
        // as they are when the move begins.
        zone1CardOriginStartX = zone1.getNextCardOrigin().getX();
        zone1CardOriginDiffX = zone2.getNextCardOrigin().getX() - zone1CardOriginStartX;

        if (zone2.getTopCard() != null){
            zone2CardOriginStartX = zone2.getNextCardOrigin().getX();
            zone2CardOriginDiffX = zone1.getNextCardOrigin().getX() - zone2CardOriginStartX;
        }

        super.play();
    }

    @Override
    protected void interpolate(double frac){
        for (int i = offset1; i < zone1.getTotalCards(); i++){
            Card3D card3D = zone1.getZoneCardList().get(i);
            card3D.setTransX(zone1CardOriginStartX + (zone1CardOriginDiffX * frac));

            // Cards stack 4 units apart in -Z, and the extra term moves a card by the difference
            // in offsets. For example, with offsets 0 and 2, zone1's card 0 goes from Z 0 to -8,
            // the depth of index 2 in zone2.
            card3D.setTransZ((double)i * -4 - (offset2 - offset1) * 4 * frac);
        }
        for (int i = offset2; i < zone2.getTotalCards(); i++){
            Card3D card3D = zone2.getZoneCardList().get(i);
            card3D.setTransX(zone2CardOriginStartX + (zone2CardOriginDiffX * frac));

            // Mirrors the zone1 term, so zone2's cards shift by the opposite difference.
            card3D.setTransZ((double)i * -4 - (offset1 - offset2) * 4 * frac);
        }
    }
}

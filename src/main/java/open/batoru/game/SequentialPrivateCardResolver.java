package open.batoru.game;

import open.batoru.game._3d.Card3D;

public class SequentialPrivateCardResolver implements PrivateCardResolver {

    /**
     * Holds no state, so one shared instance serves every zone as the default resolver.
     */
    public static final SequentialPrivateCardResolver INSTANCE = new SequentialPrivateCardResolver();

    /*
     * Simply iterate through the card list.
     * 
     * A card already showing the requested imageSet and ID is preferred.
     * Otherwise the first card without an indexed instance is taken,
     * starting from the requested end of the zone.
     */

    @Override
    public Card3D getPrivateCard(Zone zone, String imageSet, int cardId, Zone.ZonePosition zonePosition) {

        // Attempt 1: try to match imageSet and ID
        // (if the card was known)
        Card3D card3D = null;
        if (imageSet != null) {
            card3D = zone.getZoneCardList().stream()
                    .filter(c -> imageSet.equals(c.getCardIndex().getImageSet())
                            && c.getCardIndex().getId() == cardId
                            && !c.shouldClearImageSet())
                    .findAny()
                    .orElse(null);
        }

        if (card3D == null) {
            // Attempt 2: pick the first card without an indexed instance from the given end
            int i = 0;
            // Walks inward from the requested end and stops at the first card without an indexed
            // instance. If all cards are indexed, the card at the opposite end is returned. An
            // empty zone gives null.
            do {
                card3D = (zonePosition == Zone.ZonePosition.TOP ? zone.getTopCard(i++) : zone.getBottomCard(i++));
                if (card3D == null)
                    break;
            } while (card3D.getCardIndex().getIndexedInstance() != null && i < zone.getTotalCards());

            return card3D;
        }

        return card3D;
    }

}

/*
 * Base for card-sized zones that stack cards and show indicators: an under-cards indicator built
 * with the zone and an attached-abilities indicator installed later onto the player field.
 * Removing a card clears its under type from the indicator.
 */
package open.batoru.game;

import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;

public abstract class FieldStackZone extends FieldZone
{
    private final FieldZoneUnderCardsIndicators zoneUnderCards = new FieldZoneUnderCardsIndicators();
    private FieldZoneAttachedAbilitiesIndicator zoneAttachedAbilities;

    public FieldStackZone(double x, double y, ZoneType zoneType)
    {
        super(x, y, FieldConst.FIELD_CARD_ZONE_WIDTH, FieldConst.FIELD_CARD_ZONE_HEIGHT, zoneType);

        zoneUnderCards.setTransZ(2.0);
        getNode().getChildren().addAll(zoneUnderCards);
    }

    @Override
    public void removeCardFromZoneList(Card3D card3D)
    {
        // Clears the leaving card's under type so its indicator no longer shows.
        zoneUnderCards.removeUnderType(card3D.getCardIndex().getUnderType());
        super.removeCardFromZoneList(card3D);
    }

    public final FieldZoneAttachedAbilitiesIndicator getZoneAttachedAbilitiesIndicator() { return zoneAttachedAbilities; }
    public final FieldZoneUnderCardsIndicators getZoneUnderCardsIndicators() { return zoneUnderCards; }

    public void installZoneAttachedAbilitiesIndicator(PlayerField field)
    {
        // Installs at most once; later calls keep the first indicator.
        if (zoneAttachedAbilities != null)
            return;

        zoneAttachedAbilities = new FieldZoneAttachedAbilitiesIndicator();
        // Position is copied from the zone node's current translation, so the zone must be placed
        // before this call.
        zoneAttachedAbilities.setTranslate(
                getNode().getTransX() + -0.5,
                getNode().getTransY() - 197,
                getNode().getTransZ() - 1);

        if (isFlipped())
            zoneAttachedAbilities.setRotateZ(-180f);

        // Added to the player field, not the zone node, which is why the zone's translation is
        // copied.
        field.getChildren().add(zoneAttachedAbilities);
    }

    public boolean hasZoneObject(GameConst.CardUnderType underType)
    {
        // Only under types in the ZONE category count.
        return underType.underCategory == GameConst.CardUnderCategory.ZONE && zoneUnderCards.hasUnderType(underType);
    }

    @Override
    public void dispose()
    {
        super.dispose();

        if (zoneAttachedAbilities != null)
            zoneAttachedAbilities.dispose();
    }
}

/*
 * Adds count to a player's Collabo Liver counter and keeps a counter notification next to the LRIG
 * zone in sync. The notification is created when the old value was zero, updated while the new
 * value is positive, and otherwise removed. The action records true, marks a source cost as paid
 * if one is set, and sprays random emoji sprites from the LRIG card when the counter went down. A
 * count of zero finishes at once without recording anything.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.ImageCache;
import open.batoru.UtilRandom;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.FieldZoneNotificationCollaboLiver;
import open.batoru.game.PlayerField;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardSpriteSpray;
import open.batoru.ui.UI;

public class ActionInviteCollaboLivers extends GameAction<Boolean> {

    /**
     * Bound passed to UtilRandom.get_z when choosing an emoji texture for each sprite.
     */
    private static final int NUM_EMOJI_TYPES = 10;

    private final Game.GamePlayerRole rolePlayer;
    private final int count;

    public ActionInviteCollaboLivers(Game.GamePlayerRole rolePlayer, int count) {
        this.rolePlayer = rolePlayer;
        this.count = count;
    }

    @Override
    protected void dispatch() {
        // A zero change touches nothing and adds no data table entry.
        if (count == 0) {
            setAsCompleted();
            return;
        }

        // Increase counter
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
        // Captured before the counter changes; used as the spray's source card.
        Card3D card3DLRIG = field.getLRIGZone().getTopCard();
        int oldValue = field.getData().getCollaboLivers();
        field.getData().setCollaboLivers(oldValue + count);

        // The notification is created only on the step up from zero; it is placed at the LRIG
        // zone's offset and added to the field.
        if (oldValue == 0) { // Add gfx notification
            FieldZoneNotificationCollaboLiver zoneNotification = new FieldZoneNotificationCollaboLiver();
            field.getLRIGZone().setNotificationCollaboLivers(zoneNotification);

            if (field.getLRIGZone().isFlipped()) {
                // Flipping comes before setValue and setTranslate, so its transforms are right
                // before it is first shown.
                zoneNotification.setAsFlipped(); // Correct transforms before use
            }

            zoneNotification.setValue(field.getData().getCollaboLivers());
            zoneNotification.setTranslate(
                    field.getLRIGZone().getNode().getTransX() + zoneNotification.getTransX(),
                    field.getLRIGZone().getNode().getTransY() + zoneNotification.getTransY()
            );
            field.getChildren().add(zoneNotification);
        }
        else if (field.getData().getCollaboLivers() > 0) {
            // A positive new value updates the existing notification.
            field.getLRIGZone().getNotificationCollaboLiver().setValue(field.getData().getCollaboLivers());
        }
        else {
            // Reached when the counter drops to zero or below; the notification is taken off the
            // field and cleared from the zone.
            field.getChildren().remove(field.getLRIGZone().getNotificationCollaboLiver());
            field.getLRIGZone().setNotificationCollaboLivers(null);
        }

        getDataTable().add(true);

        // An EmptyPayable is added, so the cost counts as paid with nothing consumed.
        if (getSourceCost() != null) {
            // Marks source cost of used ability as "PAID"
            getSourceCost().addPaidData(new AbilityCost.EmptyPayable());
        }

        // The spray plays only for a decrease; for example, an old value of 3 and a count of -2
        // gives 1.
        if (field.getData().getCollaboLivers() < oldValue) { // Animate other Collabo Lives overlay GFX
            AnimationCardSpriteSpray aniSpray = new AnimationCardSpriteSpray(
                    card3DLRIG,
                    72,
                    72,
                    6,
                    9,
                    289,
                    409,
                    360,
                    720,
                    0,
                    0,
                    () -> ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("vtuber/emojis/" + UtilRandom.get_z(NUM_EMOJI_TYPES))),
                    null
            );
            // The cycle duration is fixed at 1000 before play.
            aniSpray.setStaticCycleDuration(1000);
            aniSpray.play();
        }

        setAsCompleted();
    }
}

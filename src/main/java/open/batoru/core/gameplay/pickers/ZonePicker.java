/*
 * Selects field zones on the board. A zone or a card standing in one can be clicked, and a card
 * resolves to its owner zone when that zone is a field zone. Accepted picks toggle the zone in the
 * picked list: a picked zone's material is tinted grey, and its default colour is restored on
 * unpick. The status is refreshed, and the handler is told whether the zone is now picked. Packet
 * data replays picks for one player's zones through the same method.
 */
package open.batoru.core.gameplay.pickers;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.networking.PacketParser;

public class ZonePicker extends Picker<FieldZone>
{
    private PickValidator<FieldZone> validator;
    private PickHandler<FieldZone> handler;
    /**
     * Stored and exposed by the getter only; pick does not consult it.
     */
    private ConditionHandler<FieldZone> condition;

    public ZonePicker(int minPicks, int maxPicks)
    {
        this(minPicks, maxPicks, null);
    }

    public ZonePicker(int minPicks, int maxPicks, ConditionHandler<FieldZone> condition)
    {
        super(minPicks, maxPicks);

        this.condition = condition;
    }

    public void setOnPickValidate(PickValidator<FieldZone> validator)
    {
        this.validator = validator;
    }

    public void setOnPickHandled(PickHandler<FieldZone> handler)
    {
        this.handler = handler;
    }

    public ConditionHandler<FieldZone> getCondition()
    {
        return condition;
    }

    @Override
    public void pick(Object pickedObject)
    {
        FieldZone fieldZone;
        if (pickedObject instanceof FieldZone)
            fieldZone = (FieldZone) pickedObject;
        else if (pickedObject instanceof Card3D card3D)
        {
            // Only field zones can be picked. A card in any other kind of zone is ignored.
            Zone zone = card3D.getOwnerZone();
            if (zone instanceof FieldZone f)
            {
                fieldZone = f;
            }
            else return;
        }
        else return;

        if (isLocked())
        {
            return;
        }

        if (validator != null)
        {
            if (!validator.isPickValid(fieldZone))
            {
                return;
            }
        }

        if (!getPickedList().contains(fieldZone))
        {
            // At the maximum the zone is not added, yet the handler still runs and gets false.
            if (getPickedList().size() < getMaxPicks())
            {
                fieldZone.getZoneMesh().getMaterial().setDiffuseColor(Color.GREY);
                getPickedList().add(fieldZone);
            }
        }
        else
        {
            fieldZone.getZoneMesh().getMaterial().setDiffuseColor(fieldZone.getDefaultColor());
            getPickedList().remove(fieldZone);
        }
        updatePickerStatus();
        if (handler != null)
        {
            handler.onPicked(fieldZone, getPickedList().contains(fieldZone));
        }
    }

    @Override
    public void forceFakePick(PacketParser pp)
    {
        // The first argument names the player role whose zones are looked up.
        Game.GamePlayerRole rolePlayer = Game.GamePlayerRole.getRoleById(Integer.parseInt(pp.getDataArgument(0)));
        // A second argument equal to "!1" replays nothing.
        if (pp.getDataArgument(1).equals("!1"))
            return;

        // Starts at 1 because argument 0 is the role. Each later argument is a location short
        // label.
        for (int i = 1; i < pp.getDataArgsNum(); i++)
        {
            GameConst.CardLocation location = GameConst.CardLocation.getLocationByShortLabel(pp.getDataArgument(i));
            Zone zone = FieldData.getZoneByLocation(rolePlayer, location);
            // The zone goes through pick, so the lock, validator and maximum apply, and a zone
            // that is not a field zone is ignored.
            pick(zone);
        }
    }

    @Override
    public void dispose()
    {
        super.dispose();
        validator = null;
        handler = null;
        condition = null;
    }
}

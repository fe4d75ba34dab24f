/*
 * Lets the player pay a cost string with ener colours from field ener groups. Each cost character
 * must be matched by one picked-list entry, so the minimum and maximum both equal the cost length.
 * Picking a colour removes its picked value from the remaining cost and adds the colour once per
 * the source card's pay-ener count. Unpicking reverses both. After every toggle, lock flags on all
 * colours in all groups are recomputed from the remaining cost. Remote picks are stored by
 * forceFakePick and only applied later, when confirmForcedFakePick runs.
 */
package open.batoru.core.gameplay.pickers;

import java.util.List;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.ModifiableString;
import open.batoru.game.FieldZoneEnerGroup;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Card3DSubstitute;
import open.batoru.game._3d.EnerColor;
import open.batoru.networking.PacketParser;

public class EnerColorPicker extends Picker<EnerColor>
{
    private PickHandler handler;
    /**
     * Cost characters not yet paid; isFullyPaid and getColorValue read it.
     */
    private ModifiableString remainingCost;
    private final List<FieldZoneEnerGroup> listEnerGroups;
    private ConditionHandler<CardIndex> condition;
    /**
     * Held until confirmForcedFakePick applies it.
     */
    private PacketParser lastFakePickData;

    public EnerColorPicker(String costString, List<FieldZoneEnerGroup> listEnerGroups)
    {
        super(costString.length(), costString.length());

        this.remainingCost = new ModifiableString(costString);
        this.listEnerGroups = listEnerGroups;
    }

    /**
     * Old picks are undone first, so their values go back into the old cost before it is replaced.
     */
    public void setCostString(String costString)
    {
        resetPicks();
        this.remainingCost = new ModifiableString(costString);
    }

    private void resetPicks()
    {
        //proba z listy bo shallow copy jest w getPickedList()
        List<EnerColor> pickedColors = getPickedList().stream().distinct().toList();
        for (EnerColor enerColor : pickedColors)
        {
            pick(enerColor);
        }
    }

    public void setValidateCondition(ConditionHandler<CardIndex> condition)
    {
        this.condition = condition;
    }

    public ConditionHandler<CardIndex> getCondition()
    {
        return condition;
    }

    public void setOnPickHandled(PickHandler handler)
    {
        this.handler = handler;
    }

    public List<CardIndex> getPickedCardIndexList()
    {
        // One index per list entry, so a colour paid with a count of 2 yields its card index
        // twice.
        return getPickedList().stream().map(ec -> ec.getSourceEnerGroup().getSourceCard3D().getCardIndex()).toList();
    }

    @Override
    public void pick(Object pickedObject)
    {
        if (pickedObject instanceof EnerColor enerColor)
        {
            if (!isLocked())
            {
                // The group's selection is toggled before the picked list is checked, so both flip
                // together.
                enerColor.getSourceEnerGroup().toggleSelect(enerColor);
                // How many cost characters this one colour pays, read from the source card's rule
                // registry.
                int countPayEner = enerColor.getSourceEnerGroup().getSourceCard3D().getCardIndex().getIndexedInstance().getRCRegistry().getRuleValue(CardRuleCheckRegistry.CardRuleValueType.PAY_ENER_COUNT).getValue();

                if (!getPickedList().contains(enerColor))
                {
                    //FAKE TEST
                    if (Game.getCurrentGame().getFakeReceiver() == null)
                    {
                        String colorValue = getColorValue(enerColor, countPayEner);
                        enerColor.setPickedValue(colorValue);
                    }

                    remainingCost.removeValue(enerColor.getPickedValue());

                    //zapisz tyle samo razy ile tu costu
                    for (int i = 0; i < countPayEner; i++)
                    {
                        // Adding the same object countPayEner times keeps the picked count equal
                        // to the characters paid. For example, a count of 2 on a cost of length 3
                        // leaves one slot free.
                        getPickedList().add(enerColor);
                    }
                }
                else
                {
                    // The stored picked value is returned to the cost unchanged, so unpicking
                    // undoes exactly what picking removed.
                    String pickedValue = enerColor.getPickedValue();
                    remainingCost.addValue(pickedValue);

                    for (int i = 0; i < countPayEner; i++)
                    {
                        // Each remove drops one copy, so countPayEner calls drop all copies added
                        // at pick time.
                        getPickedList().remove(enerColor);
                    }
                }

                updateEnerGroupLockStatus(enerColor);

                updatePickerStatus();
                if (handler != null)
                {
                    handler.onPicked(enerColor, getPickedList().contains(enerColor));
                }

            }
        }
    }

    /**
     * Builds the cost characters one colour pays, from its short label. With a label X and a count
     * above 1, the result is X plus the colourless label while colourless is still owed, else XX.
     * A count of 1 gives just X.
     */
    private String getColorValue(EnerColor enerColor, int countPayEner)
    {
        String colorValue = String.valueOf(enerColor.getColor().shortLabel);

        if (countPayEner > 1)
        {
            String remainingCostValue = remainingCost.getValue();
            if (remainingCostValue.contains(String.valueOf(CardConst.CardColor.COLORLESS.shortLabel)))
            {
                colorValue += CardConst.CardColor.COLORLESS.shortLabel;
            }
            else
            {
                colorValue += colorValue;
            }
        }

        return colorValue;
    }

    private void updateEnerGroupLockStatus(EnerColor source)
    {
        //jesli pierwszy raz wybrana dowolna kostka z grupy to zablokuj pozostale kolorowe, nie rusz kolorow
        // - na wypadek zmiany koloru na ktory idzie pierwotna kostka
        //lock & unlock sprawdzany jest przy kazdym wyborze surowca

        for (FieldZoneEnerGroup enerGroup : listEnerGroups)
        {
            for (EnerColor enerColor : enerGroup.getEnerColorsList())
            {
                if (enerColor == source) continue; //oszczedzenie sprawdzen

                if (enerColor.getSourceEnerGroup() == source.getSourceEnerGroup())
                {
                    // Inside the picked colour's group, the other colours lock while it is picked.
                    // On unpick they reopen only if their own colour is still owed.
                    if (getPickedList().contains(source))
                        enerColor.setLocked(true);
                    else if (!isFullyPaid(enerColor.getColor()))
                        enerColor.setLocked(false);
                }
                else
                {
                    // Other groups: a colour whose colour is fully paid locks unless its group has
                    // it selected. A colour still owed reopens only when it is unpicked and its
                    // group has no selection. The colour checked is the source's in the first
                    // branch, but both are equal there.
                    if (enerColor.getColor() == source.getColor())
                    {
                        if (isFullyPaid(source.getColor()))
                        {
                            if (enerGroup.getSelectedEnerColor() != enerColor)
                                enerColor.setLocked(true);
                        }
                        else
                        {
                            if (!getPickedList().contains(enerColor) && enerGroup.getSelectedEnerColor() == null)
                                enerColor.setLocked(false);
                        }
                    }
                    else
                    {
                        if (isFullyPaid(enerColor.getColor()))
                        {
                            if (enerGroup.getSelectedEnerColor() != enerColor)
                                enerColor.setLocked(true);
                        }
                        else
                        {
                            if (!getPickedList().contains(enerColor) && enerGroup.getSelectedEnerColor() == null)
                                enerColor.setLocked(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * True once the remaining cost no longer contains the colour's short label.
     */
    private boolean isFullyPaid(CardConst.CardColor color)
    {
        return !remainingCost.getValue().contains(String.valueOf(color.shortLabel));
    }

    @Override
    public void forceFakePick(PacketParser pp)
    {
        //save last data
        lastFakePickData = pp;
    }

    public PacketParser getLastFakePickData()
    {
        return lastFakePickData;
    }

    public void confirmForcedFakePick()
    {
        if (lastFakePickData == null)
            return;

        // A first argument of "0" or a response-code packet applies no picks.
        if (lastFakePickData.getDataArgument(0).equals(String.valueOf(0)))
            return;

        if (lastFakePickData.isDataResponseCode())
            return;

        // Arguments come in pairs: a card index id, then the colour value to pay with.
        for (int i = 0; i < lastFakePickData.getDataArgsNum(); i += 2)
        {
            int idCardIndex = Integer.parseInt(lastFakePickData.getDataArgument(i));
            CardIndex cardIndex = Game.getCurrentGame().getIndexRegistry().getIndex(idCardIndex);

            Card3D card3D = cardIndex.getSourceCard3D();
            String colorValue = lastFakePickData.getDataArgument(i + 1);

            for (FieldZoneEnerGroup enerGroup : listEnerGroups)
            {
                // A group matches when its card is the indexed card or a substitute for it.
                if (enerGroup.getSourceCard3D() == card3D
                        || (enerGroup.getSourceCard3D() instanceof Card3DSubstitute card3DSubstitute
                        && card3DSubstitute.getSource() == card3D))
                {
                    for (EnerColor enerColor : enerGroup.getEnerColorsList())
                    {
                        // The colour is chosen by the value's first character. Its value is stored
                        // before pick, which keeps it because a fake receiver is set.
                        if (enerColor.getColor() == CardConst.CardColor.getColorByShortLabel(colorValue.charAt(0)))
                        {
                            enerColor.setPickedValue(colorValue);
                            pick(enerColor);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void dispose()
    {
        super.dispose();
        handler = null;
        // Set to null, so no pick or cost method may be used after disposal.
        remainingCost = null;
        lastFakePickData = null;
    }

    @FunctionalInterface
    public interface PickHandler
    {
        void onPicked(EnerColor enerColorPicked, boolean isPicked);
    }

}

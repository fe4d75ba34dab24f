/*
 * Tracks which 3D cards the player has selected. A click is toggled into the picked list only if
 * the picker is unlocked, the optional validator accepts it and the maximum is not yet reached.
 * The card's look is kept in step: a selected texture layer is added, and any matching border icon
 * is greyed, then both are reverted on unpick. The picker status is refreshed after each accepted
 * click, and the handler is told whether the card is now picked. Packet data replays picks through
 * the same path.
 */
package open.batoru.core.gameplay.pickers;

import java.util.List;

import javafx.scene.paint.Color;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.networking.PacketParser;

public class CardPicker extends Picker<Card3D>
{
    /**
     * When null, every card passes validation.
     */
    private PickValidator<Card3D> validator;
    private PickHandler<Card3D> handler;
    private ConditionHandler<CardIndex> condition;
    /**
     * May be null; border icons are then left untouched.
     */
    private final List<AnimationBorderIcon> listAniBorder;

    public CardPicker(int minPicks, int maxPicks)
    {
        this(minPicks, maxPicks, null);
    }

    public CardPicker(int minPicks, int maxPicks, List<AnimationBorderIcon> listAniBorder)
    {
        super(minPicks, maxPicks);

        this.listAniBorder = listAniBorder;
    }

    public void setValidateCondition(ConditionHandler<CardIndex> condition)
    {
        this.condition = condition;
    }

    public void setOnPickValidate(PickValidator<Card3D> validator)
    {
        this.validator = validator;
    }

    public void setOnPickHandled(PickHandler<Card3D> handler)
    {
        this.handler = handler;
    }

    public PickValidator<Card3D> getValidator()
    {
        return validator;
    }

    public ConditionHandler<CardIndex> getCondition()
    {
        return condition;
    }

    /**
     * Card indexes come back in pick order, one per picked card.
     */
    public List<CardIndex> getPickedCardIndexList()
    {
        return getPickedList().stream().map(Card3D::getCardIndex).toList();
    }

    @Override
    public void pick(Object pickedObject)
    {
        if (pickedObject instanceof Card3D card3D)
        {
            if (!isLocked())
            {
                // A rejected card changes nothing: no status refresh and no handler call.
                if (validator == null || validator.isPickValid(card3D))
                {
                    if (!getPickedList().contains(card3D))
                    {
                        // At the maximum a new card is not added, but the status refresh and
                        // handler still run, so the handler gets false.
                        if (getPickedList().size() < getMaxPicks())
                        {
                            card3D.getVisibleMesh().addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.SELECTED));

                            if (listAniBorder != null)
                            {
                                AnimationBorderIcon aniBorder = AnimationBorderIcon.findBorderByCard3D(listAniBorder, card3D);
                                if (aniBorder != null)
                                {
                                    aniBorder.colorize(Color.GREY);
                                }
                            }
                            getPickedList().add(card3D);
                        }
                    }
                    else
                    {
                        // Unpicking undoes both visual marks before the card leaves the list.
                        if (listAniBorder != null)
                        {
                            AnimationBorderIcon aniBorder = AnimationBorderIcon.findBorderByCard3D(listAniBorder, card3D);
                            if (aniBorder != null)
                            {
                                aniBorder.colorize(Color.WHITE);
                            }
                        }
                        card3D.getVisibleMesh().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.alias);
                        getPickedList().remove(card3D);
                    }
                    updatePickerStatus();
                    if (handler != null)
                    {
                        // The flag is read after the toggle, so it reports the card's new state.
                        handler.onPicked(card3D, getPickedList().contains(card3D));
                    }
                }
            }
        }
    }

    @Override
    public void forceFakePick(PacketParser pp)
    {
        //odtworzenie fake pickow
        if (pp.getDataArgument(0).isEmpty())
            return;

        for (int i = 0; i < pp.getDataArgsNum(); i++)
        {
            CardIndex.getCardFromPacketData(pp.getDataArgument(i)).ifPresent(this::pick);
        }
    }

    @Override
    public void dispose()
    {
        // The base class clears the picked list. The border list is not released here.
        super.dispose();
        validator = null;
        handler = null;
        condition = null;
    }
}

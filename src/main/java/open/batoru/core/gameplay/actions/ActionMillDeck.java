/*
 * Moves a number of cards from the top or bottom of a player's main deck to the trash, animating
 * each move and raising a trash event for each card. The number of cards comes from the size of
 * dataDeckInfo, but the cards themselves are read from the 3D deck zone and collected in the
 * action's data table. Completion waits on an AnimationTracker. Once every move animation reports
 * in, constant abilities are refreshed, the cards are credited to the source cost, waiting effects
 * resolve and the action completes.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Deck.DeckPosition;
import open.batoru.core.Deck.DeckType;
import open.batoru.core.Game;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.DataTable;
import open.batoru.data.ability.AbilityConst.ActionHint;
import open.batoru.data.ability.events.EventTrash;
import open.batoru.game.GameField;
import open.batoru.game.ZoneDeck;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.events.LogEventMove;
import open.batoru.ui.UI;

public class ActionMillDeck extends GameAction<CardIndex>
{
    private final GamePlayerRole rolePlayer;
    /**
     * Only its size and whether its first entry is non-null are read. It may stay null until
     * setDataDeckInfo supplies it; if it is still null at dispatch, the action records a null
     * result and completes.
     */
    private DataTable<CardIndex> dataDeckInfo;
    private final DeckPosition position;

    public ActionMillDeck(GamePlayerRole rolePlayer, DataTable<CardIndex> dataDeckInfo, DeckPosition position)
    {
        this.rolePlayer = rolePlayer;
        this.dataDeckInfo = dataDeckInfo;
        this.position = position;
    }

    public ActionMillDeck(GamePlayerRole rolePlayer, DeckPosition position)
    {
        this(rolePlayer, null, position);
    }

    public void setDataDeckInfo(DataTable<CardIndex> dataDeckInfo)
    {
        this.dataDeckInfo = dataDeckInfo;
    }

    @Override
    protected void dispatch()
    {
        if(dataDeckInfo != null && !dataDeckInfo.isEmpty() && dataDeckInfo.get() != null)
        {
            // One tracker slot per card to mill: for example, 3 entries give a count of 3, so the
            // finish callback runs after the third move animation.
            AnimationTracker tracker = new AnimationTracker(dataDeckInfo.size());
            tracker.setOnTrackerAllFinished(() ->
            {
                Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();

                // Cards count as paid only when the action belongs to a cost and the first
                // recorded entry is a real card.
                if(getSourceCost() != null && getDataTable().get() != null)
                    for(int index = 0; index < getDataTable().size(); index++)
                        getSourceCost().addPaidCardIndexData(getDataTable().get(index));

                Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();

                setAsCompleted();
            });

            GameField field = UI.getTabGame().getFieldScene().getGameField();
            ZoneDeck zoneDeck = field.getPlayerFieldByRole(rolePlayer).getDeckZone(DeckType.MAIN);
            TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);
            for(int i = 0; i < dataDeckInfo.size(); i++)
            {
                // Index i counts inward from the chosen end, so the i-th card milled is the i-th
                // card from the top or from the bottom.
                Card3D card3D = position == DeckPosition.TOP ? zoneDeck.getTopCard(i) : zoneDeck.getBottomCard(i);

                // A missing or unassigned card stops the loop. Cards already added stay in the
                // data table, a null is added only if none were, the tracker max is set to 0, and
                // no animation is played.
                if(card3D == null || card3D.getCardIndex().getIndexedInstance() == null)
                {
                    if(getDataTable().isEmpty())
                        getDataTable().add(null);
                    tracker.setMaxCount(0);
                    return;
                }

                getDataTable().add(card3D.getCardIndex());

                AnimationCardMove aniMove = new AnimationCardMove(card3D, field.getPlayerFieldByRole(rolePlayer)
                        .getTrashZone(DeckType.MAIN));
                aniMove.setOnAnimationStarted(() ->
                        UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(card3D.getCardIndex()));
                aniMove.setAnimationTracker(tracker);
                seqAni.getAnimationList().add(aniMove);
            }

            // Trash events are raised before the animations play. Each event is tagged through
            // setAtOnce with its position and the batch size, and processAbilitiesAndWait runs
            // once per card.
            if(getDataTable().get() != null)
            {
                for(int i = 0; i < getDataTable().size(); i++)
                {
                    EventTrash eventTrash = new EventTrash(getDataTable().get(i), getSourceCardIndex(),
                            getSourceAbility(), getSourceCost());
                    eventTrash.setAtOnce(i, getDataTable().size());
                    setLogEvent(new LogEventMove(eventTrash, GameConst.CardLocation.TRASH, ActionHint.TRASH));

                    Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventTrash);
                }
            }

            seqAni.play();
        }
        else
        {
            // With nothing to mill, the result is a single null entry and the action completes at
            // once, without animations.
            getDataTable().add(null);
            setAsCompleted();
        }
    }
}

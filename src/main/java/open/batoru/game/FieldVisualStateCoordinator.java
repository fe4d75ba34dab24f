/*
 * Refreshes how one player's cards look under the current rules: attack arrows on SIGNI zones,
 * attack-cost icons on the top card of SIGNI and LRIG zones, glow on playable hand cards, and a
 * shattered look on hand cards that cannot guard. update runs the SIGNI, LRIG and hand passes,
 * then lets registered GFX trackers recompute. Cost textures are redrawn only when a hash of the
 * top card id and its costs changes, cached per zone.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javafx.scene.paint.Color;

import open.batoru.UtilRandom;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.control.UtilCardPlayableControl;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.SpellAbility;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.textures.CostTextureLayer;
import open.batoru.game.gfx.GFXTrackedCardDecorator;

/**
 * Transitions the card states from normal to affected by effects.
 */
public class FieldVisualStateCoordinator implements Disposable
{
    private final PlayerField field;
    /**
     * Owner of this field; compared with the game's player role to decide whether the hand is
     * handled.
     */
    private final Game.GamePlayerRole rolePlayer;

    /**
     * Last attack-cost hash drawn per zone; weak keys keep entries from holding zones alive.
     */
    private final Map<Zone, Integer> cacheCostToAttackTextureLayers = new WeakHashMap<>();

    /**
     * Created on first add and set back to null when the last tracker leaves, so null means none.
     */
    private ArrayList<GFXTrackedCardDecorator.GFXTracker> gfxTrackers;

    public FieldVisualStateCoordinator(PlayerField field)
    {
        this.field = field;
        // Read from the LRIG zone, which must therefore exist when the coordinator is built.
        this.rolePlayer = Zone.getZoneOwner(field.getLRIGZone());
    }

    public void update()
    {
        /*
         * Cards on the field and on the player's hand.
         */
        updateSIGNIStatus();
        updateLRIGStatus();
        updateHandStatus();

        /*
         * Update the structure data of all GFXTrackers, such as lines between cards.
         */
        updateGFXTrackers();
    }

    public void addGFXTracker(GFXTrackedCardDecorator.GFXTracker gfxTracker)
    {
        if (gfxTrackers == null)
            gfxTrackers = new ArrayList<>();

        gfxTrackers.add(gfxTracker);
    }

    public void removeGFXTracker(GFXTrackedCardDecorator.GFXTracker gfxTracker)
    {
        // Only a tracker that was actually registered is cleared; unknown ones are ignored.
        if (gfxTrackers != null && gfxTrackers.remove(gfxTracker))
        {
            gfxTracker.clearAll();

            if (gfxTrackers.isEmpty())
                gfxTrackers = null;
        }
    }

    public void updateGFXTrackers()
    {
        if (gfxTrackers != null)
        {
            for (GFXTrackedCardDecorator.GFXTracker gfxTracker : gfxTrackers)
                gfxTracker.update();
        }
    }

    private void updateSIGNIStatus()
    {
        for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values())
        {
            final ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);

            // Hidden zones are skipped, keeping their arrow and cached hash as they were.
            if (!zoneSIGNI.getNode().isVisible()) continue;

            final FieldZoneArrow zoneArrow = zoneSIGNI.getZoneArrow();

            if (!FieldZone.isOccupied(zoneSIGNI))
            {
                // Forgetting the hash ensures the next card placed here gets its cost texture
                // drawn.
                cacheCostToAttackTextureLayers.remove(zoneSIGNI);
                zoneArrow.setVisible(true);
            }
            else
            {
                processAttackCosts(zoneSIGNI);

                /*
                 * Get the top card in the zone.
                 */
                final CardIndex cardIndex = zoneSIGNI.getTopCard().getCardIndex();
                // The arrow shows only when the COST_TO_ATTACK costs can be paid, the card passes
                // its own CAN_ATTACK check or is downed, and the player-level CAN_ATTACK check is
                // OK for it.
                zoneArrow.setVisible(AbilityCostList.canPayDataCostLists(((AbilityCost)cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.COST_TO_ATTACK).check(cardIndex)).getSourceCostList().getSourceDataCostLists()) &&
                  (cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_ATTACK).check(cardIndex) == RuleCheck.RuleCheckState.OK || cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.DOWNED)) &&
                  Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_ATTACK).check(rolePlayer, cardIndex) == RuleCheck.RuleCheckState.OK);
            }
        }
    }

    private void updateLRIGStatus()
    {
        // The main LRIG zone has no occupancy check, unlike the assists, so it must hold a card
        // here.
        processAttackCosts(field.getLRIGZone());

        if (FieldZone.isOccupied(field.getLRIGAssistZoneLeft()))
            processAttackCosts(field.getLRIGAssistZoneLeft());

        if (FieldZone.isOccupied(field.getLRIGAssistZoneRight()))
            processAttackCosts(field.getLRIGAssistZoneRight());
    }

    private void processAttackCosts(Zone zone)
    {
        // The COST_TO_ATTACK rule check result is cast to AbilityCost to reach its source data
        // cost lists.
        final CardIndex cardIndex = zone.getTopCard().getCardIndex();
        final List<AbilityCostList> dataCostListsAttack = ((AbilityCost)cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.COST_TO_ATTACK).check(cardIndex)).
              getSourceCostList().getSourceDataCostLists();

        // Including the card id means a new card with equal costs in the same zone is still
        // redrawn.
        final int newHash = deepCostHash(cardIndex, dataCostListsAttack);

        /*
         * Only update the texture layer if the attack costs changed.
         * This also prevents texturing the same card over and over again.
         */
        if ((int)cacheCostToAttackTextureLayers.getOrDefault(zone, -1) != newHash)
        {
            /*
             * Cache the hash of the attack costs.
             */
            cacheCostToAttackTextureLayers.put(zone, newHash);

            // The old atk-cost layer goes first, so a card never carries two, and an empty cost
            // list leaves none.
            cardIndex.getSourceCard3D().getCardMeshFace().removeTextureLayer("atk-cost");

            if (!dataCostListsAttack.isEmpty())
            {
                final CostTextureLayer costTextureLayer = new CostTextureLayer("atk-cost");

                for (AbilityCostList costList : dataCostListsAttack)
                {
                    for (AbilityCost cost : costList.getDataArray())
                        costTextureLayer.addIcon(cost);
                }

                cardIndex.getSourceCard3D().getCardMeshFace().addTextureLayer(costTextureLayer);
            }
        }
    }

    private static int deepCostHash(CardIndex cardIndex, List<AbilityCostList> dataCostListsAttack)
    {
        int hash = 1;

        // Starts from 31 + card id and folds in each cost; e.g. id 7 with one non-Ener cost of min
        // count 2 gives 31*38+2 = 1180.
        hash = 31 * hash + cardIndex.getId();

        for (AbilityCostList costList : dataCostListsAttack)
        {
            // Ener costs add the hash of their cost string value; other costs add only their
            // minimum count.
            for (AbilityCost cost : costList.getDataArray())
                hash = 31 * hash + (cost instanceof EnerCost enerCost ? enerCost.getCostString().getValue().hashCode() : Integer.hashCode(cost.getCostMinCount()));
        }

        return hash;
    }

    private void updateHandStatus()
    {
        // Hands are only managed for the local player's field, unless the game uses a neutral
        // perspective.
        if (!Game.getCurrentGame().isNeutralPerspectiveGame() && rolePlayer != Game.getCurrentGame().getPlayerRole())
            return;

        final PlayerHand hand = field.getHand();

        for (Card3D card3D : hand.getZoneCardList())
        {
            final CardIndex cardIndex = card3D.getCardIndex();

            /*
             * Skip cards without an indexed instance.
             */
            if (cardIndex.getIndexedInstance() == null)
                continue;

            // Glow is given only to the local player's hand during their own MAIN phase; otherwise
            // it is removed.
            if (rolePlayer == Game.getCurrentGame().getPlayerRole() &&
                  Game.getCurrentGame().getGameRules().isOwnTurn() &&
                  Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().getId() == GameConst.GamePhase.MAIN)
            {
                // Playable SIGNI glow green; other playable cards glow only if a spell ability is
                // found.
                if (UtilCardPlayableControl.isPlayable(rolePlayer, cardIndex, null) == UtilCardPlayableControl.PlayableResult.OK)
                {
                    final CardConst.CardType cardType = cardIndex.getCardReference().getType();

                    if (cardType == CardConst.CardType.SIGNI)
                        card3D.glow(Color.GREEN);
                    else
                    {
                        /*
                         * Spells glow orange, or orange-red when some payment is still forced.
                         */
                        SpellAbility.findSpellAbility(cardIndex).ifPresent(ability ->
                                                                                 card3D.glow(ability.getReductionForcedPaymentMinCount() == 0 ? Color.ORANGE : Color.ORANGERED));
                    }
                }
                else card3D.removeGlow();
            }
            else card3D.removeGlow();

            /*
             * Shatter unguardable cards on hand.
             */
            if (cardIndex.getCardReference().canGuard())
            {
                // The card stays whole only with the CAN_GUARD state, at most one player CAN_GUARD
                // rule check registered, and its own CAN_GUARD check not BLOCK.
                if (cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.CAN_GUARD) &&
                    ((RuleCheck)Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer).
                      getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_GUARD)).getRuleChecksNum() <= 1 &&
                      cardIndex.getIndexedInstance().getRCRegistry().
                      getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_GUARD).
                      check(cardIndex) != RuleCheck.RuleCheckState.BLOCK)
                {
                    card3D.removeShatter();
                }
                else if (card3D.getShatter() == null)
                {
                    card3D.shatter();
                    card3D.getShatter().getChildren().forEach(child ->
                    {
                        final Group3D fragment = (Group3D)child;
                        // Each fragment gets a small random tilt per axis so the pieces look
                        // broken apart.
                        fragment.setRotateX(UtilRandom.get(-2, 2));
                        fragment.setRotateY(UtilRandom.get(-2, 2));
                        fragment.setRotateZ(UtilRandom.get(-2, 2));
                    });
                }
            }
        }
    }

    @Override
    public void dispose()
    {
        // Later updateGFXTrackers calls do nothing until a tracker is added again.
        gfxTrackers = null;
    }
}

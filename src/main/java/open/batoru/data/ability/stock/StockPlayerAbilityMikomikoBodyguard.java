/*
 * Player token whose auto ability, at the start of its holder's end phase, has the holder's LRIG
 * discard one card, and removes the ability once that discard yields a card. While enabled it
 * shows a decoration on the holder's field: a randomly textured plane with two child hand planes
 * that bob on a looping, discrete timeline. The gfx field guards the enable and disable hooks so
 * they build or tear down the decoration at most once each, and dispose clears that reference.
 */
package open.batoru.data.ability.stock;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.util.Duration;

import open.batoru.ImageCache;
import open.batoru.UtilRandom;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AutoAbility;
import open.batoru.data.ability.CardAbilities;
import open.batoru.game._3d.Plane;
import open.batoru.game.gfx.GFX;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UtilDispose;

public final class StockPlayerAbilityMikomikoBodyguard extends StockPlayerAbilityToken
{

    /**
     * At the start of your end phase, discard a card; if one was discarded, this ability is removed.
     */

    private GFXMikomikoBodyguard gfx;


    public StockPlayerAbilityMikomikoBodyguard()
    {
        super("WXDi-P12-TK01B", 2);
        final AutoAbility ability = new AutoAbility(GameConst.GameEventId.PHASE_START, this::onAutoEff);
        ability.setCondition(this::onAutoEffCond);

        setAbility(ability);

        setAbilityDescription(LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_MIKOMIKO_BODYGUARD"));

        ability.setOnAbilityEnabled(cardIndex -> {

            // If GFX not null, then ability is already enabled (in which case there is no need to proc again)

            if (gfx != null) {
                return;
            }

            // The decoration goes on the field of the card's current owner, and its attach method
            // is called directly here.
            gfx = new GFXMikomikoBodyguard(cardIndex.getCurrentOwnerSafe());
            gfx.onAttached();

        });
        ability.setOnAbilityDisabled(cardIndex -> {

            // If GFX null then there is nothing to detach
            if (gfx == null) {
                return;
            }

            gfx.onDetached();
            gfx = null;

        });
    }

    /**
     * OK only on the holder's own turn during the END phase; the opponent's end phase yields BAD.
     */
    private AbilityCondition.ConditionState onAutoEffCond()
    {
        return CardAbilities.getTurnPlayer() == getAbility().getSourceAttachPlayerRole()
                && CardAbilities.getCurrentPhase() == GameConst.GamePhase.END ?
                AbilityCondition.ConditionState.OK :
                AbilityCondition.ConditionState.BAD;
    }

    private void onAutoEff(final CardIndex caller)
    {
        // The discard is issued through the top LRIG card's instance and get() unwraps its result;
        // a null card means nothing was discarded, so the ability stays for the next end phase.
        final CardIndex cardIndex = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getAbility().getSourceAttachPlayerRole()).getLRIGZone().getTopCard().getCardIndex()
                .getIndexedInstance().discard(getAbility().getSourceAttachPlayerRole(), 1).get();
        if (cardIndex != null) {
            CardAbilities.removePlayerAbility(getAbility());
        }
    }

    /**
     * Releases the GFX reference of this stock ability.
     */
    @Override
    public void dispose()
    {
        gfx = null;
        super.dispose();
    }

    /**
     * Scene graph decoration: it builds the planes on attach, removes the body plane on detach,
     * and releases textures and the timeline through the temporary dispose registry.
     */
    private static class GFXMikomikoBodyguard extends GFX
    {

        /**
         * Role whose player field receives the planes; fixed at construction.
         */
        private final Game.GamePlayerRole rolePlayer;

        // Actual Mikomiko plane

        private Plane plane;

        // Mikomiko hands

        private Plane planeHandLeft;
        private Plane planeHandRight;

        // Mikomiko's handheld animation timeline

        private Timeline timeline;

        public GFXMikomikoBodyguard(final Game.GamePlayerRole rolePlayer)
        {
            this.rolePlayer = rolePlayer;
        }

        @Override
        protected void onAttached()
        {

            //Mikomiko itself

            plane = new Plane(163, 128, ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("mikomiko/oshi" + UtilRandom.get(1, 2))));
            // Mouse transparent, so the decoration and its hands do not take clicks meant for the
            // field beneath.
            plane.setMouseTransparent(true);

            // X is 349 plus a random offset; with bounds -270 and 720, the body lands between 79
            // and 1069 if both bounds are inclusive, while Y and Z stay fixed.
            plane.setTransX(349 + UtilRandom.get(-270, 720));
            plane.setTransY(675);
            plane.setTransZ(-40);

            // Her left hand

            planeHandLeft = new Plane(63, 78, ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("mikomiko/hand_left")));
            // Hand offsets are relative to the body, because both hands become its children below.
            planeHandLeft.setTransX(-100);

            // Her right hand, the left texture mirrored horizontally

            planeHandRight = new Plane(63, 78, planeHandLeft.getMaterial().getDiffuseMap());
            // The right hand reuses the left hand's diffuse map, so only its texture coordinates
            // differ and no second image is loaded.
            planeHandRight.setTransX(100);
            planeHandRight.getMesh().getTexCoords().setAll(1, 0, 0, 0, 1, 1, 0, 1);

            // Make her have hands

            plane.getChildren().addAll(planeHandLeft, planeHandRight);

            // Register disposable

            UtilDispose.TEMP.setOnDisposed(plane, () -> {
                // The hook reads the timeline field when it runs, not when it is registered, so it
                // stops the timeline that playAnimation assigns afterwards.
                plane.getMaterial().setDiffuseMap(null);
                planeHandLeft.getMaterial().setDiffuseMap(null);
                planeHandRight.getMaterial().setDiffuseMap(null);
                timeline.stop();
                timeline.getKeyFrames().clear();
            });

            // Only the body plane is added; the hands come along as its children.
            UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getChildren().add(plane);
            // Must run after the hands exist, since the key values bind to their translateY
            // properties.
            playAnimation();
        }

        @Override
        protected void onDetached()
        {
            // Stops the loop before removal; releasing the textures is left to the dispose hook.
            timeline.stop();
            UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getChildren().remove(plane);
        }

        private void playAnimation()
        {

            // Each hand jumps once per second with no easing. The hands move opposite ways for the
            // first four seconds, both sit at -20 at 5000 ms and both at 40 at 6000 ms, and then
            // the cycle restarts.
            timeline = new Timeline(

                    //Hand left animations

                    new KeyFrame(Duration.millis(1000), new KeyValue(planeHandLeft.translateYProperty(), -20, Interpolator.DISCRETE)),
                    new KeyFrame(Duration.millis(2000), new KeyValue(planeHandLeft.translateYProperty(), 0, Interpolator.DISCRETE)),
                    new KeyFrame(Duration.millis(3000), new KeyValue(planeHandLeft.translateYProperty(), 20, Interpolator.DISCRETE)),
                    new KeyFrame(Duration.millis(4000), new KeyValue(planeHandLeft.translateYProperty(), 0, Interpolator.DISCRETE)),
                    new KeyFrame(Duration.millis(5000), new KeyValue(planeHandLeft.translateYProperty(), -20, Interpolator.DISCRETE)),
                    new KeyFrame(Duration.millis(6000), new KeyValue(planeHandLeft.translateYProperty(), 40, Interpolator.DISCRETE)),

                    //Hand right animations

                    new KeyFrame(Duration.millis(1000), new KeyValue(planeHandRight.translateYProperty(), 20, Interpolator.DISCRETE)),
                    new KeyFrame(Duration.millis(2000), new KeyValue(planeHandRight.translateYProperty(), 0, Interpolator.DISCRETE)),
                    new KeyFrame(Duration.millis(3000), new KeyValue(planeHandRight.translateYProperty(), -20, Interpolator.DISCRETE)),
                    new KeyFrame(Duration.millis(4000), new KeyValue(planeHandRight.translateYProperty(), 0, Interpolator.DISCRETE)),
                    new KeyFrame(Duration.millis(5000), new KeyValue(planeHandRight.translateYProperty(), -20, Interpolator.DISCRETE)),
                    new KeyFrame(Duration.millis(6000), new KeyValue(planeHandRight.translateYProperty(), 40, Interpolator.DISCRETE))
            );
            // The rate is 8 to 20 tenths; for example, 12 gives 1.2, so one 6000 ms cycle plays in
            // 5000 ms.
            timeline.setRate(UtilRandom.get(8, 20) * 0.1);

            // Loops until onDetached or the dispose hook stops it.
            timeline.setCycleCount(Timeline.INDEFINITE);
            timeline.play();

        }

    }

}

/*
 * Creates a new card index in the REVEALED location for a player, gives it an image set, and
 * places a LRIG-type 3D card and a craft gizmo on the reveal zone. The card is shattered and its
 * fragments reassemble in shuffled order, while the gizmo animation runs in its own slot. A
 * tracker counting every fragment plus the gizmo removes the shatter and the gizmo, then completes
 * the action, once all of them finish. The created index is the action's result.
 */
package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.Node;

import open.batoru.UtilRandom;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.PlayerField;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.GizmoCraft;
import open.batoru.game._3d.Group3D;
import open.batoru.game.animations.AnimationCardShatterFragment;
import open.batoru.game.animations.AnimationGizmoCraft;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.ui.UI;

/**
 * Crafts (creates and animates) a new {@link CardIndex} intended to be revealed.
 */
public class ActionCraft extends GameAction<CardIndex> {
	private final Game.GamePlayerRole rolePlayer;
	private final String imageSet;
	
	/**
	 * Initializes the {@link ActionCraft} instance necessary data.
	 * 
	 * @param rolePlayer the player role to declare when the craft will be started
	 * @param imageSet the image set associated with the card to be revealed
	 */
	public ActionCraft(Game.GamePlayerRole rolePlayer, String imageSet) {
		this.rolePlayer = rolePlayer;
		this.imageSet = imageSet;
	}
	
	@Override
	protected void dispatch() {
		CardIndex cardIndex = Game.getCurrentGame().getIndexRegistry().createFreeIndex(rolePlayer, GameConst.CardLocation.REVEALED);
		cardIndex.setImageSet(cardIndex.getId(), imageSet);
		getDataTable().add(cardIndex);
		Card3D card3D = new Card3D(Deck.DeckType.LRIG);
		card3D.setCardIndex(cardIndex);
		
		// IS_CRAFT is set as a base value only when the card is not already in that state.
		if (!cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.IS_CRAFT)) cardIndex.getIndexedInstance().getCardStateFlags().setBaseValue(GameConst.CardStateFlag.IS_CRAFT);
		UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);

		// Orientation comes from the card reference for this image set. Horizontal cards are
		// turned 90 degrees on Z.
		boolean isVertical = !cardIndex.getCardReference().isInHorizontalOrientation(cardIndex.getImageSet());
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
		card3D.setTranslate(field.getRevealZone().getNextCardOrigin());
		if (!isVertical) card3D.setRotateZ(90.0);
		field.getChildren().add(card3D);
		card3D.setOwnerZone(field.getRevealZone());
		
		GizmoCraft gizmoCraft = new GizmoCraft(isVertical);
		gizmoCraft.setTranslate(field.getRevealZone().getNode());
		// The gizmo is turned 180 degrees to match a flipped reveal zone.
		if (field.getRevealZone().isFlipped()) gizmoCraft.setRotateZ(180.0);
		field.getChildren().add(gizmoCraft);
		playAssembleAnimation(gizmoCraft, card3D);
	}
	
	private void playAssembleAnimation(GizmoCraft gizmoCraft, Card3D card3D) {
		card3D.shatter();
		List<Node> listFragments = new ArrayList<Node>(card3D.getShatter().getChildren());
		Collections.shuffle(listFragments);
		// The count is the fragment count plus one for the gizmo animation. For example, 12
		// fragments give 13, so completion needs all 13 to finish.
		AnimationTracker tracker = new AnimationTracker(card3D.getShatter().getChildren().size() + 1);
		tracker.setOnTrackerAllFinished(() -> {
			card3D.removeShatter();
			UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getChildren().remove(gizmoCraft);
			// This runs only after every tracked animation reports finished.
			setAsCompleted();
		});
		// Slot 0 holds the gizmo animation and slots 1 to n hold one fragment each, so size + 1
		// slots are created.
		TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker, listFragments.size() + 1);
		
		AnimationCardShatterFragment aniAssemble = null;
		for (int i = 0; i < listFragments.size(); i++) {
			Node node = listFragments.get(i);
			aniAssemble = new AnimationCardShatterFragment((Group3D) node, false, true);
			// Fragment 0 has no delay. Fragment i waits i * 25 plus a random offset from
			// UtilRandom.get(-25, 25); for example, fragment 4 waits about 100, give or take up to
			// 25.
			if (i > 0) aniAssemble.setDelay(i * 25 + UtilRandom.get(-25, 25));
			aniAssemble.setAnimationTracker(tracker);
			seqAni.getAnimationList(i + 1).add(aniAssemble);
		}
		
		//Play final mechanics animation after pieces assemble
		AnimationGizmoCraft aniCraft = new AnimationGizmoCraft(gizmoCraft,
				aniAssemble.getDelay().toMillis() + aniAssemble.getCycleDuration().toMillis() + 300.0);
		aniCraft.setAnimationTracker(tracker);
		// The gizmo length is the last fragment's delay plus its cycle duration plus 300, so it
		// lasts past that fragment's assembly.
		seqAni.getAnimationList(0).add(aniCraft);
		seqAni.play();
	}
}

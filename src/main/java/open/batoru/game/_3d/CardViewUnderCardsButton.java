/*
 * A clickable 3D button set beside a zone that opens a window listing the cards under that zone's
 * top card, or a deck viewer for deck zones. setOwnerZone builds the click callback, which reads
 * sourceWindow and sourcePicker only when it runs, so setSourcePicker may be called before or
 * after it. Without a picker the list window is view-only; with one, the picker's window is hidden
 * while the list is shown and restored on confirm. A static list records the cards whose buttons
 * flash as allowed targets, and clearing it resets every one of them.
 */
package open.batoru.game._3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import open.batoru.ImageCache;
import open.batoru.Settings;
import open.batoru.core.Disposable;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst.CardLocation;
import open.batoru.core.gameplay.GameConst.CardUnderCategory;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.core.gameplay.pickers.TargetFilter.TargetHint;
import open.batoru.game.Zone;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCard;
import open.batoru.game.overlay.window.OverlayWindowCardList;
import open.batoru.game.overlay.window.OverlayWindowViewDeck;
import open.batoru.parsers.LanguageParser;

public class CardViewUnderCardsButton extends Plane implements Disposable {
	
	/**
	 * Both stay null for a view-only button; clearAllowedUnderTargetsList sets them back to null.
	 */
	private OverlayWindowCard sourceWindow;
	private CardPicker sourcePicker;
	private Runnable callback;
	private Timeline aniFlash;
	
	/**
	 * Shared by every button, so it holds flashing cards from all zones at once.
	 */
	private static final List<Card3D> listAllowedUnderTargetCards = new ArrayList<>();
	
	public CardViewUnderCardsButton() {
		super(96, ImageCache.INSTANCE.getImage(ImageCache.getBorderIconTexturePath(TargetHint.LOOK)));
		
		setCursor(Cursor.HAND);
		setPickOnBounds(true);
		
	}
	
	public void setSourcePicker(OverlayWindowCard window, CardPicker picker) {
		sourceWindow = window;
		sourcePicker = picker;
	}
	
	public void setOwnerZone(Zone zone) {
		// Half of 238 is 119, so the button sits 119 units along Y, or -119 for a flipped zone.
		setTransY((zone.isFlipped() ? -238 : 238) * .5);
		
		if (!CardLocation.isDeck(zone.getZoneLocation())) {
			callback = () -> {
				// A locked picker window ignores clicks, so no list window opens over it.
				if (sourceWindow != null && sourceWindow.isLocked()) return;
				
				// The list window is keyed by the zone's string form, so a window from an earlier
				// click is shown again instead of a duplicate being built.
				Optional<OverlayWindow> oldWindow = OverlayWindow.getWindowByAlias("under" + zone);
				
				if (oldWindow.isPresent()) {
					if (sourceWindow != null)
						OverlayWindow.setVisible(sourceWindow, false);
					OverlayWindow.setVisible(oldWindow.get(), true);
				}
				else {
					List<Card3D> listUnder;
					
					// Check zone, key zone, or a top card whose under-category is ZONE list every
					// card. Otherwise the last card, the top one, is left out: with 4 cards,
					// subList(0, 3) keeps the first three. subList is a view of the zone's list,
					// not a copy.
					if (zone.getZoneLocation() == CardLocation.CHECK_ZONE || zone.getZoneLocation() == CardLocation.KEY ||
						zone.getTopCard().getCardIndex().getUnderType().underCategory == CardUnderCategory.ZONE) {
						listUnder = zone.getZoneCardList();
					}
					else {
						/* 一番上のカードを除く */
						listUnder = zone.getZoneCardList().subList(0, zone.getTotalCards()-1);
					}
					
					OverlayWindowCardList window;
					
					if (sourcePicker == null) {
						window = new OverlayWindowCardList(LanguageParser.getString("UI_GAME_WINDOW_UNDER_TITLE_VIEW"), null, listUnder);
						window.setIsInformationWindow();
					}
					else {
						window = new OverlayWindowCardList(
							sourceWindow.getTitle(), LanguageParser.getString(zone.getZoneLocation() != CardLocation.CHECK_ZONE ? "UI_GAME_WINDOW_UNDER_TITLE_CHOICE" : "UI_GAME_WINDOW_TARGET_DESC"),
							listUnder, sourcePicker
						);
						
						// Hidden, not closed, so confirming the list can bring it back.
						OverlayWindow.setVisible(sourceWindow, false);
					}
					
					window.setAlias("under" + zone);
					
					OverlayWindow.display(window);
					window.getConfirmButton().setOnAction((ActionEvent event) -> {
						// The picks are toggled only when a picker is attached; a view-only window
						// has none.
						if (sourcePicker != null) window.togglePicksWithChangedState();
						
						if (sourceWindow != null) {
							// The list window is hidden rather than closed, so the alias lookup
							// above finds it on the next click.
							OverlayWindow.setVisible(window, false);
							OverlayWindow.setVisible(sourceWindow, true);
							
							/* 自動確定が有効で最大数を選択済みなら、元のウィンドウで確定する */
							if (sourcePicker != null && Settings.INSTANCE.shouldAutoConfirmChosenCards() && sourcePicker.getPickedList().size() == sourcePicker.getMaxPicks()) {
								sourceWindow.getConfirmButton().fire();
								OverlayWindow.close(window);
							}
						}
						else {
							OverlayWindow.close(window);
						}
					});
				}
			};
		}
		else {
			callback = () -> showViewDeckWindow(zone);
		}
		
		setOnMouseClicked((MouseEvent event) -> {
			callback.run();
			// Consumed so the click does not also reach nodes behind the button.
			event.consume();
		});
	}
	
	public void fire() {
		// Does nothing until setOwnerZone has set a callback.
		if (callback != null)
			callback.run();
	}
	
	public void playFlashAnimation() {
		// Any running timeline is stopped first so two flashes never fight over the colour.
		if (aniFlash != null) aniFlash.stop();
		
		// One 500 ms cycle: lime at 250 ms, white at 500 ms, repeated until stopped.
		aniFlash = new Timeline(
			new KeyFrame(Duration.millis(250), (ActionEvent event) -> getMaterial().setDiffuseColor(Color.LIME)),
			new KeyFrame(Duration.millis(500), (ActionEvent event) -> getMaterial().setDiffuseColor(Color.WHITE))
		);
		aniFlash.setCycleCount(Timeline.INDEFINITE);
		aniFlash.play();
	}
	
	public void stopFlashAnimation() {
		if (aniFlash == null) return;
		
		aniFlash.stop();
		aniFlash = null;
		// Restores plain white so the button is not left lime mid-flash.
		getMaterial().setDiffuseColor(Color.WHITE);
	}
	
	public static void showViewDeckWindow(Zone zone) {
		// At most one deck viewer per zone; a second call while it exists does nothing.
		if (OverlayWindow.getWindowByAlias("view" + zone).isPresent()) return;
		
		OverlayWindowViewDeck window = new OverlayWindowViewDeck(
			CardIndex.getOriginalOwner(zone.getTopCard().getCardIndex().getId()),
			zone.getZoneLocation()
		);
		window.setAlias("view" + zone);
		window.setIsInformationWindow();
		
		OverlayWindow.display(window);
		window.getConfirmButton().setOnAction((ActionEvent event) -> {
			OverlayWindow.close(window);
		});
	}
	
	@Override
	public void dispose() {
		// Handler, flash timeline and texture are all released.
		setOnMouseClicked(null);
		stopFlashAnimation();
		
		getMaterial().setDiffuseMap(null);
	}
	
	/**
	 * 下のカードを見るボタンを表示して点滅させ、許可された一覧に追加する。
	 * @param card3D 対象のカード
	 */
	public static void addToAllowedUnderTargetsList(Card3D card3D) {
		card3D.showViewCardsUnderButton();
		card3D.getViewUnderCardsButton().playFlashAnimation();
		
		// Duplicates are not checked, so the same card can be listed twice; clearing still handles
		// it.
		listAllowedUnderTargetCards.add(card3D);
	}
	
	/**
	 * 許可されたカードの一覧をリセットし、各ボタンを隠す。
	 */
	public static void clearAllowedUnderTargetsList() {
		listAllowedUnderTargetCards.forEach((card3D) -> {
			// Dropping the picker makes a later click open a view-only window.
			card3D.getViewUnderCardsButton().setSourcePicker(null, null);
			card3D.getViewUnderCardsButton().stopFlashAnimation();
			card3D.hideViewCardsUnderButton();
		});
		
		listAllowedUnderTargetCards.clear();
	}
	
	public static List<Card3D> getAllowedUnderTargetsList() {
		// Returns the shared list itself, so changes by a caller affect every button.
		return listAllowedUnderTargetCards;
	}
	
}

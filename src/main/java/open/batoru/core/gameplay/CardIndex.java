package open.batoru.core.gameplay;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import open.batoru.Log;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.game.FieldData;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.ui.FX;

/**
 * <b>[Bat≈çru]</b> Represents unique card index that maintains the exact instance of the card object
 * <br><br>
 * 
 *
 */
public final class CardIndex implements TargetFilter.Targetable, Disposable {
	
	//
	//===< CONST >====================================================================================================
	//
	
	/**
	 * Special constant for IDs to represent a null or unknown card index.
	 * <br><br>
	 * <code>0</code>
	 */
	public static final int UNKNOWN_INDEX = 0;
	
	//
	//===< ASSET >====================================================================================================
	//
	
	private Card3D sourceCard3D;
	/**
	 * Sign of the id encodes the original owner: positive is the host, negative the guest, and
	 * UNKNOWN_INDEX (0) means no card is assigned.
	 */
	private int idCard;
	private String imageSet;
	private Card cardReference;
	private Card.IndexedInstance indexedInstance;
	
	//
	//===< FIELD DATA >===============================================================================================
	//
	
	private GameConst.CardLocation location;          // current location 
	/**
	 * Location held just before the last setLocation call, or set directly through
	 * setPreviousLocation.
	 */
	private GameConst.CardLocation previousLocation;  // previous location (previously at)
	/**
	 * Unlike previousLocation, this skips LOOKED and REVEALED, so it keeps the last real location
	 * the card came from.
	 */
	private GameConst.CardLocation oldLocation;       // old location (originally from)
	
	/**
	 * Written only by updatePreTransientLocation, as a copy of the location at that moment.
	 */
	private GameConst.CardLocation preTransientLocation;
	/**
	 * Never holds LOOKED or REVEALED, because updateOverrideLocation ignores those locations.
	 */
	private GameConst.CardLocation overrideLocation;
	
	private CardConst.CardFace face = CardConst.CardFace.FRONT;          // card's face state (either flipped or upright)
	private GameConst.CardUnderType underType = GameConst.CardUnderType.NONE;   // card's under cards
	
	/**
	 * Reset to false by clearImageSet, and therefore also by dispose.
	 */
	private boolean isKnownByBothPlayers;            // flag whether this card is/was previously known by both players
	
	//
	//===< CONSTRUCT >================================================================================================

	/**
	 * <b>[BatƒÅru]</b> Constructor.<br>
	 * Initializes a placeholder card index instance with the given <i>location</i>. 
	 * <br>
	 * @param location - The current location (of each card).
	 */
	public CardIndex(GameConst.CardLocation location) {
		this.location = location;
	}
	
	/**
	 * <b>[BatƒÅru]</b> Constructor.<br>
	 * Initializes a card index instance with the given <i>location</i> and <i>idCard</i> to be associated.  
	 * <br>
	 * Key Card IDs in <b>[BatƒÅru]</b> use the host player's card id (positive integer).<br> 
	 * The guest player's card id is identical but negative!
	 * 
	 * Note: Don't forget to explicitly assign the associated <i>imageSet</i> later on!
	 *  
	 * @param location - The current location (of each card).
	 * @param idCard - The card id, an arbitrary identification number for each unique/indexed card. 
	 */
	public CardIndex(GameConst.CardLocation location, int idCard) {
		  this.location = location;
		  this.idCard = idCard;
	}
	
	//
	//===< METHODS >==================================================================================================
	//
	
	/**
	 * <b>[BatƒÅru]</b> Explicitly sets associated <i>Card3D</i> object.
	 * 
	 * @param card3D - The card3d object.
	 */
	public void setSourceCard3D(Card3D card3D) {
		this.sourceCard3D = card3D;
	}
	
	/**
	 * <b>[BatƒÅru]</b> Gets associated <i>Card3D</i> object.
	 * 
	 * @return The card3d object.
	 */
	public Card3D getSourceCard3D() {
		return this.sourceCard3D;
	}
	
	/**
	 * <b>[BatƒÅru]</b> Sets the image set (and the card id that this image set represents) to be associated with this card index.
	 * <br>
	 * Also retrieves the card reference by the given <i>imageSet</i>.
	 * <br>
	 * 
	 * @param idCard - The id of the card, which this card index represents.
	 * @param imageSet - The image set to be assigned.
	 */
	public void setImageSet(int idCard, String imageSet) {
		this.idCard = idCard;
		this.imageSet = imageSet;
		// May be null when the image set is unknown; the block below handles that case.
		this.cardReference = CardLoader.getCardByImageSet(imageSet);
		
		// card does no longer exists in definition?
		if(this.cardReference == null) {
			// The alert and exit run on the FX thread, while this method returns at once with
			// cardReference null and no new indexed instance.
			FX.run(() -> {
				var alert =  new Alert(Alert.AlertType.ERROR, "Fatal Error!\nAttempted to create an index of an unknown card.\n" +
									   				 	"#(" + idCard + ") ImageSet: \"" + imageSet + "\"\n" +
									   				 	"Please, update the game!");
				alert.showAndWait();
				Platform.exit();
			});
			return;
		}

		// A non-null instance here means the index was not cleared first; the old instance is
		// replaced without being disposed, and only a message is logged.
		if(this.indexedInstance != null) {
			System.out.println(">>> POTENTIAL UNDISPOSED CARD INDEX INSTANCE: " + this.indexedInstance);
		}
		TargetFilter.setDefaultSources(this, null);
		this.indexedInstance = this.cardReference.newIndexedInstance(idCard);
		this.indexedInstance.initCardAbilities();
	}
	
	/**
	 * <b>[BatƒÅru]</b> A special <i>setImageSet</i> scenario just for tokens or extraneous cards,
	 * supposedly there should be no need to create a proper card index.
	 * 
	 * @param idCard - The id of the card, which this card index represents.
	 * @param imageSet - The image set to be assigned.
	 */
	public void setTokenImageSet(int idCard, String imageSet) {
		// Creates no indexed instance and initializes no abilities; an unknown image set just
		// leaves cardReference null, with no alert.
		this.idCard = idCard;
		this.imageSet = imageSet;
		this.cardReference = CardLoader.getCardByImageSet(imageSet);
	}
	
	/**
	 * <b>[BatƒÅru]</b> Clears the associated <i>imageSet</i> and reset card id to unknown.
	 */
	public void clearImageSet() {
		// Resets to UNKNOWN_INDEX, so getCurrentOwnerSafe throws afterwards unless an indexed
		// instance or a Card3D can supply the owner.
		this.idCard = 0;
		this.imageSet = null;
		this.cardReference = null;
		if(this.indexedInstance != null) {
			this.indexedInstance.dispose();
			this.indexedInstance = null;
		}
		this.isKnownByBothPlayers = false;
	}
	
	/**
	 * <b>[BatƒÅru]</b> Sets the current location of this card index.
	 * <br>
	 * Also stores the <i>previousLocation</i> to it.
	 * <br>
	 * 
	 * @param location - The location the card will be moved to.
	 */
	public void setLocation(GameConst.CardLocation location) {
		// previousLocation must be captured before location is overwritten. Example: X -> REVEALED
		// -> Y leaves previousLocation REVEALED but oldLocation X.
		this.previousLocation = this.location;
		// save the location as the original/old location (unless it's revealed/looked)
		if(this.previousLocation != GameConst.CardLocation.LOOKED && 
		   this.previousLocation != GameConst.CardLocation.REVEALED) {
			this.oldLocation = this.previousLocation;
		}
		this.location = location;
	}
	
	/**
	 * <b>[BatƒÅru]</b> Replaces the card id of this card index.
	 *
	 * @param id - The replacement ID.
	 */
	void updateId(int id) {
		this.idCard = id;
	}
	
	/**
	 * <b>[BatƒÅru]</b> Explicitly sets the <i>previousLocation</i> of this card index to something else.<br>
	 * 
	 * @param location - The previous location.
	 */
	public void setPreviousLocation(GameConst.CardLocation location) {
		// Leaves oldLocation untouched.
		this.previousLocation = location;
	}
	
	public void updatePreTransientLocation() {
		this.preTransientLocation = this.location;
	}
	
	public void updateOverrideLocation() {
		// overrideLocation can only override if not revealed
		if(	this.location != GameConst.CardLocation.LOOKED && 
			this.location != GameConst.CardLocation.REVEALED) {
			this.overrideLocation = this.location;
		}
	}
	
	/**
	 * Keeps the override while the card is looked at or revealed, or while it still equals
	 * previousLocation, so wasMovedByOverride stays true right after an override move.
	 */
	public void resetOverrideLocation() {
		// reset override if not revealed, only when not identical
		if(	this.overrideLocation != null &&
			this.location != GameConst.CardLocation.LOOKED &&
			this.location != GameConst.CardLocation.REVEALED &&
			this.overrideLocation != previousLocation) {
			this.overrideLocation = null;
		}
	}
	
	@Deprecated
	public void clearOverrideLocation() {
		this.overrideLocation = null;
	}
	
	/**
	 * Check if the card was moved by the override lock.
	 * 
	 * @return <code>true</code> if so.
	 */
	public boolean wasMovedByOverride() {
		// Compares by identity; with no override set, this is true while previousLocation is still
		// null.
		return this.overrideLocation == this.previousLocation ||
			   this.overrideLocation == this.location;
	}
	
	/**
	 * <b>[BatƒÅru]</b> Sets the card's face state.
	 * @param face - The face of the card.
	 */
 	public void setCardFace(CardConst.CardFace face) {
 		this.face = face;
 	}
 	
 	/**
 	 * <b>[BatƒÅru]</b> Whether the card's face is upright.
 	 *
 	 * @return <code>true</code> if upright.
 	 */
 	public boolean isFaceUp() {
 		return this.face == CardConst.CardFace.FRONT;
 	}
 	
 	/**
 	 * <b>[BatƒÅru]</b> Sets the card's under type.
 	 * <br>
 	 * 
 	 * @param underType - The card's under type.
 	 */
 	public void setUnderType(GameConst.CardUnderType underType) {
 		this.underType = underType;
 	}
 	
 	/**
 	 * <b>[BatƒÅru]</b><br>
 	 * Gets the card's under type.
 	 * <br>
 	 * 
 	 * @return This card's under type.
 	 */
 	public GameConst.CardUnderType getUnderType() {
 		return this.underType;
 	}
 	
	/**
	 * <b>[BatƒÅru]</b> Marks this card as <i>isKnownByBothPlayers</i>.<br>
	 * 
 	 * @param isKnown - Whether this card should be marked known.
	 */
	public void markAsKnownByBothPlayers(boolean isKnown) {
		this.isKnownByBothPlayers = isKnown;
	}
	
	/**
	 * <b>[BatƒÅru]</b><br>
	 * Whether or not this card is already known by both players.
	 *
	 * @return <code>true</code> if so.
	 */
	public boolean isKnownByBothPlayers() {
		return this.isKnownByBothPlayers;
	}
	
	/**
	 * <b>[BatƒÅru]</b> Gets the id of this card index.
	 * <br>
	 * 
	 * @return id - The card index id.
	 */
	public int getId() {
		return idCard;
	}
	
	/**
	 * <b>[BatƒÅru]</b> Gets the image set of this card index.
	 * <br>
	 * 
	 * @return imageSet - The image set.
	 */
	public String getImageSet() {
		return imageSet;
	}
	
	/**
	 * <b>[BatƒÅru]</b> Gets the card reference loaded by the image set of this card index.
	 * <br>
	 * 
	 * @return cardReference - The card reference (card template).
	 */
	public Card getCardReference() {
		return cardReference;
	}
	
	/**
	 * <b>[BatƒÅru]</b> Gets the indexed instance (indexed card) of this card index.
	 * <br>
	 * 
	 * @return indexedInstance - The indexed "instance" of this card index.
	 */
	public Card.IndexedInstance getIndexedInstance() {
		return indexedInstance;
	}
	
	/**
	 * <b>[BatƒÅru]</b> Gets the current location which this card index refers to.
	 * <br>
	 * 
	 * @return location - The current location reference.
	 */
	public GameConst.CardLocation getLocation() {
		return location;
	}
	
	/**
	 * <b>[BatƒÅru]</b> Gets the old location which this card index refers to.<br>
	 * (The place where the card originated from.)
	 * <br>
	 * 
	 * @return oldLocation - The old location reference.
	 */
	public GameConst.CardLocation getOldLocation() {
		return oldLocation;
	}
	
	/**
	 * <b>[BatƒÅru]</b> Gets the previous location which this card index refers to.
	 * <br>
	 * 
	 * @return previousLocation - The previous location reference.
	 */
	public GameConst.CardLocation getPreviousLocation() {
		return previousLocation;
	}

	public GameConst.CardLocation getPreTransientLocation() {
		return this.preTransientLocation;
	}
	
	/**
	 * <b>[BatƒÅru]</b> Whether this card index is currently a face-up SIGNI card on top of its field zone.
	 * <br>
	 * 
	 * @return true if so.
	 */
	public boolean isSIGNIOnField() {
		// The top-card check excludes cards lying underneath another card in the same SIGNI zone.
		return this.isFaceUp() &&
			   GameConst.CardLocation.isSIGNI(this.location) &&
				this.getZoneByLocation().getTopCard() != null &&
				this.getZoneByLocation().getTopCard().getCardIndex() == this;
	}
	
	public Zone getZoneByLocation() {
		return FieldData.getZoneByLocation(this.getCurrentOwnerSafe(), this.getLocation());
	}
	
	/**
	 * Resolution order: the indexed instance's current owner, then the Card3D's owner, then the
	 * sign of idCard as the original owner.
	 */
	public Game.GamePlayerRole getCurrentOwnerSafe() {
		if(indexedInstance != null) {
			return indexedInstance.getCurrentOwner();
		}
		else if(sourceCard3D != null) {
			return Card3D.getCurrentOwner(sourceCard3D);
		}
		
		return getOriginalOwner(idCard);
	}
	
	/**
	 * Example: 12 gives HOST, -12 gives GUEST, and 0 throws IllegalArgumentException.
	 */
	public static Game.GamePlayerRole getOriginalOwner(int idCard) {
		if(idCard == UNKNOWN_INDEX) {
			throw new IllegalArgumentException();
		}
		
		return (idCard > 0) ?
				Game.GamePlayerRole.HOST :
				Game.GamePlayerRole.GUEST;
	}
	
	public static boolean isOwnCard(CardIndex cardIndex) {
		return cardIndex.getCurrentOwnerSafe() == Game.getCurrentGame().getPlayerRole();
	}
	
	/**
	 * A card that is LOOKED or REVEALED still counts as being at its oldLocation. Example:
	 * revealed from X, it answers true for X.
	 */
	public boolean isEffectivelyAtLocation(GameConst.CardLocation location) {
		return this.location == location ||
			   (this.location == GameConst.CardLocation.REVEALED ||
			    this.location == GameConst.CardLocation.LOOKED) &&
			   this.oldLocation == location;
	}
	
	/**
	 * Returns false without a card reference; TOKEN accepts any location, and any type not listed
	 * throws MatchException.
	 */
	public boolean isInDefaultExpectedLocation(GameConst.CardLocation location) {
		if(this.cardReference == null) {
			return false;
		}
		
		boolean expected;
		switch(this.cardReference.getType()) {
			case LRIG -> expected =	location == GameConst.CardLocation.LRIG ||
									location == GameConst.CardLocation.LRIG_ASSIST_LEFT ||
									location == GameConst.CardLocation.LRIG_ASSIST_RIGHT;
			
			case LRIG_ASSIST -> expected =	location == GameConst.CardLocation.LRIG_ASSIST_LEFT ||
											location == GameConst.CardLocation.LRIG_ASSIST_RIGHT ||
											location == GameConst.CardLocation.TRASH_LRIG;
			
			case SIGNI, RESONA -> expected = GameConst.CardLocation.isSIGNI(location);
			
			case SPELL, ARTS, PIECE -> expected = location == GameConst.CardLocation.CHECK_ZONE;
			
			case KEY -> expected = location == GameConst.CardLocation.KEY;
			
			case TOKEN -> expected = true; // no restrictions at all
			
			default -> throw new MatchException(null, null);
		}
		
		return expected;
	}
	
	/**
	 * Needs a card reference, and for SIGNI types also an indexed instance. Example: limit 0 and
	 * level 3 gives 3; limit 1.5 gives 1.5.
	 */
	public double getSIGNILimitConsumption() {
		if(!CardConst.CardType.isSIGNI(cardReference.getType())) {
			return 0;
		}
		
		return (indexedInstance.getLimit().getValue().doubleValue() == 0) ?
				// if exactly 0, then use the SIGNI's level as limit consumption instead
				indexedInstance.getLevel().getValue().intValue() :
				indexedInstance.getLimit().getValue().doubleValue();
	}
	
	/**
	 * <b>[BatƒÅru]</b><br>
	 * Clears card image set -> idCard.
	 * <br><br>
	 */
	@Override 
	public void dispose() {
		this.clearImageSet();
		
		this.sourceCard3D = null;
		
		// After dispose, getUnderType returns null rather than NONE.
		this.underType = null;
	}

	//
	//===< STATIC METHODS >===========================================================================================
	//
	
	/**
	 * <b>[BatƒÅru]</b><br>
	 * Gets the card3d object by parsing the <i>data</i> input string.<br>
	 * 
	 * <br>
	 * @param data
	 * @return card3d
	 */
	public static Optional<Card3D> getCardFromPacketData(String data) {
		// Uses ZonePosition.TOP.
		return getCardFromPacketData(data, Zone.ZonePosition.TOP);
	}
	
	/**
	 * <b>[BatƒÅru]</b><br>
	 * Gets the card3d object by parsing the <i>data</i> input string.<br>
	 * 
	 * <br>
	 * @param data
	 * @return card3d
	 */
	public static Optional<Card3D> getCardFromPacketData(String data, Zone.ZonePosition zonePosition) {
		// network only: support for hidden and face-down cards faced towards the opponent
		if(    !data.isEmpty() 
			&& !data.equals(String.valueOf(UNKNOWN_INDEX)) ) {
			
			// Formats: "id~imageSet~location" is public, "role~location" is private, "id" is
			// cached; "" and "0" give empty. Non-numeric ids throw NumberFormatException.
			String[] args = data.split("~");
			
			//
			//===< PUBLIC CARD >======================================================================================
			//
			
			if(args.length == 3) {
				int           cardId           = Integer.parseInt(args[0]);
				String        imageSet         = CardDataImageSet.decompressImageSetData(args[1]);
				// The zone's owner comes from the sign of cardId.
				Zone          zone           = FieldData.getZoneByLocation(
						CardIndex.getOriginalOwner(cardId), GameConst.CardLocation.getLocationByShortLabel(args[2]));
				if(zone == null) {
					// target zone does NOT exist.
					return Optional.empty();
				}
				Card3D        card3D           = zone.getPrivateCard(imageSet, cardId, zonePosition);
				
				Log.printMessage("REQUEST PUBLIC <<< " + card3D + " " + imageSet + " " + cardId);
				
				// assign if both image sets are opened for the first time or if they are different
				String oldImageSet = card3D.getCardIndex().getImageSet();
				// The same image set on an existing instance reuses that instance; only the id is
				// refreshed.
				if( card3D.getCardIndex().getIndexedInstance() != null &&
					imageSet.equals(oldImageSet) ) {
					
					if(card3D.getCardIndex().getId() != cardId) {
						card3D.getCardIndex().updateId(cardId);
					}
				}
				else {
					if(oldImageSet != null && !(imageSet.equals(oldImageSet))) {
						Log.printMessage(true, "Warning: Direct CardIndex/imageSet replacement! This shouldn't happen!! (" + oldImageSet + " -> " + imageSet + ")");
					}
					
					// Registers the index before setImageSet builds the new instance.
					Game.getCurrentGame().getIndexRegistry().addIndex(cardId, card3D.getCardIndex());
					
					card3D.setImageSet(cardId, imageSet);
				}
				return Optional.of(card3D);
			}
			
			//
			//===< PRIVATE CARD >=====================================================================================
			//
			
			else if(args.length == 2) {
				Game.GamePlayerRole rolePlayer = Game.GamePlayerRole.getRoleById(Integer.parseInt(args[0]));
				Zone           zone     = FieldData.getZoneByLocation(rolePlayer, GameConst.CardLocation.getLocationByShortLabel(args[1]));
				if(zone == null) {
					// target zone does NOT exist.
					return Optional.empty();
				}
				
				// Private cards are requested with no image set and UNKNOWN_INDEX.
				Card3D pCard3D = zone.getPrivateCard(null, 0, zonePosition);
				
				Log.printMessage("REQUEST PRIVATE >>> " + pCard3D);
				return Optional.of(pCard3D);
			}
			
			//
			//===< USE CACHED CARD (LIGHTWEIGHT) >====================================================================
			//
			
			else if(args.length == 1 && args[0].charAt(0) != '!') {
				int       cardId = Integer.parseInt(args[0]);
				CardIndex cardIndex = Game.getCurrentGame().getIndexRegistry().getIndex(cardId);
				// Empty when the id is not registered or the registered index has no Card3D.
				return Optional.ofNullable(cardIndex).map(CardIndex::getSourceCard3D);
			}
		}
		
		return Optional.empty();
	}
	
	/**
	 * Does nothing for a null card or for "" and "0"; the data is "id~imageSet" or just "id".
	 */
	public static void assignCardFromShortPacketData(String data, Card3D card3D) {
		if(card3D == null ||
		   data.isEmpty() ||
		   data.equals(String.valueOf(UNKNOWN_INDEX))) {
			return;
		}
		
		String[] args = data.split("~");
		int cardId = Integer.parseInt(args[0]);
		// Without an image set part, the id must already be registered; the lookup runs later
		// inside the FX task.
		if(args.length > 1) {
			String imageSetData = CardDataImageSet.decompressImageSetData(args[1]);
			CardIndex cardIndex = Game.getCurrentGame().getIndexRegistry().getIndex(cardId);
			// Skips the update only when the registry already maps this id to this exact index
			// with the same image set.
			if(   cardIndex != null && 
				  imageSetData.equals(cardIndex.getImageSet()) &&
				  card3D.getCardIndex() == cardIndex ) {
				// same reference, no need to change!
				return;
			}

			Game.getCurrentGame().getIndexRegistry().addIndex(cardId, card3D.getCardIndex());
			// The registry is updated right away, but setImageSet runs through FX.run, so the new
			// instance can appear later.
			FX.run(() -> card3D.setImageSet(cardId, imageSetData));
		}
		else {
			// reuse the image set already registered for this card ID
			FX.run(() -> card3D.setImageSet(cardId, Game.getCurrentGame().getIndexRegistry().getIndex(cardId).getImageSet()));
		}
	}
}

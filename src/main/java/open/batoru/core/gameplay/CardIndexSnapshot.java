/*
 * Captures a CardIndex's state at construction time so that ability costs and target filters can
 * read the values the card had at that moment. The constructor always copies the id, current and
 * old locations, card reference and under type. The attribute copies (LRIG type, SIGNI class,
 * color, name, level, power, state flags), the instance id and the on-field flag are filled only
 * when the source has an indexed instance. Otherwise they keep their defaults (null, 0 or false),
 * and the owner comes from getCurrentOwnerSafe instead. Every getter returns the snapshot's copy
 * rather than reading the live card again.
 */
package open.batoru.core.gameplay;

import open.batoru.core.Game;
import open.batoru.data.Card;
import open.batoru.data.CardDataColor;
import open.batoru.data.CardDataLRIGType;
import open.batoru.data.CardDataSIGNIClass;
import open.batoru.data.ModifiableDouble;
import open.batoru.data.ModifiableFlag;
import open.batoru.data.ModifiableInteger;
import open.batoru.data.ModifiableString;
import open.batoru.data.ability.cost.AbilityCost;

/**
 * <b>[BatƒÅru]</b> Special snapshot of each card index.
 * <br><br>
 * 
 *
 */
public final class CardIndexSnapshot implements AbilityCost.Payable {

	//
	//===< MEMBER >========================================================================================
	//
	
	private final CardIndex          source;
	
	/**
	 * Stays 0 when the source had no indexed instance at snapshot time.
	 */
	private int                      instanceId;
	
	private final GameConst.CardLocation location;
	private final GameConst.CardLocation oldLocation;
	
	private final int                cardId;
	private final Card               idCardRef;
	
	/**
	 * These six attributes stay null without an indexed instance, so their getters then return
	 * null.
	 */
	private CardDataLRIGType         idLRIGType;
	private CardDataSIGNIClass       idSIGNIClass;
	private CardDataColor            idColor;
	private ModifiableString         idName;
	private ModifiableInteger        idLevel;
	private ModifiableDouble         idPower;
	
	private ModifiableFlag           idFlagsCardState;
	private final GameConst.CardUnderType idUnderType;
	
	/**
	 * Owner at snapshot time, which may differ from the card's original owner.
	 */
	private final Game.GamePlayerRole idTempOwner;
	
	//[Dynamic booleans]
	
	private boolean isSIGNIOnField;
	
	//
	//===< CONSTRUCT >=====================================================================================
	//
	
	public CardIndexSnapshot(CardIndex source) {
		// save original card index
		this.source = source;
		
		// game flow states
		this.cardId      = source.getId();
		this.location    = source.getLocation();
		this.oldLocation = source.getOldLocation();
		
		// cached references
		this.idCardRef = source.getCardReference();
		
		this.idUnderType = source.getUnderType();
		
		// existing instance reference
		if(source.getIndexedInstance() != null) {
			this.instanceId = source.getIndexedInstance().getInstanceId();
			
			// fixed
			this.idLRIGType  = new CardDataLRIGType(source.getIndexedInstance().getLRIGType());
			this.idSIGNIClass = new CardDataSIGNIClass(source.getIndexedInstance().getSIGNIClass());
			this.idColor      = new CardDataColor(source.getIndexedInstance().getColor());
			
			// copy/mutable
			this.idName  = new ModifiableString(source.getIndexedInstance().getName().getValue());
			
			this.idLevel = new ModifiableInteger(source.getIndexedInstance().getLevel().getValue());
			// Unlike name, power and flags, which copy only the value, the level also adopts the
			// source level's reference values and records the source index.
			this.idLevel.adoptByReferenceValues(source.getIndexedInstance().getLevel());
			this.idLevel.setSourceCardIndex(source);
			
			this.idPower = new ModifiableDouble(source.getIndexedInstance().getPower().getValue());
			
			this.idFlagsCardState = new ModifiableFlag(source.getIndexedInstance().getCardStateFlags().getValue());
			
			// changable primitives
			this.idTempOwner = source.getIndexedInstance().getCurrentOwner();
			
			// special dynamic booleans which check things at the moment of snapshot instantiation
			this.isSIGNIOnField = source.isSIGNIOnField();
		}
		else {
			// getCurrentOwnerSafe tries the Card3D next and then the sign of the id. If no Card3D
			// is attached either and the id is UNKNOWN_INDEX, it throws IllegalArgumentException.
			this.idTempOwner = source.getCurrentOwnerSafe();
		}
	}
	
	//
	//===< ABILITY TARGETING >=============================================================================
	//
	
	//[Core]
	
	public CardIndex getSourceCardIndex() {
		return source;
	}

	public int getInstanceId() {
		return this.instanceId;
	}
	
	public GameConst.CardLocation getLocation() {
		return location;
	}

	public GameConst.CardLocation getOldLocation() {
		return oldLocation;
	}
	
	public boolean isEffectivelyAtLocation(GameConst.CardLocation location) {
		// Matches the live CardIndex rule: a REVEALED or LOOKED card counts as being at its old
		// location. For example, with location REVEALED and oldLocation KEY, the query for KEY
		// returns true.
		return this.location == location ||
			   (this.location == GameConst.CardLocation.REVEALED ||
			    this.location == GameConst.CardLocation.LOOKED) &&
			   this.oldLocation == location;
	}
	
	//[Dynamic booleans]
	
	public boolean isSIGNIOnField() {
		// Value of source.isSIGNIOnField() when the snapshot was built; false if there was no
		// indexed instance.
		return this.isSIGNIOnField;
	}
	
	//
	//===< FILTER IMPLEMENTATION >=========================================================================
	//
	
	//[Targeting]
	
	public int getId() {
		return cardId;
	}

	public Card getCardReference() {
		return this.idCardRef;
	}
	
	public CardDataLRIGType getLRIGType() {
		return idLRIGType;
	}
	
	public CardDataSIGNIClass getSIGNIClass() {
		return this.idSIGNIClass;
	}
	
	public CardDataColor getColor() {
		return idColor;
	}
	
	public ModifiableString getName() {
		return this.idName;
	}
	
	public ModifiableInteger getLevel() {
		return this.idLevel;
	}
	
	public ModifiableDouble getPower() {
		return this.idPower;
	}
	
	public ModifiableFlag getCardStateFlags() {
		return this.idFlagsCardState;
	}
	
	public GameConst.CardUnderType getUnderType() {
		return this.idUnderType;
	}
	
	public Game.GamePlayerRole getOwner() {
		return this.idTempOwner;
	}
	
	//[Game State]
	
	public boolean isState(int flagCardState) {
		// True when any bit of the mask is set. For example, flags 0b0110 give true for mask
		// 0b0100 and false for mask 0b1001. This needs a snapshot taken with an indexed instance,
		// since the flags are null otherwise.
		return (this.idFlagsCardState.getValue() & flagCardState) != 0;
	}
}

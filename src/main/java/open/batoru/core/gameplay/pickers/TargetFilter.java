/*
 * Builds and evaluates target selections for card abilities. A TargetFilter is set up by chained
 * calls, and each call appends a predicate to a card or zone validator list, widens or replaces
 * the set of locations to search, or changes owner, scope and flag bits. Evaluation walks every
 * searched location for the selected players and keeps each card, top card or field zone that
 * passes all validators. It stores those picks in a reused export table and returns their count.
 * Validator lambdas read the filter's fields when they run, not when they are added, so later
 * calls that change scope, source or locations also affect predicates added earlier.
 */
package open.batoru.core.gameplay.pickers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import open.batoru.Log;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionAttach;
import open.batoru.core.gameplay.callback.EffectCallbackThread;
import open.batoru.core.gameplay.control.UtilCardPlayableControl;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataColor;
import open.batoru.data.CardDataLRIGType;
import open.batoru.data.CardDataSIGNIClass;
import open.batoru.data.CardLoader;
import open.batoru.data.Cost;
import open.batoru.data.DataTable;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.CardFunctionalConditionalHandler;
import open.batoru.data.ability.stock.StockAbility;
import open.batoru.game.FieldData;
import open.batoru.game.FieldStackZone;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.parsers.LanguageParser;

/**
 * Instances are mutable and every builder method changes this object and returns it, so a filter
 * should be fully built before it is evaluated or handed to not(), or() or and(), which copy some
 * settings at call time.
 */
public class TargetFilter
{
	/**
	 * Marker for pickable objects; evaluation stores CardIndex and FieldZone values in a table of
	 * this type, and required filters and conditions are checked over lists of it.
	 */
	public interface Targetable { }

	//---------------------------------------------------------------------------
	// TARGET HINT
	//---------------------------------------------------------------------------

	public enum TargetHint implements AbilityConst.ActionDescription
	{
		/**
		 * Each constant pairs an icon key with a language key; the description text is resolved
		 * once in the constructor when the enum is first loaded and kept in a final field.
		 */
		GENERIC       ("generic",   ""),
		ACTIVATE      ("activate",  "ABILITY_TARGET_HINT_ACTIVATE"),
		ENER          ("charge",    "ABILITY_TARGET_HINT_ENER"),
		MOVE          ("swap",      "ABILITY_TARGET_HINT_MOVE"),
		LOOK          ("look",      "ABILITY_TARGET_HINT_LOOK"),
		REVEAL        ("reveal",    "ABILITY_TARGET_HINT_REVEAL"),
		DELETE        ("delete",    "ABILITY_TARGET_HINT_DELETE"),
		PLUS          ("plus",      "ABILITY_TARGET_HINT_PLUS"),
		MINUS         ("minus",     "ABILITY_TARGET_HINT_MINUS"),
		BANISH        ("banish",    "ABILITY_TARGET_HINT_BANISH"),
		TRASH         ("trash",     "ABILITY_TARGET_HINT_TRASH"),
		BURN          ("burn",      "ABILITY_TARGET_HINT_BURN"),
		UP            ("up",        "ABILITY_TARGET_HINT_UP"),
		DOWN          ("down",      "ABILITY_TARGET_HINT_DOWN"),
		FLIP          ("flip",      "ABILITY_TARGET_HINT_FLIP"),
		FREEZE        ("freeze",    "ABILITY_TARGET_HINT_FREEZE"),
		EXCLUDE       ("exclude",   "ABILITY_TARGET_HINT_EXCLUDE"),
		ATTACH        ("attach",    "ABILITY_TARGET_HINT_ATTACH"),
		UNDER         ("under",     "ABILITY_TARGET_HINT_UNDER"),
		ZONE          ("zone",      "ABILITY_TARGET_HINT_ZONE"),
		HAND          ("hand",      "ABILITY_TARGET_HINT_HAND"),
		DISCARD       ("discard",   "ABILITY_TARGET_HINT_DISCARD"),
		GUARD         ("guard",     "ABILITY_TARGET_HINT_GUARD"),
		FIELD         ("field",     "ABILITY_TARGET_HINT_FIELD"),
		SHUFFLE       ("shuffle",   "ABILITY_TARGET_HINT_SHUFFLE"),
		TOP           ("top",       "ABILITY_TARGET_HINT_TOP"),
		BOTTOM        ("bottom",    "ABILITY_TARGET_HINT_BOTTOM"),
		HEAL          ("heal",      "ABILITY_TARGET_HINT_HEAL"),
		ABILITY       ("ability",   "ABILITY_TARGET_HINT_ABILITY"),
		MUTE          ("mute",      "ABILITY_TARGET_HINT_MUTE"),
		CANCEL        ("cancel",    "ABILITY_TARGET_HINT_CANCEL"),
		COPY          ("copy",      "ABILITY_TARGET_HINT_COPY"),
		TRANSFORM     ("transform", "ABILITY_TARGET_HINT_TRANSFORM"),
		RISE          ("rise",      "ABILITY_TARGET_HINT_RISE"),
		RIDE          ("ride",      "ABILITY_TARGET_HINT_RIDE"),
		BEAT          ("beat",      "ABILITY_TARGET_HINT_BEAT"),
		RESONA        ("resona",    "ABILITY_TARGET_HINT_RESONA"),
		;

		/**
		 * Icon key exposed as is; only the description goes through the language lookup.
		 */
		public final String icon;
		private final String descAction;

		TargetHint(String icon, String descAction)
		{
			this.icon = icon;
			this.descAction = LanguageParser.getString(descAction);
		}

		@Override
		public String getActionDescription() { return descAction; }
	}

	//---------------------------------------------------------------------------
	// TARGET FILTER FLAGS
	//---------------------------------------------------------------------------

	public static final int HINT_OWNER_OWN  = 0x01;
	/**
	 * Owner bits: OWN is 1 and OP is 2, so the default value 3 means both players are searched and
	 * the owner validator accepts every card and zone.
	 */
	public static final int HINT_OWNER_OP   = 0x02;

	/**
	 * Bit values for hintFlagsFilter; each is a distinct power of two so several can be OR-ed
	 * together and tested with a mask.
	 */
	public static class FilterFlag
	{
		/**
		 * When set, the validator added by playable() also requires the card to be playable for
		 * the source role.
		 */
		public static final int IS_PLAYABLE          = 1;
		/**
		 * When set, cards with no indexed instance are not rejected up front, canBeTargeted
		 * accepts them, and cards in hidden private zones are checked one by one instead of all
		 * being counted.
		 */
		public static final int IS_CARD_INSTANCE_SAFE = 2;
		/**
		 * Set by left() and right() and exposed through getHintFilterFlags together with the other
		 * bits.
		 */
		public static final int IS_CROSS_LEFT        = 4;
		public static final int IS_CROSS_RIGHT       = 8;
		/**
		 * Read by isGFX(); when set, a private zone is not handled by the hidden-zone branch of
		 * the per-player count.
		 */
		public static final int IS_GFX               = 16;
		/**
		 * Set by opposite(), whose predicate can match at most the one location facing the source
		 * card.
		 */
		public static final int IS_SINGLE_MATCH      = 32;
	}

	//---------------------------------------------------------------------------
	// TARGET CONTEXT
	//---------------------------------------------------------------------------

	public enum TargetContext { CARD, ZONE }

	//---------------------------------------------------------------------------
	// TARGET SCOPE
	//---------------------------------------------------------------------------

	public enum TargetScope { CARD, ZONE }

	//---------------------------------------------------------------------------
	// INSTANCE VARIABLES START
	//---------------------------------------------------------------------------

	private final Set<GameConst.CardLocation> hintListLocations;
	/**
	 * Owner bitmask built from HINT_OWNER_OWN and HINT_OWNER_OP; own() and OP() replace it with a
	 * single bit, and evaluation searches only the players whose bit is set.
	 */
	private int hintFlagsOwner;
	/**
	 * FilterFlag bits; or() merges the bits of its inner filters into this field, and not() copies
	 * this field into its inner filter.
	 */
	private int hintFlagsFilter;
	private TargetHint hintTargetType;

	/**
	 * When true, isPickValid also requires canBeTargeted for cards; zone picks are not affected.
	 */
	private boolean isTargeted;
	/**
	 * CARD makes evaluation export CardIndex values and skip empty zones; ZONE makes it export
	 * FieldZone objects and test them with the zone validators.
	 */
	private TargetContext targetContext;
	/**
	 * With CARD, a card on a SIGNI or LRIG zone passes the type predicates only if it is the top
	 * card of its stack; ZONE lets cards lower in the stack pass as well.
	 */
	private TargetScope targetScope; // default is CARD
	/**
	 * Fallback for the target role via its current owner, and the reference point for left(),
	 * right() and opposite().
	 */
	private CardIndex sourceCardIndex;
	/**
	 * Passed to the CAN_BE_TARGETED rule check and to the type and level matching calls, which
	 * compare by reference against this ability.
	 */
	private Ability sourceAbility;
	/**
	 * Explicit player the own/opponent split is measured from; null means the current owner of the
	 * source card.
	 */
	private Game.GamePlayerRole sourceTargetRole;
	/**
	 * Card recorded by playable(); the zone validator there uses the argument captured in its
	 * lambda, and this field is only read back through getContextCardIndex.
	 */
	private CardIndex contextCardIndex;

	/**
	 * Static, so these defaults are shared by every filter and every thread until
	 * setDefaultSources replaces them.
	 */
	private static CardIndex defaultSourceCardIndex;
	private static Ability defaultSourceAbility;

	/**
	 * Reused output table: each count clears and refills it, and getExportedData returns this same
	 * instance, so a held reference changes on the next count.
	 */
	private final DataTable<Targetable> dataExported;
	/**
	 * Filters registered through and(); stays null until and() is first called.
	 */
	private List<TargetFilter> requiredFilters;
	/**
	 * A single condition over the whole pick set; condition() replaces any earlier one.
	 */
	private Function<DataTable<? extends Targetable>, Boolean> requiredCondition;

	/**
	 * Method references to this filter's isPickValid overloads, so callers get one entry point
	 * that runs the gate checks and every validator.
	 */
	private final PickValidator<Card3D> validatorCard;
	private final PickValidator<FieldZone> validatorZone;
	/**
	 * Every pick must pass all entries of the matching list; entries are only ever appended, so
	 * each builder call narrows the result further.
	 */
	private final List<PickValidator<Card3D>> cardValidators;
	private final List<PickValidator<FieldZone>> zoneValidators;

	/**
	 * Static switch shared by all filters; when true, the default source getters ignore the
	 * currently resolving ability.
	 */
	private static boolean isUnsafeMode;

	//---------------------------------------------------------------------------
	// INSTANCE VARIABLES FINISHED
	//---------------------------------------------------------------------------

	public TargetFilter()                            { this(TargetHint.GENERIC); }
	/**
	 * Delegates with a null role, so the role is later derived from the source card's owner.
	 */
	public TargetFilter(TargetHint hintTargetType)   { this(hintTargetType, null); }

	/**
	 * The default source card and ability are read at construction time, so a filter built while
	 * an effect callback is resolving is bound to that ability.
	 */
	public TargetFilter(TargetHint hintTargetType, Game.GamePlayerRole sourceTargetRole) { this(hintTargetType, getDefaultSourceCardIndex(), getDefaultSourceAbility(), sourceTargetRole); }

	public TargetFilter(TargetHint hintTargetType, CardIndex sourceCardIndex, Ability sourceAbility, Game.GamePlayerRole sourceTargetRole)
	{
		// Insertion-ordered, so locations are searched and picks exported in the order the builder
		// calls first added them.
		hintListLocations = new LinkedHashSet<>();
		hintFlagsOwner = HINT_OWNER_OWN | HINT_OWNER_OP;
		hintFlagsFilter = 0;
		targetContext = TargetContext.CARD;
    targetScope = TargetScope.CARD;
		dataExported = new DataTable<>();

		// Each method reference resolves to the isPickValid overload whose parameter matches the
		// validator's type argument.
		validatorCard = this::isPickValid;
		validatorZone = this::isPickValid;
		cardValidators = new ArrayList<>();
		zoneValidators = new ArrayList<>();

		this.hintTargetType = hintTargetType;
		this.sourceTargetRole = sourceTargetRole;

		// Always the first card validator. Example: after own(), hintFlagsOwner is 1, so a card
		// passes only if its current owner equals getSourceTargetRole(); with the default 3 every
		// card passes.
		cardValidators.add(card3D -> hintFlagsOwner == (HINT_OWNER_OWN | HINT_OWNER_OP)
				 || hintFlagsOwner == HINT_OWNER_OWN  && card3D.getCardIndex().getCurrentOwnerSafe() == getSourceTargetRole()
				 || hintFlagsOwner == HINT_OWNER_OP   && card3D.getCardIndex().getCurrentOwnerSafe() != getSourceTargetRole());

		// Same owner test for zones, using the zone's owner instead of a card's owner.
		zoneValidators.add(fieldZone -> hintFlagsOwner == (HINT_OWNER_OWN | HINT_OWNER_OP)
				 || hintFlagsOwner == HINT_OWNER_OWN  && Zone.getZoneOwner(fieldZone) == getSourceTargetRole()
				 || hintFlagsOwner == HINT_OWNER_OP   && Zone.getZoneOwner(fieldZone) != getSourceTargetRole() );

		// A given ability takes precedence: its own source card index is used and the card index
		// argument is not; the argument is used only when the ability is null.
		if (sourceAbility != null)
			setSourceAbility(sourceAbility);

		else if (sourceCardIndex != null)
			setSourceCardIndex(sourceCardIndex);
	}

	//---------------------------------------------------------------------------
	// INTERNALS

	public static void setDefaultSources(CardIndex sourceCardIndex, Ability sourceAbility)
	{
		// Both values are kept even when an effect callback is running; the getters below decide
		// per call whether these or the resolving ability apply.
		defaultSourceCardIndex = sourceCardIndex;
		defaultSourceAbility = sourceAbility;
	}

	/**
	 * Returns the resolving ability's source card only when unsafe mode is off, the calling thread
	 * is an EffectCallbackThread and an ability is currently resolving; otherwise the static
	 * default.
	 */
	public static CardIndex getDefaultSourceCardIndex() {	return !isUnsafeMode && Thread.currentThread() instanceof EffectCallbackThread && EffectBucket.getCurrentResolvingAbility() != null ? EffectBucket.getCurrentResolvingAbility().getSourceCardIndex() : defaultSourceCardIndex; }

	/**
	 * Uses the same three conditions as the card index getter, so both defaults always come from
	 * the same source.
	 */
	public static Ability getDefaultSourceAbility() { return !isUnsafeMode && Thread.currentThread() instanceof EffectCallbackThread && EffectBucket.getCurrentResolvingAbility() != null ? EffectBucket.getCurrentResolvingAbility() : defaultSourceAbility; }

	/**
	 * Affects every filter created afterwards, since the default getters read this flag at
	 * construction time.
	 */
	public static void setIsUnsafeMode(boolean set) { isUnsafeMode = set; }

	/**
	 * Changing the context after building changes which branch evaluation takes and what type ends
	 * up in the export table.
	 */
	public void setTargetContext(TargetContext targetContext) { this.targetContext = targetContext; }

	public void setTargetHint(TargetHint hintTargetType) { this.hintTargetType = hintTargetType; }

	/**
	 * Passing null makes the role fall back to the source card's owner again.
	 */
	public void setTargetRole(Game.GamePlayerRole sourceTargetRole) { this.sourceTargetRole = sourceTargetRole; }

	public final void setSourceCardIndex(CardIndex sourceCardIndex) { this.sourceCardIndex = sourceCardIndex; }

	public final void setSourceAbility(Ability ability)
	{
		// The ability is stored even when null; the card index is overwritten only when the
		// ability supplies a non-null one, otherwise the previous index is kept.
		sourceAbility = ability;

		if (ability != null && ability.getSourceCardIndex() != null)
			sourceCardIndex = ability.getSourceCardIndex();
	}

	/**
	 * Requires a non-null sourceCardIndex whenever no explicit role was set, since the fallback
	 * calls a method on it.
	 */
	public final Game.GamePlayerRole getSourceTargetRole() { return sourceTargetRole == null ? sourceCardIndex.getCurrentOwnerSafe() : sourceTargetRole; }
	public final CardIndex getSourceCardIndex() { return sourceCardIndex; }
	public final CardIndex getContextCardIndex() { return contextCardIndex; }

	/**
	 * Gate checks run first so that validators are never reached for rejected cards; the owner
	 * validator is then among the predicates that must all pass.
	 */
	public boolean isPickValid(Card3D card3D)
	{
		// A card with no indexed instance is dropped unless the instance-safe flag is set, and a
		// targeted filter drops cards the rule check refuses.
		if (card3D.getCardIndex().getIndexedInstance() == null && isCardInstanceUnsafe() ||
				(isTargeted && !canBeTargeted(card3D.getCardIndex())))
			return false;

		// allMatch stops at the first failing predicate, so later validators do not run once one
		// fails.
		return cardValidators.stream().
				allMatch(v -> v.isPickValid(card3D));
	}

	/**
	 * Zone picks only run the zone validators; the targeting and instance checks apply to cards
	 * alone.
	 */
	public boolean isPickValid(FieldZone fieldZone)
	{
		return zoneValidators.stream()
				.allMatch(v -> v.isPickValid(fieldZone));
	}

	/**
	 * With a source ability and an indexed instance, the CAN_BE_TARGETED rule check must return
	 * OK; a card without an instance passes only when the instance-safe flag is set. A card with
	 * an instance is refused when no source ability is known.
	 */
	public boolean canBeTargeted(CardIndex cardIndex)
	{
		return sourceAbility != null && cardIndex.getIndexedInstance() != null &&
					 cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_TARGETED).check(cardIndex, sourceCardIndex, sourceAbility, null) == RuleCheck.RuleCheckState.OK
				  || cardIndex.getIndexedInstance() == null && !isCardInstanceUnsafe();
	}

	/**
	 * not() and or() copy this value into their inner filters when they are called, so it should
	 * be set before combining filters.
	 */
	public void setIsTargeted(boolean set) { isTargeted = set; }
	public boolean isTargeted() { return isTargeted; }

	/**
	 * Returns the same reference every time, so validators added later still take effect through
	 * it.
	 */
	public PickValidator<Card3D> getCardValidator() { return validatorCard; }
	public PickValidator<FieldZone> getZoneValidator() { return validatorZone; }

	//---------------------------------------------------------------------------
	// FILTER METHODS

		//---------------------------------------------------------------------------
		// PLAYER

	public TargetFilter OP() { hintFlagsOwner = HINT_OWNER_OP; return this; }
	/**
	 * Replaces the whole owner mask, so the last of own() and OP() wins.
	 */
	public TargetFilter own() { hintFlagsOwner = HINT_OWNER_OWN; return this; }

	/**
	 * Compares with the resolved source role, so the result depends on the role or source card
	 * being set before this call.
	 */
	public TargetFilter ownedBy(Game.GamePlayerRole rolePlayer) { return rolePlayer == getSourceTargetRole() ? own() : OP(); }

	/**
	 * Picks the side by the zone's owner instead of a role.
	 */
	public TargetFilter ownedBy(FieldZone fieldZone) { return ownedBy(Zone.getZoneOwner(fieldZone)); }

	//---------------------------------------------------------------------------
	// GENERAL

	public TargetFilter except(CardIndex cardIndex)
	{
		// Compares card indexes by reference; the zone predicate excludes the zone the card is in
		// when validation runs, not when this is called.
		cardValidators.add(card3D -> card3D.getCardIndex() != cardIndex);
		zoneValidators.add(fieldZone -> fieldZone != cardIndex.getZoneByLocation());
		return this;
	}

	public TargetFilter except(int cardId)
	{
		// Excludes by card id rather than by index reference, so any index with that id is
		// rejected.
		cardValidators.add(card3D -> card3D.getCardIndex().getId() != cardId);
		return this;
	}

	public TargetFilter except(String name)
	{
		// Substring test on the current instance name, so a name that contains the text is also
		// excluded; needs an indexed instance.
		cardValidators.add(card3D -> !card3D.getCardIndex().getIndexedInstance().getName().getValue().contains(name));
		return this;
	}

	public TargetFilter except(CardConst.CardType cardType)
	{
		// Type test goes through matchesTypeByRef with the source ability read when the predicate
		// runs.
		cardValidators.add(card3D -> !card3D.getCardIndex().getIndexedInstance().matchesTypeByRef(sourceAbility, cardType));
		return this;
	}

	public TargetFilter except(DataTable<CardIndex> data)
	{
		// Membership in the given table is checked at validation time, so later changes to the
		// table change the result.
		cardValidators.add(card3D -> !data.contains(card3D.getCardIndex()));
		return this;
	}

	public TargetFilter except(GameConst.CardLocation... locations)
	{
		// Only removes locations already added, so it must follow the calls that add them.
		// Example: SIGNI().except(CHEER) searches the three SIGNI zones, while
		// except(CHEER).SIGNI() still searches CHEER.
		List.of(locations).forEach(hintListLocations::remove);
		return this;
	}

	public TargetFilter match(CardIndex cardIndex)
	{
		// The zone predicate accepts only the zone the given card occupies when validation runs.
		cardValidators.add(card3D -> card3D.getCardIndex() == cardIndex);
		zoneValidators.add(fieldZone -> fieldZone == cardIndex.getZoneByLocation());
		return this;
	}

	public TargetFilter match(int cardId)
	{
		cardValidators.add(card3D -> card3D.getCardIndex().getId() == cardId);
		return this;
	}

	public TargetFilter match(DataTable<CardIndex> data)
	{
		// A null table adds no predicate, so match(null) leaves the filter unrestricted.
		if (data != null)
		{
			cardValidators.add(card3D -> data.contains(card3D.getCardIndex()));
		}

		return this;
	}

	public TargetFilter unoccupied()
	{
		// Also switches to ZONE scope, so the SIGNI locations are not limited to top cards.
		zoneValidators.add(fieldZone -> !ZoneSIGNI.isOccupied(fieldZone));
		targetScope = TargetScope.ZONE;
		return this;
	}

	/**
	 * Sets both scope and context to ZONE, so evaluation exports FieldZone objects.
	 */
	public TargetFilter zone() { targetScope = TargetScope.ZONE; targetContext = TargetContext.ZONE; return this; }

	public TargetFilter anyCard()
	{
		// Rejects cards in the craft state and switches to ZONE scope so stacked cards can pass.
		cardValidators.add(card3D -> !card3D.getCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.IS_CRAFT));
		targetScope = TargetScope.ZONE;
		return this;
	}

	public TargetFilter over(int cardId)
	{
		// Accepts only the top card of the field zone holding the given card, and never that card
		// itself; cards outside field zones fail.
		cardValidators.add(card3D ->
				{
					Zone zone = card3D.getCardIndex().getZoneByLocation();
					if (zone instanceof FieldZone fieldZone)
					{
						// The id is resolved against the current game's registry each time the
						// predicate runs.
						CardIndex cardIndex = Game.getCurrentGame().getIndexRegistry().getIndex(cardId);
						return fieldZone == cardIndex.getZoneByLocation() && fieldZone.getTopCard() == card3D && cardIndex != card3D.getCardIndex();
					}
					else
						return false;
				});

		return this;
	}

	public TargetFilter under(int cardIdOver)
	{
		// Resolves the id once, when this is called, unlike over(), which looks it up on every
		// validation.
		return under(Game.getCurrentGame().getIndexRegistry().getIndex(cardIdOver));
	}

	public TargetFilter under(CardIndex cardIndexOver)
	{
		// Defaults to the flags of the UNDER category.
		return under(cardIndexOver, GameConst.CardUnderCategory.UNDER.flags);
	}

	public TargetFilter under(CardIndex cardIndexOver, int flagsUnderType)
	{
		// Passes a card that shares a zone with the over card, is not that card, and has
		// under-type flags sharing a bit with the mask, while the over card is on a SIGNI or LRIG
		// location. Example: mask 0b110 and card flags 0b010 give 0b010, which passes.
		cardValidators.add(card3D -> (GameConst.CardLocation.isSIGNI(cardIndexOver.getLocation()) || GameConst.CardLocation.isLRIG(cardIndexOver.getLocation()))
												 && card3D.getCardIndex() != cardIndexOver
												 && card3D.getCardIndex().getZoneByLocation() == cardIndexOver.getZoneByLocation()
												 && (card3D.getCardIndex().getUnderType().flags & flagsUnderType) != 0);

		// Searches every field stack that can hold cards underneath, since the over card's zone is
		// only known when the predicate runs.
		hintListLocations.add(GameConst.CardLocation.SIGNI_LEFT);
		hintListLocations.add(GameConst.CardLocation.SIGNI_CENTER);
		hintListLocations.add(GameConst.CardLocation.SIGNI_RIGHT);
		hintListLocations.add(GameConst.CardLocation.CHEER);
		hintListLocations.add(GameConst.CardLocation.LRIG);
		hintListLocations.add(GameConst.CardLocation.LRIG_ASSIST_LEFT);
		hintListLocations.add(GameConst.CardLocation.LRIG_ASSIST_RIGHT);

		// ZONE scope keeps the type predicates from limiting SIGNI and LRIG zones to their top
		// card, which would reject the cards underneath.
		targetScope = TargetScope.ZONE;
		return this;
	}

	public TargetFilter under(DataTable<CardIndex> data)
	{
		return under(data, GameConst.CardUnderCategory.UNDER.flags);
	}

	public TargetFilter under(DataTable<CardIndex> data, int flagsUnderType)
	{
		cardValidators.add(card3D ->
												{
													// Passes as soon as any card in the table satisfies
													// the same test as the single-card version; an empty
													// table rejects every card.
													for (int i = 0; i < data.size(); i++)
													{
														CardIndex cardIndexOver = data.get(i);
														if ((GameConst.CardLocation.isSIGNI(cardIndexOver.getLocation()) || GameConst.CardLocation.isLRIG(cardIndexOver.getLocation()))
																 && card3D.getCardIndex() != cardIndexOver
																 && card3D.getCardIndex().getZoneByLocation() == cardIndexOver.getZoneByLocation()
																 && (card3D.getCardIndex().getUnderType().flags & flagsUnderType) != 0)
															return true;
													}

													return false;
												});

		// Each card's location is read now, so the searched locations reflect where those cards
		// were at build time.
		for (int i = 0; i < data.size(); i++)
			hintListLocations.add(data.get(i).getLocation());

		targetScope = TargetScope.ZONE;
		return this;
	}

	public TargetFilter withUnderType(GameConst.CardUnderType underType) { return withUnderType(underType.flags, true); }
	public TargetFilter withUnderType(GameConst.CardUnderCategory underCategory) { return withUnderType(underCategory.flags, false); }
	public TargetFilter withUnderType(int flagsUnderType) { return withUnderType(flagsUnderType, false); }

	/**
	 * Exact mode requires equal flags and is used for a single under type; otherwise any shared
	 * bit passes. Example: category flags 0b110 with card flags 0b010 pass the bitwise test but
	 * fail the exact one.
	 */
	private TargetFilter withUnderType(int flagsUnderType, boolean exactMatch)
	{
		cardValidators.add(card3D ->
							{
									 int flagsUnder = card3D.getCardIndex().getUnderType().flags;

									 return exactMatch ? flagsUnder == flagsUnderType : (flagsUnder & flagsUnderType) != 0;
							 });
		// Adds the same field stack locations as under(), so every card that can carry an under
		// type is searched.
		hintListLocations.add(GameConst.CardLocation.SIGNI_LEFT);
		hintListLocations.add(GameConst.CardLocation.SIGNI_CENTER);
		hintListLocations.add(GameConst.CardLocation.SIGNI_RIGHT);
		hintListLocations.add(GameConst.CardLocation.CHEER);
		hintListLocations.add(GameConst.CardLocation.LRIG);
		hintListLocations.add(GameConst.CardLocation.LRIG_ASSIST_LEFT);
		hintListLocations.add(GameConst.CardLocation.LRIG_ASSIST_RIGHT);

		targetScope = TargetScope.ZONE;
		return this;
	}

	public TargetFilter withCardsUnder(GameConst.CardUnderType underType)
	{
		// Passes cards whose indexed instance has at least one card underneath of the given type.
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().getCardsUnderCount(underType) > 0);
		return this;
	}

	public TargetFilter withCardsUnder(GameConst.CardUnderCategory underCategory)
	{
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().getCardsUnderCount(underCategory) > 0);
		return this;
	}

	public TargetFilter withCardsUnder(int flagsUnderType)
	{
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().getCardsUnderCount(flagsUnderType) > 0);
		return this;
	}

	public TargetFilter withZoneObject(GameConst.CardUnderType underType)
	{
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().hasZoneObject(underType));
		// The zone predicate needs a FieldStackZone; other zone kinds fail.
		zoneValidators.add(fieldZone -> fieldZone instanceof FieldStackZone fieldStackZone && fieldStackZone.hasZoneObject(underType));
		return this;
	}

	public TargetFilter attachable(GameConst.CardUnderType underType)
	{
		// Only under types of the ATTACHED category can pass; for any other category every card is
		// rejected before canAttachTo runs.
		cardValidators.add(card3D -> underType.underCategory == GameConst.CardUnderCategory.ATTACHED && ActionAttach.canAttachTo(card3D.getCardIndex(), underType));
		return this;
	}

	public TargetFilter upped()
	{
		// Upped means the DOWNED state flag is absent on the current instance.
		cardValidators.add(card3D -> !card3D.getCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.DOWNED));
		return this;
	}

	public TargetFilter downed()
	{
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.DOWNED));
		return this;
	}

	public TargetFilter frozen()
	{
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.FROZEN));
		return this;
	}

	public TargetFilter dissona()
	{
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.IS_DISSONA));
		return this;
	}

	public TargetFilter crossed()
	{
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().isCrossed());
		return this;
	}

	public TargetFilter drive()
	{
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.IN_DRIVE));
		return this;
	}

	public TargetFilter guard()
	{
		// Reads the card reference rather than the indexed instance, so the result depends on that
		// data alone.
		cardValidators.add(card3D -> card3D.getCardIndex().getCardReference().canGuard());
		return this;
	}

	public TargetFilter lifeBurst()
	{
		// Passes when a life burst ability can be found on the instance.
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().findLifeBurstAbility().isPresent());
		return this;
	}

	public TargetFilter faceUp()
	{
		// Also switches to ZONE scope, so a face-up card lower in a stack can pass.
		cardValidators.add(card3D -> card3D.getCardIndex().isFaceUp());
		targetScope = TargetScope.ZONE;
		return this;
	}

	/**
	 * Shorthand for the ZONE_VIRUS zone object check on both cards and zones.
	 */
	public TargetFilter infected() { return withZoneObject(GameConst.CardUnderType.ZONE_VIRUS); }

	//---------------------------------------------------------------------------
	// PUBLIC LOCATION

	public TargetFilter fromRevealed()
	{
		// Replaces the searched locations with REVEALED only, dropping any added earlier; later
		// builder calls can still add more.
		cardValidators.add(card3D -> card3D.getCardIndex().getLocation() == GameConst.CardLocation.REVEALED);
		hintListLocations.clear();
		hintListLocations.add(GameConst.CardLocation.REVEALED);
		return this;
	}

	public TargetFilter fromLooked()
	{
		// Same replacement as fromRevealed, for the LOOKED location.
		cardValidators.add(card3D -> card3D.getCardIndex().getLocation() == GameConst.CardLocation.LOOKED);
		hintListLocations.clear();
		hintListLocations.add(GameConst.CardLocation.LOOKED);
		return this;
	}

	public TargetFilter fromEner()
	{
		// Adds predicates for cards and for zones, so the filter works with either context.
		cardValidators.add(card3D -> card3D.getCardIndex().getLocation() == GameConst.CardLocation.ENER);
		zoneValidators.add(fieldZone -> fieldZone.getZoneLocation() == GameConst.CardLocation.ENER);
		hintListLocations.clear();
		hintListLocations.add(GameConst.CardLocation.ENER);
		return this;
	}

	public TargetFilter fromCheckZone()
	{
		// Also switches to ZONE scope.
		cardValidators.add(card3D -> card3D.getCardIndex().getLocation() == GameConst.CardLocation.CHECK_ZONE);
		zoneValidators.add(fieldZone -> fieldZone.getZoneLocation() == GameConst.CardLocation.CHECK_ZONE);
		hintListLocations.clear();
		hintListLocations.add(GameConst.CardLocation.CHECK_ZONE);
		targetScope = TargetScope.ZONE;
		return this;
	}

	public TargetFilter fromTrash() { return fromTrash(Deck.DeckType.MAIN); }

	public TargetFilter fromTrash(Deck.DeckType deckType)
	{
		// Any deck type other than MAIN maps to the LRIG trash.
		GameConst.CardLocation location = deckType == Deck.DeckType.MAIN ? GameConst.CardLocation.TRASH : GameConst.CardLocation.TRASH_LRIG;
		cardValidators.add(card3D -> card3D.getCardIndex().getLocation() == location);
		zoneValidators.add(fieldZone -> fieldZone.getZoneLocation() == location);
		hintListLocations.clear();
		hintListLocations.add(location);
		return this;
	}

	public TargetFilter fromHand()
	{
		// Uses isEffectivelyAtLocation rather than the raw location, so the hand test relies on
		// that method's view of where the card is.
		cardValidators.add(card3D -> card3D.getCardIndex().isEffectivelyAtLocation(GameConst.CardLocation.HAND));
		zoneValidators.add(fieldZone -> fieldZone.getZoneLocation() == GameConst.CardLocation.HAND);
		hintListLocations.clear();
		hintListLocations.add(GameConst.CardLocation.HAND);
		return this;
	}

	public TargetFilter fromLocation(GameConst.CardLocation... locations)
	{
		// REVEALED and LOOKED are searched as well, but a card found there passes only if
		// isEffectivelyAtLocation reports it at one of the requested locations.
		cardValidators.add(card3D -> Arrays.stream(locations).anyMatch(card3D.getCardIndex()::isEffectivelyAtLocation));
		zoneValidators.add(fieldZone -> Arrays.stream(locations).anyMatch(location -> fieldZone.getZoneLocation() == location));
		hintListLocations.clear();
		hintListLocations.addAll(List.of(locations));
		hintListLocations.add(GameConst.CardLocation.REVEALED);
		hintListLocations.add(GameConst.CardLocation.LOOKED);
		return this;
	}

	public TargetFilter fromSafeLocation(GameConst.CardLocation... locations)
	{
		// Compares the raw location only and sets the instance-safe flag, so cards without an
		// indexed instance are kept and hidden zones are checked card by card.
		cardValidators.add(card3D -> Arrays.stream(locations).anyMatch(location -> card3D.getCardIndex().getLocation() == location));
		hintListLocations.clear();
		hintListLocations.addAll(List.of(locations));
		targetScope = TargetScope.ZONE;
		hintFlagsFilter |= FilterFlag.IS_CARD_INSTANCE_SAFE;
		return this;
	}

	public TargetFilter beat()
	{
		// Replaces the searched locations with BEAT and switches to ZONE scope.
		cardValidators.add(card3D -> card3D.getCardIndex().getLocation() == GameConst.CardLocation.BEAT);
		hintListLocations.clear();
		hintListLocations.add(GameConst.CardLocation.BEAT);
		targetScope = TargetScope.ZONE;
		return this;
	}

	//---------------------------------------------------------------------------
	// CARD TYPE

	public TargetFilter SIGNI()
	{
		// Field SIGNI follow the scope rule: with ZONE, any card that is not a zone object passes;
		// with CARD, only the top card. Off the field, the card must be in a searched location and
		// match SIGNI or RESONA.
		cardValidators.add(card3D ->
			 				     {
									     CardIndex cardIndex = card3D.getCardIndex();

									     if (GameConst.CardLocation.isSIGNI(cardIndex.getLocation()))
									     {
											     return (targetScope == TargetScope.ZONE && cardIndex.getUnderType().underCategory != GameConst.CardUnderCategory.ZONE) ||
														    	(targetScope == TargetScope.CARD && cardIndex.getZoneByLocation().getTopCard().getCardIndex() == cardIndex);
									     }

											 return hintListLocations.contains(cardIndex.getLocation()) &&
															cardIndex.getIndexedInstance().matchesTypeByRef(sourceAbility, CardConst.CardType.SIGNI, CardConst.CardType.RESONA);
								    });

		// CHEER is searched for cards but rejected as a zone pick.
		zoneValidators.add(fieldZone -> GameConst.CardLocation.isSIGNI(fieldZone.getZoneLocation()) && fieldZone.getZoneLocation() != GameConst.CardLocation.CHEER);

		hintListLocations.add(GameConst.CardLocation.SIGNI_LEFT);
		hintListLocations.add(GameConst.CardLocation.SIGNI_CENTER);
		hintListLocations.add(GameConst.CardLocation.SIGNI_RIGHT);
		hintListLocations.add(GameConst.CardLocation.CHEER);

		return this;
	}

	public TargetFilter Resona()
	{
		// Like SIGNI() but only RESONA cards qualify, on the field and off it.
		cardValidators.add(card3D ->
							       {
										       CardIndex cardIndex = card3D.getCardIndex();

										       if (GameConst.CardLocation.isSIGNI(cardIndex.getLocation()) &&
										       		cardIndex.getIndexedInstance().matchesTypeByRef(sourceAbility, CardConst.CardType.RESONA))
										       {
															 return (targetScope == TargetScope.ZONE && cardIndex.getUnderType().underCategory != GameConst.CardUnderCategory.ZONE) ||
																				(targetScope == TargetScope.CARD && cardIndex.getZoneByLocation().getTopCard().getCardIndex() == cardIndex);
											         }

										       return hintListLocations.contains(cardIndex.getLocation()) &&
										              	cardIndex.getIndexedInstance().matchesTypeByRef(sourceAbility, CardConst.CardType.RESONA);
								       });

		// Unlike SIGNI(), the zone predicate has no separate CHEER exclusion.
		zoneValidators.add(fieldZone -> GameConst.CardLocation.isSIGNI(fieldZone.getZoneLocation()));

		hintListLocations.add(GameConst.CardLocation.SIGNI_LEFT);
		hintListLocations.add(GameConst.CardLocation.SIGNI_CENTER);
		hintListLocations.add(GameConst.CardLocation.SIGNI_RIGHT);

		return this;
	}

	public TargetFilter anyLRIG()
	{
		// With CARD scope a card on any LRIG location must be its stack's top card; with ZONE
		// scope field cards fall through to the location and LRIG/LRIG_ASSIST type check.
		cardValidators.add(card3D ->
							       {
										       CardIndex cardIndex = card3D.getCardIndex();
										       if (GameConst.CardLocation.isLRIG(cardIndex.getLocation()) && targetScope != TargetScope.ZONE)
												       return cardIndex.getZoneByLocation().getTopCard().getCardIndex() == cardIndex;

										       return hintListLocations.contains(cardIndex.getLocation()) &&
										              	cardIndex.getIndexedInstance().matchesTypeByRef(sourceAbility, CardConst.CardType.LRIG, CardConst.CardType.LRIG_ASSIST);
								       });

		zoneValidators.add(fieldZone -> GameConst.CardLocation.isLRIG(fieldZone.getZoneLocation()));

		hintListLocations.add(GameConst.CardLocation.LRIG);
		hintListLocations.add(GameConst.CardLocation.LRIG_ASSIST_LEFT);
		hintListLocations.add(GameConst.CardLocation.LRIG_ASSIST_RIGHT);

		return this;
	}

	public TargetFilter LRIG()
	{
		// Only the main LRIG location gets the top-card rule; assist zones are not searched by
		// this filter.
		cardValidators.add(card3D ->
							       {
										       CardIndex cardIndex = card3D.getCardIndex();

										       if (cardIndex.getLocation() == GameConst.CardLocation.LRIG && targetScope != TargetScope.ZONE)
												       return cardIndex.getZoneByLocation().getTopCard().getCardIndex() == cardIndex;

										       return hintListLocations.contains(cardIndex.getLocation()) &&
										              	cardIndex.getIndexedInstance().matchesTypeByRef(sourceAbility, CardConst.CardType.LRIG);
								       });

		zoneValidators.add(fieldZone -> fieldZone.getZoneLocation() == GameConst.CardLocation.LRIG);

		hintListLocations.add(GameConst.CardLocation.LRIG);

		return this;
	}

	public TargetFilter spell()
	{
		// Adds CHECK_ZONE to the searched locations, and the card must match SPELL through the
		// source ability.
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().matchesTypeByRef(sourceAbility, CardConst.CardType.SPELL));
		hintListLocations.add(GameConst.CardLocation.CHECK_ZONE);
		return this;
	}

	public TargetFilter key()
	{
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().matchesTypeByRef(sourceAbility, CardConst.CardType.KEY));
		hintListLocations.add(GameConst.CardLocation.KEY);
		return this;
	}

	public TargetFilter ARTS()
	{
		// ARTS and pieces are searched in the check zone and the LRIG deck.
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().matchesTypeByRef(sourceAbility, CardConst.CardType.ARTS));
		hintListLocations.add(GameConst.CardLocation.CHECK_ZONE);
		hintListLocations.add(GameConst.CardLocation.DECK_LRIG);
		return this;
	}

	public TargetFilter piece()
	{
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().matchesTypeByRef(sourceAbility, CardConst.CardType.PIECE));
		hintListLocations.add(GameConst.CardLocation.CHECK_ZONE);
		hintListLocations.add(GameConst.CardLocation.DECK_LRIG);
		return this;
	}

	//---------------------------------------------------------------------------
	// RELATIVE LOCATION

	public TargetFilter left()
	{
		// The left neighbour is computed from the source card's location each time the predicate
		// runs, so it follows the source card if it moves.
		cardValidators.add(card3D -> card3D.getCardIndex().getLocation() == GameConst.CardLocation.getLeftSIGNILocation(sourceCardIndex.getLocation()));
		hintFlagsFilter |= FilterFlag.IS_CROSS_LEFT;
		return this;
	}

	public TargetFilter right()
	{
		// Mirror of left(), using the right neighbour location.
		cardValidators.add(card3D -> card3D.getCardIndex().getLocation() == GameConst.CardLocation.getRightSIGNILocation(sourceCardIndex.getLocation()));
		hintFlagsFilter |= FilterFlag.IS_CROSS_RIGHT;
		return this;
	}

	public TargetFilter opposite()
	{
		// Matches the SIGNI location facing the source card's location.
		cardValidators.add(card3D -> card3D.getCardIndex().getLocation() == GameConst.CardLocation.getOppositeSIGNILocation(sourceCardIndex.getLocation()));
		hintFlagsFilter |= FilterFlag.IS_SINGLE_MATCH;
		return this;
	}

	//---------------------------------------------------------------------------
	// LOCATION

	public TargetFilter anyLocation()
	{
		// Every location except BEAT and EXCLUDED; the predicates still decide which cards pass.
		hintListLocations.addAll(List.of(GameConst.CardLocation.values()));
		hintListLocations.remove(GameConst.CardLocation.BEAT);
		hintListLocations.remove(GameConst.CardLocation.EXCLUDED);
		return this;
	}

	public TargetFilter anyZone()
	{
		// Sets ZONE scope before widening the locations.
		targetScope = TargetScope.ZONE;
		return anyLocation();
	}

	public TargetFilter publicLocation()
	{
		// Starts from every location and removes the hidden ones plus BEAT and EXCLUDED, then
		// switches to ZONE scope.
		hintListLocations.addAll(List.of(GameConst.CardLocation.values()));
		hintListLocations.remove(GameConst.CardLocation.DECK_MAIN);
		hintListLocations.remove(GameConst.CardLocation.DECK_LRIG);
		hintListLocations.remove(GameConst.CardLocation.HAND);
		hintListLocations.remove(GameConst.CardLocation.LIFE_CLOTH);
		hintListLocations.remove(GameConst.CardLocation.LOOKED);
		hintListLocations.remove(GameConst.CardLocation.BEAT);
		hintListLocations.remove(GameConst.CardLocation.EXCLUDED);
		targetScope = TargetScope.ZONE;
		return this;
	}

	//---------------------------------------------------------------------------
	// RELATIVE ZONE

	public TargetFilter fromField()
	{
		// Only top cards of their zones pass.
		cardValidators.add(card3D -> card3D.getCardIndex().getZoneByLocation().getTopCard().getCardIndex() == card3D.getCardIndex());
		hintListLocations.add(GameConst.CardLocation.LRIG);
		hintListLocations.add(GameConst.CardLocation.LRIG_ASSIST_LEFT);
		hintListLocations.add(GameConst.CardLocation.LRIG_ASSIST_RIGHT);
		hintListLocations.add(GameConst.CardLocation.SIGNI_LEFT);
		hintListLocations.add(GameConst.CardLocation.SIGNI_CENTER);
		hintListLocations.add(GameConst.CardLocation.SIGNI_RIGHT);
		hintListLocations.add(GameConst.CardLocation.CHEER);
		return this;
	}

	public TargetFilter fromOutsideField()
	{
		// Every location except the field zones, BEAT and EXCLUDED; no predicate is added, so only
		// the locations change.
		hintListLocations.addAll(List.of(GameConst.CardLocation.values()));
		hintListLocations.remove(GameConst.CardLocation.LRIG);
		hintListLocations.remove(GameConst.CardLocation.LRIG_ASSIST_LEFT);
		hintListLocations.remove(GameConst.CardLocation.LRIG_ASSIST_RIGHT);
		hintListLocations.remove(GameConst.CardLocation.SIGNI_LEFT);
		hintListLocations.remove(GameConst.CardLocation.SIGNI_CENTER);
		hintListLocations.remove(GameConst.CardLocation.SIGNI_RIGHT);
		hintListLocations.remove(GameConst.CardLocation.CHEER);
		hintListLocations.remove(GameConst.CardLocation.BEAT);
		hintListLocations.remove(GameConst.CardLocation.EXCLUDED);
		return this;
	}

	//---------------------------------------------------------------------------
	// STATEFUL LOGIC

	public TargetFilter playable() { return playable(null); }

	public TargetFilter playable(CardIndex contextCardIndex)
	{
		// The card check depends on IS_PLAYABLE, which is set just below; if the flags are later
		// replaced without that bit, playability is no longer tested.
		cardValidators.add(card3D -> (hintFlagsFilter & FilterFlag.IS_PLAYABLE) == 0 || card3D.getCardIndex().getIndexedInstance().isPlayable(getSourceTargetRole()));
		// A zone passes only if it is unoccupied and available for the given context card and
		// source ability.
		zoneValidators.add(fieldZone -> !ZoneSIGNI.isOccupied(fieldZone) && UtilCardPlayableControl.isZoneAvailable(Zone.getZoneOwner(fieldZone), contextCardIndex, sourceAbility, fieldZone.getZoneLocation()));
		hintFlagsFilter |= FilterFlag.IS_PLAYABLE;
		this.contextCardIndex = contextCardIndex;
		return this;
	}

	//---------------------------------------------------------------------------
	// COMPOSITE FILTERS

	public TargetFilter playableAs(CardIndex cardIndexReplace)
	{
		// Passes cards whose instance can be played in place of the given card under the source
		// ability.
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().isPlayableAs(cardIndexReplace, sourceAbility));
		return this;
	}

	public TargetFilter withoutAbilities()
	{
		// Passes cards whose instance reports no abilities.
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().hasNoAbilities());
		return this;
	}

	public TargetFilter withPower(double power)
	{
		// Exact comparison of the current power as a double.
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().getPower().getValue().doubleValue() == power);
		return this;
	}

	public TargetFilter withPower(double minValue, double maxValue)
	{
		cardValidators.add(card3D ->
							       {
										       double power = card3D.getCardIndex().getIndexedInstance().getPower().getValue();
										       // Zero means no bound on that side, and both zero
										       // means power must be exactly 0. Example: (0, 5000)
										       // accepts 4000; (3000, 0) accepts 9000; (0, 0)
										       // accepts only 0.
										       return  minValue == 0 && maxValue == 0 ? power == 0 : (minValue == 0 || power >= minValue) && (maxValue == 0 || power <= maxValue);
								       });
		return this;
	}

  public TargetFilter withPrintedPower(int... diffs)
  {
   	// Compares the printed power with the current power using compareTo and passes if the result
   	// equals any given value; with no values nothing passes.
   	cardValidators.add(card3D -> Arrays.stream(diffs).anyMatch(diff -> card3D.getCardIndex().getCardReference().getPower().compareTo(card3D.getCardIndex().getIndexedInstance().getPower().getValue()) == diff));
   	return this;
  }

	public TargetFilter withLevel(int level)
	{
		// Single level, checked as a range whose minimum and maximum are both that level.
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().matchesLevelByRef(sourceAbility, level, level));
		return this;
	}

	public TargetFilter withLevel(int minValue, int maxValue)
	{
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().matchesLevelByRef(sourceAbility, minValue, maxValue));
		return this;
	}

	public TargetFilter withColor()
	{
		// Passes any card whose primary color is not COLORLESS.
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().getColor().getPrimaryValue() != CardConst.CardColor.COLORLESS);
		return this;
	}

	public TargetFilter withColor(CardConst.CardColor... listColors)
	{
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().getColor().matches(listColors));
		return this;
	}

	public TargetFilter withColor(CardDataColor... listDataColors)
	{
		// Passes if the card's color matches any one of the given color data entries.
		cardValidators.add(card3D -> Arrays.stream(listDataColors).anyMatch(dataColor -> card3D.getCardIndex().getIndexedInstance().getColor().matches(dataColor)));
		return this;
	}

	public TargetFilter withClass(CardConst.CardSIGNIClass cardSIGNIClass)
	{
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().getSIGNIClass().matches(cardSIGNIClass));
		return this;
	}

	public TargetFilter withClass(CardConst.CardSIGNIClass... cardSIGNIClasses)
	{
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().getSIGNIClass().matches(cardSIGNIClasses));
		return this;
	}

	public TargetFilter withClass(CardConst.CardSIGNIClass cardSIGNIClass, CardConst.CardSIGNIClassGeneration generation)
	{
		// Requires an exact class match within the given generation.
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().getSIGNIClass().matchesExact(generation, cardSIGNIClass));
		return this;
	}

	public TargetFilter withClass(Set<CardDataSIGNIClass.CardSIGNIClassValue> cardSIGNIClasses)
	{
		// Passes if the card's class set contains any of the given class values.
		cardValidators.add(card3D -> cardSIGNIClasses.stream().anyMatch(cardSIGNIClass -> card3D.getCardIndex().getIndexedInstance().getSIGNIClass().getValue().contains(cardSIGNIClass)));
		return this;
	}

	public TargetFilter withClass(CardDataSIGNIClass dataSIGNIClass)
	{
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().getSIGNIClass().matches(dataSIGNIClass));
		return this;
	}

	public TargetFilter withLRIGType(CardConst.CardLRIGType cardLRIGType)
	{
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().getLRIGType().matches(cardLRIGType));
		return this;
	}

	public TargetFilter withLRIGType(CardConst.CardLRIGType... cardLRIGTypes)
	{
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().getLRIGType().matches(cardLRIGTypes));
		return this;
	}

	public TargetFilter withLRIGType(CardDataLRIGType dataLRIGType)
	{
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().getLRIGType().matches(dataLRIGType));
		return this;
	}

	public TargetFilter withLRIGTeam(CardConst.CardLRIGTeam cardLRIGTeam)
	{
		// Reads the team from the card reference; the no-argument form accepts any non-null team.
		cardValidators.add(card3D -> card3D.getCardIndex().getCardReference().getLRIGTeam() == cardLRIGTeam);
		return this;
	}

	public TargetFilter withLRIGTeam()
	{
		cardValidators.add(card3D -> card3D.getCardIndex().getCardReference().getLRIGTeam() != null);
		return this;
	}

	public TargetFilter withName(String... listNames)
	{
		// Passes if matchesName accepts any one of the names; with no names every card fails.
		cardValidators.add(card3D ->
							       {
										       for (String name : listNames)
											       if (card3D.getCardIndex().getIndexedInstance().matchesName(name))
												       return true;

										       return false;
								       });

		return this;
	}

	public TargetFilter withRealName(String name)
	{
		// Uses the card loaded by the original image set when the instance has one, otherwise the
		// card reference, and compares its original name exactly.
		cardValidators.add(card3D ->
							       {
										       Card cardObject;
										       String originalImageSet = card3D.getCardIndex().getIndexedInstance().getOriginalImageSet();

										       if (originalImageSet == null)
											       cardObject = card3D.getCardIndex().getCardReference();
										       else
											       cardObject = CardLoader.getCardByImageSet(originalImageSet);

										       return cardObject.getOriginalName().equals(name);
								       });

		return this;
	}

	public TargetFilter withDescription(String... listDescriptions)
	{
		cardValidators.add(card3D ->
											 {
												 // With no arguments, any non-empty printed
												 // description passes; otherwise a description
												 // containing any one of the strings passes.
												 if (listDescriptions.length > 0)
													 return Arrays.stream(listDescriptions)
																				.anyMatch(description -> card3D.getCardIndex().getCardReference().getDescription().contains(description));

												 return !card3D.getCardIndex().getCardReference().getDescription().isEmpty();
											 });

		return this;
	}

	public TargetFilter startsWithDescription(String... listDescriptions)
	{
		// Prefix test against the printed description; with no strings every card fails.
		cardValidators.add(card3D ->
											 Arrays.stream(listDescriptions)
													   .anyMatch(description -> card3D.getCardIndex().getCardReference().getDescription().startsWith(description)));

		return this;
	}

	public TargetFilter withCost(int cost)
	{
		// Uses the original cost of the card reference, not a modified cost.
		cardValidators.add(card3D -> Cost.getOriginalCostAsNumber(card3D.getCardIndex().getCardReference()) == cost);
		return this;
	}

	public TargetFilter withCost(int rangeMin, int rangeMax)
	{
		cardValidators.add(card3D ->
							       {
										       // Zero disables that bound, so (0, 0) accepts every
										       // cost. Example: (2, 0) accepts cost 3; (0, 2)
										       // rejects cost 3.
										       return (rangeMin == 0 || Cost.getOriginalCostAsNumber(card3D.getCardIndex().getCardReference()) >= rangeMin) &&
										              	(rangeMax == 0 || Cost.getOriginalCostAsNumber(card3D.getCardIndex().getCardReference()) <= rangeMax);
								       });
		return this;
	}

	public TargetFilter withState(int flagCardState)
	{
		// Takes raw state flag bits passed to isState.
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().isState(flagCardState));
		return this;
	}

	public TargetFilter withCost()
	{
		// Passes cards whose original cost is above zero.
		cardValidators.add(card3D -> Cost.getOriginalCostAsNumber(card3D.getCardIndex().getCardReference()) > 0);
		return this;
	}

	public TargetFilter withRise()
	{
		// A card counts as having rise when its use condition's requirement filter carries the
		// RISE hint.
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().getUseCondition() != null
				&& card3D.getCardIndex().getIndexedInstance().getUseCondition().getRequirement().filter().getHintTargetType() == TargetHint.RISE);

		return this;
	}

	public TargetFilter withUseTiming(int flagsUseTiming)
	{
		// Passes if the card's use timing shares any bit with the given mask.
		cardValidators.add(card3D -> (card3D.getCardIndex().getIndexedInstance().getUseTimingFlags().getValue() & flagsUseTiming) != 0);
		return this;
	}

	@SafeVarargs
	public final TargetFilter withStockAbility(Class<? extends StockAbility>... stockAbilityClasses)
	{
		// Needs an enabled ability created from a stock ability whose class is exactly one of
		// those listed, so subclasses of a listed class do not match.
		cardValidators.add(card3D -> card3D.getCardIndex().getIndexedInstance().getAbilityList().stream().anyMatch(ability -> ability.getSourceStockAbility() != null
		&& !ability.isDisabled() && (Arrays.asList(stockAbilityClasses).contains(ability.getSourceStockAbility().getClass()))));
		return this;
	}

	//---------------------------------------------------------------------------
	// OPERATOR FILTERS

	public TargetFilter not(TargetFilter filter)
	{
		// Settings are copied now, so changes made to this filter afterwards do not reach the
		// inner one; the flag bits are copied too.
		filter.setIsTargeted(isTargeted);
		filter.setHintFilterFlags(hintFlagsFilter);
		filter.setSourceAbility(sourceAbility);
		filter.setSourceCardIndex(sourceCardIndex);
		filter.setTargetContext(targetContext);
		filter.setTargetHint(hintTargetType);
		filter.setTargetRole(sourceTargetRole);

		// Any rejection by the inner filter counts as acceptance here, including its gate and
		// owner checks. Example: a targeted inner filter that refuses an untargetable card makes
		// not() accept it.
		cardValidators.add(card3D -> !filter.isPickValid(card3D));
		zoneValidators.add(fieldZone -> !filter.isPickValid(fieldZone));
		return this;
	}

	public TargetFilter or(TargetFilter... filters)
	{
		for (TargetFilter filter : filters)
		{
			// Each inner filter gets this filter's targeting, source, context, hint and role, but
			// keeps its own flag bits.
			filter.setIsTargeted(isTargeted);
			filter.setSourceAbility(sourceAbility);
			filter.setSourceCardIndex(sourceCardIndex);
			filter.setTargetContext(targetContext);
			filter.setTargetHint(hintTargetType);
			filter.setTargetRole(sourceTargetRole);

			// Inner locations and flags known now are merged into this filter, so the search
			// covers every location an alternative needs.
			hintListLocations.addAll(filter.getHintLocationsData());
			hintFlagsFilter |= filter.getHintFilterFlags();
		}

		// A card or zone passes if at least one inner filter accepts it.
		cardValidators.add(card3D -> Arrays.stream(filters).anyMatch(f -> f.isPickValid(card3D)));
		zoneValidators.add(fieldZone -> Arrays.stream(filters).anyMatch(f -> f.isPickValid(fieldZone)));

		return this;
	}

	public TargetFilter and(TargetFilter... filters)
	{
		// Each filter passed is both required and merged as an alternative, so a pick may satisfy
		// any one of them while the whole set must cover all of them.
		if (requiredFilters == null)
			requiredFilters = new ArrayList<>();

		requiredFilters.addAll(Arrays.asList(filters));

		return or(filters);
	}

	public TargetFilter condition(Function<DataTable<? extends Targetable>, Boolean> condition)
	{
		// Replaces any earlier condition; the per-player count and matchesRequiredCondition apply
		// it.
		requiredCondition = condition;
		return this;
	}

	//---------------------------------------------------------------------------
	// TEXTURE FILTERS

  public TargetFilter withTexture(UtilTextureLayer.TextureType textureType)
  {
   	// Checks the card's mesh face for the texture layer alias, so it depends on the card's
   	// rendered state.
   	cardValidators.add(card3D -> card3D.getCardMeshFace().hasTextureLayer(textureType.alias));

   	return this;
  }

	//---------------------------------------------------------------------------
	// CUSTOM FILTERS

	public TargetFilter custom(CardFunctionalConditionalHandler handler)
	{
		// Delegates the decision to the handler with the card's index.
		cardValidators.add(card3D -> handler.handle(card3D.getCardIndex()));
		return this;
	}

	//---------------------------------------------------------------------------
	//  HINT GETTER METHODS

	public int getHintOwnerFlags() { return hintFlagsOwner; }

	/**
	 * Returns the live set, so callers that change it change what this filter searches; or() adds
	 * to it this way.
	 */
	public Set<GameConst.CardLocation> getHintLocationsData() { return hintListLocations; }

	public TargetHint getHintTargetType() { return hintTargetType; }

	public int getHintFilterFlags() { return hintFlagsFilter; }

	/**
	 * Replaces every bit, including IS_PLAYABLE and IS_CARD_INSTANCE_SAFE.
	 */
	public void setHintFilterFlags(int hintFlagsFilter) { this.hintFlagsFilter = hintFlagsFilter; }

	public TargetContext getTargetContext() { return targetContext; }

	public TargetScope getTargetScope() { return targetScope; }

	//---------------------------------------------------------------------------
	// INTERNALS

	private boolean isCardInstanceUnsafe() { return (hintFlagsFilter & FilterFlag.IS_CARD_INSTANCE_SAFE) == 0; }

	/**
	 * Tested only in the private-zone branch of the per-player count.
	 */
	private boolean isGFX() { return (hintFlagsFilter & FilterFlag.IS_GFX) != 0; }

	/**
	 * True only after and() registered at least one filter.
	 */
	public boolean hasRequiredFilters() { return requiredFilters != null && !requiredFilters.isEmpty(); }

	public boolean matchRequiredFilters(List<? extends Targetable> picks)
	{
		// No picks or no and() filters give false.
		if (picks == null || picks.isEmpty() || requiredFilters == null)
			return false;

		// Each required filter's last export must share at least one element with the picks, so a
		// count must have refreshed those exports first.
		for (var filter : requiredFilters)
			if (filter.dataExported.stream().noneMatch(picks::contains))
				return false;

		return true;
	}

	public boolean hasRequiredCondition() { return requiredCondition != null; }

	/**
	 * False for empty picks and when no condition is set.
	 */
	public boolean matchesRequiredCondition(List<? extends Targetable> picks)
	{
		if (picks == null || picks.isEmpty())
			return false;

		// The picks are wrapped in a new table before the condition is applied.
		if (requiredCondition != null)
			return requiredCondition.apply(new DataTable<>(picks));

		return false;
	}

	public <T extends Targetable> DataTable<T> getExportedData() { return getExportedData(false); }

	public <T extends Targetable> DataTable<T> getExportedData(boolean isSilent)
	{
		// Runs a full count first to refresh the table; the returned table is the shared instance,
		// cast without a check to the caller's type.
		getValidTargetsCount(isSilent);
		return (DataTable<T>)dataExported;
	}

	//---------------------------------------------------------------------------
	// FILTER EVALUATION

	public int getValidTargetsCount() { return getValidTargetsCount(false); }

	/**
	 * Clears the exports, then counts own and opponent picks in that order, so exported picks keep
	 * that order.
	 */
	public int getValidTargetsCount(boolean isSilent)
	{
		int count = 0;

		dataExported.clear();

		if ((hintFlagsOwner & HINT_OWNER_OWN) != 0)
			count += getValidTargetsCount(getSourceTargetRole());

		if ((hintFlagsOwner & HINT_OWNER_OP) != 0)
			count += getValidTargetsCount(Game.GamePlayerRole.getOpponentRole(getSourceTargetRole()));

		// Each required filter inherits this filter's locations if it has none and always takes
		// its owner mask, then is counted silently.
		if (requiredFilters != null)
		{
			Set<Targetable> matches = new HashSet<>();

			for (var filter : requiredFilters)
			{
				if (filter.hintListLocations.isEmpty())
					filter.hintListLocations.addAll(hintListLocations);

				filter.hintFlagsOwner = hintFlagsOwner;

				// addAll on the set returns false when every pick was already present. Example: if
				// filters A and B both match only card X, A adds X, B adds nothing, and the count
				// becomes 0.
				if (filter.getValidTargetsCount(true) == 0 || !matches.addAll(filter.dataExported.stream().toList()))
				{
					count = 0; // every required filter has to add at least one new match
					break;
				}
			}
		}

		if (!isSilent)
			Log.printMessage(">>> VALID TARGETS: " + count);

		return count;
	}

	/**
	 * Counts one player's picks and appends them to the export table; the public method sums both
	 * players.
	 */
	private int getValidTargetsCount(Game.GamePlayerRole rolePlayer)
	{
		int count = 0;

		for (GameConst.CardLocation location : hintListLocations)
		{
			Zone zone = FieldData.getZoneByLocation(rolePlayer, location);

			// A location is used only if it has a zone for this player and the zone's node is
			// visible; in CARD context empty zones are skipped as well.
			if (zone != null && zone.getNode().isVisible() && (targetContext != TargetContext.CARD || !zone.getZoneCardList().isEmpty()))
			{
				// With CARD scope a SIGNI zone yields at most one pick: its top card, or the zone
				// itself in ZONE context.
				if (GameConst.CardLocation.isSIGNI(location) && targetScope == TargetScope.CARD)
				{
					FieldZone fieldZone = (FieldZone)zone;

					// CARD context needs an occupied zone whose top card passes; ZONE context
					// needs the zone validators to accept the zone.
					if (targetContext == TargetContext.CARD && (!FieldZone.isOccupied(fieldZone) || !isPickValid(fieldZone.getTopCard())) || targetContext == TargetContext.ZONE && !isPickValid(fieldZone))
						continue;

					dataExported.add(targetContext == TargetContext.CARD ? fieldZone.getTopCard().getCardIndex() : fieldZone);
					count++;
				}
				// A private zone hidden from this client: all its cards count unless the
				// card instances are safe to inspect, and the search stops here.
				else if (GameConst.CardLocation.isPlayerPrivate(location) && (rolePlayer != Game.getCurrentGame().getPlayerRole() || Game.getCurrentGame().isNeutralPerspectiveGame()) && !isGFX())
				{
					// These cards are counted without being exported, so the export table can hold
					// fewer entries than the count.
					if (isCardInstanceUnsafe() || targetContext == TargetContext.ZONE)
						count += zone.getTotalCards();

					else
						for (Card3D card3D : zone.getZoneCardList())
						{
							if (!isPickValid(card3D))
								continue;

							dataExported.add(card3D.getCardIndex());
							count++;
						}

					// The early return also skips the condition check below for this player.
					return count;
				}
				else
				{
					// Remaining zones export each passing card in CARD context, or the field zone
					// itself in ZONE context; non-field zones yield nothing in ZONE context.
					if (targetContext == TargetContext.CARD)
					{
						for (Card3D card3D : zone.getZoneCardList())
						{
							// Cards without an indexed instance are skipped before the validators
							// unless the instance-safe flag is set.
							if (card3D.getCardIndex().getIndexedInstance() == null && isCardInstanceUnsafe() || !isPickValid(card3D))
								continue;

							dataExported.add(card3D.getCardIndex());
							count++;
						}
					}
					else if (targetContext == TargetContext.ZONE && zone instanceof FieldZone fieldZone && isPickValid(fieldZone))
					{
						dataExported.add(fieldZone);
						count++;
					}
				}
			}
		}

		// The table may already hold picks from a player counted earlier in the same count, so on
		// the opponent pass the condition sees both players' picks; failing it zeroes only this
		// player's count.
		if (requiredCondition != null && !requiredCondition.apply(dataExported))
			return 0;

		return count;
	}

	/**
	 * Sums every card in each searched location for the selected players without running any
	 * validator, and prints the total to standard output.
	 */
	public int getTotalTargetsCount()
	{
		int count = 0;

		for (GameConst.CardLocation location : hintListLocations)
		{
			if ((hintFlagsOwner & HINT_OWNER_OWN) != 0)
				count += FieldData.getZoneByLocation(getSourceTargetRole(), location).getTotalCards();

			if ((hintFlagsOwner & HINT_OWNER_OP) != 0)
				count += FieldData.getZoneByLocation(Game.GamePlayerRole.getOpponentRole(getSourceTargetRole()), location).getTotalCards();
		}

		System.out.println(">>> TOTAL TARGETS: " + count);

		return count;
	}
}

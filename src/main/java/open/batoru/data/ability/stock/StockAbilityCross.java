/*
 * Builds a constant-effect ability that marks a SIGNI as crossed with an adjacent own SIGNI named
 * in the constructor. The constructor turns RightOf and LeftOf into a TargetFilter. For each side
 * the filter hints at, update finds a matching SIGNI in the neighbouring zone, sets or clears the
 * CROSSED_LEFT or CROSSED_RIGHT state flag, and installs or disables the zone's cross indicator on
 * the FX thread. A neighbour that left through a transient move is remembered, so the cross can
 * persist.
 */
package open.batoru.data.ability.stock;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.DataTable;
import open.batoru.data.ModifiableFlag;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ConstantEffect;
import open.batoru.game.FieldData;
import open.batoru.game.FieldZoneCrossIndicator;
import open.batoru.game.ZoneSIGNI;
import open.batoru.ui.FX;

/**
 * Стандартная способность «Кросс».
 * <p>
 * Показывает индикатор кросса в зоне SIGNI (см. {@link FieldZoneCrossIndicator}) и выставляет флаг кросса слева или справа,
 * когда рядом стоит свой SIGNI с одним из указанных в конструкторе имён.
 */

public final class StockAbilityCross extends StockAbility
{
	/**
	 * Names of the SIGNI this card must stand to the left of.
	 */
	public record LeftOf(String... names) {}
	public record RightOf(String... names) {}
	
	private final LeftOf leftOf;
	private final RightOf rightOf;
	
	public StockAbilityCross(final RightOf rightOf) { this(rightOf, null); }
	
	public StockAbilityCross(final LeftOf leftOf) { this(null, leftOf); }
	
	public StockAbilityCross(final RightOf rightOf, final LeftOf leftOf)
	{
		TargetFilter filter = new TargetFilter().own().SIGNI();
		// RightOf names are looked up on the left side and LeftOf names on the right; when both
		// are given, either side may match.
		if( rightOf != null && leftOf != null )
			filter = filter.or(new TargetFilter().left().withName(rightOf.names), new TargetFilter().right().withName(leftOf.names));
		else if( rightOf != null )
			filter = filter.left().withName(rightOf.names);
		else if( leftOf != null )
			filter = filter.right().withName(leftOf.names);
		
		this.rightOf = rightOf;
		this.leftOf = leftOf;
		
		final CrossAbility ability = new CrossAbility(filter);
		// The filter gets its source ability only once the ability exists.
		filter.setSourceAbility(ability);
		setAbility(ability);
	}
	
	public RightOf getRightOf() { return rightOf; }
	
	public LeftOf getLeftOf() { return leftOf; }
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static class CrossAbility extends Ability implements ConstantEffect
	{
		private TargetFilter filter;
		/**
		 * Last partner for each side, indexed by CrossPosition ordinal.
		 */
		private CardIndex[] cachedLastCardIndexOther = new CardIndex[2];
		
		public CrossAbility(final TargetFilter filter) { this.filter = filter; }
		
		@Override
		public int getPriority() { return -1; }
		
		@Override
		public void update()
		{
			// While the card carries TRANSIENT_PERSIST_EFFECT, its pre-transient location is used,
			// so the cross is judged from the zone it came from.
			final boolean isTransient = getSourceCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.TRANSIENT_PERSIST_EFFECT);
			
			final GameConst.CardLocation location = !isTransient
					? getSourceCardIndex().getLocation()
					: getSourceCardIndex().getPreTransientLocation();
			
			if( !GameConst.CardLocation.isSIGNI(location) )
				return;
			
			final ZoneSIGNI zoneSIGNI = (ZoneSIGNI) FieldData.getZoneByLocation(getSourceCardIndex().getCurrentOwnerSafe(), location);
			
			final DataTable<CardIndex> data = filter.getExportedData(true);
			
			final ModifiableFlag modState = getSourceCardIndex().getIndexedInstance().getCardStateFlags();
			
			for( final FieldZoneCrossIndicator.CrossPosition position : FieldZoneCrossIndicator.CrossPosition.values() )
			{
				final int flagFilterHint = position == FieldZoneCrossIndicator.CrossPosition.LEFT
						? TargetFilter.FilterFlag.IS_CROSS_LEFT
						: TargetFilter.FilterFlag.IS_CROSS_RIGHT;
				
				// Sides the filter does not hint at are left untouched.
				if( (filter.getHintFilterFlags() & flagFilterHint) != 0 )
				{
					final int flagCrossedState = position == FieldZoneCrossIndicator.CrossPosition.LEFT
							? GameConst.CardStateFlag.CROSSED_LEFT
							: GameConst.CardStateFlag.CROSSED_RIGHT;
					final boolean isCrossed = (modState.getValue() & flagCrossedState) != 0;
					
					final GameConst.CardLocation locationCrossOther = position == FieldZoneCrossIndicator.CrossPosition.LEFT
							? GameConst.CardLocation.getLeftSIGNILocation(location)
							: GameConst.CardLocation.getRightSIGNILocation(location);
					
					// Indicators are installed only for a card actually in the zone, not for a
					// transient one.
					if( !isTransient && zoneSIGNI.getZoneCrossIndicator(position) == null )
						FX.run(() -> zoneSIGNI.installZoneCrossIndicator(position));
					
					// A null neighbour location means there is no zone on that side; that case is
					// handled in the else branch.
					if( locationCrossOther != null )
					{
						final CardIndex lastCardIndexOther = cachedLastCardIndexOther[position.ordinal()];
						
						// Prefers a filter match in the neighbouring zone. Otherwise it reuses the
						// cached partner, but only if that partner is transiently persisting and
						// came from that zone.
						final CardIndex cardIndexOther = data.stream().filter(other -> other.getLocation() == locationCrossOther).findFirst().orElse(
								lastCardIndexOther != null
										&& lastCardIndexOther.getIndexedInstance() != null
										&& lastCardIndexOther.getPreTransientLocation() == locationCrossOther
										&& lastCardIndexOther.getIndexedInstance().isState(GameConst.CardStateFlag.TRANSIENT_PERSIST_EFFECT)
												? lastCardIndexOther
												: null
										);
						
						if( cardIndexOther != null )
						{
							cachedLastCardIndexOther[position.ordinal()] = cardIndexOther;
							// The flag is cleared only when both this ability and the partner's
							// first ability are disabled; otherwise it is set if missing.
							if( isDisabled() && cardIndexOther.getIndexedInstance().getAbilityList().getFirst().isDisabled() )
							{
								if( isCrossed )
									modState.removeValue(flagCrossedState);
							}
							else if( !isCrossed )
								modState.addValue(flagCrossedState);
						}
						else
						{
							if( isCrossed )
								modState.removeValue(flagCrossedState);
						}
					}
					else
					{
						// With no zone on that side, the flag is cleared and the indicator, if
						// installed, is set to DISABLED.
						if( isCrossed )
							modState.removeValue(flagCrossedState);
						
						FX.run(() -> {
							final FieldZoneCrossIndicator crossIndicator = zoneSIGNI.getZoneCrossIndicator(position);
							if( crossIndicator != null )
								crossIndicator.setState(FieldZoneCrossIndicator.CrossState.DISABLED);
						});
					}
				}
			}
		}
		
		@Override
		public void disable() {
			// update runs before the state changes, so isDisabled inside it still reports the
			// state from before this call.
			update();
			super.disable();
		}
		
		@Override
		public void enable() {
			update();
			super.enable();
		}
		
		@Override
		public boolean isActivated() { return false; }
		
		@Override
		public void dispose()
		{
			filter = null;
			cachedLastCardIndexOther = null;
			
			super.dispose();
		}
	}
}

/*
 * Merges the data tables returned by the added handlers into one table. When only the default is
 * registered, its table is returned unchanged. Otherwise the default is skipped, and tables from
 * index 1 upward are combined in registration order, with nulls skipped.
 */
package open.batoru.core.gameplay.rulechecks;

import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.DataTable;

public class DataTableRuleCheck<T> extends RuleCheck<DataTable<T>, RuleCheckData>
		implements CardRuleCheckRegistry.CardRuleCheck<DataTable<T>>, PlayerRuleCheckRegistry.PlayerRuleCheck<DataTable<T>> {
	
	public DataTableRuleCheck() {
		// The default builds a new empty table on each call, so callers never share it.
		super(d -> new DataTable<>());
	}

	@Override
	public DataTable<T> check(CardRuleCheckData data) {
		return checkGenericData(data);
	}

	@Override
	public DataTable<T> check(PlayerRuleCheckData data) {
		return checkGenericData(data);
	}

	private DataTable<T> checkGenericData(RuleCheckData data) {
		if (getRuleChecksNum() == 1)
			return getDefault().getResult(data);
		
		DataTable<T> combinedDataTable = new DataTable<>();

		// Starts at 1: once any handler is added, the default table no longer contributes.
		for (int i = 1; i < getRuleChecksNum(); i++) {
			DataTable<T> dataTable = getRuleCheck(i).getResult(data);
			if (dataTable != null)
				combinedDataTable.addAll(dataTable);
		}
		
		return combinedDataTable;
	}
}

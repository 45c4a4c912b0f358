/*
 * Splits an invoice row into one sub-row per payment date when the payments in the cached ZAK
 * table don't add up to the paid part of the invoice. onInitMainTable builds a map from an
 * (ic3_accountId, BELNR, KNR) key to the ZAK rows, merging rows that share a ZLDATUM. onNewRow
 * looks up each main-table row by the same key and either lets it pass or fires it plus one copy
 * per payment. The map is shared between the two calls, so onInitMainTable must run before any
 * onNewRow.
 */
package rallemex.iccube.pub;

import rallemex.iccube.pub.view.IOlapBuilderViewLogic;
import rallemex.iccube.pub.view.IOlapCachedTable;
import rallemex.iccube.pub.view.IOlapCachedTableRow;
import rallemex.iccube.pub.view.IOlapDataTableDef;
import rallemex.iccube.pub.view.IOlapDataTableRow;
import rallemex.iccube.pub.view.IOlapReadOnlyDataRow;
import rallemex.iccube.pub.view.IOlapViewContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

public class CustomJavaView implements IOlapBuilderViewLogic {

	// We use an epsilon instead of exact mathematical comparison for rounding problems
	private final static double EPSILON = 0.00001;

	public static boolean equals(double a, double b) {
		// The a == b test covers equal infinities, where the subtraction gives NaN; 100.0 and
		// 100.000001 differ by 0.000001 < 0.00001 and count as equal.
		return a == b || Math.abs(a - b) < EPSILON;
	}

	/**
	 * Each list holds at most one row per distinct ZLDATUM once aggregateRow has run.
	 */
	private Map<CacheKey, List<IOlapCachedTableRow>> cachedRowsByKey;

	@Override
	public void onInitMainTable(Map<String, IOlapCachedTable> cachedTables, IOlapDataTableDef mainTable) {
		// Rebuilt on every init, so rows from an earlier init are dropped.
		this.cachedRowsByKey = new HashMap<>();

		IOlapCachedTable zakTable = cachedTables.get("ZAK");
		zakTable.stream().forEach(row -> {
			// Rows without a ZLBWZLB value are skipped and never add to any key.
			if (row.get("ZLBWZLB") != null) {
				var key = getKey(row);
				List<IOlapCachedTableRow> rows = cachedRowsByKey.computeIfAbsent(key, (k) -> new ArrayList<>());
				aggregateRow(rows, row);
			}
		});

	}

	/**
	 * Linear scan: a row with the same date absorbs the new amount and the new row is discarded;
	 * otherwise the new row is appended. For example, 30 and 20 on the same day leave one row
	 * holding 50, and the summed value is written into the cached row itself.
	 */
	private static void aggregateRow(List<IOlapCachedTableRow> rows, IOlapCachedTableRow newRow) {
		LocalDate newZalungDatum = newRow.getAsDate("ZLDATUM");
		
		for (IOlapCachedTableRow row : rows) {
			if (newZalungDatum.equals(row.getAsDate("ZLDATUM"))) {
				double newAmount = row.getAsDouble("ZLBWZLB") + newRow.getAsDouble("ZLBWZLB");
				row.set("ZLBWZLB", newAmount);
				return;
			}
		}
		
		// otherwise
		rows.add(newRow);
	}

	@Override
	public boolean onNewRow(IOlapViewContext context, Map<String, IOlapCachedTable> cachedTables, IOlapDataTableDef mainTable, IOlapReadOnlyDataRow mainTableRow) {
		var key = getKey(mainTableRow);

		List<IOlapCachedTableRow> matchingRows = cachedRowsByKey.getOrDefault(key, Collections.emptyList());

		// With zero or one payment date the row passes through unchanged.
		if (matchingRows.size() > 1) {

			// LWBTR — Invoice Amount
			// LWOP — Open Amount

			double invoiceAmount = mainTableRow.getAsDouble("LWBTR");
			double openAmount = mainTableRow.getAsDouble("LWOP");

			double cachedAmount = 0;
			for (IOlapCachedTableRow cachedRow : matchingRows) {
				cachedAmount += cachedRow.getAsDouble("ZLBWZLB");
			}

			// Example: LWBTR 100 and LWOP 40 give a paid part of 60; payments 30+20=50 differ, so
			// the row is split, while 30+30 would leave it alone.
			if (!equals(invoiceAmount-openAmount, cachedAmount)) {

				// publish the original row
				context.fireRow(mainTableRow);

				// create and add a sub-transaction for each amount
				for (int i = 0; i < matchingRows.size(); i++) {
					var cachedRow = matchingRows.get(i);
					IOlapDataTableRow newRow = context.copyRow(mainTableRow);

					updateRow(cachedRow, newRow);
					
					// ZLGPOS is the 0-based list position, in the order each date first appeared
					// in ZAK.
					newRow.set("ZLGPOS", i);
					context.fireRow(newRow);
				}
			}
		}
		
		return true;
	}

	/**
	 * A payment of 30 yields a copy with LWOP -30, a cleared LWBTR and that payment's date and
	 * SYSKEY.
	 */
	private static void updateRow(IOlapCachedTableRow cachedRow, IOlapDataTableRow newRowFromMain) {
		newRowFromMain.set("LETZTEZLG", cachedRow.get("ZLDATUM"));
		newRowFromMain.set("KBL_SYSKEY", cachedRow.get("SYSKEY"));

		Double cachedZlbwzlb = cachedRow.getAsDouble("ZLBWZLB");

		// LWBTR — Invoice Amount
		// LWOP — Open Amount
		newRowFromMain.set("LWBTR", (Integer) null);
		newRowFromMain.set("LWOP", -cachedZlbwzlb);
	}

	/**
	 * Used for both ZAK rows and main-table rows, so both must carry these three columns for keys
	 * to match.
	 */
	private static CacheKey getKey(IOlapReadOnlyDataRow mainTableRow) {
		String ic3AccountId = mainTableRow.getAsString("ic3_accountId");
		String belnr = mainTableRow.getAsString("BELNR");
		String knr = mainTableRow.getAsString("KNR");
		return new CacheKey(ic3AccountId, belnr, knr);
	}

	@Override
	public void onProcessingCompleted(IOlapViewContext context, Map<String, IOlapCachedTable> cachedTables) {
	}

	/**
	 * Record equality and hashCode make equal triples hit the same map entry; null components
	 * compare equal.
	 */
	private static record CacheKey(String ic3AccountId, String belnr, String knr) {
	}

}

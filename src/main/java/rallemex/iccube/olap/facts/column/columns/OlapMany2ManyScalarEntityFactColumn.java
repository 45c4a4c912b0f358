/*
 * Column where each row holds nothing, a single Integer, or a list of Integers. Storage and
 * lookups come from the comparable superclass; this class only supplies backup. Saving flattens
 * every row into a stream of ints, each row ended by Integer.MIN_VALUE, and restoring rebuilds
 * rows from that stream through addNewValue.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.collection.CdIComparableList;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OlapMany2ManyScalarEntityFactColumn extends OlapComparableEntityFactColumn {

    public OlapMany2ManyScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id,
                                               OlapBuilderInputType valueInputType) {
        super(listFactory, id, valueInputType);
    }

	@Override
	public String getFriendlyTypeName() {
		return "m-2-m";
	}

    /**
     * The total int count is written before the data, so two passes are needed: one to count, one
     * to write. Rows null, 7 and [3, 5] give the count 6 followed by the ints MIN, 7, MIN, 3, 5,
     * MIN.
     */
    @Override
    protected void doSave(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // transform to ints!
        int itemsCount = size();
        Comparable value;

        // compute size
        int intCount = 0;
        for (int ii = 0; ii < itemsCount; ii++) {
            // Cancellation is polled once every 4096 rows and ends the save at once.
            if (ii % 4096 == 0 && context.isCancelling()) {
                return;
            }
            value = facts.getQuick(ii);
            if (value != null) {
                if (value instanceof Integer) {
                    intCount++;
                } else if (value instanceof CdIComparableList) {
                    CdIComparableList array = (CdIComparableList) value;
                    intCount += array.size();
                }
            }
            // Every row, null ones included, costs one separator int.
            intCount++; // the separator
        }
        out.writeInt(intCount);

        // dump
        for (int ii = 0; ii < itemsCount; ii++) {
            if (ii % 4096 == 0 && context.isCancelling()) {
                return;
            }
            value = facts.getQuick(ii);
            if (value != null) {
                if (value instanceof Integer) {
                    out.writeInt((Integer) value);
                } else if (value instanceof CdIComparableList) {
                    CdIComparableList array = (CdIComparableList) value;
                    for (int cc = 0; cc < array.size(); cc++) {
                        out.writeInt((Integer) array.get(cc));
                    }
                }
            }
            out.writeInt(Integer.MIN_VALUE);
        }
    }

    @Override
    protected void doRestore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        // intCount counts ints, separators included, not rows; values gathers one row's ints until
        // its separator.
        int intCount = in.readInt();
        List<Integer> values = null;
        for (int ii = 0; ii < intCount; ii++) {
            if (ii % 4096 == 0 && context.isCancelling()) {
                return;
            }
            int value = in.readInt();
            if (value != Integer.MIN_VALUE) {
                if (values == null) {
                    values = new ArrayList<>();
                }
                values.add(value);
            } else {
                // A separator with no preceding ints restores a null row, one int restores a plain
                // Integer and more restore a CdComparableArray, so a saved one-element list comes
                // back as an Integer.
                if (values == null) {
                    addNewValue(null);
                } else if (values.size() == 1) {
                    addNewValue(values.get(0));
                    values = null;
                } else {
                    addNewValue(new CdComparableArray(values));
                    values = null;
                }
            }
        }
        // Ints left after the last separator mean the stream did not end on a row boundary.
        if (values != null) {
            throw new RuntimeException("internal error: unexpected m-2-m content");
        }
    }
}

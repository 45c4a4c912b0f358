/*
 * Stores drillthrough data as one column, keeping each added entity's tidy value and tidy type in
 * two lists at the same row index. setNaN builds a NaN view of the values once. freeze drops the
 * per-row types, so inferType must run before it.
 */
package rallemex.iccube.tidytable.drillthrough;

import rallemex.iccube.olap.entity.result.tidy.TidyTableClassID;
import rallemex.iccube.olap.entity.result.tidy.TidyTableColumnNaN;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.iccube.tidytable.TidyTableColumn;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public class MdxDrillthroughTidyTableColumn extends TidyTableColumn {

    private final ArrayList<Object> values = new ArrayList<>();
    /**
     * Built lazily by setNaN; once set, later calls keep it.
     */
    private TidyTableColumnNaN valuesN;
    private ArrayList<OlapScalarEntityTidyType> valueTypes = new ArrayList<>();

    public MdxDrillthroughTidyTableColumn(String name) {
        super(TidyTableClassID.MDX_DRILLTHROUGH_DATA, name);
    }

    @Override
    public int getRowCount() {
        return values.size();
    }

    @Nullable
    @Override
    public Object getValue(int row) {
        return values.get(row);
    }

    @Nullable
    @Override
    public OlapScalarEntityTidyType getValueType(int row) {
        return valueTypes.get(row);
    }

    @Nullable
    @Override
    public OlapScalarEntityTidyType getValueTypeParam(int row) {
        // No row has an element type, so a LIST column's element type infers to NULL.
        return null;
    }

    public void addScalarEntity(OlapScalarEntity<?> value) {
        // A null entity stores null in both lists, and type inference skips that row.
        values.add(value != null ? value.toTidyTableValueEx() : null);
        valueTypes.add(value != null ? value.toTidyTableValueType() : null);
    }

    @Override
    public void compact() {
        values.trimToSize();
        valueTypes.trimToSize();
    }

    @Override
    public void freeze() {
        // After this, getValueType fails on the null list.
        valueTypes = null;
    }

    public void setNaN() {
        if (valuesN == null) {
            valuesN = TidyTableColumnNaN.createNaN(values);
        }
    }

}

/*
 * Stores one column of SQL rows, keeping each row's tidy value and tidy type in two lists at the
 * same index, appended in row order. SqlTidyTableHelper fills it and then runs inferType, compact
 * and freeze. SqlTidyTable later calls setNaN, which builds the NaN view of the values only once.
 */
package rallemex.iccube.tidytable.sql;

import rallemex.iccube.olap.entity.result.tidy.TidyTableClassID;
import rallemex.iccube.olap.entity.result.tidy.TidyTableColumnNaN;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.iccube.tidytable.TidyTableColumn;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public class SqlTidyTableColumn extends TidyTableColumn {

    private final ArrayList<Object> values = new ArrayList<>();
    /**
     * Built lazily by setNaN; once set, later calls keep it.
     */
    private TidyTableColumnNaN valuesN;
    private ArrayList<OlapScalarEntityTidyType> valueTypes = new ArrayList<>();

    public SqlTidyTableColumn(String name) {
        super(TidyTableClassID.SQL_DATA, name);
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
        values.add(value != null ? value.toTidyTableValueEx() : null);
        // A null entity stores null in both lists, and type inference skips that row.
        valueTypes.add(value != null ? value.toTidyTableValueType() : null);
    }

    @Override
    public void compact() {
        values.trimToSize();
        valueTypes.trimToSize();
    }

    @Override
    public void freeze() {
        // Drops the per-row types, so getValueType fails after this and inferType must come first.
        valueTypes = null;
    }

    public void setNaN() {
        if (valuesN == null) {
            valuesN = TidyTableColumnNaN.createNaN(values);
        }
    }

}

/*
 * Holds a single-row column whose value is either a string typed CHARACTER or a boolean typed
 * LOGICAL. The private constructors set the value and its type. Each create method then runs
 * inferType, compact and freeze in that order, so the column type is fixed from the single row
 * before the per-row types are dropped.
 */
package rallemex.iccube.tidytable.info;

import rallemex.iccube.olap.entity.result.tidy.TidyTableClassID;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.iccube.tidytable.TidyTableColumn;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public class MdxInfoTidyTableColumn extends TidyTableColumn {

    private final ArrayList<Object> values = new ArrayList<>();
    private ArrayList<OlapScalarEntityTidyType> valueTypes = new ArrayList<>();

    private MdxInfoTidyTableColumn(String name, String value) {
        super(TidyTableClassID.MDX_INFO_DATA, name);
        values.add(value);
        // The type comes from the overload, not the value, so a null string still records
        // CHARACTER and infers as CHARACTER.
        valueTypes.add(OlapScalarEntityTidyType.CHARACTER);
    }

    private MdxInfoTidyTableColumn(String name, boolean value) {
        super(TidyTableClassID.MDX_INFO_DATA, name);
        values.add(value);
        valueTypes.add(OlapScalarEntityTidyType.LOGICAL);
    }

    public static MdxInfoTidyTableColumn create(String name, String value) {
        final MdxInfoTidyTableColumn col = new MdxInfoTidyTableColumn(name, value);
        col.inferType();
        col.compact();
        col.freeze();
        return col;
    }

    public static MdxInfoTidyTableColumn create(String name, boolean value) {
        final MdxInfoTidyTableColumn col = new MdxInfoTidyTableColumn(name, value);
        col.inferType();
        col.compact();
        col.freeze();
        return col;
    }

    @Override
    public int getRowCount() {
        // Each constructor adds exactly one entry, so the count is fixed at one.
        return 1;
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
        return null;
    }

    @Override
    public void compact() {
        values.trimToSize();
        valueTypes.trimToSize();
    }

    @Override
    public void freeze() {
        // After this, getValueType fails on the null list; create has already run inferType.
        valueTypes = null;
    }
}

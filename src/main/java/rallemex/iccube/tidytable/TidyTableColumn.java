/*
 * Holds one column of a tidy table and works out a single column type from the per-row types that
 * subclasses supply. Subclasses store the rows and give the row count, values, per-row types,
 * compact and freeze. inferType scans the per-row types; the callers shown run inferType, then
 * compact, then freeze. That order matters because the subclasses' freeze drops the per-row types
 * that inference reads.
 */
package rallemex.iccube.tidytable;

import rallemex.iccube.olap.entity.result.tidy.TidyTableClassID;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;

import org.jetbrains.annotations.Nullable;

import static rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType.LIST;
import static rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType.MIXED;
import static rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType.NULL;
import static rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType.UNKNOWN;

public abstract class TidyTableColumn {

    private final TidyTableClassID classID;
    @Nullable
    private final String role;

    private final String name;
    private final String caption;

    /**
     * Stays UNKNOWN until inferType runs.
     */
    private OlapScalarEntityTidyType type = UNKNOWN;
    @Nullable
    private OlapScalarEntityTidyType typeParam;

    public TidyTableColumn(TidyTableClassID classID, String name) {
        this.classID = classID;
        this.role = null;
        this.name = name;
        this.caption = name;
    }

    /**
     * Takes the name and caption from the pair, while the other constructor leaves role null and
     * uses the name as the caption too.
     */
    public TidyTableColumn(TidyTableClassID classID, @Nullable String role, TidyTableNameCaption name) {
        this.classID = classID;
        this.role = role;
        this.name = name.name;
        this.caption = name.caption;
    }

    public String getName() {
        return name;
    }

    public OlapScalarEntityTidyType getType() {
        return type;
    }

    public void inferType() {
        type = inferType(false);
        if (type == LIST) {
            typeParam = inferType(true);
        }
    }

    /**
     * Rows with a null or NULL type are skipped. The first UNKNOWN or MIXED row ends the scan with
     * that type, and any later type that differs from the first kept type gives MIXED. Example:
     * CHARACTER, null, CHARACTER gives CHARACTER, and CHARACTER, LOGICAL gives MIXED. Zero rows or
     * only null types give NULL.
     */
    private OlapScalarEntityTidyType inferType(boolean forSubType) {
        OlapScalarEntityTidyType type = null;
        final int rowCount = getRowCount();
        for (int rr = 0; rr < rowCount; rr++) {
            final OlapScalarEntityTidyType vType = !forSubType ? getValueType(rr) : getValueTypeParam(rr);
            if (vType == null || vType == NULL) continue;
            if (vType == UNKNOWN) {
                type = UNKNOWN;
                break;
            }
            if (vType == MIXED) {
                type = MIXED;
                break;
            }
            if (type == null) {
                type = vType;
            } else {
                if (type != vType) {
                    type = MIXED;
                    break;
                }
            }
        }
        return type == null ? NULL : type;
    }

    public abstract int getRowCount();

    @Nullable
    public abstract Object getValue(int row);

    @Nullable
    public abstract OlapScalarEntityTidyType getValueType(int row);
    @Nullable
    public abstract OlapScalarEntityTidyType getValueTypeParam(int row);

    @Nullable
    public abstract void compact();

    public abstract void freeze();

    @Override
    public String toString() {
        return name + " [" + classID + "]";
    }

}

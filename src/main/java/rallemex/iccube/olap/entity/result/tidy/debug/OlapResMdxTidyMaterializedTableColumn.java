/*
 * Base for MDX columns of a materialized tidy table. It adds a role, a type parameter and axis
 * info to what OlapResTidyMaterializedTableColumn takes (class ID, type, name and caption).
 * Subclasses supply three printing methods: the widest printed width, the text of a header line
 * and the text of one row.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.iccube.olap.entity.result.tidy.TidyTableClassID;
import rallemex.iccube.olap.entity.result.tidy.prettyprint.OlapResMdxTidyPrettyPrinterHeader;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;

import org.jetbrains.annotations.Nullable;

public abstract class OlapResMdxTidyMaterializedTableColumn extends OlapResTidyMaterializedTableColumn {
    ////////////////////////////////////////////////////////////////// Fields
    private final @Nullable String role;
    /**
     * Protected so that subclasses read it directly when printing the SUB_TYPE header and when
     * comparing columns.
     */
    protected final @Nullable OlapScalarEntityTidyType typeParam;
    protected final OlapResMdxTidyMaterializedTableColumnAxisInfo axis;

    ////////////////////////////////////////////////////////////////// Public
    public OlapResMdxTidyMaterializedTableColumn(
            TidyTableClassID classID,
            final @Nullable String role,
            final String name,
            final String caption,
            OlapScalarEntityTidyType type,
            final @Nullable OlapScalarEntityTidyType typeParam,
            OlapResMdxTidyMaterializedTableColumnAxisInfo axis
    ) {
        super(classID, type, name, caption);
        this.role = role;
        this.typeParam = typeParam;
        this.axis = axis;
    }

    public OlapResMdxTidyMaterializedTableColumnAxisInfo getAxis() {
        return axis;
    }

    public @Nullable OlapScalarEntityTidyType getTypeParam() {
        return typeParam;
    }

    /**
     * The cells column takes the largest length over its header lines and every row that the table
     * reports.
     */
    public abstract int prettyPrintMaxWidth(OlapResMdxTidyMaterializedTable table);

    public abstract String prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeader header);

    public abstract String prettyPrint(OlapResMdxTidyMaterializedTable table, final int rowIndex);

}

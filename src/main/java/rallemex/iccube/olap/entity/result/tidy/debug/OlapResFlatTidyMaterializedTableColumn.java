/*
 * Wraps one column of a flat debug table: a list of values of type T plus a NaN companion that is
 * built on demand. size reports the list length, which the owning table uses to check that its
 * columns line up.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.iccube.olap.entity.result.tidy.TidyTableClassID;
import rallemex.iccube.olap.entity.result.tidy.TidyTableColumnNaN;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class OlapResFlatTidyMaterializedTableColumn<T> extends OlapResTidyMaterializedTableColumn {

    private final ArrayList<T>  values;

    @Nullable
    private TidyTableColumnNaN valuesN;

    public OlapResFlatTidyMaterializedTableColumn(final OlapScalarEntityTidyType type, final String name,
                                                  final String caption, final ArrayList<T> values) {
        super(TidyTableClassID.TIDY_DATA, type, name, caption);
        this.values = values;
    }


    @Override
    @SuppressWarnings("unchecked")
    public void setNaN() {
        // The companion is built at most once, so later calls keep the first result. The raw cast
        // lets a list of any element type reach createNaN.
        if (valuesN == null) {
            valuesN = TidyTableColumnNaN.createNaN((ArrayList) values);
        }
    }

    @Override
    public int size() {
        return values.size();
    }
}

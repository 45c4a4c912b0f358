/*
 * Declares the callback that a simple Java view implements to compute a column value from a row,
 * with a map the caller passes in.
 */
package rallemex.iccube.builder.model.impl.view.javasimple;

import rallemex.iccube.pub.view.IOlapColumnDef;
import rallemex.iccube.pub.view.IOlapReadOnlyDataRow;

import java.util.Map;

public interface OlapBuilderSimpleJavaAccessor {
    /**
     * @param row the current data row
     */
    Comparable<?> getValue(IOlapReadOnlyDataRow row, IOlapColumnDef columnDef, Map cache);

    /**
     * Returns the getValue signature as text, so it must be kept in step with the declaration
     * above.
     */
    static String getAsString() {
        return "Comparable getValue(IOlapReadOnlyDataRow row, IOlapColumnDef columnDef, Map cache)";
    }
}

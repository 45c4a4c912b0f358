/*
 * Base type for a table's incremental-load position, bound to the save point given at
 * construction. Subclasses keep a committed position and a pending one for the load in progress:
 * the onNewRow methods decide row by row whether to accept a row, toggleLoadingMarker and
 * resetLoadingMarker commit or drop the pending value, and save and restore persist it as binary.
 */
package rallemex.iccube.olap.goodies.incrload;

import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class IncrLoadMarker {

    /**
     * Lets subclasses consult the owning save point, for example whether it holds data when
     * deciding to commit the pending position.
     */
    protected final IncrLoadTableSavePoint savePoint;

    protected IncrLoadMarker(IncrLoadTableSavePoint savePoint) {
        this.savePoint = savePoint;
    }

    @Nullable
    public abstract String createStats();

    public abstract String getMarkerDebugInfo();

    public abstract void toggleLoadingMarker();

    public abstract void resetLoadingMarker();

    public abstract void setMarker(IncrLoadMarker marker);

    /**
     * A false return means the row is at or below the committed position and is rejected.
     */
    public abstract boolean onNewRowForLoadingMarker(List<IOlapBuilderDataColumnDef> columns, IOlapBuilderTableRow row, Comparable cell);

    public abstract boolean onNewRowForMarker(List<IOlapBuilderDataColumnDef> columns, IOlapBuilderTableRow row, Comparable cell);

    public abstract void save(DataOutputStream out) throws IOException;

    public abstract void restore(DataInputStream in) throws IOException;
}

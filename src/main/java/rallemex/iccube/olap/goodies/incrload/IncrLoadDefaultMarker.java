/*
 * Tracks a table's incremental-load position as the largest cell value seen, held as a Comparable.
 * marker is the committed position, and loadingMarker gathers the largest value from rows accepted
 * during a load in progress. onNewRowForLoadingMarker rejects rows at or below marker and raises
 * loadingMarker; toggleLoadingMarker commits that value only when the save point has data, and
 * both commit and reset clear the pending value. save and restore persist only marker.
 */
package rallemex.iccube.olap.goodies.incrload;

import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.offline.common.OlapBuilderOfflineSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class IncrLoadDefaultMarker extends IncrLoadMarker {

    private Comparable loadingMarker;
    private Comparable marker;

    public IncrLoadDefaultMarker(IncrLoadTableSavePoint savePoint) {
        super(savePoint);
    }

    public Comparable getLoadingMarker() {
        return loadingMarker;
    }

    public Comparable getMarker() {
        return marker;
    }

    /**
     * Copies only the committed position from another default marker and drops any pending value
     * here; any other marker type raises an error.
     */
    public void setMarker(IncrLoadMarker marker) {
        if (marker instanceof IncrLoadDefaultMarker) {
            this.loadingMarker = null;
            this.marker = ((IncrLoadDefaultMarker) marker).marker;
        } else {
            throw new RuntimeException("internal error : incr. load marker type mismatch [" + marker.getClass().getName() + "]");
        }
    }

    @Nullable
    @Override
    public String createStats() {
        if (marker == null) {
            return null;
        }
        return " : " + marker;
    }

    @Override
    public String getMarkerDebugInfo() {
        return "[" + marker + "]";
    }

    @Override
    public void toggleLoadingMarker() {
        toggleLoadingMarker(savePoint.hasData());
    }

    public void toggleLoadingMarker(boolean hasData) {
        // With hasData true, marker takes loadingMarker as it stands, including null when no row
        // was accepted; with hasData false, the pending value is dropped and marker stays
        // unchanged.
        if (hasData) {
            marker = loadingMarker;
        }
        loadingMarker = null;
    }

    @Override
    public void resetLoadingMarker() {
        loadingMarker = null;
    }

    @Override
    public boolean onNewRowForLoadingMarker(List<IOlapBuilderDataColumnDef> columns, IOlapBuilderTableRow row, Comparable cell) {
        // A row must be strictly above the committed position: with marker 100, cell 100 is
        // rejected and cell 101 is accepted and can raise loadingMarker.
        if (marker != null && cell.compareTo(marker) <= 0) {
            return false;
        }
        loadingMarker = setMarker(cell, loadingMarker);
        return true;
    }

    @Override
    public boolean onNewRowForMarker(List<IOlapBuilderDataColumnDef> columns, IOlapBuilderTableRow row, Comparable cell) {
        // Every row is accepted here, and marker simply keeps the largest value seen.
        marker = setMarker(cell, marker);
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void save(DataOutputStream out) throws IOException {
        // The serializer is chosen from marker's runtime type; restore reads a type byte ahead of
        // the value, so what is written must follow that layout.
        OlapBuilderOfflineSerializer.Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForNativeValue(marker);
        serializer.write(out, marker);
    }

    @Override
    public void restore(DataInputStream in) throws IOException {
        int type = in.readByte();
        OlapBuilderOfflineSerializer.Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForType(type);
        marker = serializer.read(in);
        loadingMarker = null;
    }

    @SuppressWarnings("unchecked")
    private Comparable setMarker(Comparable cell, Comparable marker) {
        // Returns the larger of the two, ignoring a null on either side: (5, 3) gives 5, (null, 3)
        // gives 3, (5, null) gives 5.
        return marker == null ? cell : (cell == null ? marker : (cell.compareTo(marker) > 0 ? cell : marker));
    }
}

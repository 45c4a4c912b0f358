/*
 * Describes one bridge table by its table id and its key and value column lists, all read from an
 * OlapBuilderBridgeRef. createMap picks a map implementation from the number of key columns, and
 * createListener attaches a map to a listener that fills it row by row. save writes only the table
 * id and column names. restore reads them back in the same order and resolves them against the
 * schema, so restoring succeeds only while the schema still holds a matching definition.
 */
package rallemex.iccube.builder.model.builders.bridge;

import rallemex.iccube.builder.model.builders.IOlapBuilderTableListener;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.impl.OlapBuilderBridgeRef;
import rallemex.iccube.cluster.master.backup.restore.M_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.schema.OlapSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OlapSingleBridgeDef {
    private final String bridgeTableId;
    private final boolean oneToOne;
    private final List<IOlapBuilderDataColumnDef> keyCols;
    private final List<IOlapBuilderDataColumnDef> valCols;

    /**
     * keyCols comes from the bridge join definition and valCols from the bridge key definition;
     * the listener reads rows with them in those roles.
     */
    public OlapSingleBridgeDef(OlapBuilderBridgeRef bridge) {
        bridgeTableId = bridge.getBridgeTable().getId();
        oneToOne = bridge.isOneToOne();
        keyCols = bridge.getBridgeJoinDef();
        valCols = bridge.getBridgeKeyDef();
    }

    public String getTableId() {
        return bridgeTableId;
    }

    public IOlapBuilderTableListener createListener(OlapSingleBridgeBaseMap map) {
        return new OlapSingleBridgeListener(map, this);
    }

    public boolean isOneToOne() {
        return oneToOne;
    }

    public List<IOlapBuilderDataColumnDef> getKeyCols() {
        return keyCols;
    }

    public List<IOlapBuilderDataColumnDef> getValCols() {
        return valCols;
    }

    /**
     * Equality and hashCode use the table id and both column lists but not oneToOne, so two
     * definitions that differ only in that flag are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final OlapSingleBridgeDef that = (OlapSingleBridgeDef) o;

        if (!bridgeTableId.equals(that.bridgeTableId)) return false;
        if (!keyCols.equals(that.keyCols)) return false;
        return valCols.equals(that.valCols);
    }

    @Override
    public int hashCode() {
        int result = bridgeTableId.hashCode();
        result = 31 * result + keyCols.hashCode();
        result = 31 * result + valCols.hashCode();
        return result;
    }

    /**
     * Exactly one key column selects the single-key map; any other count, zero included, selects
     * the multiple-key map.
     */
    OlapSingleBridgeBaseMap createMap() {
        if (keyCols.size() == 1) {
            return new OlapSingleBridgeSingleKeyMap(this);
        }
        return new OlapSingleBridgeMultipleKeyMap(this);
    }

    /**
     * Layout: table id, then key column count and names, then value column count and names;
     * oneToOne is not written, and restore must read fields in this order.
     */
    public void save(S_BackupOutputStream out) throws IOException {
        out.writeUTF8(bridgeTableId);
        save(out, keyCols);
        save(out, valCols);
    }

    private void save(final S_BackupOutputStream out, final List<IOlapBuilderDataColumnDef> cols) throws IOException {
        out.writeInt(cols.size());
        for (IOlapBuilderDataColumnDef col : cols) {
            out.writeUTF8(col.getName());
        }
    }

    /**
     * Returns the definition the schema already holds for the same table id and column names
     * rather than building a new one; if there is none, it fails with a RuntimeException naming
     * them.
     */
    public static OlapSingleBridgeDef restore(final M_RestoreContext context, final S_BackupInputStream in) throws IOException {
        String bridgeTableId = in.readUTF8();
        List<String> keyColNames = restoreColNames(in);
        List<String> valColNames = restoreColNames(in);

        OlapSchema schema = context.getSchema();
        OlapSingleBridgeDef bridgeDef = schema.lookupBridgeDefinitions(bridgeTableId, keyColNames, valColNames);
        if (bridgeDef != null) {
            return bridgeDef;
        }
        throw new RuntimeException(
                "internal error: missing bridge definition [" + bridgeTableId + "] keys:" + keyColNames + "vals:" + valColNames);
    }

    /**
     * Reads a count followed by that many names; a count of zero or less yields an empty list.
     */
    private static List<String> restoreColNames(final S_BackupInputStream in) throws IOException {
        List<String> names = new ArrayList<>();
        int count = in.readInt();
        for (int ii = 0; ii < count; ii++) {
            String name = in.readUTF8();
            names.add(name);
        }
        return names;
    }
}

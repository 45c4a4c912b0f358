/*
 * Base of the bridge maps: each maps a key of type T to a deduplicated list of comparable values
 * for one single-bridge definition. Subclasses parse table rows in doAddRow, resolve keys in
 * getValues and merge incremental diffs in commitDiff, while this class adds values, reports
 * missing keys, estimates memory and writes or reads the map for backups. Rows are added under the
 * map's monitor; the saved layout is definition, type tag, entry count, then each key with its
 * value list, and restore reads the same order.
 */
package rallemex.iccube.builder.model.builders.bridge;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.collection.CdComparableList;
import rallemex.common.collection.CdIComparableList;
import rallemex.common.collection.CdMultiColumnValue;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.system.CdVirtualMachine;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactSolveRowError;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.offline.common.OlapBuilderOfflineSerializer;
import rallemex.iccube.cluster.master.backup.restore.M_RestoreContext;
import rallemex.iccube.cluster.master.backup.save.M_BackupContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public abstract class OlapSingleBridgeBaseMap<T> implements IOlapBridgeResolver {

    /**
     * Shallow size of whichever instance is measured first, then reused for every instance of
     * every subclass.
     */
    private static long SHALLOW_SIZE_OF = -1;

    /**
     * Key to its distinct values; a new HashMap unless a subclass supplies one.
     */
    protected final Map<T, CdComparableList> map;
    private final OlapSingleBridgeDef definition;

    public OlapSingleBridgeBaseMap(OlapSingleBridgeDef definition) {
        this.definition = definition;
        this.map = new HashMap<>();
    }

    protected OlapSingleBridgeBaseMap(OlapSingleBridgeDef definition, Map<T, CdComparableList> map) {
        this.definition = definition;
        this.map = map;
    }

    /**
     * Estimate from one sampled entry: key size times entry count, plus total list elements times
     * (first element size plus a reference), plus entry count times the sampled list's shallow
     * size. With 10 entries, 24-byte keys, 25 elements of 16 bytes, 8-byte references and 32-byte
     * lists: 240 + 600 + 320 = 1160 bytes over the shallow size.
     */
    public long sizeOf() {
        long size = SHALLOW_SIZE_OF != -1
                ? SHALLOW_SIZE_OF
                : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        Optional<Map.Entry<T, CdComparableList>> any = map.entrySet().stream().findAny();
        if (any.isPresent()) {
            long keySize = CdRamUsageEstimator.shallowSizeOf(any.get().getKey()) * map.size();
            // value is a list
            long countTotalListSize = map.values().stream().mapToLong(ArrayList::size).sum();
            long valueSize = countTotalListSize
                    * (CdRamUsageEstimator.shallowSizeOf(any.get().getValue().get(0)) + CdVirtualMachine.NUM_BYTES_OBJECT_REF)
                    + map.size() * CdRamUsageEstimator.shallowSizeOf(any.get().getValue());
            size += keySize + valueSize;
        }
        return size;
    }

    public OlapSingleBridgeDef getDefinition() {
        return definition;
    }

    /**
     * Synchronizes on the map so concurrent row loads do not corrupt the HashMap.
     */
    public void addRow(IOlapBuilderTableRow row, List<IOlapBuilderDataColumnDef> keyCols, List<IOlapBuilderDataColumnDef> valCols) {
        synchronized (map) {
            doAddRow(row, keyCols, valCols);
        }
    }

    protected abstract void doAddRow(IOlapBuilderTableRow row, List<IOlapBuilderDataColumnDef> keyCols, List<IOlapBuilderDataColumnDef> valCols);

    @Override
    public abstract Comparable getValues(OlapDimension dimension, Comparable key, boolean useUnknownMembers)
            throws OlapBuilderFactSolveRowError;

    public Map<T, CdComparableList> _map4Test() {
        return map;
    }

    /**
     * Appends to the key's list, created with capacity 1, skipping values already present; a list
     * value is flattened, so adding [a, b] to a key holding [a] leaves [a, b].
     */
    void addKeyVal(T key, Comparable value) {
        CdComparableList list = map.computeIfAbsent(key, (k) -> new CdComparableList(1));

        if (value instanceof CdIComparableList) {
            CdIComparableList compList = (CdIComparableList) value;
            for (int i = 0; i < compList.size(); ++i) {
                list.addIfNotPresent(compList.get(i));
            }
        } else {
            // just add
            list.addIfNotPresent(value);
        }
    }

    /**
     * With unknown members allowed a missing key resolves to null; otherwise a row error names the
     * dimension and the key, shown as NULL when the key is null.
     */
    @Nullable
    Comparable logErrorOnMissingKey(OlapDimension dimension, Object key, boolean useUnknownMembers)
            throws OlapBuilderFactSolveRowError {
        if (useUnknownMembers) {
            return null;
        }

        OlapBuilderErrorException userError = new OlapBuilderErrorException(
                OlapBuilderErrorCode.FACTS_MEMBER_KEY_BRIDGE_KEY_NOT_FOUND,
                dimension.getName(OlapNameContext.DEFAULT_VALUES),
                key == null
                        ? "NULL"
                        : key.toString());
        throw new OlapBuilderFactSolveRowError(userError, dimension);
    }

    /**
     * Merges an incremental map of the same key type into this one; called by the container when
     * committing diffs.
     */
    abstract void commitDiff(OlapSingleBridgeBaseMap<T> diff); // T is the same type

    void save(M_BackupContext context, S_BackupOutputStream out) throws IOException {
        OlapLoggers.BACKUP.info("[backup] saving bridge for schema ["
                + context.getSchemaName() + "] ["
                + definition.getTableId() + "]");

        definition.save(out);

        // Type tag read back by restore: 1 for single-key maps, 2 for multiple-key maps; any other
        // subclass cannot be saved.
        if (this instanceof OlapSingleBridgeSingleKeyMap) {
            out.writeInt(1);
        } else if (this instanceof OlapSingleBridgeMultipleKeyMap) {
            out.writeInt(2);
        } else {
            throw new RuntimeException("internal error: unexpected bridge type ["
                    + this.getClass().getSimpleName() + "]");
        }

        // Entry count, then per entry the key and the value list length followed by each item,
        // matching restoreMap.
        out.writeInt(map.size());
        for (Map.Entry<T, CdComparableList> entry : map.entrySet()) {
            T key = entry.getKey();
            save(out, key);

            CdComparableList value = entry.getValue();
            out.writeInt(value.size());
            for (int ii = 0; ii < value.size(); ii++) {
                Object item = value.get(ii);
                save(out, item);
            }
        }
    }

    /**
     * Writes -1 then length and elements for arrays, or a single serialized value otherwise;
     * restoreMapValue reads a type byte first, so serializer output must begin with it and no
     * serializer type may be -1.
     */
    @SuppressWarnings({"unchecked", "resource"})
    private void save(S_BackupOutputStream out, @Nullable Object value) throws IOException {
        // Not closed, because closing a DataOutputStream closes the backup stream underneath; the
        // final flush pushes the bytes through instead.
        DataOutputStream dOut = new DataOutputStream(out);

        if (value instanceof Comparable[]) {
            dOut.writeByte(-1);

            Comparable[] values = (Comparable[]) value;
            dOut.writeInt(values.length);
            for (Comparable comparable : values) {
                OlapBuilderOfflineSerializer.Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForNativeValue(comparable);
                serializer.write(dOut, comparable);
            }
        } else if (value instanceof Comparable) {
            Comparable nativeValue = (Comparable) value;
            OlapBuilderOfflineSerializer.Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForNativeValue(nativeValue);
            serializer.write(dOut, nativeValue);
        } else if (value == null) {
            // Null still gets a serializer so every item occupies a slot and counts stay aligned
            // on restore.
            OlapBuilderOfflineSerializer.Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForNativeValue(null);
            serializer.write(dOut, null);
        } else {
            throw new RuntimeException("internal error: unsupported type ["
                    + value.getClass().getName() + "]");
        }

        dOut.flush();
    }

    /**
     * Reads the definition, then the type tag, and hands the rest to the subclass restore; an
     * unknown tag aborts with an error.
     */
    public static OlapSingleBridgeBaseMap restore(M_RestoreContext context, S_BackupInputStream in) throws IOException {
        OlapSingleBridgeDef definition = OlapSingleBridgeDef.restore(context, in);

        // Left open as on save, since closing the wrapper would close the backup stream.
        @SuppressWarnings("resource")
        DataInputStream dIn = new DataInputStream(in);
        int type = dIn.readInt();

        if (type == 1) {
            OlapSingleBridgeBaseMap bridge = OlapSingleBridgeSingleKeyMap.restore(context, dIn, definition);
            return bridge;
        } else if (type == 2) {
            OlapSingleBridgeBaseMap bridge = OlapSingleBridgeMultipleKeyMap.restore(context, dIn, definition);
            return bridge;
        } else {
            throw new RuntimeException("internal error: unexpected bridge type ["
                    + type + "]");
        }
    }

    /**
     * Rebuilds a HashMap from the entry count and per-entry key, list length and items written by
     * save.
     */
    @SuppressWarnings("unchecked")
    protected static <T> Map<T, CdComparableList> restoreMap(M_RestoreContext context, DataInputStream in) throws IOException {
        Map<T, CdComparableList> map = new HashMap<>();

        int size = in.readInt();
        for (int ii = 0; ii < size; ii++) {
            T key = restoreMapValue(in);

            // array keys are stored as CdMultiColumnValue since they are used as map keys
            if (key instanceof CdComparableArray) {
                CdComparableArray array = (CdComparableArray) key;
                key = (T) new CdMultiColumnValue(array.getArray());
            }

            int valueSize = in.readInt();
            CdComparableList value = new CdComparableList(valueSize);
            for (int vv = 0; vv < valueSize; ++vv) {
                Object item = restoreMapValue(in);
                value.add(item);
            }

            map.put(key, value);
        }

        return map;
    }

    /**
     * Byte -1 starts an array whose length and items follow, each item with its own type byte; any
     * other byte selects the serializer for one value.
     */
    @SuppressWarnings({"resource", "unchecked"})
    private static <T> T restoreMapValue(DataInputStream in) throws IOException {
        byte type = in.readByte();
        if (type == -1) {
            Comparable[] value = new Comparable[in.readInt()];
            for (int ii = 0; ii < value.length; ii++) {
                byte itemType = in.readByte();
                OlapBuilderOfflineSerializer.Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForType(itemType);
                Comparable itemValue = serializer.read(in);
                value[ii] = itemValue;
            }
            return (T) value;
        }

        OlapBuilderOfflineSerializer.Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForType(type);
        Comparable value = serializer.read(in);
        return (T) value;
    }

    /**
     * Number of distinct keys, which the resolver compares against the dimension size.
     */
    int getKeySize() {
        return map.size();
    }
}

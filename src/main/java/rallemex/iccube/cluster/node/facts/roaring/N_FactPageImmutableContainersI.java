/*
 * Stores serialized immutable roaring containers and rebuilds them on demand. add takes serialized
 * bytes and returns an int. The read methods take an int called magicNumber to locate an entry.
 * Implementations also report their memory size and can write their contents to a backup stream
 * and read them back.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.utils.CdPaginatedByteArrayContainerOverflow;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;

import java.io.IOException;

import org.roaringbitmap.buffer.MappeableContainer;

public interface N_FactPageImmutableContainersI {
    long sizeOf();

    /**
     * Does nothing by default, so implementations with nothing to shrink need not override it.
     */
    default void trimAndFreeze() {
    }

    MappeableContainer getMappeableContainer(int magicNumber);

    int serializedSizeInBytesAtIndexForStats(int magicNumber);

    /**
     * Declares CdPaginatedByteArrayContainerOverflow, so callers must handle that checked
     * exception when adding.
     */
    int add(byte[] data) throws CdPaginatedByteArrayContainerOverflow;

    void save(N_BackupContext context, S_BackupOutputStream out) throws IOException;

    void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException;
}

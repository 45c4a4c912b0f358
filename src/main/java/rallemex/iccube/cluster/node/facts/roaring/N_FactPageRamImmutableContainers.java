/*
 * Keeps serialized roaring containers in RAM inside paged byte arrays inherited from
 * CdPaginatedByteArrayContainer. Each page holds 2^17 bytes, and an int handle splits into a page
 * index and a position in that page. An entry starts with a 2-byte little-endian total size, then
 * a 1-byte container-type ordinal, then the container payload. Reading an entry wraps the page
 * bytes in a little-endian buffer over the payload and builds a container of the kind given by the
 * ordinal. Save and restore write and read the page bit position, every page with null pages kept
 * in place, and the currentPos list.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.utils.CdPaginatedByteArrayContainer;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.cluster.shared.schema.S_HierarchyDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.roaringbitmap.buffer.MappeableContainer;

public class N_FactPageRamImmutableContainers extends CdPaginatedByteArrayContainer implements N_FactPageImmutableContainersI {
    /**
     * 17 bits gives 131072-byte pages, and restore rejects data written with any other value.
     */
    private static final int PAGE_SIZE_POS = 17; /* in bits (2^17 -> 128KB) */
    private final S_SchemaDef schemaDef;
    private final String nameForStats;
    private final int hierarchyIdx;

    public N_FactPageRamImmutableContainers(S_SchemaDef schemaDef, String nameForStats, int hierarchyIdx) {
        super(PAGE_SIZE_POS);
        this.schemaDef = schemaDef;
        this.nameForStats = nameForStats;
        this.hierarchyIdx = hierarchyIdx;
    }

    protected String getErrorInfo() {
        S_HierarchyDef hierarchy = schemaDef.lookupHierarchy(hierarchyIdx);
        // Falls back to the numeric index when the schema has no hierarchy at that position.
        String h = hierarchy != null ? hierarchy.getName() : String.valueOf(hierarchyIdx);
        return "[facts] guts-containers [" + nameForStats + "] [hierarchy:" + h + "] ";
    }

    @Override
    public MappeableContainer getMappeableContainer(int magicNumber) {
        // The handle is decoded by the inherited page and offset methods, so it is only meaningful
        // for this page size.
        int page = getPage(magicNumber);
        int posInPage = getPosInPage(magicNumber);
        byte[] array = bytes.get(page);
        // The char cast keeps the 16-bit size unsigned; bytes 0x10 0x00 give 16, which counts the
        // 3 header bytes, so the payload is 13 bytes.
        int size = (char) ((array[posInPage] & 0xff) | ((array[posInPage + 1] & 0xff) << 8));
        // The ordinal byte selects which container kind N_MappeableContainers builds from the
        // payload.
        int ordinal = array[posInPage + 2] & 0xff;
        // slice makes payload byte 0 the buffer's position 0, and the buffer is read as
        // little-endian.
        ByteBuffer buffer = ByteBuffer.wrap(array, posInPage + 3, size - 3).slice().order(ByteOrder.LITTLE_ENDIAN);
        return N_MappeableContainers.build(ordinal, buffer);
    }

    @Override
    public int serializedSizeInBytesAtIndexForStats(int magicNumber) {
        int page = getPage(magicNumber);
        int posInPage = getPosInPage(magicNumber);
        byte[] array = bytes.get(page);
        // Returns the stored total entry size, including the 3-byte header.
        return (char) ((array[posInPage] & 0xff) | ((array[posInPage + 1] & 0xff) << 8));
    }

    // guts-container
    // ------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        /* bytes */
        out.writeInt(pageBitPos);
        // Pages are written in order with their lengths; a null page is written as length -1, so
        // restore rebuilds the same page indexes and handles stay valid.
        out.writeInt(bytes.size());
        for (byte[] bits : bytes) {
            if (bits != null) {
                out.writeInt(bits.length);
                out.writeBytes(bits);
            } else {
                out.writeInt(-1);
            }
        }
        /* currentPos */
        out.writeInt(currentPos.size());
        // Every currentPos entry is written in list order, after the pages.
        for (Integer cPos : currentPos) {
            out.writeInt(cPos);
        }
    }

    @Override
    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        /* bytes */
        int pageBitPosR = in.readInt();
        // Handles from data saved with a different page size would decode to wrong positions, so
        // restore aborts instead.
        if (pageBitPosR != pageBitPos) {
            throw new RuntimeException("internal error : unexpected page-bit-pos [" + pageBitPosR + "][" + pageBitPos + "]");
        }
        int bytesC = in.readInt();
        for (int ii = 0; ii < bytesC; ii++) {
            int len = in.readInt();
            if (len != -1) {
                byte[] bits = new byte[len];
                in.readBytes(bits);
                // Pages are appended, so restore expects a freshly built container whose page list
                // is empty, or page indexes would shift.
                bytes.add(bits);
            } else {
                bytes.add(null);
            }
        }
        // Drops spare list capacity once all pages are known.
        bytes.trimToSize();
        /* currentPos */
        int currentPosC = in.readInt();
        for (int ii = 0; ii < currentPosC; ii++) {
            currentPos.add(in.readInt());
        }
        // The currentPos list is trimmed the same way after its entries are read.
        currentPos.trimToSize();
    }
}

/*
 * Byte sizes of fact-page bitmaps split into immutable, mutable and metadata parts, plus a total
 * and a file size. They can be summed across pages and printed as a RAM view or a file view.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.common.utils.CdSizeUtils;

public class N_FactPageBitmapGutsSizeOf {
    public long immutables;
    public long mutables;
    public long meta;
    public long total;
    public long files;

    public N_FactPageBitmapGutsSizeOf() {
    }

    /**
     * The files field is not set here; it stays 0 until add accumulates it from another instance.
     */
    public N_FactPageBitmapGutsSizeOf(long immutables,
                                      long mutables,
                                      long meta,
                                      long total) {
        this.immutables = immutables;
        this.mutables = mutables;
        this.meta = meta;
        this.total = total;
    }

    public void add(N_FactPageBitmapGutsSizeOf size) {
        immutables += size.immutables;
        mutables += size.mutables;
        meta += size.meta;
        total += size.total;
        files += size.files;
    }

    /**
     * Prints the total first and then each part; the file size is left to formatFileSize.
     */
    public String formatRamSize() {
        return String.format(
                "%s [immutables:%s] [mutables:%s] [meta:%s]",
                CdSizeUtils.format(total),
                CdSizeUtils.format(immutables),
                CdSizeUtils.format(mutables),
                CdSizeUtils.format(meta)
        );
    }

    public String formatFileSize() {
        return String.format(
                "%s",
                CdSizeUtils.format(files)
        );
    }
}

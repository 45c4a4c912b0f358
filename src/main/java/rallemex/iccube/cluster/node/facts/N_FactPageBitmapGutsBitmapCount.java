/*
 * Bitmap counters split into immutables, mutables and total. They can be summed across pages and
 * formatted for logs, optionally as growth since a previous snapshot.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.common.utils.CdStringUtils;

import org.jetbrains.annotations.Nullable;

public class N_FactPageBitmapGutsBitmapCount {
    public long immutables;
    public long mutables;
    public long total;

    public N_FactPageBitmapGutsBitmapCount() {
    }

    public N_FactPageBitmapGutsBitmapCount(long immutables,
                                           long mutables,
                                           long total) {
        this.immutables = immutables;
        this.mutables = mutables;
        this.total = total;
    }

    /**
     * Accumulates field by field. The total is summed on its own and never recomputed from the
     * other two counters.
     */
    public void add(N_FactPageBitmapGutsBitmapCount size) {
        immutables += size.immutables;
        mutables += size.mutables;
        total += size.total;
    }

    /**
     * The immutables counter is not printed here or in the two-argument form.
     */
    public String formatCount() {
        return String.format(
                "%s [mutables:%s]",
                CdStringUtils.formatNice(total),
                CdStringUtils.formatNice(mutables)
        );
    }

    /**
     * With a previous snapshot the output also shows the change. For example, prev total 100 with
     * mutables 10 and actual 150 with 12 gives 150 [mutables:12] (+ 50 [mutables:2]), before
     * formatNice styling.
     */
    public static String formatCount(@Nullable N_FactPageBitmapGutsBitmapCount prev, N_FactPageBitmapGutsBitmapCount actual) {
        if (prev == null) {
            return actual.formatCount();
        }
        return String.format(
                "%s [mutables:%s] (+ %s [mutables:%s])",
                CdStringUtils.formatNice(actual.total),
                CdStringUtils.formatNice(actual.mutables),
                CdStringUtils.formatNice(actual.total - prev.total),
                CdStringUtils.formatNice(actual.mutables - prev.mutables)
        );

    }
}

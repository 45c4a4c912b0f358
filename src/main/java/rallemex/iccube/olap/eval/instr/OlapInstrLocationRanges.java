/*
 * Groups several location ranges over the same MDX text into one error location. The earliest
 * start is computed across them, and span updates are applied to every range. asString renders
 * them as a bracketed list.
 */
package rallemex.iccube.olap.eval.instr;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.exception.OlapErrorLocation;

import java.io.Serializable;
import java.util.List;

public class OlapInstrLocationRanges extends OlapErrorLocation implements Serializable {
    private static final long serialVersionUID = -3928744700390110567L;

    private final String mdx;
    private final String mdxHash;

    private List<OlapInstrLocationRange> ranges;

    public OlapInstrLocationRanges(final String mdx, final String mdxHash, final List<OlapInstrLocationRange> ranges) {
        this.mdx = mdx;
        this.mdxHash = mdxHash;

        this.ranges = ranges;
    }

    public String mdx() {
        return mdx;
    }

    public String mdxHash() {
        return mdxHash;
    }

    public List<OlapInstrLocationRange> getRanges() {
        return ranges;
    }

    public int from() {
        // Starts at Integer.MAX_VALUE, which is returned unchanged when the list is empty;
        // otherwise the smallest start wins, so starts 7 and 3 give 3.
        int from = Integer.MAX_VALUE;

        for (final OlapInstrLocationRange range : ranges) {
            if (range.from() < from) {
                from = range.from();
            }
        }

        return from;
    }

    public void updateLocationRange(final int from, final int to) {
        // Every range receives the same from and to, so afterwards they all cover one span.
        for (final OlapInstrLocationRange range : ranges) {
            range.updateLocationRange(from, to);
        }
    }

    public String asString(CdBabylonService babylon) {
        // Handled up front because the loop below reads element 0 unconditionally.
        if (ranges.isEmpty()) {
            return "[]";
        }

        final StringBuilder sb = new StringBuilder();

        sb.append('[');

        int idx = 0;
        // Breaks right after the last element so separators go only between entries; two ranges
        // give "[a, b]".
        while (true) {
            sb.append(String.valueOf(ranges.get(idx)));
            if (idx == ranges.size() - 1) {
                break;
            }
            sb.append(", ");
            ++idx;
        }

        sb.append(']');
        return sb.toString();
    }
}

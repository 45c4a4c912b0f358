/*
 * Location of an instruction inside an MDX text: the text, its hash, an inclusive character span
 * and a line number. The span can be moved later with updateLocationRange, and asString extracts
 * the covered text.
 */
package rallemex.iccube.olap.eval.instr;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.exception.OlapErrorLocation;

import java.io.Serializable;

public class OlapInstrLocationRange extends OlapErrorLocation implements Serializable {
    private static final long serialVersionUID = -1725510183714318213L;

    private final String mdx;
    private final String mdxHash;

    private int from;
    private int to;
    private int lineNumber;

    public OlapInstrLocationRange(final String mdx, final String mdxHash, final int from, final int to, final int lineNumber) {
        this.mdx = mdx;
        this.mdxHash = mdxHash;

        this.from = from;
        this.to = to;
        this.lineNumber = lineNumber;
    }

    public String mdx() {
        return mdx;
    }

    public String mdxHash() {
        return mdxHash;
    }

    public int from() {
        return from;
    }

    public int to() {
        return to;
    }

    public int lineNumber() {
        return lineNumber;
    }

    public void updateLocationRange(final int from, final int to) {
        this.from = from;
        this.to = to;
    }

    /**
     * Reports only the line number; the argument is not used.
     */
    public String asString(CdBabylonService babylon) {
        return "line:" + lineNumber;
    }

    public String asString() {
        // The end is inclusive, hence to + 1, and both ends are clamped to the text length. With
        // length 10, from 3 and to 5 give characters 3 to 5, while to 20 is clamped to end 10.
        return mdx.substring(safeFrom(from), safeTo(to + 1));
    }

    private int safeFrom(final int from) {
        return Math.min(from, mdx.length());
    }

    private int safeTo(final int to) {
        return Math.min(to, mdx.length());
    }
}

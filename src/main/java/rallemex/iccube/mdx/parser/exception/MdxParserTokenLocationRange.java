/*
 * Holds the source span of an MDX token for error reports: the query text, its hash, the first and
 * last character offsets, and the line number.
 */
package rallemex.iccube.mdx.parser.exception;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.error.CdMdxErrorLocation;
import rallemex.common.mdx.scanner.CdMdxToken;

import java.io.Serializable;

public class MdxParserTokenLocationRange extends CdMdxErrorLocation implements Comparable<MdxParserTokenLocationRange>, Serializable {

    private static final long serialVersionUID = -5006906967373531293L;

    private final String mdx;
    private final String mdxHash;

    private int from;
    private int to;
    private int lineNumber;

    public MdxParserTokenLocationRange(CdMdxToken token) {
        // to is inclusive: a token at offset 10 with lexeme Sum gives from 10 and to 12.
        this(token.getLocation().mdx(), token.getLocation().mdxHash(), token.getLocation().offset(), token.getLocation().offset() + token.getLexeme().length() - 1, token.getLocation().lineNumber());
    }

    private MdxParserTokenLocationRange(String mdx, String mdxHash, int from, int to, int lineNumber) {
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

    @Override
    public int compareTo(MdxParserTokenLocationRange other) {
        int thisOffset = from;
        int otherOffset = other.from;

        return (thisOffset < otherOffset) ? -1 : ((thisOffset == otherOffset) ? 0 : 1);
    }

    /**
     * The span is mutable, so changing from on a range already held in a sorted structure can
     * leave that structure out of order.
     */
    public void updateLocationRange(int from, int to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public boolean equals(Object o) {
        throw new CdProgrammingException();
    }

    @Override
    public int hashCode() {
        throw new CdProgrammingException();
    }

    /**
     * The babylon service is not used; only the line number is shown, for example line:3.
     */
    public String asString(CdBabylonService babylon) {
        return "line:" + lineNumber;
    }
}

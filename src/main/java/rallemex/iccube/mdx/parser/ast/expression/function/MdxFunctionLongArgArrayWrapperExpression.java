/*
 * Concrete array-wrapper argument that holds long values in a fastutil LongArrayList next to its
 * token span. The list is kept by reference and returned as is.
 */
package rallemex.iccube.mdx.parser.ast.expression.function;

import rallemex.common.mdx.scanner.CdMdxToken;

import it.unimi.dsi.fastutil.longs.LongArrayList;

public class MdxFunctionLongArgArrayWrapperExpression extends MdxFunctionArgArrayWrapperExpression {

    private final LongArrayList args;

    public MdxFunctionLongArgArrayWrapperExpression(CdMdxToken firstToken, CdMdxToken lastToken, int offset, LongArrayList args) {
        super(firstToken, lastToken, offset);
        this.args = args;
    }

    public LongArrayList getArgs() {
        return args;
    }
}

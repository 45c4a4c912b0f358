/*
 * Concrete array-wrapper argument that holds a List of String values next to its token span. The
 * list is kept by reference and returned as is.
 */
package rallemex.iccube.mdx.parser.ast.expression.function;

import rallemex.common.mdx.scanner.CdMdxToken;

import java.util.List;

public class MdxFunctionStringArgArrayWrapperExpression extends MdxFunctionArgArrayWrapperExpression {

    private final List<String> args;

    public MdxFunctionStringArgArrayWrapperExpression(CdMdxToken firstToken, CdMdxToken lastToken, int offset, List<String> args) {
        super(firstToken, lastToken, offset);
        this.args = args;
    }

    public List<String> getArgs() {
        return args;
    }
}

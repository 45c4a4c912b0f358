/*
 * Drop statement for functions that keeps, next to the identifiers, each identifier's last-part
 * string as a function name.
 */
package rallemex.iccube.mdx.parser.ast.expression.drop;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.ArrayList;
import java.util.List;

public class MdxDropFunctionStatementExpression extends MdxDropStatementExpression {
    /**
     * Filled once in the constructor, in the same order as ids. The getter returns this list
     * itself, so a caller's changes show in later calls.
     */
    private final List<String> names = new ArrayList<>();

    public MdxDropFunctionStatementExpression(CdMdxToken dropToken, List<MdxIdentifierExpression> ids) {
        super(dropToken, ids);
        for (MdxIdentifierExpression id : ids) {
            names.add(id.getLastPartAsString());
        }
    }

    public List<String> getFunctionNames() {
        return names;
    }
}

/*
 * Drop statement for actions, whose names are read off the identifiers.
 */
package rallemex.iccube.mdx.parser.ast.expression.drop;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.List;

public class MdxDropActionStatementExpression extends MdxDropStatementExpression {
    public MdxDropActionStatementExpression(CdMdxToken dropToken, List<MdxIdentifierExpression> ids) {
        super(dropToken, ids);
    }

    public List<String> getActionNames() {
        // Each identifier's last-part string becomes one name, in list order. Stream.toList gives
        // an unmodifiable list, built anew on each call.
        return getIds().stream().map(MdxIdentifierExpression::getLastPartAsString).toList();
    }
}

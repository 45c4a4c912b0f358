/*
 * Drop statement for named sets that keeps the named-set identifiers and a session-scope flag. The
 * base class receives each set identifier's underlying plain identifier, so the span and children
 * come from those. Set names are read from the named-set wrappers instead.
 */
package rallemex.iccube.mdx.parser.ast.expression.drop;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxNamedSetIdentifierExpression;

import java.util.ArrayList;
import java.util.List;

public class MdxDropSetStatementExpression extends MdxDropStatementExpression {
    private final boolean sessionScoped;
    private final List<MdxNamedSetIdentifierExpression> setIds;

    public MdxDropSetStatementExpression(CdMdxToken dropToken, boolean sessionScoped, List<MdxNamedSetIdentifierExpression> setIds) {
        // setupUnderlyings is static because it runs before the superclass constructor, when
        // instance members cannot yet be used.
        super(dropToken, setupUnderlyings(setIds));
        this.sessionScoped = sessionScoped;
        this.setIds = setIds;
    }

    private static List<MdxIdentifierExpression> setupUnderlyings(List<MdxNamedSetIdentifierExpression> ids) {
        List<MdxIdentifierExpression> underlyings = new ArrayList<>();
        for (MdxNamedSetIdentifierExpression id : ids) {
            underlyings.add(id.getUnderlying());
        }
        return underlyings;
    }

    public boolean isSessionScoped() {
        return sessionScoped;
    }

    /**
     * A new list is built on each call, one name per set identifier in the same order.
     */
    public List<String> getSetNames() {
        List<String> names = new ArrayList<>();
        for (MdxNamedSetIdentifierExpression setId : setIds) {
            names.add(setId.getSetName());
        }
        return names;
    }
}

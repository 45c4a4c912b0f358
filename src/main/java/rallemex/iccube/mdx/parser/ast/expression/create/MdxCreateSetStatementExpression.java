/*
 * Represents a statement that creates a named set, wrapping a named set node plus a session-scope
 * flag. The span ends at the set's last token and the children are its identifier then its
 * formula. The dynamic-evaluation, display-folder and description accessors pass straight through
 * to the set node.
 */
package rallemex.iccube.mdx.parser.ast.expression.create;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectNamedSet;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxCreateSetStatementExpression extends MdxCreateStatementExpression {
    /**
     * This flag is held on the statement rather than on the set node, and is read only through
     * isSessionScoped.
     */
    private final boolean sessionScoped;
    private final MdxSelectNamedSet set;

    public MdxCreateSetStatementExpression(CdMdxToken createToken, boolean sessionScoped, MdxSelectNamedSet set) {
        super(createToken);

        this.sessionScoped = sessionScoped;
        this.set = set;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return set.getLastToken();
    }

    @Override
    public List<MdxExpression> getChildren() {
        List<MdxExpression> children = new ArrayList<>();
        children.add(set.getId());
        children.add(set.getFormula());
        return children;
    }

    public boolean isSessionScoped() {
        return sessionScoped;
    }

    public boolean isDynamicEvaluation() {
        return set.isDynamicEvaluation();
    }

    public MdxSelectNamedSet getSet() {
        return set;
    }

    /**
     * Returns null whenever the set node has no display folder; getDescription behaves the same
     * way for the description.
     */
    @Nullable
    public String getDisplayFolder() {
        return set.getDisplayFolder();
    }

    @Nullable
    public String getDescription() {
        return set.getDescription();
    }
}

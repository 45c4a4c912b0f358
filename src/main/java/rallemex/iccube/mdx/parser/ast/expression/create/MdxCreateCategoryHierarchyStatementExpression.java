/*
 * Represents a statement that creates a category hierarchy. Its span runs from the create token to
 * the last token of the wrapped hierarchy node.
 */
package rallemex.iccube.mdx.parser.ast.expression.create;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCategoryHierarchy;

import java.util.ArrayList;
import java.util.List;

public class MdxCreateCategoryHierarchyStatementExpression extends MdxCreateStatementExpression {
    private final MdxSelectCategoryHierarchy categoryHierarchy;

    public MdxCreateCategoryHierarchyStatementExpression(CdMdxToken createToken, MdxSelectCategoryHierarchy categoryHierarchy) {
        super(createToken);

        this.categoryHierarchy = categoryHierarchy;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return categoryHierarchy.getLastToken();
    }

    public MdxSelectCategoryHierarchy getCategoryHierarchy() {
        return categoryHierarchy;
    }

    @Override
    public List<MdxExpression> getChildren() {
        List<MdxExpression> children = new ArrayList<>();

        // Only the hierarchy's identifier becomes a child, whereas the member and measure variants
        // also add a formula. Anything else the hierarchy node holds is reached through
        // getCategoryHierarchy.
        children.add(categoryHierarchy.getId());

        return children;
    }
}

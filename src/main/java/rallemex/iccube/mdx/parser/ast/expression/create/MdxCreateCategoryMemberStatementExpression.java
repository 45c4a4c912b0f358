/*
 * Represents a statement that creates a category member. Its span runs from the create token to
 * the last token of the wrapped member node.
 */
package rallemex.iccube.mdx.parser.ast.expression.create;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCategoryMember;

import java.util.ArrayList;
import java.util.List;

public class MdxCreateCategoryMemberStatementExpression extends MdxCreateStatementExpression {
    private final MdxSelectCategoryMember categoryMember;

    public MdxCreateCategoryMemberStatementExpression(CdMdxToken createToken, MdxSelectCategoryMember categoryMember) {
        super(createToken);

        this.categoryMember = categoryMember;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return categoryMember.getLastToken();
    }

    public MdxSelectCategoryMember getCategoryMember() {
        return categoryMember;
    }

    @Override
    public List<MdxExpression> getChildren() {
        // Returns a fresh list of the member's identifier followed by its formula. The wrapped
        // member node is not a child itself, so anyone walking the children sees these two nodes
        // directly.
        List<MdxExpression> children = new ArrayList<>();
        children.add(categoryMember.getId());
        children.add(categoryMember.getFormula());
        return children;
    }
}

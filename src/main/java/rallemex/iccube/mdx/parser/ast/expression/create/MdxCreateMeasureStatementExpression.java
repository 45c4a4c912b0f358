/*
 * Represents a statement that creates a measure. Its span runs from the create token to the
 * wrapped measure node's last token.
 */
package rallemex.iccube.mdx.parser.ast.expression.create;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectMeasure;

import java.util.ArrayList;
import java.util.List;

public class MdxCreateMeasureStatementExpression extends MdxCreateStatementExpression {
    private final MdxSelectMeasure measure;

    public MdxCreateMeasureStatementExpression(CdMdxToken createToken, MdxSelectMeasure measure) {
        super(createToken);

        this.measure = measure;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return measure.getLastToken();
    }

    public MdxSelectMeasure getMeasure() {
        return measure;
    }

    @Override
    public List<MdxExpression> getChildren() {
        // Children are the measure's identifier and then its formula. The measure node itself is
        // reached only through getMeasure.
        List<MdxExpression> children = new ArrayList<>();
        children.add(measure.getId());
        children.add(measure.getFormula());
        return children;
    }
}

/*
 * Holds an operator applied to a left and a right operand, with a span running from the left
 * operand's first token to the right operand's last. Besides tree access, it gathers measure names
 * through chains of multiplication.
 */
package rallemex.iccube.mdx.parser.ast.expression.operator;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxBinaryOperatorCallExpression extends MdxOperatorCallExpression {

    private final MdxExpression left;
    private final MdxExpression right;

    public MdxBinaryOperatorCallExpression(CdMdxToken operator, MdxExpression left, MdxExpression right) {
        this(operator, null, left, right);
    }

    /**
     * A second operator token makes getKind report IS_NOT; the base constructor validates the
     * pair.
     */
    public MdxBinaryOperatorCallExpression(CdMdxToken token1, @Nullable CdMdxToken token2, MdxExpression left, MdxExpression right) {
        super(token1, token2);
        this.left = left;
        this.right = right;
    }

    @Override
    public List<MdxExpression> getChildren() {
        List<MdxExpression> children = new ArrayList<>();
        children.add(left);
        children.add(right);
        return children;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return left.getFirstToken();
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return right.getLastToken();
    }

    public MdxExpression left() {
        return left;
    }

    public MdxExpression right() {
        return right;
    }

    @Override
    @Nullable
    public List<String> extractMeasures() {
        // Null is returned, not an empty list, when the operator is not multiplication or neither
        // side yields any measure.
        List<String> measures = null;

        // as long as operator is multiply, check operands for measures
        if (CdMdxTokenKind.MULTIPLY.equals(token1.getKind())) {
            List<String> extractedL = left.extractMeasures();
            if (extractedL != null && !extractedL.isEmpty()) {
                // Copied so that adding the right side's names does not change the list the left
                // operand returned.
                measures = new ArrayList<>(extractedL);
            }
            List<String> extractedR = right.extractMeasures();
            if (extractedR != null && !extractedR.isEmpty()) {
                if (measures == null) {
                    measures = new ArrayList<>();
                }
                measures.addAll(extractedR);
            }
        }
        return measures;
    }
}

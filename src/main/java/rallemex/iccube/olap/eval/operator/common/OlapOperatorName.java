package rallemex.iccube.olap.eval.operator.common;

/**
 * Names of the MDX operators, each with the MDX text used in messages and debug output.
 */
public enum OlapOperatorName {
    AND("AND"),
    OR("OR"),
    XOR("XOR"),
    NOT("NOT"),

    IS("IS"),
    IS_NOT("IS NOT"),

    EQUAL("="),
    NOT_EQUAL("<>"),
    GREATER(">"),
    GREATER_OR_EQUAL(">="),
    LOWER("<"),
    LOWER_OR_EQUAL("<="),

    PLUS("+"),
    MINUS("-"),
    MULTIPLY("*"),
    DIVIDE("/"),
    POWER("^"),
    RANGE(":"),

    /**
     * The unary operators share their text with PLUS and MINUS, so the MDX text alone does not
     * identify an operator.
     */
    UNARY_PLUS("+"),
    UNARY_MINUS("-");

    private final String mdx;

    OlapOperatorName(String mdx) {
        this.mdx = mdx;
    }

    public String mdx() {
        return mdx;
    }
}

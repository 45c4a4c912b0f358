package rallemex.iccube.mdx.parser.ast.expression.scase;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * CASE ... END expression: WHEN/THEN pairs in source order and an optional ELSE result. The span
 * runs from the CASE keyword to the END keyword.
 */
public abstract class MdxCaseExpression extends MdxExpression {

    /**
     * One WHEN condition (or compared value) and its THEN result.
     */
    public static class WhenThen {

        public final MdxExpression when;
        public final MdxExpression then;

        public WhenThen(MdxExpression when, MdxExpression then) {
            this.when = when;
            this.then = then;
        }
    }

    private final CdMdxToken caseToken;
    private final CdMdxToken endToken;
    private final List<WhenThen> whenThens;
    @Nullable
    private final MdxExpression elseResult;

    /**
     * The list of WHEN/THEN pairs is kept as given, not copied.
     */
    protected MdxCaseExpression(CdMdxToken caseToken, CdMdxToken endToken, List<WhenThen> whenThens, @Nullable MdxExpression elseResult) {
        this.caseToken = caseToken;
        this.endToken = endToken;
        this.whenThens = whenThens;
        this.elseResult = elseResult;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return caseToken;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return endToken;
    }

    /**
     * The WHEN and THEN expressions pair by pair, then the ELSE result when present.
     */
    @Override
    public List<MdxExpression> getChildren() {
        // A fresh list on each call; MdxSimpleCaseExpression relies on it being mutable to insert
        // the input at the front.
        List<MdxExpression> children = new ArrayList<>();
        for (WhenThen whenThen : whenThens) {
            children.add(whenThen.when);
            children.add(whenThen.then);
        }
        if (elseResult != null) {
            children.add(elseResult);
        }
        return children;
    }

    public List<WhenThen> getWhenThens() {
        return whenThens;
    }

    /**
     * Null when the CASE has no ELSE branch.
     */
    @Nullable
    public MdxExpression getElseResult() {
        return elseResult;
    }
}

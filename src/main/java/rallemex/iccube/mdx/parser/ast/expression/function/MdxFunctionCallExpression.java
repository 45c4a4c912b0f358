/*
 * AST node for a function call in one of three notations: regular, postfixed (the first argument
 * is the [this] receiver), or property (the [this] argument only). The constructor merges an
 * optional leading arg0, wrapped at index 0, with a list of already wrapped arguments.
 * ensureConsistency then checks the argument count for the notation and throws
 * CdProgrammingException on a mismatch. getFirstToken depends on that check for postfixed calls,
 * whose span begins at the receiver. extractMeasures gathers measures only for Crossjoin.
 */
package rallemex.iccube.mdx.parser.ast.expression.function;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxFunctionCallExpression extends MdxExpression {

    private final CdMdxIdentifierToken tkName;
    @Nullable
    private final CdMdxToken tkOpenParen;
    @Nullable
    private final CdMdxToken tkCloseParen;
    private final Notation notation;
    private final String name;
    private final List<MdxFunctionArgExpression> args;

    public enum Notation {
        FUNCTION_REGULAR,
        FUNCTION_POSTFIXED,
        PROPERTY
    }

    /**
     * Builds a call without parentheses or extra arguments, so args holds one entry when arg0 is
     * non-null. With a null arg0, args is empty, which ensureConsistency rejects for the postfixed
     * and property notations.
     */
    public MdxFunctionCallExpression(
        CdMdxIdentifierToken tkName,
        Notation notation,
        String name,
        @Nullable MdxExpression arg0
    ) {
        this(tkName, null, null, notation, name, arg0, null);
    }

    public MdxFunctionCallExpression(
        CdMdxIdentifierToken tkName,
        @Nullable CdMdxToken tkOpenParen,
        @Nullable CdMdxToken tkCloseParen,
        Notation notation,
        String name,
        @Nullable MdxExpression arg0,
        @Nullable List<MdxFunctionArgExpression> args
    ) {
        this.tkName = tkName;
        this.tkOpenParen = tkOpenParen;
        this.tkCloseParen = tkCloseParen;
        this.notation = notation;
        this.name = name;

        // The immutable empty list is used only when nothing will be added. Otherwise the code
        // uses a mutable ArrayList, because the add and addAll calls below would throw on the
        // immutable list.
        if ((arg0 == null) &&
            (args == null || args.isEmpty())
        ) {
            this.args = Collections.emptyList();
        } else {
            this.args = new ArrayList<MdxFunctionArgExpression>();
        }

        if (arg0 != null) {
            // The entries of args keep the indices they already carry and are not renumbered. For
            // example, arg0 plus entries indexed 1 and 2 gives indices 0, 1, 2 only because the
            // caller numbered them that way.
            this.args.add(new MdxFunctionArgExpression(0, arg0));
        }

        if (args != null) {
            this.args.addAll(args);
        }

        // Runs last, after args is fully assembled, because the checks count its entries.
        ensureConsistency();
    }

    @Override
    public List<MdxExpression> getChildren() {
        List<MdxExpression> children = new ArrayList<MdxExpression>();
        for (MdxFunctionArgExpression arg : this.args) {
            children.add(arg);
        }
        return children;
    }

    @Override
    public CdMdxToken getFirstToken() {
        if (this.notation == Notation.FUNCTION_POSTFIXED) {
            // For postfixed calls the span begins at the receiver argument. ensureConsistency
            // guarantees args is non-empty here, so get(0) cannot go out of bounds.
            return args.get(0).getFirstToken();
        }
        return this.tkName;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        // Without a close paren token, for example in property or parenthesis-free calls, the span
        // ends at the name token.
        if (this.tkCloseParen != null) {
            return this.tkCloseParen;
        }
        return this.tkName;
    }

    public Notation getNotation() {
        return notation;
    }

    public String getName() {
        return name;
    }

    public List<MdxFunctionArgExpression> getArgs() {
        return args;
    }

    private void ensureConsistency() {
        switch (this.notation) {
            case FUNCTION_REGULAR: {
                // e.g. compareFunction(arg0, arg1) - nothing to check here
                break;
            }
            case FUNCTION_POSTFIXED: {
                // e.g. arg0.anyFunction() -> arg0 is the [this] argument
                if (this.args.isEmpty()) {
                    throw new CdProgrammingException("Missing [this] argument in function call [" + this.name + "]");
                }
                break;
            }
            case PROPERTY: {
                if (this.args.isEmpty()) {
                    throw new CdProgrammingException("Missing [this] argument in property call [" + this.name + "]");
                }
                // For example, a property call with an arg0 plus a one-element args list has two
                // arguments and fails here.
                if (this.args.size() > 1) {
                    throw new CdProgrammingException("Multiple arguments in property call [" + this.name + "]");
                }
                break;
            }
            // Reached only by an enum constant that none of the cases above handles.
            default: {
                throw new CdProgrammingException("Unknown [" + this.notation + "]");
            }
        }
    }

    /*
      Collects the measures found in the arguments of a Crossjoin call; null if there are none.
     */
    @Nullable
    @Override
    public List<String> extractMeasures() {
        List<String> measures = null;
        // The name match ignores case, so "CROSSJOIN" also qualifies. Any other function returns
        // null, even when its arguments contain measures.
        if ("Crossjoin".equalsIgnoreCase(this.name)) {
            for (MdxFunctionArgExpression arg : this.args) {
                List<String> extracted = arg.extractMeasures();
                if (extracted != null && !extracted.isEmpty()) {
                    // The list is created lazily, so a call with no measures returns null rather
                    // than an empty list. Duplicates are kept, in argument order: arguments
                    // yielding [A] and [A, B] give [A, A, B].
                    if (measures == null) {
                        measures = new ArrayList<String>();
                    }
                    measures.addAll(extracted);
                }
            }
        }
        return measures;
    }

    @Override
    public String toString() {
        return this.name + "( ... )";
    }
}

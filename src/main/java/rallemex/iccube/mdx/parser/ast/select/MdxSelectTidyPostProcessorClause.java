/*
 * Represents one tidy post-processor clause. It keeps the keyword token that opens the clause, an
 * optional token whose presence alone sets isAddToResult, and the call expression that ends the
 * clause. getName and getArgs accept only a bare function name, which has no arguments, or a
 * function call. Any other expression kind makes them throw a RuntimeException.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionArgExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionCallExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionNameExpression;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxSelectTidyPostProcessorClause extends MdxSelectEntity {
    private final CdMdxToken tidyPostProcessor;

    /**
     * Only checked for null; the token's content is never read.
     */
    private final @Nullable CdMdxToken addToResult;

    private final MdxExpression tidyPostProcessorCall;

    public MdxSelectTidyPostProcessorClause(
        CdMdxToken tidyPostProcessor,
        @Nullable CdMdxToken addToResult,
        MdxExpression tidyPostProcessorCall
    ) {
        this.tidyPostProcessor = tidyPostProcessor;

        this.addToResult = addToResult;

        this.tidyPostProcessorCall = tidyPostProcessorCall;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return tidyPostProcessor;
    }

    @Override
    public CdMdxToken getLastToken() {
        // The clause ends where its call expression ends.
        return tidyPostProcessorCall.getLastToken();
    }

    public boolean isAddToResult() {
        return addToResult != null;
    }

    public String getName() {
        // A bare name and a full call are both accepted, so a clause written without parentheses
        // still reports its function name.
        if (tidyPostProcessorCall instanceof MdxFunctionNameExpression fn) {
            return fn.getName();
        }
        if (tidyPostProcessorCall instanceof MdxFunctionCallExpression fc) {
            return fc.getName();
        }
        throw new RuntimeException(
            "internal error: unexpected tidy post-processor call ["
                + tidyPostProcessorCall.getClass().getSimpleName()
                + "]"
        );
    }

    public List<MdxFunctionArgExpression> getArgs() {
        // A bare function name has no arguments, so an immutable empty list is returned; callers
        // must not add to it.
        if (tidyPostProcessorCall instanceof MdxFunctionNameExpression fn) {
            return Collections.emptyList();
        }
        if (tidyPostProcessorCall instanceof MdxFunctionCallExpression fc) {
            return fc.getArgs();
        }
        throw new RuntimeException(
            "internal error: unexpected tidy post-processor call ["
                + tidyPostProcessorCall.getClass().getSimpleName()
                + "]"
        );
    }

    @Override
    public String toString() {
        return "TIDYPOSTPROCESSOR ...";
    }
}

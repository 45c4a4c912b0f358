/*
 * Base class for the compilers that turn parsed MDX entities into evaluation instructions
 * (OlapInstr). The public compile method keeps the context's current-entity stack in step around
 * each subclass's doCompile. Static helpers shared by subclasses build entity identifiers from
 * identifier tokens and build source location ranges from an entity's first and last tokens. They
 * also compile method-call and function argument lists through context.compile, wrapping function
 * arguments in lambda positions.
 */
package rallemex.iccube.olap.compiler.ast;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenLocation;
import rallemex.common.mdx.scanner.token.CdMdxAmpDelimitedCompositeIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxAmpDelimitedIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.MdxEntity;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionArgExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.expression.method.MdxMethodArgExpression;
import rallemex.iccube.mdx.parser.ast.expression.method.MdxMethodCallExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.exception.OlapCompilationException;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierMultiValueKeyPart;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierNamePart;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierSingleValueKeyPart;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.method.OlapMethodCallArgInstr;
import rallemex.iccube.olap.eval.select.OlapAsNamedSetInstr;
import rallemex.iccube.olap.eval.select.OlapLambdaInstr;
import rallemex.iccube.olap.eval.select.OlapNullLambdaInstr;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class MdxEntityCompiler<ENTITY extends MdxEntity> {

    /**
     * The pop sits in finally so the context's entity stack stays balanced even when doCompile
     * throws, for example an OlapCompilationException. While doCompile runs, this entity is the
     * current one for any nested compiles.
     */
    public final OlapInstr compile(final OlapCompilationContext context, final ENTITY mdx) {
        context.pushCurrentMdxEntity(mdx);
        try {
            final OlapInstr instr = doCompile(context, mdx);
            return instr;
        } finally {
            context.popCurrentMdxEntity();
        }
    }

    /**
     * Subclass hook that holds the real compilation; it is meant to run through compile, so that
     * mdx is already pushed as the current entity.
     */
    protected abstract OlapInstr doCompile(OlapCompilationContext context, ENTITY mdx);

    /**
     * Builds one identifier part per token, in token order, into an array sized by getPartCount.
     * Non-key tokens become name parts that keep their delimited flag. Key tokens become
     * single-value or multi-value key parts, depending on whether the key is composite.
     */
    public static OlapEntityIdentifier createOlapIdentifier(final MdxIdentifierExpression id) {
        final OlapEntityIdentifierPart[] parts = new OlapEntityIdentifierPart[id.getPartCount()];

        int idx = 0;
        for (final CdMdxIdentifierToken part : id.getParts()) {
            if (!part.isKey()) {
                parts[idx++] = new OlapEntityIdentifierNamePart(part.isDelimited(), part.getIdentifier());
                continue;
            }

            // A token reporting isKey must be an amp-delimited token, or this cast fails; a
            // composite key must further be the composite subtype for the cast below.
            final CdMdxAmpDelimitedIdentifierToken key = (CdMdxAmpDelimitedIdentifierToken) part;
            if (!key.isComposite()) {
                parts[idx++] = new OlapEntityIdentifierSingleValueKeyPart(key.getIdentifier());
                continue;
            }

            final CdMdxAmpDelimitedCompositeIdentifierToken xkey = (CdMdxAmpDelimitedCompositeIdentifierToken) part;
            parts[idx++] = new OlapEntityIdentifierMultiValueKeyPart(xkey.getIdentifiers());
        }

        return new OlapEntityIdentifier(id, parts);
    }

    public static OlapEntityIdentifier createOlapMeasuresIdentifier() {
        return new OlapEntityIdentifier("Measures");
    }

    /**
     * The range covers the entity from the start of its first token to the last character of its
     * last token.
     */
    public static OlapInstrLocationRange createRange(final MdxEntity entity) {
        final CdMdxToken firstToken = entity.getFirstToken();
        final CdMdxToken lastToken = entity.getLastToken();

        return createRange(firstToken, lastToken);
    }

    /**
     * Both tokens must carry the very same MDX text and hash objects, because the checks use
     * reference comparison, not equals. Tokens from different source texts throw
     * CdProgrammingException. The resulting range keeps the start line only.
     */
    protected static OlapInstrLocationRange createRange(final CdMdxToken from, final CdMdxToken to) {
        final int fromOffset = createFromOffset(from);
        final int fromLineNumber = createFromLineNumber(from);
        final int toOffset = createToOffset(to);

        final String fromMdx = from.getMdx();
        final String fromMdxHash = from.getMdxHash();

        final String toMdx = to.getMdx();
        final String toMdxHash = to.getMdxHash();

        if (fromMdx != toMdx) {
            throw new CdProgrammingException("Inconsistent (token) MDX");
        }

        if (fromMdxHash != toMdxHash) {
            throw new CdProgrammingException("Inconsistent (token) MDX-hash");
        }

        return new OlapInstrLocationRange(fromMdx, fromMdxHash, fromOffset, toOffset, fromLineNumber);
    }

    private static int createFromOffset(final CdMdxToken token) {
        final CdMdxTokenLocation tkLocation = token.getLocation();
        return tkLocation.offset();
    }

    private static int createFromLineNumber(final CdMdxToken token) {
        final CdMdxTokenLocation tkLocation = token.getLocation();
        return tkLocation.lineNumber();
    }

    private static int createToOffset(final CdMdxToken token) {
        final CdMdxTokenLocation tkLocation = token.getLocation();
        // The end offset is inclusive: a token at offset 10 with lexeme "Sales" (length 5) gives
        // 10 + 5 - 1 = 14, its last character.
        return tkLocation.offset() + token.getLexeme().length() - 1;
    }

    /**
     * Produces one instruction per argument, in order. Each instruction pairs the compiled
     * argument value with the argument's own source range and its name.
     */
    protected static OlapMethodCallArgInstr[] compileMethodCallArgs(
            final OlapCompilationContext context, final MdxMethodCallExpression mdx) {
        final List<MdxMethodArgExpression> mdxArgs = mdx.getArgs();
        final OlapMethodCallArgInstr[] instrs = new OlapMethodCallArgInstr[mdxArgs.size()];

        for (int idx = 0; idx < mdxArgs.size(); idx++) {
            final MdxMethodArgExpression expr = mdxArgs.get(idx);

            final OlapInstr instr = context.compile(expr.getArg());
            instrs[idx] = new OlapMethodCallArgInstr(MdxEntityCompiler.createRange(expr), expr.getName(), instr);
        }

        return instrs;
    }

    /**
     * Compiles each argument in order and rejects repeated AS names among named-set arguments.
     * When a function is given, arguments in lambda positions are wrapped; with a null function
     * every argument is returned as compiled.
     */
    protected static OlapInstr[] compileArgs(
            final OlapCompilationContext context, @Nullable final OlapFunction function,
            final List<MdxFunctionArgExpression> mdxArgs) {
        final Set<String> asNames = new HashSet<>();
        final OlapInstr[] instrs = new OlapInstr[mdxArgs.size()];

        for (int idx = 0; idx < mdxArgs.size(); idx++) {
            final MdxFunctionArgExpression expr = mdxArgs.get(idx);
            final OlapInstr arg = context.compile(expr.getArg());
            // The set collects AS names across all arguments: two arguments both named "s" make
            // the second add return false and raise FUNCTION_AS_PARAMETER_DUPLICATED. Named sets
            // with a null name are never checked.
            if (arg instanceof OlapAsNamedSetInstr asNamedSet) {
                final String asName = asNamedSet.getAsName();
                if (asName != null && !asNames.add(asName)) {
                    throw new OlapCompilationException(
                            context, OlapErrorCode.FUNCTION_AS_PARAMETER_DUPLICATED, asName);
                }
            }

            final OlapInstr instr;
            // The lambda position is looked up by the argument's own index from expr.getIndex(),
            // not by the loop counter. Missing-argument placeholders are never wrapped. A null
            // argument in a lambda slot becomes a null-lambda instruction, and any other argument
            // is bound to the function in an OlapLambdaInstr.
            if (function != null && !arg.isMissingFunctionArgument()
                    && function.getArgsInfo().isLambda(expr.getIndex())) {
                if (arg.isNull()) {
                    instr = new OlapNullLambdaInstr(MdxEntityCompiler.createRange(expr));
                } else {
                    instr = new OlapLambdaInstr(MdxEntityCompiler.createRange(expr), arg, function);
                }
            } else {
                instr = arg;
            }

            instrs[idx] = instr;
        }

        return instrs;
    }

}

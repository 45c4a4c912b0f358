/*
 * Rewrites an MDX statement so that each reference to an Excel filter helper set is replaced by
 * the set's own expression. A helper set here is a named set defined with AS in the query whose
 * name begins with XL_Filter_HelperSet_. fixMdxStatement parses the text, lookupFilterHelperSets
 * fills a name-to-definition map from the tree, and the text is then patched once per name. A null
 * result signals a name defined twice.
 */
package rallemex.iccube.mdx.parser.excel;

import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.iccube.mdx.parser.MdxParser;
import rallemex.iccube.mdx.parser.MdxParsingContext;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.expression.set.MdxAsNamedSetExpression;
import rallemex.iccube.mdx.parser.ast.statement.MdxStatementExpression;
import rallemex.iccube.mdx.parser.exception.MdxParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.jetbrains.annotations.Nullable;

public class MdxExcelFixFilterHelperSet {

    @Nullable
    public static String fixMdxStatement(MdxParsingContext context, String mdx, String mdxHash) throws IOException, CdMdxScannerException, MdxParserException {
        MdxStatementExpression query = MdxParser.parseMdxStatement(context, mdx, mdxHash);
        Map<String, MdxAsNamedSetExpression> asNamedExpressions = new HashMap<>();
        boolean ok = lookupFilterHelperSets(asNamedExpressions, query);

        if (!ok) {
            return null;
        }

        String fixedMdx = mdx;

        for (Map.Entry<String, MdxAsNamedSetExpression> entry : asNamedExpressions.entrySet()) {
            String name = entry.getKey();
            MdxAsNamedSetExpression expression = entry.getValue();
            // asMdx renders the defining expression back to MDX; the first "," followed by any
            // spaces and the bracketed name is swapped for it, and quoteReplacement keeps $ and \
            // literal. With no helper sets the map is empty and the input comes back unchanged,
            // not null.
            String fix = expression.getExpr().asMdx();
            fixedMdx = fixedMdx.replaceFirst(", *\\[" + name + "\\]", Matcher.quoteReplacement(", " + fix));
        }

        return fixedMdx;
    }

    private static boolean lookupFilterHelperSets(Map<String, MdxAsNamedSetExpression> asNamedExpressions, MdxExpression expression) {
        /*
         * [XL_Filter_HelperSet_0]
         */
        if (expression instanceof MdxAsNamedSetExpression) {
            MdxAsNamedSetExpression asNamedSetExpression = (MdxAsNamedSetExpression) expression;
            MdxIdentifierExpression nameSetId = asNamedSetExpression.getNamedSetId();

            if (nameSetId.getParts().size() == 1) {
                CdMdxIdentifierToken id = nameSetId.getParts().get(0);

                // Only a single-part, non-key identifier counts; a matched node returns at once,
                // so its own children are not searched.
                if (!id.isKey() && id.getIdentifier().startsWith("XL_Filter_HelperSet_")) {
                    // put returns the earlier mapping when the name was already seen, which marks
                    // a duplicate definition.
                    if (asNamedExpressions.put(id.getIdentifier(), asNamedSetExpression) != null) {
                        // duplicated
                        return false;
                    }

                    return true;
                }
            }

        }

        List<MdxExpression> children = expression.getChildren();
        boolean ok = true;

        for (MdxExpression child : children) {
            // &= does not short-circuit, so every child is still visited after a failure; the
            // result is false if any subtree held a duplicate.
            ok &= lookupFilterHelperSets(asNamedExpressions, child);
        }

        return ok;
    }
}

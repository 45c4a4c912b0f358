/*
 * Rewrites MDX text where a set argument reads ", .Members" with no level before the dot, filling
 * in the level name taken from an earlier "X.Members" in the same Except call. fixMdxStatement
 * scans the text into tokens and finds each gap by its token pattern. extractLevelUniqueName then
 * walks back to recover the name, and the text is patched in the order the gaps were found. A null
 * result means there was nothing to patch or a name could not be recovered.
 */
package rallemex.iccube.mdx.parser.excel;

import rallemex.common.mdx.scanner.CdMdxScanner;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.mdx.scanner.token.CdMdxDelimitedIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxRegularIdentifierToken;
import rallemex.iccube.mdx.parser.MdxParsingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.jetbrains.annotations.Nullable;

public class MdxExcelFixDotMembers {

    @Nullable
    public static String fixMdxStatement(MdxParsingContext context, String mdx, String mdxHash) throws CdMdxScannerException {
        CdMdxScanner scanner = new CdMdxScanner();
        List<CdMdxToken> tokens = scanner.scan(mdx, mdxHash);
        List<String> levelUniqueNames = new ArrayList<>();

        for (int idx = 0; idx < tokens.size(); idx++) {
            CdMdxToken token = tokens.get(idx);

            // idx > 2 guarantees that the three tokens checked behind this one exist; the pattern
            // is comma, whitespace, dot, then Members.
            if (isIdentifier("Members", token) && idx > 2) {
                if (tokens.get(idx - 1).getKind() == CdMdxTokenKind.DOT &&
                        tokens.get(idx - 2).getKind() == CdMdxTokenKind.WHITE_SPACES &&
                        tokens.get(idx - 3).getKind() == CdMdxTokenKind.COMMA) {
                    String levelUniqueName = extractLevelUniqueName(tokens, idx);

                    // One unrecoverable gap abandons the whole rewrite rather than patching only
                    // some gaps.
                    if (levelUniqueName == null) {
                        return null;
                    }

                    levelUniqueNames.add(levelUniqueName);
                }
            }
        }

        if (levelUniqueNames.isEmpty()) {
            return null;
        }

        String fixedMdx = mdx;

        for (String levelUniqueName : levelUniqueNames) {
            // Names were collected left to right, and each replaceFirst consumes the leftmost
            // remaining literal comma, single space, dot and Members, so the first name fills the
            // first gap, the second name the second gap, and so on; quoteReplacement keeps any $
            // or \ in a name literal.
            fixedMdx = fixedMdx.replaceFirst(", \\.Members", Matcher.quoteReplacement(", " + levelUniqueName + ".Members"));
        }

        return fixedMdx;
    }

    /**
     * Walks backwards from the dot before the gap, ignoring tokens until an earlier Members
     * identifier is met, then prepending every delimited identifier until an Except identifier or
     * the start of the list. For Except([Time].[Year].Members, .Members), the Time and Year
     * identifiers are collected in that order, and their lexemes are joined with dots.
     */
    private static @Nullable String extractLevelUniqueName(List<CdMdxToken> tokens, int dotMembersPos) {
        List<CdMdxDelimitedIdentifierToken> levelUniqueName = new ArrayList<>();
        boolean inLevelUniqueName = false;

        // pos > 0 leaves index 0 unexamined.
        for (int pos = dotMembersPos - 1; pos > 0; pos--) {
            CdMdxToken token = tokens.get(pos);

            if (!inLevelUniqueName) {
                if (isIdentifier("Members", token)) {
                    inLevelUniqueName = true;
                }
            } else {
                if (isIdentifier("Except", token)) {
                    break;
                }

                if (token instanceof CdMdxDelimitedIdentifierToken) {
                    levelUniqueName.add(0, (CdMdxDelimitedIdentifierToken) token);
                }
            }
        }

        // With no earlier Members, or none preceded by delimited identifiers, the result is null.
        if (levelUniqueName.isEmpty()) {
            return null;
        }

        StringBuffer sb = new StringBuffer();

        for (CdMdxDelimitedIdentifierToken token : levelUniqueName) {
            if (sb.length() > 0) {
                sb.append(".");
            }

            sb.append(token.getLexeme());
        }

        return sb.toString();
    }

    private static boolean isIdentifier(String id, CdMdxToken token) {
        if (token instanceof CdMdxRegularIdentifierToken) {
            return ((CdMdxRegularIdentifierToken) token).getIdentifier().equals(id);
        }

        return false;
    }
}

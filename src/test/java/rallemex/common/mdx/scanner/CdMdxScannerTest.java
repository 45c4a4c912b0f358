/*
 * Runs CdMdxScanner on short MDX statements. It checks the visible lexemes of a SELECT, the error
 * code for a string that never closes, a block comment closed by several stars, and the line count
 * starting again at 1 when one scanner is reused.
 */
package rallemex.common.mdx.scanner;

import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CdMdxScannerTest {

    @Test
    void scansStatementIntoTokens() throws Exception {
        final List<CdMdxToken> tokens = new CdMdxScanner().scan("SELECT [Measures].[Amount] ON 0 FROM [Sales]", "h");
        // Invisible tokens are dropped first. Only the first eight are compared, so whatever the
        // scanner emits after FROM [Sales] does not matter.
        final List<String> visible = tokens.stream().filter(t -> !t.isInvisible()).map(CdMdxToken::getLexeme).collect(Collectors.toList());
        assertEquals(List.of("SELECT", "[Measures]", ".", "[Amount]", "ON", "0", "FROM", "[Sales]"), visible.subList(0, 8));
    }

    @Test
    void reportsUnterminatedString() {
        // The single quote is never closed, so the scan fails with the code for an unterminated
        // single-quoted string.
        final CdMdxScannerException ex = assertThrows(CdMdxScannerException.class, () -> new CdMdxScanner().scan("SELECT 'abc FROM [Sales]", "h"));
        assertEquals(CdMdxErrorCode.SCAN_INVALID_SINGLE_STRING_END, ex.getErrorCode());
    }

    @Test
    void scansCommentEndingWithSeveralStars() throws Exception {
        final List<CdMdxToken> tokens = new CdMdxScanner().scan("SELECT /* note **/ [Measures].[Amount] ON 0 FROM [Sales]", "h");
        // Index 2 is unfiltered: SELECT, the space token, then the comment. The extra star must
        // stay inside the comment, which still ends at the final star and slash.
        assertEquals("/* note **/", tokens.get(2).getLexeme());
    }

    @Test
    void startsEachScanAtTheFirstLine() throws Exception {
        final CdMdxScanner scanner = new CdMdxScanner();
        scanner.scan("SELECT\n[Measures].[Amount] ON 0\nFROM [Sales]", "h");
        // The scanner that just read three lines is reused, so the first token here would report a
        // later line if the count were not reset.
        final List<CdMdxToken> tokens = scanner.scan("SELECT", "h");
        assertEquals(1, tokens.get(0).getLineNumber());
    }
}

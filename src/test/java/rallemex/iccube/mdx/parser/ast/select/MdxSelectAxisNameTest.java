package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxScanner;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxLongToken;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MdxSelectAxisNameTest {

    /**
     * The axis names of "ON COLUMNS ON ROWS ON 1 ON 0 ON AXIS(2) ON PAGES ON '#measures'", built from
     * the scanned tokens the way the parser builds them.
     */
    @Test
    void numberedAndNamedAxesOverrideTheSameAxis() throws Exception {
        final List<CdMdxToken> tokens = new CdMdxScanner().scan("COLUMNS ROWS 1 0 AXIS(2) PAGES '#measures'", "h")
                .stream().filter(t -> !t.isInvisible()).toList();
        final MdxSelectAxisName columns = new MdxSelectAxisName(tokens.get(0));
        final MdxSelectAxisName rows = new MdxSelectAxisName(tokens.get(1));
        final MdxSelectAxisName one = new MdxSelectAxisName(tokens.get(2), tokens.get(2), ((CdMdxLongToken) tokens.get(2)).getValue());
        final MdxSelectAxisName zero = new MdxSelectAxisName(tokens.get(3), tokens.get(3), ((CdMdxLongToken) tokens.get(3)).getValue());
        final MdxSelectAxisName axis2 = new MdxSelectAxisName(tokens.get(4), tokens.get(7), ((CdMdxLongToken) tokens.get(6)).getValue());
        final MdxSelectAxisName pages = new MdxSelectAxisName(tokens.get(8));
        final MdxSelectAxisName paging = new MdxSelectAxisName((CdMdxStringToken) tokens.get(9), 1);

        assertTrue(rows.isOverriddenBy(new MdxSelectAxisName(tokens.get(1))));
        assertTrue(rows.isOverriddenBy(one));
        assertTrue(one.isOverriddenBy(rows));
        assertTrue(zero.isOverriddenBy(columns));
        assertTrue(pages.isOverriddenBy(axis2));
        assertTrue(one.isOverriddenBy(paging));
        assertFalse(columns.isOverriddenBy(rows));
        assertFalse(zero.isOverriddenBy(rows));
        assertTrue(paging.isTidyPaging());
        assertFalse(axis2.isTidyPaging());
    }
}

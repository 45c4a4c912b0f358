/*
 * Tests the MDX parser on select statements, perspectives, syntax errors and identifiers. One
 * parsing context serves every parse; it is built from a function repository, its schema snapshot,
 * properties made from an empty list and intrinsic member properties. Most checks parse a query,
 * compare its asMdx text with the input to show the tree keeps the statement as written, and then
 * look at the node types chosen. The error test checks the error code and, for one case, the exact
 * token location.
 */
package rallemex.iccube.mdx.parser;

import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionCallExpression;
import rallemex.iccube.mdx.parser.ast.expression.operator.MdxUnaryOperatorCallExpression;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveBinaryStatement;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveDefaultStatement;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveNameStatement;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveStatement;
import rallemex.iccube.mdx.parser.ast.expression.scase.MdxSearchCaseExpression;
import rallemex.iccube.mdx.parser.ast.expression.set.MdxSetExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectAxisName;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCalcMember;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectQueryAxisClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectStatementExpression;
import rallemex.iccube.mdx.parser.exception.MdxParserException;
import rallemex.iccube.mdx.parser.exception.MdxParserTokenLocationRange;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberPropertyManager;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;
import rallemex.iccube.olap.schema.OlapSchemaFunctionRepository;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MdxParserTest {

    /**
     * Static, so the repository is used directly by the context and also as the source of the
     * schema function snapshot.
     */
    private static final OlapFunctionRepository FUNCTIONS = new OlapFunctionRepository();

    /**
     * JUnit creates a new instance for each test, so each test method gets its own context. The
     * trailing true argument is passed as it stands.
     */
    private final MdxParsingContext context = new MdxParsingContext(new OlapProperties(List.of()), FUNCTIONS,
            new OlapSchemaFunctionRepository(FUNCTIONS).createSnapshot(), new OlapIntrinsicMemberPropertyManager(true), true);

    /**
     * assertInstanceOf returns its argument already cast, so callers get a typed select tree, or
     * the test fails if another kind of statement was parsed.
     */
    private MdxSelectStatementExpression select(String mdx) throws Exception {
        return assertInstanceOf(MdxSelectStatementExpression.class, MdxParser.parseMdxStatement(context, mdx, "h"));
    }

    @Test
    void parsesSelectStatement() throws Exception {
        final String mdx = "WITH MEMBER [Measures].[Size] AS CASE WHEN [Measures].[Amount] > 10 THEN 'big' ELSE 'small' END\n"
                + "SELECT {[Measures].[Amount], [Measures].[Size]} ON COLUMNS, NON EMPTY TopCount([Country].[Country].Members, 5) ON ROWS\n"
                + "FROM [Sales] WHERE ([Time].[2020])";
        final MdxSelectStatementExpression select = select(mdx);

        // The round trip must reproduce the input exactly, newline and spacing included.
        assertEquals(mdx, select.asMdx());
        assertEquals("Sales", select.extractCube());
        final MdxSelectCalcMember size = select.getCalcMembersWithClauses().get(0);
        assertEquals("[Measures].[Size]", size.getId().asMdx());
        // CASE followed directly by WHEN, with no value between, is the searched form, hence
        // MdxSearchCaseExpression.
        assertInstanceOf(MdxSearchCaseExpression.class, size.getFormula());

        final List<MdxSelectQueryAxisClause> axes = select.getQueryAxisClauses();
        assertEquals(2, axes.size());
        // The braced list on axis 0 becomes a set expression, and without NON EMPTY the clause
        // reports false.
        assertInstanceOf(MdxSetExpression.class, axes.get(0).getExpression());
        assertFalse(axes.get(0).isNonEmpty());
        assertEquals("TopCount([Country].[Country].Members, 5)", assertInstanceOf(MdxFunctionCallExpression.class, axes.get(1).getExpression()).asMdx());
        assertTrue(axes.get(1).isNonEmpty());
        // The slicer prints with its WHERE keyword and its parentheses.
        assertEquals("WHERE ([Time].[2020])", select.getSlicerAxisClause().asMdx());

        // axes named by number override the same axes named by keyword
        final List<MdxSelectQueryAxisClause> numbered = select("SELECT [Measures].[Amount] ON 1, {} ON AXIS(0) FROM [Sales]").getQueryAxisClauses();
        final MdxSelectAxisName columns = axes.get(0).getAxisName();
        final MdxSelectAxisName rows = axes.get(1).getAxisName();
        assertTrue(rows.isOverriddenBy(numbered.get(0).getAxisName()));
        assertTrue(numbered.get(1).getAxisName().isOverriddenBy(columns));
        assertFalse(columns.isOverriddenBy(rows));
        assertFalse(rows.isOverriddenBy(numbered.get(1).getAxisName()));
    }

    @Test
    void parsesPerspective() throws Exception {
        // Three statements, one per line: a visibility expression, a rename and a default member.
        final List<MdxPerspectiveStatement> statements = MdxParser.parsePerspective(context,
                "-[Customers] + [Customers].[Country]\nrename [Measures].[Amount] as [Revenue]\ndefault [Time].[Year].[2020]", "h").getStatements();
        assertEquals(3, statements.size());

        final MdxPerspectiveBinaryStatement visibility = assertInstanceOf(MdxPerspectiveBinaryStatement.class, statements.get(0));
        assertEquals(CdMdxTokenKind.PLUS, visibility.getBinaryExpression().getKind());
        // In -[Customers] + [Customers].[Country], the minus applies to [Customers] alone, so the
        // tree is a binary plus whose left operand is a unary minus.
        assertEquals(CdMdxTokenKind.MINUS, assertInstanceOf(MdxUnaryOperatorCallExpression.class, visibility.getBinaryExpression().left()).getKind());
        final MdxPerspectiveNameStatement rename = assertInstanceOf(MdxPerspectiveNameStatement.class, statements.get(1));
        assertEquals("[Measures].[Amount]", rename.getFrom().asMdx());
        // The new name is an identifier; only its last part, Revenue without brackets, is
        // compared.
        assertEquals("Revenue", rename.getTo().getLastPartAsString());
        assertEquals("[Time].[Year].[2020]", assertInstanceOf(MdxPerspectiveDefaultStatement.class, statements.get(2)).getDefaultMember().asMdx());

        // A bare identifier, with no operator, rename or default around it, is not a valid
        // perspective statement.
        final MdxParserException error = assertThrows(MdxParserException.class, () -> MdxParser.parsePerspective(context, "[Customers]", "h"));
        assertEquals(CdMdxErrorCode.PARSE_UNEXPECTED_PERSPECTIVE_EXPRESSION, error.getErrorCode());
    }

    @Test
    void reportsSyntaxErrorsWithTheirLocation() {
        // The invalid axis name FOO sits on the second line of the query.
        final MdxParserException axis = assertThrows(MdxParserException.class, () -> select("SELECT [Measures].[Amount] ON 0,\n[Country] ON FOO FROM [Sales]"));
        assertEquals(CdMdxErrorCode.PARSE_INVALID_AXIS_NAME, axis.getErrorCode());
        final MdxParserTokenLocationRange location = (MdxParserTokenLocationRange) axis.getLocation();
        assertEquals(2, location.lineNumber());
        // Offsets count from the start of the whole text: the first line and its newline take 33
        // characters and "[Country] ON " takes 13 more, so FOO starts at 46. The value 48 is its
        // last character, inclusive.
        assertEquals(46, location.from());
        assertEquals(48, location.to());

        assertEquals(CdMdxErrorCode.PARSE_MISSING_CUBE,
                assertThrows(MdxParserException.class, () -> select("SELECT [Measures].[Amount] ON 0 FROM")).getErrorCode());
        assertEquals(CdMdxErrorCode.PARSE_UNEXPECTED_STATEMENT,
                assertThrows(MdxParserException.class, () -> select("SELECT [Measures].[Amount] ON 0 FROM [Sales] junk")).getErrorCode());
    }

    @Test
    void parsesAllPropertiesAndIdentifiersWithSpaces() throws Exception {
        final String mdx = "SELECT [Measures].[Amount] ON 0 FROM [Sales] AXIS 2 [Time].[Year].Members DIMENSION ALL PROPERTIES";
        // The round trip shows that the AXIS 2 clause after FROM and DIMENSION ALL PROPERTIES are
        // parsed and printed back unchanged.
        assertEquals(mdx, select(mdx).asMdx());

        // The bracketed and the unbracketed spelling must both yield two parts, the second being
        // "Sales Amount" with its inner space kept. The "measure" argument is passed as it stands.
        for (String name : List.of("Measures.[Sales Amount]", "Measures.Sales Amount")) {
            final OlapEntityIdentifier id = MdxParserIdentifierHelper.parseIdentifierX(name, "measure");
            assertEquals(2, id.getPartCount(), name);
            assertEquals("Sales Amount", id.getPart(1).asName(), name);
        }
    }
}

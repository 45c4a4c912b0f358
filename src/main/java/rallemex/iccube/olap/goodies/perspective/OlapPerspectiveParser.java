/*
 * Turns a perspective definition written in MDX into a list of definition lines and hands them to
 * an OlapPerspectiveBuilder. createPerspectiveBuilder picks the cube, parses the text into
 * statements and walks each one. Visibility statements yield one line per operand, with the
 * visible flag taken from its operator; rename statements yield a rename line, and default
 * statements yield a default-member line. Every referenced identifier is resolved through
 * OlapEngineMdxHelper against the schema, cube and perspective during decomposition. Operands that
 * resolve to null produce no line, and lines keep the order of the source text.
 */
package rallemex.iccube.olap.goodies.perspective;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.iccube.builder.model.def.IOlapBuilderPerspectiveDef;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.mdx.parser.MdxParser;
import rallemex.iccube.mdx.parser.MdxParsingContext;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.expression.operator.MdxBinaryOperatorCallExpression;
import rallemex.iccube.mdx.parser.ast.expression.operator.MdxUnaryOperatorCallExpression;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveBinaryStatement;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveDefaultStatement;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveExpression;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveNameStatement;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveStatement;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveUnaryStatement;
import rallemex.iccube.mdx.parser.ast.expression.perspective.MdxPerspectiveVisibilityStatement;
import rallemex.iccube.mdx.parser.exception.MdxParserException;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberPropertyManager;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarAbstractEntity;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaFunctionRepository;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapPerspectiveParser {
    /**
     * Passed, together with schema and cube, to every executePerspectiveExpression call.
     */
    private final IOlapBuilderPerspectiveDef perspective;
    private final OlapEngineRequestContext requestContext;
    private final OlapSchema schema;
    private final OlapCube cube;

    public OlapPerspectiveParser(
            IOlapBuilderPerspectiveDef perspective,
            OlapEngineRequestContext requestContext,
            OlapSchema schema,
            OlapCube cube
    ) {
        this.perspective = perspective;
        this.requestContext = requestContext;
        this.schema = schema;
        this.cube = cube;
    }

    public static OlapPerspectiveBuilder createPerspectiveBuilder(
            OlapNameContext nameContext,
            OlapEngineRequestContext engineRequestContext, OlapSchema schema,
            IOlapBuilderPerspectiveDef definition)
            throws CdMdxScannerException, MdxParserException, OlapEvaluationException {
        // When the definition names no cube, the schema's first cube is used.
        OlapRegularCube cube = definition.getOlapCube(nameContext, schema);
        if (cube == null) {
            cube = schema.getFirstCube();
        }
        return createPerspectiveBuilder(engineRequestContext, schema, cube, definition);
    }

    public static OlapPerspectiveBuilder createPerspectiveBuilder(
            OlapEngineRequestContext context, OlapSchema schema,
            OlapRegularCube cube, IOlapBuilderPerspectiveDef definition)
            throws CdMdxScannerException, MdxParserException, OlapEvaluationException {

        OlapPerspectiveParser parser = new OlapPerspectiveParser(definition,
                context, schema, cube);
        // All identifiers are resolved here, before the builder exists. A parse error or a
        // rejected default member therefore ends the call with an exception and no builder.
        List<OlapPerspectiveDefinitionLine> allLines = parser.decompose(definition.getDefinition());

        OlapPerspectiveBuilder perspectiveFilterBuilder = new OlapPerspectiveBuilder(definition, cube);
        perspectiveFilterBuilder.addLines(allLines);
        return perspectiveFilterBuilder;
    }

    public List<OlapPerspectiveDefinitionLine> decompose(String mdx)
            throws CdMdxScannerException, MdxParserException
    {
        MdxPerspectiveExpression expr = parseMdxExpressions(mdx);
        List<OlapPerspectiveDefinitionLine> definitions = new ArrayList<>();
        // A null parse result gives an empty list rather than an error.
        if (expr != null) {
            decompose(definitions, expr);
        }
        return definitions;
    }

    @Nullable protected MdxPerspectiveExpression parseMdxExpressions(String mdx)
            throws CdMdxScannerException, MdxParserException
    {
        OlapEngineComponent olapEngine = requestContext.getOlapEngineComponent();
        OlapProperties properties = olapEngine.getProperties();
        OlapFunctionRepository functionRepository = olapEngine.getFunctionRepository();

        // A new schema function repository is built over the engine's function repository, and
        // only its snapshot goes into the parsing context.
        OlapSchemaFunctionRepository schemaFunctionRepository =
                new OlapSchemaFunctionRepository(functionRepository);
        OlapIntrinsicMemberPropertyManager memberPropertyManager =
                new OlapIntrinsicMemberPropertyManager(true);

        MdxParsingContext context = new MdxParsingContext(properties, functionRepository,
                schemaFunctionRepository.createSnapshot(), memberPropertyManager, true);

        MdxPerspectiveExpression expr = MdxParser.parsePerspective(context, mdx, "no hash");
        return expr;
    }

    private void decompose(List<OlapPerspectiveDefinitionLine> definitions,
                           MdxPerspectiveExpression expression) throws MdxParserException
    {
        List<MdxPerspectiveStatement> statements = expression.getStatements();
        // Statements are handled in source order, and all of them append to the same list.
        for (MdxPerspectiveStatement statement : statements) {
            if (statement instanceof MdxPerspectiveUnaryStatement) {
                decomposeStatement(definitions, (MdxPerspectiveUnaryStatement) statement);
            } else if (statement instanceof MdxPerspectiveBinaryStatement) {
                decomposeStatement(definitions, (MdxPerspectiveBinaryStatement) statement);
            } else if (statement instanceof MdxPerspectiveNameStatement) {
                decomposeStatement(definitions, (MdxPerspectiveNameStatement) statement);
            } else if (statement instanceof MdxPerspectiveDefaultStatement) {
                decomposeStatement(definitions, (MdxPerspectiveDefaultStatement) statement);
            } else {
                // Any other statement kind is reported as a programming error, not as an MDX
                // error.
                throw new CdProgrammingException("internal error : unexpected perspective statement : " + statement.getClass().getName());
            }
        }
    }

    private void decomposeStatement(List<OlapPerspectiveDefinitionLine> definitions,
                                    MdxPerspectiveUnaryStatement statement)
            throws MdxParserException
    {
        decomposeStatementExpression(definitions, statement.getUnaryExpression());
    }

    private void decomposeStatement(List<OlapPerspectiveDefinitionLine> definitions,
                                    MdxPerspectiveBinaryStatement statement)
            throws MdxParserException
    {
        decomposeStatementExpression(definitions, statement.getBinaryExpression());
    }

    private void decomposeStatementExpression(List<OlapPerspectiveDefinitionLine> definitions,
                                              MdxExpression statementExpression)
            throws MdxParserException
    {
        // A unary call can only be the leftmost operand of a chain; the kind of its first token
        // decides the visibility of its operand.
        if (statementExpression instanceof MdxUnaryOperatorCallExpression unary) {
            boolean visible = MdxPerspectiveVisibilityStatement
                    .getVisibility(unary.getFirstToken(), unary.getFirstToken().getKind());
            MdxExpression expression = unary.operand();
            addLine(definitions, expression, visible);

        } else if (statementExpression instanceof MdxBinaryOperatorCallExpression expression) {
            // The left side is decomposed first, so lines come out left to right. For ((op0 A) op1
            // B) op2 C, the recursion adds A with op0's visibility, then B with op1's, then C with
            // op2's. The leftmost operand must itself be a unary call, or the else branch rejects
            // it.
            decomposeStatementExpression(definitions, expression.left());

            boolean visible = MdxPerspectiveVisibilityStatement
                    .getVisibility(expression.getFirstToken(), expression.getKind());
            MdxExpression right = expression.right();
            addLine(definitions, right, visible);

        } else {
            // Any other shape, such as a bare identifier where a chain must start, fails at that
            // expression's first token.
            throw new MdxParserException(statementExpression.getFirstToken(),
                    CdMdxErrorCode.PARSE_UNEXPECTED_PERSPECTIVE_EXPRESSION);
        }
    }

    private void decomposeStatement(List<OlapPerspectiveDefinitionLine> definitions,
                                    MdxPerspectiveNameStatement statement)
    {
        MdxIdentifierExpression toExpression = statement.getTo();
        // Only the last part of the target identifier becomes the new name.
        String name = toExpression.getLastPartAsString();

        MdxIdentifierExpression fromExpression = statement.getFrom();
        OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(requestContext);
        // The source identifier is evaluated right away; if it resolves to null, the rename is
        // dropped without an error.
        OlapNonScalarAbstractEntity result = helper.executePerspectiveExpression(schema, cube, perspective, fromExpression);
        if (result != null) {
            definitions.add(new OlapPerspectiveRenameDefinitionLine(statement.getFirstToken(),
                    name, fromExpression.asMdx(), result));
        }
    }

    private void decomposeStatement(List<OlapPerspectiveDefinitionLine> definitions,
                                    MdxPerspectiveDefaultStatement statement)
            throws MdxParserException
    {
        MdxIdentifierExpression defaultExpression = statement.getDefaultMember();

        OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(requestContext);
        OlapNonScalarAbstractEntity result = helper.executePerspectiveExpression(schema, cube, perspective, defaultExpression);

        // A member becomes a default line, a non-member entity is an error naming the entity and
        // its type, and a null result is skipped silently.
        if (result instanceof OlapMember) {
            definitions.add(new OlapPerspectiveDefaultDefinitionLine(statement.getFirstToken(), (OlapMember) result));

        } else if (result != null) {
            throw new MdxParserException(statement.getFirstToken(),
                    CdMdxErrorCode.PARSE_UNEXPECTED_PERSPECTIVE_DEFAULT_MEMBER,
                    result.toString(),
                    result.getFriendlyTypeName()
            );
        }
    }

    private void addLine(List<OlapPerspectiveDefinitionLine> definitions,
                         MdxExpression expression, boolean visible)
    {
        OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(requestContext);
        // Each operand is evaluated on its own; a null result adds nothing, and any other result
        // gives one line carrying the operand's first token.
        OlapNonScalarAbstractEntity result = helper.executePerspectiveExpression(schema, cube, perspective, expression);
        if (result != null) {
            definitions.add(new OlapPerspectiveVisibilityDefinitionLine(expression.getFirstToken(), result, visible));
        }
    }
}

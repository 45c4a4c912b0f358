package rallemex.iccube.authorizationx.flat.permissions.schemas;

import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionApplyValidationContext;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationCurrent;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDrillthroughStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationElseStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationEndforeachStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationEndifStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationForEachStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationIfStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaAccessStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaExpression;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaExpressionPP;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationStatement;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Runs the pre-processor of a schema authorization: the #IF/#ELSE/#ENDIF branches are chosen by
 * evaluating their condition, and each #FOREACH hierarchy block is repeated for every hierarchy
 * it iterates, its statements bound to that hierarchy as current. The schema access and
 * drillthrough statements are then taken out of the resulting list.
 */
public class OlapRoleFlatPermissionsPPHelper {

    private final OlapRoleDefinitionErrorManager errorManager;
    private final OlapRoleDefinitionApplyValidationContext validationContext;
    private final OlapSchema schema;

    public OlapRoleFlatPermissionsPPHelper(OlapRoleDefinitionErrorManager errorManager,
                                           OlapRoleDefinitionApplyValidationContext validationContext,
                                           OlapSchema schema) {
        this.errorManager = errorManager;
        this.validationContext = validationContext;
        this.schema = schema;
    }

    /**
     * Statements of a branch not taken are dropped. Statements between #FOREACH and #ENDFOREACH
     * are held back and then repeated once per iterated hierarchy. Everything else keeps its
     * order.
     */
    public MdxAuthorizationSchemaExpression evalPP(MdxAuthorizationSchemaExpressionPP schemaProfilePP) {
        List<MdxAuthorizationStatement> statements = new ArrayList<>();

        // The sequences have been validated by the parser: no nested #IF, no nested #FOREACH and
        // no #IF within a #FOREACH.
        boolean ifCondition = true;
        // Whether statements are currently kept. #ELSE keeps the opposite of the last #IF
        // condition, and #ENDIF keeps everything again.
        boolean active = true;
        @Nullable MdxAuthorizationForEachStatement forEach = null;
        List<MdxAuthorizationStatement> forEachStatements = new ArrayList<>();

        for (MdxAuthorizationStatement statement : schemaProfilePP.getStatements()) {
            if (statement instanceof MdxAuthorizationIfStatement ifStatement) {
                // The condition is evaluated once, with no current hierarchy. It is kept so that
                // #ELSE can invert it.
                ifCondition = evalCondition("#IF", null, ifStatement.getMdxExpression());
                active = ifCondition;
            } else if (statement instanceof MdxAuthorizationElseStatement) {
                active = !ifCondition;
            } else if (statement instanceof MdxAuthorizationEndifStatement) {
                active = true;
            } else if (statement instanceof MdxAuthorizationForEachStatement forEachStatement) {
                // A #FOREACH within a branch that is not taken is skipped with its statements.
                if (active) {
                    forEach = forEachStatement;
                    forEachStatements = new ArrayList<>();
                }
            } else if (statement instanceof MdxAuthorizationEndforeachStatement) {
                // forEach stays null when its #FOREACH sat in a branch not taken, so the matching
                // #ENDFOREACH adds nothing.
                if (forEach != null) {
                    expandForEach(forEach, forEachStatements, statements);
                    forEach = null;
                }
            } else if (active) {
                // Within a #FOREACH, statements wait for the #ENDFOREACH, which decides how many
                // copies they get.
                if (forEach != null) {
                    forEachStatements.add(statement);
                } else {
                    statements.add(statement);
                }
            }
        }

        // The last schema access and drillthrough statements that remain apply to the schema.
        MdxAuthorizationSchemaAccessStatement access = null;
        MdxAuthorizationDrillthroughStatement drillthrough = null;
        List<MdxAuthorizationStatement> schemaStatements = new ArrayList<>();
        for (MdxAuthorizationStatement statement : statements) {
            if (statement instanceof MdxAuthorizationSchemaAccessStatement accessStatement) {
                access = accessStatement;
            } else if (statement instanceof MdxAuthorizationDrillthroughStatement drillthroughStatement) {
                drillthrough = drillthroughStatement;
            } else {
                // The other statements keep their order, including the expanded #FOREACH copies.
                schemaStatements.add(statement);
            }
        }

        // access and drillthrough are null when no such statement remains.
        return new MdxAuthorizationSchemaExpression(schemaProfilePP.getScope(), access, drillthrough, schemaStatements);
    }

    /**
     * Iterates the hierarchies of the given dimension, or of every dimension of the schema for
     * "*", in order; a hierarchy that does not pass the optional filter is skipped.
     */
    private void expandForEach(MdxAuthorizationForEachStatement forEach,
                               List<MdxAuthorizationStatement> forEachStatements,
                               List<MdxAuthorizationStatement> statements) {
        List<OlapDimension> dimensions = new ArrayList<>();
        if (forEach.isStar()) {
            dimensions.addAll(schema.getDimensions());
        } else {
            // The dimension expression is evaluated without a current hierarchy.
            OlapEntity entity = executeMdxExpression(null, forEach.getDimension());
            // On a value that is not a dimension, the error is reported and the block adds no
            // statement. The rest of the profile is still processed.
            if (entity instanceof OlapDimension == false) {
                errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID,
                        "#FOREACH hierarchy expects a dimension name (actual:" + entity.getFriendlyTypeName() + ")");
                return;
            }
            dimensions.add((OlapDimension) entity);
        }

        MdxExpression filter = forEach.getFilterExpr();
        for (OlapDimension dimension : dimensions) {
            for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
                // The filter and the copied statements are bound to this hierarchy, so the filter
                // can test the current hierarchy.
                MdxAuthorizationCurrent current = MdxAuthorizationCurrent.create(dimension, hierarchy);
                // A filter reported as not boolean counts as false, so that hierarchy is skipped.
                if (filter != null && !evalCondition("#FOREACH", current, filter)) {
                    continue;
                }
                for (MdxAuthorizationStatement statement : forEachStatements) {
                    // Copies come hierarchy by hierarchy. With hierarchies H1 and H2 and
                    // statements A and B, the order is A/H1, B/H1, A/H2, B/H2.
                    statements.add(statement.attachCurrent(current));
                }
            }
        }
    }

    /**
     * An MDX null is false; a value that is not a scalar is reported and taken as false.
     */
    private boolean evalCondition(String directive, @Nullable MdxAuthorizationCurrent current, MdxExpression condition) {
        OlapEntity entity = executeMdxExpression(current, condition);
        if (entity.isMdxNull()) {
            return false;
        }
        if (entity instanceof OlapScalarEntity scalar) {
            return OlapScalarOperators.isTrue(scalar);
        }
        errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID,
                directive + " expects a boolean expression (actual:" + entity.getFriendlyTypeName() + ")");
        // Processing goes on after the error. For an #IF this drops the #IF branch and keeps the
        // #ELSE branch.
        return false;
    }

    /**
     * Each evaluation opens a fresh request context running with the elevated permissions and
     * destroys its session afterwards, even on failure.
     */
    private OlapEntity executeMdxExpression(@Nullable MdxAuthorizationCurrent current, MdxExpression mdx) {
        OlapEngineRequestContext requestContext = validationContext.createdOlapEngineContext__();
        try {
            OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(requestContext);
            return helper.executeFlatAuthorizationExpression(schema, null, new HashMap<>(), new HashMap<>(), current, mdx);
        } finally {
            requestContext.getSessionContext().onSessionDestroyed();
        }
    }
}

/*
 * Turns one role's flat authorization statements for a single schema into a schema permission
 * object, or returns null when an MDX scanner or parser exception stops the build.
 * createPermissions returns early for an all-authorized profile or for any deny-all statement.
 * Otherwise it compiles declared functions and evaluates named sets into two shared maps, which
 * every later MDX evaluation receives through executeMdxExpression. It then makes one pass per
 * statement kind, in this order: reporting datasources, dimensions, hierarchies with default
 * members and denied levels, cubes, measure groups, measures, perspectives, measures hierarchies
 * and tuples. Each pass starts from everything authorized and applies plus and minus statements in
 * list order. Statements that do not resolve are recorded in the error manager and skipped.
 */
package rallemex.iccube.authorizationx.flat.permissions.schema;

import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.authorization.permissions.common.OlapRoleAccess;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionApplyValidationContext;
import rallemex.iccube.authorizationx.flat.definition.schemas.OlapRoleFlatSchemasProfile;
import rallemex.iccube.authorizationx.flat.permissions.cube.OlapRoleFlatAuthorizedCube;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleSchemaAllPermissions;
import rallemex.iccube.authorizationx.permissions.schemas.OlapRoleSchemasPermissionsTimings;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationCreateFunctionStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationCreateSetStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationCubeStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationCurrent;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDefaultMemberStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDenyAllStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDenyPerspectivesStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDenyReportingDataSourcesStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationDimensionStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationHierarchyStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationLevelStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationMeasureGroupStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationMeasureStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationPerspectiveStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationReportingDataSourceStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaExpression;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationStatement;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationTuplesStatement;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectFunction;
import rallemex.iccube.mdx.parser.exception.MdxParserException;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.create.MdxCreateStatementCompiler;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapPerspectiveCube;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapMeasureGroup;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.function.mdx.OlapConstDeclaredFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunctionParameter;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementWithCubeSelectExecutionContext;
import rallemex.iccube.olap.goodies.perspective.OlapPerspectiveManager;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Built for one role and one schema; the sets and functions maps are filled during
 * createPermissions and read by every later MDX evaluation in that same call.
 */
@SuppressWarnings("PointlessBooleanExpression")
public class OlapRoleFlatSchemaRegularPermissionBuilder {

    // not final: allows disabling the execution context cache
    public static boolean SCHEMA_PERMISSIONS_CACHE_ACTIVATED = true;

    /**
     * Supplies the error manager, the name context used for cube and perspective lookups, and a
     * fresh engine request context for each compilation or evaluation.
     */
    private final OlapRoleDefinitionApplyValidationContext context;
    /**
     * Collects every statement-level problem; the passes record an error here and move on to the
     * next statement instead of failing the whole build.
     */
    private final OlapRoleDefinitionErrorManager errorManager;
    /**
     * Only its name is used, for the regular permission object and for the fact filter.
     */
    private final OlapRoleDefinition roleDefinition;
    private final OlapRoleFlatSchemasProfile schemasProfile;
    /**
     * The per-schema statement list; its all-authorized flag short-circuits the whole build in
     * createPermissions.
     */
    private final MdxAuthorizationSchemaExpression schemaProfile;
    /**
     * Read once in the constructor; each pass walks the whole list and acts only on its own
     * statement kind, so the order of statements within one kind decides the result.
     */
    private final List<MdxAuthorizationStatement> schemaStatements;
    /**
     * Source of the default sets (all dimensions, cubes, perspectives, reporting datasources) that
     * the passes narrow, and of name lookups for cubes and perspectives.
     */
    private final OlapSchema schema;

    /**
     * Named sets from create-set statements, keyed by set name; handed to every MDX evaluation, so
     * a set can be referenced by any statement evaluated after it.
     */
    private final Map<String, OlapTupleSet> sets = new HashMap<>();
    /**
     * Declared functions from create-function statements, keyed by the last part of the function
     * name; filled before the sets so set expressions can call them.
     */
    private final Map<String, OlapDeclaredFunction> functions = new HashMap<>();

    /**
     * Only stores its arguments; no statement is read or evaluated until createPermissions runs.
     */
    public OlapRoleFlatSchemaRegularPermissionBuilder(OlapRoleDefinitionApplyValidationContext context,
                                                      OlapRoleDefinition roleDefinition,
                                                      OlapRoleFlatSchemasProfile schemasProfile,
                                                      MdxAuthorizationSchemaExpression schemaProfile,
                                                      OlapSchema schema) {
        this.context = context;
        this.errorManager = context.getErrorManager();
        this.roleDefinition = roleDefinition;
        this.schemasProfile = schemasProfile;
        this.schemaProfile = schemaProfile;
        // Taken from schemaProfile, so both fields describe the same statement list.
        this.schemaStatements = schemaProfile.getStatements();
        this.schema = schema;
    }

    /**
     * Returns an all-permissions object, a deny-all object, a regular permission object, or null
     * on a scanner or parser failure. The drillthrough flag and schema access are passed through
     * unchanged, and the schema access is also the default access for each authorized cube.
     */
    public IOlapSchemaPermission createPermissions(OlapRoleSchemasPermissionsTimings timings,
                                                   OlapRoleAccess schemaAccess,
                                                   boolean drillthroughDenied) {

        // -------------------------------------------------------------------------------------------------------------
        //  all authorized ?
        // -------------------------------------------------------------------------------------------------------------

        if (schemaProfile.isAllAuthorized()) {
            // Returned before any statement is read, so statements in an all-authorized profile
            // are neither checked nor reported.
            return new OlapRoleSchemaAllPermissions(schema, schemaAccess, drillthroughDenied);
        }

        // The passes below depend on each other's results: hierarchies use the authorized
        // dimensions, measure groups and perspectives use the authorized cube keys, measures use
        // the measure groups, and setupMeasures later adds measures dimensions to the dimension
        // set and authorizes measures hierarchies in the member filter.
        try {

            // ---------------------------------------------------------------------------------------------------------
            //  denied all
            // ---------------------------------------------------------------------------------------------------------

            if (isDenyAll() == true) {
                // A deny-all statement anywhere in the list wins over every other statement, even
                // plus statements listed before it; functions and sets are then never compiled or
                // evaluated.
                return new OlapRoleFlatDenyAllSchemaRegularPermissions(schema);
            }

            // ---------------------------------------------------------------------------------------------------------
            //  setup functions and sets
            // ---------------------------------------------------------------------------------------------------------

            setupFunctions();
            // Runs after setupFunctions because each set expression is evaluated with the
            // functions map already filled.
            setupSets();

            // ---------------------------------------------------------------------------------------------------------
            //  authorized reporting-datasources
            // ---------------------------------------------------------------------------------------------------------

            Set<OlapBuilderBaseDataSource> authorizedReportingDataSources = setupAuthorizedReportingDataSources();

            // ---------------------------------------------------------------------------------------------------------
            //  authorized dimensions
            // ---------------------------------------------------------------------------------------------------------

            Set<OlapDimension> authorizedDimensions = setupAuthorizedDimensions();

            // ---------------------------------------------------------------------------------------------------------
            //  authorized hierarchies and levels
            // ---------------------------------------------------------------------------------------------------------

            OlapRoleFlatSchemaMemberFilter memberFilter = setupAuthorizedHierarchies(authorizedDimensions);

            // ---------------------------------------------------------------------------------------------------------
            //  authorized cubes
            // ---------------------------------------------------------------------------------------------------------

            Map<OlapCube, OlapRoleFlatAuthorizedCube> authorizedCubes = setupAuthorizedCubes(schemaAccess);

            // ---------------------------------------------------------------------------------------------------------
            //  authorized measure-groups
            // ---------------------------------------------------------------------------------------------------------

            Map<OlapCube, Set<OlapMeasureGroup>> authorizedMeasureGroupsPerCube = setupAuthorizedMeasureGroups(authorizedCubes.keySet());

            // ---------------------------------------------------------------------------------------------------------
            //  authorized measures
            // ---------------------------------------------------------------------------------------------------------

            Map<OlapCube, Set<OlapMeasureMember>> authorizedMeasuresPerCube = setupAuthorizedMeasures(authorizedCubes.keySet(),
                    authorizedMeasureGroupsPerCube);

            // ---------------------------------------------------------------------------------------------------------
            //  authorized perspectives
            // ---------------------------------------------------------------------------------------------------------

            Set<OlapPerspectiveCube> authorizedPerspectives = setupAuthorizedPerspectives(authorizedCubes.keySet());

            // ---------------------------------------------------------------------------------------------------------
            //  measures
            // ---------------------------------------------------------------------------------------------------------

            setupMeasures(authorizedDimensions, memberFilter, authorizedMeasuresPerCube);

            // ---------------------------------------------------------------------------------------------------------
            //  tuples
            // ---------------------------------------------------------------------------------------------------------

            OlapRoleFlatSchemaFactFilter factFilter = setupTuples(timings, memberFilter);

            // -------------------------------
            // merge all measure groups
            // -------------------------------

            Set<OlapMeasureGroup> authorizedMeasureGroups = new HashSet<>();
            // Flattens the per-cube groups into one set for the member filter and the permission
            // object; a cube whose groups were all removed adds nothing.
            for (Set<OlapMeasureGroup> measureGroups : authorizedMeasureGroupsPerCube.values()) {
                authorizedMeasureGroups.addAll(measureGroups);
            }

            // ---------------------------------------------------------------------------------------------------------
            //  build done
            // ---------------------------------------------------------------------------------------------------------

            memberFilter.onBuildDone(errorManager, authorizedMeasureGroups);
            // The fact filter exists only when at least one tuples statement targets cells;
            // otherwise setupTuples returns null and there is nothing to finish.
            if (factFilter != null) {
                factFilter.onBuildDone();
            }

            // ---------------------------------------------------------------------------------------------------------
            //  return permissions
            // ---------------------------------------------------------------------------------------------------------

            return new OlapRoleFlatSchemaRegularPermissions(roleDefinition.getName(), schema,
                    schemaAccess, drillthroughDenied, authorizedReportingDataSources, authorizedDimensions, memberFilter,
                    authorizedCubes, authorizedMeasureGroups, authorizedPerspectives, factFilter);

        } catch (CdMdxScannerException | MdxParserException e) {
            // Only scanner and parser exceptions reach here; statements that merely resolve to the
            // wrong kind or an unknown name were already recorded as errors inside the passes
            // without aborting.
            OlapLoggers.AUTHORIZATION.error("[auth] invalid flat authorization definition", e);
            // The caller receives null, and the error is recorded in the error manager.
            errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID, e.getMessage());
            return null;
        }

    }

    /**
     * Scans the whole list, so the position of the deny-all statement does not matter; an empty
     * list returns false.
     */
    private boolean isDenyAll() {
        for (MdxAuthorizationStatement statement : schemaStatements) {
            if (statement instanceof MdxAuthorizationDenyAllStatement) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts from every reporting datasource of the schema and edits that set in statement order.
     * Example: with datasources A, B and C, a first statement plus B gives {B}; a first statement
     * minus C gives {A, B}; a deny statement followed by plus A gives {A}.
     */
    private Set<OlapBuilderBaseDataSource> setupAuthorizedReportingDataSources()
            throws CdMdxScannerException, MdxParserException {

        // A fresh set each call, so clear, add and remove never touch the schema's own collection.
        Set<OlapBuilderBaseDataSource> authorized = new HashSet<>();

        // -------------------------------
        // authorized for all
        // -------------------------------

        authorized.addAll(schema.getReportingDataSources(null));

        // With no statements every reporting datasource stays authorized.
        if (schemaStatements.isEmpty() == false) {

            // -------------------------------
            // validation
            // -------------------------------

            boolean isFirstStatement = true;
            for (MdxAuthorizationStatement statement : schemaStatements) {

                // A deny statement clears the set at its own position and does not change
                // isFirstStatement, so plus statements after it rebuild the set from empty.
                if (statement instanceof MdxAuthorizationDenyReportingDataSourcesStatement) {
                    authorized.clear();
                    continue;
                }

                // -------------------------------
                // reporting-datasource statement
                // -------------------------------

                if (statement instanceof MdxAuthorizationReportingDataSourceStatement dsStatement) {

                    // -------------------------------
                    // lookup
                    // -------------------------------

                    String name = dsStatement.getName();
                    OlapBuilderBaseDataSource<?> ds = schema.getReportingDataSource(null, name);

                    // An unknown name is reported and skipped; it does not consume the
                    // first-statement slot, so the next valid statement still decides whether to
                    // clear.
                    if (ds == null) {
                        errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID,
                                "+reportingDataSource references an unknown REPORTING datasource [" + name + "]");
                        continue;
                    }

                    // -------------------------------
                    // a leading plus restricts to the listed ones
                    // -------------------------------

                    if ((isFirstStatement == true) && (statement.isPlus() == true)) {
                        // Only a plus as the first valid datasource statement switches from all
                        // minus some to only the listed ones; a plus found later is just added to
                        // what remains.
                        authorized.clear();
                    }
                    // Set after any valid statement, plus or minus, so a leading minus keeps the
                    // all-authorized default for the rest of the list.
                    isFirstStatement = false;

                    // -------------------------------
                    // setup reporting-datasources
                    // -------------------------------

                    if (statement.isPlus() == true) {
                        authorized.add(ds);
                    } else {
                        authorized.remove(ds);
                    }

                }

            }

        }

        // Empty when a deny statement or a leading plus cleared the set and nothing was added
        // back.
        return authorized;

    }

    /**
     * Compiles every create-function statement into the functions map. A constant function becomes
     * a const declared function carrying its cached flag; any other keeps its parameter list. A
     * later statement with the same last name part replaces the earlier entry.
     */
    private void setupFunctions() {
        for (MdxAuthorizationStatement schemaStatement : schemaStatements) {
            if (schemaStatement instanceof MdxAuthorizationCreateFunctionStatement create) {

                MdxSelectFunction function = create.getFunction();
                // Only the last part of a possibly qualified name is used, so two functions whose
                // names differ only in earlier parts share one map key.
                String name = function.getName().getLastPartAsString();

                // The parameters are derived before the compilation context exists because they
                // are needed both to register the function while compiling and to build a
                // non-constant function.
                List<OlapDeclaredFunctionParameter> argNames = MdxCreateStatementCompiler.asDeclaredFunctionParameters(
                        name, function.getArgNameExpressions());

                // A new engine request context per function statement; its session is destroyed in
                // the outer finally whether compilation succeeds or throws.
                OlapEngineRequestContext requestContext = context.createdOlapEngineContext__();
                try {
                    OlapEngineApplicationContext applicationContext = requestContext.getApplicationContext();
                    OlapEngineComponent olapEngine = applicationContext.getOlapEngineComponent();
                    // A new compilation context per function, built from the request context's
                    // caller, default cell properties and module methods, and the engine's
                    // properties and function repository.
                    OlapCompilationContext cContext = new OlapCompilationContext(requestContext.getXmlaCaller(),
                            requestContext.getMdxDefaultRequestedCellProperties(),
                            olapEngine.getProperties(),
                            olapEngine.getFunctionRepository(),
                            requestContext.getOlapEngineComponent().getModuleMethodsRepository());
                    try {
                        // Registers the function's own name and parameters on the context only
                        // while its body compiles; the inner finally clears them again even when
                        // compile throws.
                        cContext.setDeclaredFunction(name, argNames);
                        OlapInstr body = cContext.compile(function.getBody());
                        boolean constant = function.isConstant();
                        // A constant function keeps only its body and cached flag; its parameter
                        // list is not stored.
                        if (constant == true) {
                            boolean cached = function.isCached();
                            functions.put(name, new OlapConstDeclaredFunction(name, body, cached));
                        } else {
                            functions.put(name, new OlapDeclaredFunction(name, argNames, body));
                        }
                    } finally {
                        cContext.resetDeclaredFunction();
                    }
                } finally {
                    // Runs after the inner finally, so the declared function is reset before the
                    // session is torn down.
                    requestContext.getSessionContext().onSessionDestroyed();
                }

            }
        }
    }

    /**
     * Evaluates every create-set statement against a cube and stores results that are tuple sets
     * under their set name; any other result is reported as a type mismatch and not stored.
     */
    private void setupSets() {
        for (MdxAuthorizationStatement schemaStatement : schemaStatements) {
            if (schemaStatement instanceof MdxAuthorizationCreateSetStatement create) {

                // -------------------------------
                //  getters
                // -------------------------------

                MdxExpression mdxExpression = create.getMdxExpression();
                MdxAuthorizationCurrent current = create.getCurrent();
                // With no cube name the schema's first cube is used; a named cube is looked up
                // through the role context's name context.
                String cubeName = create.getCubeName();

                // -------------------------------
                //  cube resolution
                // -------------------------------

                OlapCube cube = (cubeName != null)
                        ? schema.lookupCubeByName(context.getNameContext(), cubeName)
                        : schema.getFirstCube();

                // -------------------------------
                //  execute mdx
                // -------------------------------

                OlapEntity entity = executeMdxExpression(cube, current, mdxExpression);

                // -------------------------------
                //  handle
                // -------------------------------

                if (entity instanceof OlapTupleSet) {
                    String setName = create.getSetName();
                    // Put in statement order into the shared map, so later set and authorization
                    // expressions can refer to it, and a repeated set name replaces the earlier
                    // set.
                    sets.put(setName, (OlapTupleSet) entity);
                } else {
                    // The friendly type name of the wrong entity is put into the message to show
                    // what the expression produced instead.
                    errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID,
                            "create set type mismatch [" + entity.getFriendlyTypeName() + "]");
                }

            }
        }
    }

    /**
     * Starts from all schema dimensions and applies dimension statements in order. Example: with
     * dimensions Time, Geo and Product, a first plus Geo gives {Geo}; a first minus Product gives
     * {Time, Geo}.
     */
    private Set<OlapDimension> setupAuthorizedDimensions() throws CdMdxScannerException, MdxParserException {
        // This set is also handed on: setupMeasures later adds each authorized cube's measures
        // dimension to it before it reaches the permission object.
        Set<OlapDimension> authorizedDimensions = new HashSet<>();

        // -------------------------------
        // all dimensions authorized
        // -------------------------------

        authorizedDimensions.addAll(schema.getDimensions());

        // With no statements every schema dimension stays authorized.
        if (schemaStatements.isEmpty() == false) {

            // -------------------------------
            // validation
            // -------------------------------

            boolean isFirstStatement = true;
            for (MdxAuthorizationStatement statement : schemaStatements) {
                if (statement instanceof MdxAuthorizationDimensionStatement dimensionStatement) {

                    // -------------------------------
                    // getters
                    // -------------------------------

                    MdxExpression mdxExpression = dimensionStatement.getMdxExpression();
                    // Dimension statements are evaluated with a null cube and no execution-context
                    // cache.
                    MdxAuthorizationCurrent current = dimensionStatement.getCurrent();

                    // -------------------------------
                    // execute mdx
                    // -------------------------------

                    OlapEntity entity = executeMdxExpression(null, current, mdxExpression);

                    // -------------------------------
                    // assert OlapDimension
                    // -------------------------------

                    if (entity instanceof OlapDimension == false) {
                        // A result that is not a dimension is reported and skipped without
                        // consuming the first-statement slot.
                        errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID,
                                "+dimension expects a dimension name (actual:" + entity.getFriendlyTypeName() + ")");
                        continue;
                    }

                    // -------------------------------
                    // a leading plus restricts to the listed ones
                    // -------------------------------

                    if ((isFirstStatement == true) && (statement.isPlus() == true)) {
                        // Only a plus as the first valid dimension statement clears the defaults;
                        // the minus branch below never clears.
                        authorizedDimensions.clear();
                    }
                    isFirstStatement = false;

                    // -------------------------------
                    // setup dimensions
                    // -------------------------------

                    OlapDimension dimension = (OlapDimension) entity;

                    if (statement.isPlus() == true) {
                        // Adding a dimension that is already present, or removing one that is
                        // absent, leaves the set unchanged, so duplicate statements are harmless.
                        authorizedDimensions.add(dimension);
                    } else {
                        authorizedDimensions.remove(dimension);
                    }

                }
            }

        }

        return authorizedDimensions;
    }

    /**
     * Builds the member filter. Each authorized dimension starts with all of its hierarchies;
     * hierarchy statements then narrow them per dimension. The remaining hierarchies are
     * registered as regular hierarchies, then default-member and denied-level statements are
     * applied to the same filter.
     */
    private OlapRoleFlatSchemaMemberFilter setupAuthorizedHierarchies(Set<OlapDimension> authorizedDimensions)
            throws CdMdxScannerException, MdxParserException {

        // -------------------------------
        // member filter
        // -------------------------------

        OlapRoleFlatSchemaMemberFilter memberFilter = new OlapRoleFlatSchemaMemberFilter(schema.getName());

        // -------------------------------
        // build dimension/hierarchies tree
        // -------------------------------

        Map<OlapDimension, Set<OlapHierarchy>> allAuthorizedDimensionHierarchies = new HashMap<>();
        for (OlapDimension authorizedDimension : authorizedDimensions) {
            // Copies each dimension's hierarchies into a new set, so clearing or removing here
            // changes only this working copy.
            allAuthorizedDimensionHierarchies.put(authorizedDimension, new HashSet<>(authorizedDimension.getHierarchies()));
        }

        // With no statements every hierarchy of every authorized dimension stays authorized.
        if (schemaStatements.isEmpty() == false) {

            // -------------------------------
            // validate mdx statements
            // -------------------------------

            Set<OlapDimension> firstStatements = new HashSet<>();
            // Tracks which dimensions have already had a valid hierarchy statement, so the
            // leading-plus rule applies per dimension and not once for the whole list.
            for (MdxAuthorizationStatement statement : schemaStatements) {
                if (statement instanceof MdxAuthorizationHierarchyStatement hierarchyStatement) {

                    // -------------------------------
                    // getters
                    // -------------------------------

                    MdxExpression mdxExpression = hierarchyStatement.getMdxExpression();
                    // Like dimension statements, hierarchy expressions are evaluated with a null
                    // cube.
                    MdxAuthorizationCurrent current = hierarchyStatement.getCurrent();

                    // -------------------------------
                    // execute mdx
                    // -------------------------------

                    OlapEntity entity = executeMdxExpression(null, current, mdxExpression);

                    // -------------------------------
                    // assert OlapHierarchy
                    // -------------------------------

                    if (entity instanceof OlapHierarchy == false) {
                        errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID,
                                "+hierarchy expects a hierarchy name (actual:" + entity.getFriendlyTypeName() + ")");
                        continue;
                    }

                    // -------------------------------
                    // hierarchy and its dimension
                    // -------------------------------

                    OlapHierarchy hierarchy = (OlapHierarchy) entity;
                    // The hierarchy's own dimension decides which set is edited, so statements for
                    // different dimensions never affect each other.
                    OlapDimension dimension = hierarchy.getDimension();

                    // -------------------------------
                    // first statement for that dimension
                    // -------------------------------

                    if (firstStatements.contains(dimension) == false) {

                        // -------------------------------
                        // dimension not 'all authorized' anymore
                        // -------------------------------

                        if (hierarchyStatement.isPlus() == true) {
                            // Example: for a dimension with hierarchies Year, Fiscal and Week, a
                            // first plus Year leaves {Year}; a first minus Week leaves {Year,
                            // Fiscal}.
                            Set<OlapHierarchy> authorizedDimensionHierarchies = allAuthorizedDimensionHierarchies.get(dimension);
                            // Null when the dimension is not among the authorized dimensions; the
                            // statement then changes nothing and no error is reported.
                            if (authorizedDimensionHierarchies != null) {
                                authorizedDimensionHierarchies.clear();
                            }
                        }
                        // Recorded for plus and minus alike, so after a leading minus, later plus
                        // statements for that dimension only add.
                        firstStatements.add(dimension);
                    }

                    // -------------------------------
                    // plus/minus
                    // -------------------------------

                    if (hierarchyStatement.isPlus() == true) {
                        // The same null check as above: a hierarchy of a denied dimension is
                        // silently ignored.
                        Set<OlapHierarchy> authorizedDimensionHierarchies = allAuthorizedDimensionHierarchies.get(dimension);
                        if (authorizedDimensionHierarchies != null) {
                            authorizedDimensionHierarchies.add(hierarchy);
                        }
                    } else {
                        Set<OlapHierarchy> authorizedDimensionHierarchies = allAuthorizedDimensionHierarchies.get(dimension);
                        if (authorizedDimensionHierarchies != null) {
                            authorizedDimensionHierarchies.remove(hierarchy);
                        }
                    }

                }
            }

        }

        // -------------------------------
        // setup regular authorized hierarchies
        // -------------------------------

        for (Set<OlapHierarchy> hierarchies : allAuthorizedDimensionHierarchies.values()) {
            // Every hierarchy still present in any authorized dimension is registered; a dimension
            // whose set ended up empty registers none.
            for (OlapHierarchy hierarchy : hierarchies) {
                memberFilter.authorizeRegularHierarchy(errorManager, hierarchy);
            }
        }

        // -------------------------------
        // setup redefined default members
        // -------------------------------

        setupRedefinedDefaultMembers(schemaStatements, memberFilter);

        // ----------------------
        // setup denied levels
        // ----------------------

        setupDeniedLevels(schemaStatements, memberFilter);

        // The filter is not finished here; createPermissions calls onBuildDone after the measures
        // and tuples passes have added to it.
        return memberFilter;
    }

    /**
     * Passes every member named by a default-member statement to the filter in statement order;
     * the plus or minus sign of the statement is not consulted.
     */
    private void setupRedefinedDefaultMembers(List<MdxAuthorizationStatement> schemaStatements,
                                              OlapRoleFlatSchemaMemberFilter memberFilter) {
        for (MdxAuthorizationStatement statement : schemaStatements) {
            if (statement instanceof MdxAuthorizationDefaultMemberStatement defaultMemberStatement) {

                // -------------------------------
                // getters
                // -------------------------------

                MdxExpression mdxExpression = defaultMemberStatement.getMdxExpression();
                MdxAuthorizationCurrent current = defaultMemberStatement.getCurrent();

                // -------------------------------
                // execute mdx
                // -------------------------------

                OlapEntity entity = executeMdxExpression(null, current, mdxExpression);

                // -------------------------------
                // assert OlapMember
                // -------------------------------

                if (entity instanceof OlapMember == false) {
                    // A result that is not a member is reported and skipped; the remaining
                    // statements are still processed.
                    errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID,
                            "+defaultMember expects a member name (actual:" + entity.getFriendlyTypeName() + ")");
                    continue;
                }

                // -------------------------------
                // setup redefined default members
                // -------------------------------

                OlapMember member = (OlapMember) entity;
                // The filter receives the error manager, so any check on the member is reported
                // there and not thrown.
                memberFilter.addRedefinedDefaultMember(errorManager, member);
            }
        }
    }

    /**
     * Passes every level named by a level statement to the filter as a denied level; the sign of
     * the statement is not consulted.
     */
    private void setupDeniedLevels(List<MdxAuthorizationStatement> schemaStatements,
                                   OlapRoleFlatSchemaMemberFilter memberFilter) throws CdMdxScannerException, MdxParserException {
        for (MdxAuthorizationStatement statement : schemaStatements) {
            if (statement instanceof MdxAuthorizationLevelStatement levelStatement) {

                // -------------------------------
                // getters
                // -------------------------------

                MdxExpression mdxExpression = levelStatement.getMdxExpression();
                MdxAuthorizationCurrent current = levelStatement.getCurrent();

                // -------------------------------
                // execute mdx
                // -------------------------------

                OlapEntity entity = executeMdxExpression(null, current, mdxExpression);

                // -------------------------------
                // assert OlapLevel
                // -------------------------------

                if (entity instanceof OlapLevel == false) {
                    // A result that is not a level is reported and skipped.
                    errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID,
                            "-level expects a level name (actual:" + entity.getFriendlyTypeName() + ")");
                    continue;
                }

                // -------------------------------
                // setup denied levels
                // -------------------------------

                OlapLevel level = (OlapLevel) entity;
                memberFilter.addHierarchyDeniedLevel(errorManager, level);
            }
        }
    }

    /**
     * Convenience overload that passes no execution-context cache; every pass except the tuples
     * pass uses it.
     */
    private OlapEntity executeMdxExpression(@Nullable OlapCube cube,
                                            @Nullable MdxAuthorizationCurrent current,
                                            MdxExpression mdx) {
        return executeMdxExpression(cube, current, mdx, null);
    }

    /**
     * Evaluates one authorization expression through the engine MDX helper, with the shared named
     * sets and declared functions available. The optional single-slot array lets the helper keep
     * an execution context that later calls can reuse.
     */
    private OlapEntity executeMdxExpression(@Nullable OlapCube cube,
                                            @Nullable MdxAuthorizationCurrent current,
                                            MdxExpression mdx,
                                            @Nullable OlapMdxStatementWithCubeSelectExecutionContext[] sContextCache) {
        // A new request context per evaluation; its session is destroyed in the finally, on
        // success or exception.
        OlapEngineRequestContext requestContext = context.createdOlapEngineContext__();
        try {
            OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(requestContext);
            // The cube may be null, as in the dimension, hierarchy, level, default-member,
            // measure-group and measure passes.
            OlapEntity result = helper.executeFlatAuthorizationExpression(schema, cube, sets, functions, current, mdx, sContextCache);
            return result;
        } finally {
            requestContext.getSessionContext().onSessionDestroyed();
        }
    }

    /**
     * Starts with every regular cube at the schema access and applies cube statements in order.
     * Example: with cubes Sales and Stock, a first plus Sales gives only Sales; a first minus
     * Stock gives only Sales as well, still at the default access.
     */
    private Map<OlapCube, OlapRoleFlatAuthorizedCube> setupAuthorizedCubes(OlapRoleAccess schemaAccess)
            throws CdMdxScannerException, MdxParserException {

        Map<OlapCube, OlapRoleFlatAuthorizedCube> authorizedCubes = new HashMap<>();

        // -------------------------------
        // authorized for all cubes
        // -------------------------------

        for (OlapRegularCube schemaCube : schema.getCubes()) {
            // Default entries carry the schema access; only plus statements can give a cube a
            // different access.
            authorizedCubes.put(schemaCube, new OlapRoleFlatAuthorizedCube(schemaCube, schemaAccess));
        }

        if (schemaStatements.isEmpty() == false) {

            // -------------------------------
            // validation
            // -------------------------------

            boolean isFirstStatement = true;
            for (MdxAuthorizationStatement statement : schemaStatements) {
                if (statement instanceof MdxAuthorizationCubeStatement cubeStatement) {

                    // -------------------------------
                    // lookup cube
                    // -------------------------------

                    String cubeName = cubeStatement.getName();
                    OlapCube cube = schema.lookupCubeByName(context.getNameContext(), cubeName);

                    // An unknown cube name is reported and skipped, without consuming the
                    // first-statement slot.
                    if (cube == null) {
                        errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID,
                                "+cube reference an unknown cube '" + cubeName + "'");
                        continue;
                    }

                    // -------------------------------
                    // a leading plus restricts to the listed ones
                    // -------------------------------

                    if ((isFirstStatement == true) && (statement.isPlus() == true)) {
                        // Only a plus as the first valid cube statement clears the default cubes.
                        authorizedCubes.clear();
                    }
                    isFirstStatement = false;

                    // -------------------------------
                    // setup cubes
                    // -------------------------------

                    if (cubeStatement.isPlus() == true) {

                        OlapRoleAccess access;

                        // Null means the statement gives no access; true maps to READ_WRITE and
                        // false to READ, whatever the schema access is.
                        Boolean isWrite = cubeStatement.isWrite();
                        if (isWrite == null) {
                            access = schemaAccess;
                        } else {
                            access = (isWrite == true) ? OlapRoleAccess.READ_WRITE : OlapRoleAccess.READ;
                        }

                        // Removing before putting makes the map hold the newly looked-up cube as
                        // its key and not only as a new value; a repeated plus for the same cube
                        // keeps the access of the last one.
                        authorizedCubes.remove(cube);
                        authorizedCubes.put(cube, new OlapRoleFlatAuthorizedCube(cube, access));
                    } else {
                        // Removing a cube here also drops its measure groups, measures and the
                        // measures dimension from the later passes, which all iterate over these
                        // keys.
                        authorizedCubes.remove(cube);
                    }

                }
            }

        }

        // Its key set drives measure groups, measures and the perspective check; its values go
        // into the permission object.
        return authorizedCubes;
    }

    /**
     * Gives every authorized cube a set of all its measure groups, then applies measure-group
     * statements per cube. Example: for a cube with groups Orders and Returns, a first plus Orders
     * leaves {Orders}; a first minus Returns leaves {Orders}.
     */
    private Map<OlapCube, Set<OlapMeasureGroup>> setupAuthorizedMeasureGroups(Set<OlapCube> authorizedCubes)
            throws CdMdxScannerException, MdxParserException {

        Map<OlapCube, Set<OlapMeasureGroup>> allAuthorizedMeasureGroups = new HashMap<>();

        // -------------------------------
        // authorize all measure-groups per cube
        // -------------------------------

        for (OlapCube authorizedCube : authorizedCubes) {

            // -------------------------------
            // measure group names
            // -------------------------------

            Set<String> measureGroupNames = authorizedCube.getMeasureGroupNames(null);

            // -------------------------------
            // create OlapMeasureGroup per group
            // -------------------------------

            Set<OlapMeasureGroup> measureGroups = new HashSet<>();
            for (String measureGroupName : measureGroupNames) {
                // One measure-group object per name of the cube; statements below add or remove
                // the evaluated groups from these sets.
                measureGroups.add(new OlapMeasureGroup(authorizedCube, measureGroupName));
            }

            allAuthorizedMeasureGroups.put(authorizedCube, measureGroups);
        }

        // With no statements every measure group of every authorized cube stays authorized.
        if (schemaStatements.isEmpty() == false) {

            // -------------------------------
            // validate mdx statements
            // -------------------------------

            Set<OlapCube> firstStatements = new HashSet<>();
            // Holds each cube that has already had a valid measure-group statement, so the
            // leading-plus rule applies per cube.
            for (MdxAuthorizationStatement statement : schemaStatements) {
                if (statement instanceof MdxAuthorizationMeasureGroupStatement measureGroupStatement) {

                    // -------------------------------
                    // getters
                    // -------------------------------

                    MdxExpression mdxExpression = measureGroupStatement.getMdxExpression();
                    MdxAuthorizationCurrent current = measureGroupStatement.getCurrent();

                    // -------------------------------
                    // execute mdx
                    // -------------------------------

                    OlapEntity entity = executeMdxExpression(null, current, mdxExpression);

                    // -------------------------------
                    // assert OlapMeasureGroup
                    // -------------------------------

                    if (entity instanceof OlapMeasureGroup == false) {
                        // A result that is not a measure group is reported and skipped; note that
                        // the measures pass still treats the list as having measure-group
                        // statements.
                        errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID,
                                "+measureGroup expects a measure-group name (actual:" + entity.getFriendlyTypeName() + ")");
                        continue;
                    }

                    // -------------------------------
                    // measure-group and its cube
                    // -------------------------------

                    OlapMeasureGroup measureGroup = (OlapMeasureGroup) entity;
                    // The group's own cube picks the set to edit; for a cube that is not
                    // authorized the lookup below is null and the statement changes nothing.
                    OlapCube cube = measureGroup.getCube();

                    // -------------------------------
                    // first statement for that cube
                    // -------------------------------

                    if (firstStatements.contains(cube) == false) {

                        // -------------------------------
                        // cube not fully allowed anymore
                        // -------------------------------

                        if (measureGroupStatement.isPlus() == true) {
                            Set<OlapMeasureGroup> authorizedMeasureGroups = allAuthorizedMeasureGroups.get(cube);
                            if (authorizedMeasureGroups != null) {
                                authorizedMeasureGroups.clear();
                            }
                        }

                        // Recorded for plus and minus alike, so a leading minus keeps all other
                        // groups of that cube.
                        firstStatements.add(cube);
                    }

                    // -------------------------------
                    // enable/disable measure-group for cube measure-groups
                    // -------------------------------

                    if (measureGroupStatement.isPlus() == true) {
                        Set<OlapMeasureGroup> authorizedMeasureGroups = allAuthorizedMeasureGroups.get(cube);
                        if (authorizedMeasureGroups != null) {
                            authorizedMeasureGroups.add(measureGroup);
                        }
                    } else {
                        Set<OlapMeasureGroup> authorizedMeasureGroups = allAuthorizedMeasureGroups.get(cube);
                        if (authorizedMeasureGroups != null) {
                            // Removing the last group leaves an empty set for the cube, and the
                            // measures pass then seeds that cube with no measures.
                            authorizedMeasureGroups.remove(measureGroup);
                        }
                    }

                }
            }

        }

        return allAuthorizedMeasureGroups;
    }

    /**
     * Seeds each authorized cube with the measures of its authorized measure groups, then applies
     * measure statements. The leading-plus reset per cube is used only when the list has no
     * measure-group statement; otherwise plus measures only add to the groups' measures.
     */
    private Map<OlapCube, Set<OlapMeasureMember>> setupAuthorizedMeasures(Set<OlapCube> authorizedCubes,
                                                                          Map<OlapCube, Set<OlapMeasureGroup>> authorizedMeasureGroupsPerCube)
            throws CdMdxScannerException, MdxParserException {

        // -------------------------------
        // authorize all measures per cube
        // measures by measure-groups
        // -------------------------------

        Map<OlapCube, Set<OlapMeasureMember>> allAuthorizedMeasures = new HashMap<>();
        for (OlapCube authorizedCube : authorizedCubes) {

            // -------------------------------
            // enabled measures per cube
            // -------------------------------

            Set<OlapMeasureMember> measures = new HashSet<>();
            // Taken from the map built for the same cubes, so each cube is seeded from its own
            // remaining groups; the null check leaves the seed empty if a cube has no entry.
            Set<OlapMeasureGroup> measureGroups = authorizedMeasureGroupsPerCube.get(authorizedCube);
            if (measureGroups != null) {
                for (OlapMeasureGroup measureGroup : measureGroups) {
                    measures.addAll(measureGroup.getMeasures());
                }
            }

            allAuthorizedMeasures.put(authorizedCube, measures);
        }

        // -------------------------------
        // look for measure-group statement
        // -------------------------------

        boolean withDefinedMeasureGroups = false;
        // True as soon as any measure-group statement exists, even one whose expression did not
        // resolve to a measure group.
        for (MdxAuthorizationStatement statement : schemaStatements) {
            if (statement instanceof MdxAuthorizationMeasureGroupStatement) {
                withDefinedMeasureGroups = true;
                break;
            }
        }

        // -------------------------------
        // lookup for measures
        // -------------------------------

        if (schemaStatements.isEmpty() == false) {

            // -------------------------------
            // validate mdx statements
            // -------------------------------

            Set<OlapCube> firstStatements = new HashSet<>();
            for (MdxAuthorizationStatement statement : schemaStatements) {
                if (statement instanceof MdxAuthorizationMeasureStatement measureStatement) {

                    // -------------------------------
                    // getters
                    // -------------------------------

                    MdxExpression mdxExpression = measureStatement.getMdxExpression();
                    MdxAuthorizationCurrent current = measureStatement.getCurrent();

                    // -------------------------------
                    // execute mdx
                    // -------------------------------

                    OlapEntity entity = executeMdxExpression(null, current, mdxExpression);

                    // -------------------------------
                    // assert OlapMeasureMember
                    // -------------------------------

                    if (entity instanceof OlapMeasureMember == false) {
                        // A result that is not a measure is reported and skipped.
                        errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID,
                                "+measure expects a measure name (actual:" + entity.getFriendlyTypeName() + ")");
                        continue;
                    }

                    // -------------------------------
                    // measure and its cube
                    // -------------------------------

                    OlapMeasureMember measure = (OlapMeasureMember) entity;
                    // The measure's own cube picks the set to edit; measures of denied cubes find
                    // no set and are ignored.
                    OlapCube cube = measure.getCube();

                    // -------------------------------
                    // first statement for that cube
                    // no previous definition on
                    // + measure-group statement
                    // -------------------------------

                    if (withDefinedMeasureGroups == false) {
                        // Example without measure-group statements: seeded with Amount, Cost and
                        // Qty, a first plus Amount leaves {Amount}. With a plus Orders group
                        // statement seeding {Amount, Qty}, a plus Cost gives {Amount, Qty, Cost}.
                        if (firstStatements.contains(cube) == false) {

                            // -------------------------------
                            // cube not fully allowed anymore
                            // -------------------------------

                            if (measureStatement.isPlus() == true) {
                                Set<OlapMeasureMember> authorizedMeasures = allAuthorizedMeasures.get(cube);
                                if (authorizedMeasures != null) {
                                    authorizedMeasures.clear();
                                }
                            }

                            // Only recorded in the no-measure-group case, because the set is
                            // consulted only there.
                            firstStatements.add(cube);
                        }
                    }

                    // -------------------------------
                    // enable/disable measure for cube measures
                    // -------------------------------

                    if (measureStatement.isPlus() == true) {
                        Set<OlapMeasureMember> authorizedMeasures = allAuthorizedMeasures.get(cube);
                        if (authorizedMeasures != null) {
                            authorizedMeasures.add(measure);
                        }
                    } else {
                        Set<OlapMeasureMember> authorizedMeasures = allAuthorizedMeasures.get(cube);
                        if (authorizedMeasures != null) {
                            // A minus removes the measure even when its measure group was
                            // authorized, so measures can be narrowed inside an allowed group.
                            authorizedMeasures.remove(measure);
                        }
                    }

                }
            }

        }

        // Every authorized cube has an entry, possibly empty.
        return allAuthorizedMeasures;
    }

    /**
     * For each cube in the measures map, adds the cube's measures dimension to the authorized
     * dimensions and registers its measures hierarchy in the member filter with exactly that
     * cube's authorized measures. This runs after setupAuthorizedHierarchies, so measures
     * hierarchies are registered only here and not as regular hierarchies.
     */
    private void setupMeasures(Set<OlapDimension> authorizedDimensions,
                               OlapRoleFlatSchemaMemberFilter memberFilter,
                               Map<OlapCube, Set<OlapMeasureMember>> authorizedMeasuresPerCube) {

        // -------------------------------
        // for each cubes, apply measures
        // -------------------------------

        for (Map.Entry<OlapCube, Set<OlapMeasureMember>> entry : authorizedMeasuresPerCube.entrySet()) {
            OlapCube cube = entry.getKey();
            Set<OlapMeasureMember> measures = entry.getValue();

            OlapMeasuresDimension measuresDimension = cube.getMeasuresDimension();
            // Mutates the set passed in from createPermissions, so the permission object receives
            // the measures dimensions as well; a cube with an empty measure set still has its
            // measures dimension added.
            authorizedDimensions.add(measuresDimension);

            OlapHierarchy measuresHierarchy = measuresDimension.getHierarchy();
            // The measure set may be empty, and the filter then receives an empty set for that
            // hierarchy.
            memberFilter.authorizeMeasuresHierarchy(errorManager, measuresHierarchy, measures);
        }

    }

    /**
     * Evaluates every tuples statement once against the schema's first nullable cube and routes
     * the result to the member filter, the fact filter or both, as the statement's flags choose.
     * Returns null when no statement targets cells.
     */
    private @Nullable OlapRoleFlatSchemaFactFilter setupTuples(OlapRoleSchemasPermissionsTimings timings,
                                                               OlapRoleFlatSchemaMemberFilter memberFilter) throws CdMdxScannerException, MdxParserException {

        // ---------------------------------------------------------------------------------------------------------
        //  plus/minus goes to dimensions or cell filters
        // ---------------------------------------------------------------------------------------------------------

        @Nullable OlapRoleFlatSchemaFactFilter factFilter = null;

        // With no statements there are no tuples and the fact filter stays null.
        if (schemaStatements.isEmpty() == false) {

            // -------------------------------
            // execution context for cache
            // -------------------------------

            OlapMdxStatementWithCubeSelectExecutionContext[] sContextCache = SCHEMA_PERMISSIONS_CACHE_ACTIVATED
                    ? new OlapMdxStatementWithCubeSelectExecutionContext[1]
                    : null;

            // The finally below releases the cached execution context even when an evaluation
            // throws a scanner or parser exception.
            try {

                // -------------------------------
                // measure group qNamesU
                // -------------------------------

                Set<String> qNamesU = schema.getMeasureGroupQNamesU();

                // -------------------------------
                // validate mdx statements
                // -------------------------------

                for (MdxAuthorizationStatement statement : schemaStatements) {
                    // The set of upper-cased cube-qualified measure-group names is read once and
                    // used for every cell statement.
                    if (statement instanceof MdxAuthorizationTuplesStatement tuplesStatement) {

                        // -------------------------------
                        // getters
                        // -------------------------------

                        MdxExpression mdxExpression = tuplesStatement.getMdxExpression();
                        // Unlike the other passes, these evaluations pass the cache array, so when
                        // caching is on, later tuples statements can reuse the execution context
                        // created by an earlier one.
                        MdxAuthorizationCurrent current = tuplesStatement.getCurrent();

                        // -------------------------------
                        // execute mdx
                        // -------------------------------

                        OlapEntity entity = executeMdxExpression(schema.getFirstNullableCube(), current,
                                mdxExpression, sContextCache);

                        // -------------------------------
                        // dimensional tuples filter
                        // -------------------------------

                        if (tuplesStatement.isForDimensions() == true) {
                            // Receives the statement's attribute, plus and no-descendant flags
                            // together with the evaluated entity; a statement can feed both this
                            // filter and the fact filter.
                            memberFilter.authorizeTuples(errorManager,
                                    tuplesStatement.isForAttributes(),
                                    tuplesStatement.isPlus(),
                                    tuplesStatement.isNoDescendant(),
                                    entity);
                        }

                        // -------------------------------
                        // fact tuples filter
                        // -------------------------------

                        if (tuplesStatement.isForCells() == true) {

                            // -------------------------------
                            // create role fact filter if needed
                            // -------------------------------

                            if (factFilter == null) {
                                // Created lazily on the first cell statement, so a statement list
                                // without cell tuples costs nothing and yields null.
                                factFilter = new OlapRoleFlatSchemaFactFilter(roleDefinition.getName(),
                                        schema, schema.getName(), timings);
                            }

                            // -------------------------------
                            // check qualified measure-groups
                            // -------------------------------

                            boolean measureGroupNamesMinus = tuplesStatement.measureGroupNamesMinus();
                            // The minus flag and the qualified names travel together to the fact
                            // filter below.
                            List<OlapRoleFlatQualifiedMeasureGroupName> measureGroupNames = tuplesStatement.measureGroupNames();
                            for (OlapRoleFlatQualifiedMeasureGroupName measureGroupName : measureGroupNames) {
                                // Built as cube name, a dot, and measure-group name, upper-cased
                                // to match the schema set. Example: cube Sales with group Orders
                                // becomes SALES.ORDERS.
                                String qNameU = (measureGroupName.cube + "." + measureGroupName.measureGroup).toUpperCase();
                                if (qNamesU.contains(qNameU) == false) {
                                    // An unknown qualified name is reported but does not skip the
                                    // statement; the fact filter still receives the full name
                                    // list.
                                    errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID,
                                            "+tuples (C) unexpected non existing measure group : " + measureGroupName.cube + "." + measureGroupName.measureGroup);
                                }
                            }

                            // -------------------------------
                            // setup fact tuples
                            // -------------------------------

                            factFilter.authorizeTuples(errorManager, tuplesStatement,
                                    entity, measureGroupNamesMinus, measureGroupNames);

                        }

                    }
                }

            } finally {

                // -------------------------------
                // delete MdxStatement context
                // -------------------------------

                OlapMdxStatementWithCubeSelectExecutionContext cachedContext = sContextCache != null ? sContextCache[0] : null;
                // Slot 0 holds the context the helper cached, if any; when caching is off the
                // array is null and nothing is cleaned.
                if (cachedContext != null) {
                    S_MdxStatementRequestContextRef clusterContextRef = cachedContext.getClusterContextRef();
                    // The statement context is deleted only when its cluster reference reports it
                    // was created.
                    if (clusterContextRef.isCreated() == true) {
                        OlapEngineRequestContext requestContext = cachedContext.getRequestContext();
                        requestContext.deleteMdxStatementContext(clusterContextRef);
                    }
                }

            }

        }

        // Null either when there are no statements or when no tuples statement targeted cells;
        // createPermissions checks for this.
        return factFilter;
    }

    /**
     * Starts from every cube perspective and applies perspective statements like the other passes,
     * then reports each authorized perspective whose regular cube is not among the authorized
     * cubes. The report is only an error entry: the perspective stays in the returned set.
     */
    private Set<OlapPerspectiveCube> setupAuthorizedPerspectives(Set<OlapCube> authorizedCubes) throws CdMdxScannerException, MdxParserException {

        Set<OlapPerspectiveCube> authorizedPerspectives = new HashSet<>();

        // -------------------------------
        // authorized for all perspectives
        // -------------------------------

        OlapPerspectiveManager perspectiveManager = schema.getPerspectiveManager();
        List<OlapPerspectiveCube> cubePerspectives = perspectiveManager.getCubePerspectives();
        for (OlapPerspectiveCube cubePerspective : cubePerspectives) {
            // A fresh set each call, so clearing or removing here never changes the perspective
            // manager's list.
            authorizedPerspectives.add(cubePerspective);
        }

        // With no statements every perspective stays authorized, but the denied-cube check below
        // still runs.
        if (schemaStatements.isEmpty() == false) {

            // -------------------------------
            // validation
            // -------------------------------

            boolean isFirstStatement = true;
            for (MdxAuthorizationStatement statement : schemaStatements) {

                // Clears at its position without changing isFirstStatement, so later plus
                // statements rebuild from empty, as in the reporting-datasource pass.
                if (statement instanceof MdxAuthorizationDenyPerspectivesStatement) {
                    authorizedPerspectives.clear();
                    continue;
                }

                if (statement instanceof MdxAuthorizationPerspectiveStatement perspectiveStatement) {

                    // -------------------------------
                    // lookup perspective
                    // -------------------------------

                    String perspectiveName = perspectiveStatement.getName();
                    OlapPerspectiveCube perspectiveCube = schema.lookupCubePerspectiveByName(context.getNameContext(), perspectiveName);

                    // An unknown perspective name is reported and skipped, without consuming the
                    // first-statement slot.
                    if (perspectiveCube == null) {
                        errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID,
                                "+perspective reference an unknown perspective'" + perspectiveName + "'");
                        continue;
                    }

                    // -------------------------------
                    // a leading plus restricts to the listed ones
                    // -------------------------------

                    if ((isFirstStatement == true) && (statement.isPlus() == true)) {
                        // Only a plus as the first valid perspective statement clears the
                        // defaults.
                        authorizedPerspectives.clear();
                    }
                    // Set for plus and minus alike, so a leading minus keeps all other
                    // perspectives.
                    isFirstStatement = false;

                    // -------------------------------
                    // setup perspectives
                    // -------------------------------

                    if (perspectiveStatement.isPlus() == true) {
                        authorizedPerspectives.add(perspectiveCube);
                    } else {
                        authorizedPerspectives.remove(perspectiveCube);
                    }

                }

            }

        }

        // ------------------------------------------------------------
        //  verify that there are no perspectives for denied cubes
        // ------------------------------------------------------------

        for (OlapPerspectiveCube authorizedPerspective : authorizedPerspectives) {
            // Each remaining perspective is checked against the authorized cube keys through its
            // regular cube. Example: if cube Stock was removed by a minus cube statement, a
            // perspective built on Stock produces one error naming the schema, the perspective and
            // Stock.
            OlapCube actualCube = authorizedPerspective.getRegularCube();
            if (!authorizedCubes.contains(actualCube)) {
                // Names are taken with the default name context, not the role's name context used
                // for lookups.
                errorManager.addError(OlapRoleDefinitionErrorCode.PERSPECTIVE_WITH_DENIED_CUBE,
                        schema.getName(),
                        authorizedPerspective.getName(OlapNameContext.DEFAULT_VALUES),
                        actualCube.getName(OlapNameContext.DEFAULT_VALUES));
            }
        }

        // Returned as is, including perspectives reported above for denied cubes.
        return authorizedPerspectives;
    }

}

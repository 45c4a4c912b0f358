/*
 * Evaluation context for perspective expressions that resolves MDX identifiers to measures,
 * calculated members and cube entities across the schema's cubes. Each lookup first checks whether
 * the identifier's first part names a cube. A non-default perspective may only name its own cube;
 * otherwise an OlapBuilderErrorException is thrown. Unqualified names are searched in the context
 * cube and, for the default perspective, then in every other schema cube, returning the first hit
 * or OlapNullEntity. Entity lookups reuse the inherited lookup by temporarily swapping the cube
 * field and restoring it in finally blocks. Permissions and the member filter ignore the
 * perspective.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderPerspectiveDef;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.OlapCubeEntity;
import rallemex.iccube.olap.entity.OlapMeasureGroup;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.cmember.IOlapCalculatedMembers;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFPerspectiveExprEvalContext;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport(value = CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapPerspectiveExpressionEvaluationContext extends OlapExpressionEvaluationContext {
    private final IOlapBuilderPerspectiveDef perspective;
    private final OlapSchema                 schema;
    private final OlapMemberFilter           memberFilter;

    /**
     * Mutable only so that lookups can point the inherited lookup at another cube while it runs;
     * outside a lookup it holds the statement cube's underlying cube.
     */
    private OlapCube cube;

    public OlapPerspectiveExpressionEvaluationContext(OlapMdxStatementWithCubeSelectExecutionContext scontext,
                                                      IOlapBuilderPerspectiveDef perspective) {
        super(scontext);
        this.perspective = perspective;
        this.schema = scontext.getSchema();
        this.cube = scontext.getCube().getUnderlying();
        // Filter taken from the permissions without perspective for this cube and fixed at
        // construction; it is not recomputed when lookups swap the cube.
        this.memberFilter = scontext.getSchemaPermissionsWithoutPerspective().getDimensionsPermissions(cube).getMemberFilter();
    }

    @Override
    public String getUsage() {
        return "perspective-expression";
    }

    @Override
    public OlapCube getCube() {
        return cube;
    }

    @Override
    public IOlapSchemaPermission getSchemaPermissions() {
        // Perspective restrictions are skipped here, so lookupSpecifiedCube can still resolve cube
        // names outside the perspective.
        return getSchemaPermissionsWithoutPerspective();
    }

    @Override
    @Nullable
    public OlapMemberFilter getMemberFilter() {
        return memberFilter;
    }

    /**
     * Example: for [Sales].[Margin] with a cube named Sales, the method resolves Sales, checks the
     * perspective, then looks up [Margin] in the Sales manager and yields OlapNullEntity if it is
     * absent. [Margin] alone, or a first part that names no cube, is searched in the context cube
     * first, then in the other cubes for the default perspective.
     */
    @Override
    public OlapNonScalarEntity lookupUserDefinedMeasureByMdxIdentifier(OlapNameContext nameContext, OlapEntityIdentifier identifier) {
        // Only identifiers with two or more parts are tried as cube-qualified; a single part goes
        // straight to the unqualified search.
        if (identifier.getPartCount() > 1) {
            OlapCube specifiedCube = lookupSpecifiedCube(nameContext, identifier);
            if (specifiedCube != null) {
                if (!perspective.isDefault() && !specifiedCube.equals(cube)) {
                    throw new OlapBuilderErrorException(OlapBuilderErrorCode.PERSPECTIVE_NON_DEFAULT_CUBE_MISMATCH,
                            perspective.getName(), cube.getName(nameContext), specifiedCube.getName(nameContext));
                }
                OlapNonScalarEntity entity = lookupUserDefinedMeasure(nameContext, specifiedCube, identifier.subIdentifier(1));
                if (entity != null) {
                    return entity;
                }
                // A qualified name whose cube exists but lacks the measure yields OlapNullEntity
                // without falling back to other cubes.
                return OlapNullEntity.INSTANCE;
            }
        }
        OlapNonScalarEntity entity = lookupUserDefinedMeasure(nameContext, cube, identifier);
        // A non-default perspective never searches other cubes; a null result is turned into
        // OlapNullEntity below.
        if (perspective.isDefault() && entity == null) {
            for (OlapRegularCube schemaCube : schema.getCubes()) {
                if (!schemaCube.equals(cube)) {
                    entity = lookupUserDefinedMeasure(nameContext, schemaCube, identifier);
                    if (entity != null) {
                        return entity;
                    }
                }
            }
            return OlapNullEntity.INSTANCE;
        }
        return entity == null ? OlapNullEntity.INSTANCE : entity;
    }

    @Nullable
    private OlapNonScalarEntity lookupUserDefinedMeasure(OlapNameContext nameContext,
                                                         OlapCube specifiedCube,
                                                         OlapEntityIdentifier identifier) {
        OlapCalculatedMemberManager manager = specifiedCube.getCalcMemberManager();
        // Resolved with this context's own name context; the nameContext parameter is not passed
        // on.
        OlapMember cmember = manager.lookupUserMeasure(getNameContext(), identifier);
        return cmember;
    }

    @Override
    public OlapNonScalarEntity lookupCalculatedMemberByMdxIdentifier(OlapNameContext nameContext, OlapEntityIdentifier identifier) {
        if (identifier.getPartCount() > 1) {
            OlapCube specifiedCube = lookupSpecifiedCube(nameContext, identifier);
            if (specifiedCube != null) {
                if (!perspective.isDefault() && !specifiedCube.equals(cube)) {
                    throw new OlapBuilderErrorException(OlapBuilderErrorCode.PERSPECTIVE_NON_DEFAULT_CUBE_MISMATCH,
                            perspective.getName(), cube.getName(nameContext), specifiedCube.getName(nameContext));
                }
                OlapNonScalarEntity entity = lookupCalculatedMember(nameContext, specifiedCube, identifier.subIdentifier(1));
                if (entity != null) {
                    return entity;
                }
                return OlapNullEntity.INSTANCE;
            }
        }
        OlapNonScalarEntity entity = lookupCalculatedMember(nameContext, cube, identifier);
        if (perspective.isDefault() && entity == null) {
            for (OlapRegularCube schemaCube : schema.getCubes()) {
                if (!schemaCube.equals(cube)) {
                    entity = lookupCalculatedMember(nameContext, schemaCube, identifier);
                    if (entity != null) {
                        return entity;
                    }
                }
            }
            return OlapNullEntity.INSTANCE;
        }
        return entity == null ? OlapNullEntity.INSTANCE : entity;
    }

    @Nullable
    private OlapNonScalarEntity lookupCalculatedMember(OlapNameContext nameContext,
                                                       OlapCube specifiedCube,
                                                       OlapEntityIdentifier identifier) {
        OlapEngineSessionContext sessionContext = getSessionContext();
        OlapCalculatedMemberManager calcMemberManager = specifiedCube.getCalcMemberManager();
        // Goes through the session's lookup view of the cube's manager, as the statement context
        // does, instead of using the manager directly as lookupUserDefinedMeasure does.
        IOlapCalculatedMembers calcMembers = sessionContext.getCalcMemberManagerForLookup(getSchema(), calcMemberManager);
        OlapMember cmember = calcMembers.lookupCalculatedMember(getNameContext(), identifier);
        return cmember;
    }

    @Override
    protected OlapNonScalarEntity lookupCubeEntityByMdxIdentifier(OlapNameContext nameContext, OlapEntityIdentifier identifier) {
        // Unlike the measure lookups, a single part may name a cube here, and
        // lookupWithSpecifiedCube then returns it as an OlapCubeEntity.
        if (identifier.getPartCount() > 0) {
            OlapCube specifiedCube = lookupSpecifiedCube(nameContext, identifier);
            if (specifiedCube != null) {
                if (!perspective.isDefault() && !specifiedCube.equals(cube)) {
                    throw new OlapBuilderErrorException(OlapBuilderErrorCode.PERSPECTIVE_NON_DEFAULT_CUBE_MISMATCH,
                            perspective.getName(), cube.getName(nameContext), specifiedCube.getName(nameContext));
                }
                OlapNonScalarEntity entity = lookupWithSpecifiedCube(nameContext, specifiedCube, identifier);
                if (entity != null) {
                    return entity;
                }
                // When the named cube yields nothing, the full identifier, cube part included, is
                // retried through the inherited lookup against the context cube; no other cubes
                // are scanned.
                return super.lookupCubeEntityByMdxIdentifier(nameContext, identifier);
            }
        }
        OlapNonScalarEntity entity = super.lookupCubeEntityByMdxIdentifier(nameContext, identifier);
        // The inherited lookup signals absence with an MDX-null entity rather than a Java null,
        // which is why isMdxNull is tested here.
        if (perspective.isDefault() && entity.isMdxNull()) {
            for (OlapRegularCube schemaCube : schema.getCubes()) {
                if (!schemaCube.equals(cube)) {
                    // Swapping the cube makes getCube() return schemaCube during the inherited
                    // lookup; the finally block restores it even when the lookup throws or returns
                    // early.
                    OlapCube contextCube = cube;
                    try {
                        this.cube = schemaCube;
                        entity = super.lookupCubeEntityByMdxIdentifier(nameContext, identifier);
                        if (!entity.isMdxNull()) {
                            return entity;
                        }
                    }
                    finally {
                        cube = contextCube;
                    }
                }
            }
            return OlapNullEntity.INSTANCE;
        }
        return entity;
    }

    @Nullable
    private OlapCube lookupSpecifiedCube(OlapNameContext nameContext, OlapEntityIdentifier identifier) {
        // Part 0 is the candidate cube name. Resolution uses the permissions without perspective,
        // and a null result means it names no cube this lookup accepts.
        String specifiedCubeName = identifier.getPartAsName(0);
        return schema.lookupCubeByName(getSchemaPermissions(), nameContext, specifiedCubeName);
    }

    @Nullable
    private OlapNonScalarEntity lookupWithSpecifiedCube(OlapNameContext nameContext,
                                                        OlapCube specifiedCube,
                                                        OlapEntityIdentifier identifier) {
        // Example: [Sales] gives the cube entity. [Sales].[Orders] gives a measure group when
        // Orders matches a group name, ignoring case. Otherwise the part after the cube name is
        // looked up inside Sales.
        if (identifier.getPartCount() == 1) {
            return new OlapCubeEntity(specifiedCube);
        }
        if (identifier.getPartCount() == 2) {
            Set<String> groupNames = specifiedCube.getMeasureGroupNames(null);
            String asName = identifier.getPartAsName(1);
            for (String measureGroup : groupNames) {
                if (measureGroup.equalsIgnoreCase(asName)) {
                    return new OlapMeasureGroup(specifiedCube, measureGroup);
                }
            }
        }
        {
            OlapCube contextCube = cube;
            try {
                this.cube = specifiedCube;
                // The inherited lookup runs with getCube() returning specifiedCube, so the
                // remainder resolves in that cube.
                OlapNonScalarEntity measure = super.lookupCubeEntityByMdxIdentifier(nameContext, identifier.subIdentifier(1));
                // Any other entity kind is discarded and the method falls through to return null.
                if (measure instanceof OlapMeasureMember
                        || measure instanceof OlapCalculatedMember) {
                    return measure;
                }
            }
            finally {
                cube = contextCube;
            }
        }
        return null;
    }

    @Override
    public GFContext createGFContext() {
        return new GFPerspectiveExprEvalContext(this);
    }

    @Override
    protected OlapEvaluationContext doForkForParallelLambdaProcessing() {
        // A fork re-reads the statement cube's underlying cube and keeps the same perspective; the
        // cast relies on the constructor having received this subclass.
        return new OlapPerspectiveExpressionEvaluationContext(
                (OlapMdxStatementWithCubeSelectExecutionContext) statementExecutionContext,
                perspective
        );
    }
}

/*
 * Runs DROP CATEGORY MEMBER for a list of identifiers, in schema or session scope. Both scopes
 * pass each identifier to dropCategoryMember, which resolves it through a factless cube lookup. A
 * single category member is deleted from its hierarchy, and a hierarchy that accepts category
 * members loses all of them. Any other visible entity raises CAT_MEMBER_DROP_INVALID_TYPE, while
 * MDX-null or filtered-out results are skipped. onScriptStatementApplied runs only if some
 * identifier deleted something, and the result names every requested identifier.
 */
package rallemex.iccube.olap.eval.catmember;

import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapFactlessCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapAbstractCategoryMember;
import rallemex.iccube.olap.entity.result.OlapResDropCategoryMemberBlankStatementDataSet;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.OlapScriptCommandStatementInstr;
import rallemex.iccube.olap.eval.select.context.OlapDropCategoryMemberStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapLookupCategoryMemberAnchorEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxEntityLookupKinds;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementWithCubeSelectExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDropCategoryMemberStatementInstr extends OlapScriptCommandStatementInstr<OlapDropCategoryMemberStatementExecutionContext> {
    /**
     * Selects the path in doExecute and, in assertScope, turns on the session-scope check.
     */
    private final boolean sessionScoped;
    /**
     * Identifiers processed in order; each one may name a member or a whole category hierarchy.
     */
    private final List<OlapEntityIdentifier> ids;

    public OlapDropCategoryMemberStatementInstr(
            OlapInstrLocationRange range,
            boolean sessionScoped,
            List<OlapEntityIdentifier> ids) {
        super(range);
        this.sessionScoped = sessionScoped;
        this.ids = ids;
    }

    @Override
    public IcCubeSchemaAccessLockMode getSchemaAccessLockMode() {
        // Deletion changes hierarchies, so the statement asks for write access to the schema.
        return IcCubeSchemaAccessLockMode.WRITE;
    }

    @Override
    public String typeForError() {
        return "DROP CATEGORY MEMBER";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // There are no child instructions, so the visitor sees only this node.
        v.visit(this);
    }

    @Override
    protected OlapDropCategoryMemberStatementExecutionContext doSetupExecutionContext(
            OlapEngineRequestContext requestContext,
            @Nullable List<OlapProperty> properties,
            @Nullable OlapInstrExecListener instrExecutionListener,
            OlapSchema schema) {
        OlapProperties props = requestContext.getOlapEngineProperties().override(properties);
        return new OlapDropCategoryMemberStatementExecutionContext(requestContext, props, instrExecutionListener, schema);
    }

    @Override
    protected OlapEntity doExecute(OlapDropCategoryMemberStatementExecutionContext context) {
        if (!sessionScoped) {
            return executeForGlobalScope(context);
        } else {
            return executeForSessionScope(context);
        }
    }

    private OlapEntity executeForGlobalScope(OlapDropCategoryMemberStatementExecutionContext context) {
        // Authorization comes before the prepare-mode check, so an unauthorized prepare run fails
        // too.
        assertAuthorizationForDropStatement(context);
        OlapSchema schema = context.getSchema();

        if (context.isPrepareExecutionMode()) {
            return new OlapResDropCategoryMemberBlankStatementDataSet(schema.getName(), "?", "preparing");
        }

        boolean hasDeletedSomething  = false;
        for (OlapEntityIdentifier id : ids) {
            // An exception from one identifier stops the loop; deletions done for earlier
            // identifiers are not undone here.
            if (dropCategoryMember(context, schema, id)) {
                hasDeletedSomething = true;
            }
        }

        if (hasDeletedSomething) {
            // true marks a schema-level change, and it is sent only when at least one identifier
            // deleted something.
            onScriptStatementApplied(context, schema, true);
        }

        return new OlapResDropCategoryMemberBlankStatementDataSet(
                schema.getName(),
                "?",
                getNames());
    }

    private OlapEntity executeForSessionScope(OlapDropCategoryMemberStatementExecutionContext context) {
        OlapSchema schema = context.getSchema();

        boolean hasDeletedSomething  = false;
        for (OlapEntityIdentifier id : ids) {
            // Uses the same per-identifier routine as the global path; here assertScope rejects
            // hierarchies that are not session-based.
            if (dropCategoryMember(context, schema, id)) {
                hasDeletedSomething = true;
            }
        }

        if (hasDeletedSomething) {
            // false marks a session-level change.
            onScriptStatementApplied(context, schema, false);
        }

        return new OlapResDropCategoryMemberBlankStatementDataSet(
                schema.getName(),
                "?",
                getNames());
    }

    /**
     * Returns true when the identifier led to a deletion and false when it resolved to MDX null or
     * a filtered-out entity. The lookup builds a throwaway factless cube and wraps it first in a
     * select context and then in a category-member-anchor context. It resolves the identifier with
     * the ALL_BUT_SET lookup kinds.
     */
    private boolean dropCategoryMember(OlapDropCategoryMemberStatementExecutionContext context,
                                    OlapSchema schema,
                                    OlapEntityIdentifier id) {
        OlapCube cube = new OlapFactlessCube(getLocationRange(), "drop-category-member-", context.getSchema());
        OlapLookupCategoryMemberAnchorEvaluationContext evalContext = new OlapLookupCategoryMemberAnchorEvaluationContext(
                new OlapMdxStatementWithCubeSelectExecutionContext(
                        context.getRequestContext(),
                        context.getRequestProperties(),
                        context.getAnnotations(),
                        context.getInstrExecListener(),
                        context.getSchema(),
                        cube,
                        true));
        OlapNonScalarEntity entity = evalContext.lookupEntityByMdxIdentifier(
                evalContext.getNameContext(),
                OlapMdxEntityLookupKinds.ALL_BUT_SET,
                id
        );

        // An MDX-null or filtered-out result counts as nothing to drop, so it returns false and
        // never reaches the type check.
        if (!entity.isMdxNull() && !entity.isFilteredOut()) {
            if (entity instanceof OlapAbstractCategoryMember member) {
                OlapHierarchy hierarchy = member.getHierarchy();
                // The scope check runs before the delete, so a mismatch leaves the member in
                // place.
                assertScope(context, id, hierarchy);
                hierarchy.deleteCategoryMember(member);
                // Returns true whatever deleteCategoryMember does, so the caller always sends the
                // applied notification.
                return true;
            } else if (entity instanceof OlapHierarchy hierarchy) {
                if (hierarchy.acceptCategoryMembers()) {
                    assertScope(context, id, hierarchy);
                    // The result of deleteAllCategoryMembers is ignored, so a hierarchy with no
                    // category members still returns true.
                    hierarchy.deleteAllCategoryMembers();
                    return true;
                }
            }

            // Reached for any other entity type and for a hierarchy that does not accept category
            // members.
            throw new OlapEvaluationException(context,
                    OlapErrorCode.CAT_MEMBER_DROP_INVALID_TYPE,
                    id.asString(),
                    entity.getFriendlyTypeName());
        }
        return false;
    }

    private void assertScope(OlapDropCategoryMemberStatementExecutionContext context,
                             OlapEntityIdentifier id,
                             OlapHierarchy hierarchy) {
        // Only session-scoped statements are checked, so a global drop goes ahead whatever the
        // hierarchy's scope.
        if (sessionScoped && !hierarchy.isSessionBased()) {
            throw new OlapEvaluationException(context,
                    OlapErrorCode.CAT_HIERARCHY_DELETE_SCOPE_MISMATCH,
                    id.asString(),
                    OlapHierarchyScope.SESSION,
                    hierarchy.getScope()
            );
        }
    }

    /**
     * Joins the identifiers' string forms with commas and no spaces; X and Y give "X,Y", and an
     * empty list gives "".
     */
    private String getNames() {
        StringBuilder sb = new StringBuilder();
        for (OlapEntityIdentifier id : ids) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(id.asString());
        }
        return sb.toString();
    }

    @Override
    public String toStringForDebugger() {
        // Uses List.toString, so the debugger text is bracketed, unlike getNames.
        return "DROP CATEGORY MEMBER : " + ids.toString();
    }
}

/*
 * Runs DROP CATEGORY HIERARCHY for a list of identifiers, removing category content from each
 * matching hierarchy in schema or session scope. Each identifier is resolved by
 * lookupCategoryHierarchy through a throwaway factless cube. Identifiers that resolve to nothing
 * usable are skipped silently. A hierarchy whose scope differs from the statement's aborts with
 * CAT_HIERARCHY_DELETE_SCOPE_MISMATCH; hierarchies handled earlier in the loop are not restored by
 * this code. onScriptStatementApplied runs only when something was removed, and the result names
 * every requested identifier, dropped or not.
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
import rallemex.iccube.olap.entity.result.OlapResDropCategoryHierarchyBlankStatementDataSet;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.OlapScriptCommandStatementInstr;
import rallemex.iccube.olap.eval.select.context.OlapDropCategoryHierarchyStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapLookupCategoryMemberAnchorEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxEntityLookupKinds;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementWithCubeSelectExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDropCategoryHierarchyStatementInstr extends OlapScriptCommandStatementInstr<OlapDropCategoryHierarchyStatementExecutionContext> {
    /**
     * false drops schema-based hierarchies, true drops session-based ones; a hierarchy in the
     * other scope raises an error.
     */
    private final boolean sessionScoped;
    /**
     * Identifiers processed in list order; an empty list changes nothing and returns an empty name
     * string.
     */
    private final List<OlapEntityIdentifier> ids;

    public OlapDropCategoryHierarchyStatementInstr(
            OlapInstrLocationRange range,
            boolean sessionScoped,
            List<OlapEntityIdentifier> ids) {
        super(range);
        this.sessionScoped = sessionScoped;
        this.ids = ids;
    }

    @Override
    public IcCubeSchemaAccessLockMode getSchemaAccessLockMode() {
        // Dropping changes hierarchies, so the statement asks for write access to the schema.
        return IcCubeSchemaAccessLockMode.WRITE;
    }

    @Override
    public String typeForError() {
        return "DROP CATEGORY HIERARCHY";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // There are no child instructions, so the visitor sees only this node.
        v.visit(this);
    }

    @Override
    protected OlapDropCategoryHierarchyStatementExecutionContext doSetupExecutionContext(
            OlapEngineRequestContext requestContext,
            @Nullable List<OlapProperty> properties,
            @Nullable OlapInstrExecListener instrExecutionListener,
            OlapSchema schema) {
        OlapProperties props = requestContext.getOlapEngineProperties().override(properties);
        return new OlapDropCategoryHierarchyStatementExecutionContext(requestContext, props, instrExecutionListener, schema);
    }

    @Override
    protected OlapEntity doExecute(OlapDropCategoryHierarchyStatementExecutionContext context) {
        if (!sessionScoped) {
            return executeForGlobalScope(context);
        } else {
            return executeForSessionScope(context);
        }
    }

    private OlapEntity executeForGlobalScope(OlapDropCategoryHierarchyStatementExecutionContext context) {
        // Authorization is checked before prepare mode, so an unauthorized prepare run fails too.
        assertAuthorizationForDropStatement(context);
        OlapSchema schema = context.getSchema();

        if (context.isPrepareExecutionMode()) {
            return new OlapResDropCategoryHierarchyBlankStatementDataSet(schema.getName(), "?", "preparing");
        }

        boolean hasDeletedSomething = false;
        for (OlapEntityIdentifier id : ids) {
            OlapHierarchy hierarchy = lookupCategoryHierarchy(context, schema, id);
            // Missing identifiers, or identifiers that are not category hierarchies, are skipped
            // rather than reported.
            if (hierarchy == null) {
                continue;
            }

            if (!hierarchy.isSchemaBased()) {
                throw new OlapEvaluationException(context,
                        OlapErrorCode.CAT_HIERARCHY_DELETE_SCOPE_MISMATCH,
                        id.asString(),
                        OlapHierarchyScope.SCHEMA,
                        hierarchy.getScope()
                );
            } else {
                // The three removals are separate ifs, so all three run for each hierarchy. For
                // example, if only removeCategory reports a change, the flag is still set.
                if (hierarchy.deleteAllCategoryMembers()) {
                    hasDeletedSomething = true;
                }
                if (schema.deleteAllCategoryCalculatedMembers(hierarchy)) {
                    hasDeletedSomething = true;
                }
                if (hierarchy.removeCategory()) {
                    hasDeletedSomething = true;
                }
            }
        }

        // When nothing changed, no script-applied notification is sent.
        if (hasDeletedSomething) {
            onScriptStatementApplied(context, schema, true);
        }

        return new OlapResDropCategoryHierarchyBlankStatementDataSet(
                schema.getName(),
                "?",
                getNames());
    }

    private OlapEntity executeForSessionScope(OlapDropCategoryHierarchyStatementExecutionContext context) {
        OlapSchema schema = context.getSchema();

        boolean hasDeletedSomething = false;
        for (OlapEntityIdentifier id : ids) {
            OlapHierarchy hierarchy = lookupCategoryHierarchy(context, schema, id);
            if (hierarchy == null) {
                continue;
            }

            if (!hierarchy.isSessionBased()) {
                throw new OlapEvaluationException(context,
                        OlapErrorCode.CAT_HIERARCHY_DELETE_SCOPE_MISMATCH,
                        id.asString(),
                        OlapHierarchyScope.SESSION,
                        hierarchy.getScope()
                );
            } else {
                // Session deletion is delegated to the session's category member manager, which
                // reports whether it removed anything.
                OlapSessionCategoryMemberManager manager = context.getSessionCategoryMemberManager();
                if (manager.dropCategoryMemberHierarchy(context.getNameContext(), hierarchy)) {
                    hasDeletedSomething = true;
                }
            }
        }

        if (hasDeletedSomething) {
            // false marks a session-level change.
            onScriptStatementApplied(context, schema, false);
        }

        return new OlapResDropCategoryHierarchyBlankStatementDataSet(
                schema.getName(),
                "?",
                getNames());
    }

    /**
     * Resolves an identifier to a hierarchy that accepts category members. A factless cube on the
     * current schema is wrapped in a select context and then in a category-member-anchor lookup
     * context. That context resolves the identifier with the ALL_BUT_SET lookup kinds. Any other
     * result gives null, including a member, a level or a hierarchy without category support.
     */
    @Nullable
    private OlapHierarchy lookupCategoryHierarchy(
            OlapDropCategoryHierarchyStatementExecutionContext context,
                                                  OlapSchema schema,
                                                  OlapEntityIdentifier id) {
        OlapCube cube = new OlapFactlessCube(getLocationRange(), "drop-category-hierarchy-", context.getSchema());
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

        // The pattern match also rules out a null entity.
        if (entity instanceof OlapHierarchy hierarchy) {
            if (hierarchy.acceptCategoryMembers()) {
                return hierarchy;
            }
        }
        return null;
    }

    /**
     * Joins the identifiers' string forms with commas and no spaces; identifiers X and Y give
     * "X,Y", and an empty list gives "".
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
        // Uses List.toString, so the debugger text is wrapped in brackets, unlike getNames.
        return "DROP CATEGORY HIERARCHY : " + ids.toString();
    }
}

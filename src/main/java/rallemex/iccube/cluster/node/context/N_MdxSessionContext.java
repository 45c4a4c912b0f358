/*
 * Keeps one session's MDX statement request contexts, keyed by ref, together with a session-scoped
 * category manager. Calls that create or look up MDX request, fast-crossjoin and set-evaluator
 * contexts carry the refs of their enclosing contexts. The session first resolves the statement
 * context by ref and then forwards the call, so a statement context must exist before anything
 * nested in it can be created. The statement map is a plain HashMap, locked on itself in every
 * accessor, and a missing ref makes any lookup throw rather than return null.
 */
package rallemex.iccube.cluster.node.context;

import rallemex.iccube.cluster.node.schema.N_Category;
import rallemex.iccube.cluster.node.schema.N_Schema;
import rallemex.iccube.cluster.node.schema.N_SessionCategoryManager;
import rallemex.iccube.cluster.shared.context.S_FastCrossjoinContextInitData;
import rallemex.iccube.cluster.shared.context.S_FastCrossjoinContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxRequestContextInitData;
import rallemex.iccube.cluster.shared.context.S_MdxRequestContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxSessionContextInitData;
import rallemex.iccube.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextInitData;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.cluster.shared.context.S_SetEvaluatorContextInitData;
import rallemex.iccube.cluster.shared.context.S_SetEvaluatorContextRef;
import rallemex.iccube.cluster.shared.schema.S_CategoryDef;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class N_MdxSessionContext
{
    /**
     * Handed to each statement context, which takes its security manager from it.
     */
    private final N_ApplicationContext                  appContext;
    private final S_MdxSessionContextRef                ref;
    /**
     * Not thread-safe by itself; create, delete and get all lock on this map.
     */
    private final Map<S_MdxStatementRequestContextRef, N_MdxStatementRequestContext> mdxStatementRequests = new HashMap<>();

    /**
     * Serves SESSION-scope category lookups coming from N_MdxRequestContext.getCategory.
     */
    private final N_SessionCategoryManager categoryManager;

    public N_MdxSessionContext(      N_ApplicationContext           appContext,
                               final S_MdxSessionContextInitData    data )
    {
        this.appContext = appContext;

        this.ref = data.getRef();
        // Registers this instance on its shared ref.
        this.ref.setReferenced(this);

        this.categoryManager = new N_SessionCategoryManager();
    }

    public N_ApplicationContext getAppContext()
    {
        return this.appContext;
    }


    public S_MdxSessionContextRef getRef()
    {
        return this.ref;
    }


    public void createMdxStatementRequestContext(final N_Schema                                 schema,
                                                 final S_MdxStatementRequestContextInitData  data)
    {
        // The context is built outside the lock, including its permission lookup, before the
        // duplicate check runs.
        final N_MdxStatementRequestContext context = new N_MdxStatementRequestContext(this, schema,data);

        final S_MdxStatementRequestContextRef ref = context.getRef();
        // Check and put happen under the same lock, so two concurrent creations with the same ref
        // cannot both succeed.
        synchronized(this.mdxStatementRequests)
        {
            if (this.mdxStatementRequests.get(ref) != null)
            {
                throw new RuntimeException("internal error: existing MDX statement context ["+ref+"]");
            }
            this.mdxStatementRequests.put(ref, context);
        }
    }

    /**
     * An unknown ref is ignored; request and crossjoin contexts live in the statement context's
     * own maps, so after removal they are no longer reachable through this session.
     */
    public void deleteMdxStatementRequestContext(final S_MdxStatementRequestContextRef contextRef)
    {
        synchronized(this.mdxStatementRequests)
        {
            this.mdxStatementRequests.remove(contextRef);
        }
    }

    /**
     * Throws on an unknown ref; the lock is released before the context is used.
     */
    public N_MdxStatementRequestContext getMdxStatementRequestContext(final S_MdxStatementRequestContextRef ref)
    {
        final N_MdxStatementRequestContext request;
        synchronized(this.mdxStatementRequests)
        {
            request = this.mdxStatementRequests.get(ref);
            if (request == null)
            {
                throw new RuntimeException("internal error: missing MDX statement context ["+ref+"]");
            }
        }

        return request;
    }

    /**
     * The statement context is named by the init data; if it is not registered the lookup throws
     * before anything is created.
     */
    public void createMdxRequestContext(final S_MdxRequestContextInitData data)
    {
        final S_MdxStatementRequestContextRef statementContextRef = data.getMdxStatementContextRef();
        final N_MdxStatementRequestContext    statementContext    = getMdxStatementRequestContext(statementContextRef);

        statementContext.createMdxRequestContext(data);
    }

    /**
     * Two-level lookup, statement first and then request; either missing ref throws.
     */
    public N_MdxRequestContext getMdxRequestContext(final S_MdxStatementRequestContextRef statementContextRef,
                                                    final S_MdxRequestContextRef ref)
    {
        final N_MdxStatementRequestContext    statementContext    = getMdxStatementRequestContext(statementContextRef);
        final N_MdxRequestContext             request             = statementContext.getMdxRequestContext(ref);
        return request;
    }

    public void createFastCrossjoinContext(final S_FastCrossjoinContextInitData data)
    {
        final S_MdxStatementRequestContextRef statementContextRef = data.getMdxStatementContextRef();
        final N_MdxStatementRequestContext    statementContext    = getMdxStatementRequestContext(statementContextRef);

        statementContext.createFastCrossjoinContext(data);
    }

    public N_FastCrossjoinContext getFastCrossjoinContext(final S_MdxStatementRequestContextRef statementContextRef,
                                                          final S_FastCrossjoinContextRef ref)
    {
        final N_MdxStatementRequestContext    statementContext    = getMdxStatementRequestContext(statementContextRef);
        final N_FastCrossjoinContext             request             = statementContext.getFastCrossjoinContext(ref);
        return request;
    }

    /**
     * Both enclosing refs come from the init data; the resolved request context is both the target
     * and the context argument.
     */
    public void createSetEvaluatorContext(final S_SetEvaluatorContextInitData data)
    {
        final S_MdxStatementRequestContextRef statementContextRef = data.getMdxStatementContextRef();
        final S_MdxRequestContextRef          mdxRequestContextRef = data.getMdxRequestContextRef();

        final N_MdxRequestContext mdxRequestContext = getMdxRequestContext(statementContextRef, mdxRequestContextRef);
        mdxRequestContext.createSetEvaluatorContext(mdxRequestContext, data);
    }

    /**
     * A missing statement or request context throws, while an unknown evaluator ref is silently
     * ignored.
     */
    public void deleteSetEvaluatorContext(final S_MdxStatementRequestContextRef mdxStatementContextRef,
                                          final S_MdxRequestContextRef mdxRequestContextRef,
                                          final S_SetEvaluatorContextRef contextRef)
    {
        final N_MdxRequestContext mdxRequestContext = getMdxRequestContext(mdxStatementContextRef, mdxRequestContextRef);
        mdxRequestContext.deleteSetEvaluatorContext(contextRef);
    }


    /**
     * Categories added here are shared by every statement of this session that looks up with
     * SESSION scope.
     */
    public void createCategory(final N_Schema           schema,
                               final S_CategoryDef      category,
                               final List<S_CategoryDef> children)
    {
        this.categoryManager.addCategory(schema, category, children);
    }

    @Override
    public String toString()
    {
        return this.ref.toString();
    }

    /**
     * May return null; the request context turns a null into an internal-error exception.
     */
    @Nullable
    public N_Category lookupCategory(final N_Schema schema,
                                     final int hierarchyIndex,
                                     final int memberIndex,
                                     final long cacheId)
    {
        final N_Category category = this.categoryManager.getCategory(schema, hierarchyIndex, memberIndex, cacheId);
        return category;
    }
}

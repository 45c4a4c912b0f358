/*
 * Holds the state of one MDX request that runs inside a statement request context: the resolved
 * cube, an optional slicer and sub-select, the set-evaluator contexts created for it, and one
 * bitmap cache per fact bitmap container. Session, schema, cancellation, drillthrough,
 * permissions, defaults and sub-cube queries are forwarded to the owning
 * N_MdxStatementRequestContext. Category lookups pick the schema, the session or the statement
 * context according to the hierarchy scope. Category bitmaps are then built by the category found,
 * with this context passed in. Both maps are concurrent, so set-evaluator and bitmap-cache calls
 * may arrive from several threads.
 */
package rallemex.iccube.cluster.node.context;

import rallemex.iccube.cluster.node.facts.N_FactBitmapContainer;
import rallemex.iccube.cluster.node.facts.N_MdxRequestBitmapCache;
import rallemex.iccube.cluster.node.schema.N_Category;
import rallemex.iccube.cluster.node.schema.N_Schema;
import rallemex.iccube.cluster.shared.context.S_MdxRequestContextInitData;
import rallemex.iccube.cluster.shared.context.S_MdxRequestContextRef;
import rallemex.iccube.cluster.shared.context.S_SetEvaluatorContextInitData;
import rallemex.iccube.cluster.shared.context.S_SetEvaluatorContextRef;
import rallemex.iccube.cluster.shared.schema.S_CubeDef;
import rallemex.iccube.cluster.shared.schema.S_DefaultsDef;
import rallemex.iccube.cluster.shared.schema.S_FactSubCube;
import rallemex.iccube.cluster.shared.schema.S_MemberDef;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeRef;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class N_MdxRequestContext implements N_CancellingContext
{
    /**
     * The statement context that created this request; most getters forward to it.
     */
    private final N_MdxStatementRequestContext owner;
    private final S_MdxRequestContextRef        ref;
    private final S_MdxRequestContextInitData   data;
    /**
     * Read once from the init data; isStatic is its negation, so every request is exactly one of
     * static or dynamic, which the owner uses to fill staticMdxRequest or dynamicMdxRequest.
     */
    private final boolean                       dynamic;
    private final S_CubeDef                     cube;
    @Nullable
    private final S_FactSubCube                 slicer;
    @Nullable
    private final S_FactSubCube                 subSelect;
    /**
     * Keyed by the evaluator's own ref; filled by createSetEvaluatorContext and emptied only by
     * deleteSetEvaluatorContext.
     */
    private final Map<S_SetEvaluatorContextRef, N_SetEvaluatorContext> activeSetEvaluatorContexts = new ConcurrentHashMap<>();
    /**
     * Filled lazily by getOrCreateBitmapCache, at most one cache per container.
     */
    private final Map<N_FactBitmapContainer, N_MdxRequestBitmapCache> bitmapCaches = new ConcurrentHashMap<>();


    public N_MdxRequestContext(      N_MdxStatementRequestContext  owner,
                               final S_MdxRequestContextInitData   data )
    {
        this.owner = owner;
        this.data = data;

        this.ref = data.getRef();
        // Registers this instance on its shared ref before the cube is resolved.
        this.ref.setReferenced(this);

        this.dynamic = data.isDynamic();
        // The cube ref from the init data is resolved against the owner's schema definition.
        this.cube = owner.getCubeDef(data.getCubeRef());

        this.slicer    = data.getSlicer();
        this.subSelect = data.getSubSelect();
    }

    public N_MdxSessionContext getSessionContext()
    {
        return this.owner.getSessionContext();
    }


    public N_MdxStatementRequestContext getMdxStatementContext()
    {
        return this.owner;
    }


    public S_MdxRequestContextRef getRef()
    {
        return this.ref;
    }


    public N_Schema getSchemaContext()
    {
        return this.owner.getSchemaContext();
    }

    public boolean isDrillthroughActive()
    {
        return this.owner.isDrillthroughActive();
    }


    @Override
    public boolean isCancelling()
    {
        return this.owner.isCancelling();
    }


    public boolean isStatic()
    {
        return (this.dynamic == false);
    }

    public boolean isDynamic()
    {
        return this.dynamic;
    }


    public S_CubeDef getCube()
    {
        return this.cube;
    }


    @Nullable
    public S_FactSubCube getSlicer()
    {
        return this.slicer;
    }


    @Nullable
    public S_FactSubCube getSubSelect()
    {
        return this.subSelect;
    }


    /**
     * Returns null when the statement has no permission definition for its role, because the owner
     * short-circuits in that case.
     */
    @Nullable
    public OlapFactsBitmap getOrCreatePermissionBitmap(final N_FactBitmapContainer bitmapContainer)
    {
        final OlapFactsBitmap perms = this.owner.getOrCreatePermissionBitmap(bitmapContainer);
        return perms;
    }


    /**
     * The session context passes this same instance as mdxRequestContext, so the new evaluator is
     * bound to the request that stores it.
     */
    public void createSetEvaluatorContext(final N_MdxRequestContext mdxRequestContext,
                                          final S_SetEvaluatorContextInitData data)
    {
        final N_SetEvaluatorContext context = new N_SetEvaluatorContext(mdxRequestContext, data);

        final S_SetEvaluatorContextRef ref = context.getRef();
        // A duplicate ref is reported as an internal error; the check relies on put returning the
        // previous mapping.
        if (this.activeSetEvaluatorContexts.put(ref, context) != null)
        {
            throw new RuntimeException("internal error: existing set-evaluator ["+ref+"]");
        }
    }


    /**
     * Removing a ref that is not present does nothing.
     */
    public void deleteSetEvaluatorContext(final S_SetEvaluatorContextRef ref)
    {
        this.activeSetEvaluatorContexts.remove(ref);
    }


    /**
     * Unlike delete, a lookup of an unknown ref throws instead of returning null.
     */
    public N_SetEvaluatorContext getSetEvaluatorContext(final S_SetEvaluatorContextRef ref)
    {
        final N_SetEvaluatorContext context = this.activeSetEvaluatorContexts.get(ref);
        if (context == null)
        {
            throw new RuntimeException("internal error: missing set-evaluator ["+ref+"]");
        }

        return context;
    }

    public N_MdxRequestBitmapCache getOrCreateBitmapCache(final N_FactBitmapContainer bitmapContainer)
    {
        // Lock-free fast path; on a miss the map is locked and checked again, so two threads
        // asking for the same container end up sharing one cache instead of each building its own.
        N_MdxRequestBitmapCache cache = this.bitmapCaches.get(bitmapContainer);
        if (cache == null)
        {
            synchronized(this.bitmapCaches)
            {
                cache = this.bitmapCaches.get(bitmapContainer);
                if (cache == null)
                {
                    this.bitmapCaches.put(bitmapContainer, cache = new N_MdxRequestBitmapCache(this, bitmapContainer));
                }
            }
        }

        return cache;
    }

    /**
     * Forwarded to the owner, which calls nothing when the statement has no defaults.
     */
    public void addDefaults(final OlapTupleDimensionality                    tupleDimensionality,
                                  Consumer<S_MemberDef>                      onDefaultMemberF)
    {
        this.owner.addDefaults(tupleDimensionality, onDefaultMemberF);
    }


    /**
     * Dispatches on scope: SCHEMA asks the schema, SESSION asks the session category manager with
     * the schema, REQUEST asks the statement's request category manager; cacheId is passed through
     * unchanged.
     */
    public N_Category getCategory(final OlapHierarchyScope scope, final int hierarchyIndex, final int memberIndex, long cacheId)
    {
        final N_Category category;

        switch(scope)
        {
            case SCHEMA:
                final N_Schema schema = getSchemaContext();
                category = schema.lookupCategory(hierarchyIndex, memberIndex, cacheId);
                break;

            case SESSION:
                final N_Schema         schema2 = getSchemaContext();
                final N_MdxSessionContext sessionContext = getSessionContext();
                category = sessionContext.lookupCategory(schema2, hierarchyIndex, memberIndex, cacheId);
                break;

            case REQUEST:
                final N_MdxStatementRequestContext requestContext = getMdxStatementContext();
                category = requestContext.lookupCategory(hierarchyIndex, memberIndex, cacheId);
                break;

            default:
                throw new RuntimeException("internal error: unexpected category scope ["+scope+"]");
        }

        // All three lookups may yield null; a missing category is treated as an internal error, so
        // callers always get a category back.
        if (category == null)
        {
            throw new RuntimeException("internal error: missing category ["
                                       +"hierIdx:"+hierarchyIndex
                                       +"] [memberIdx:"+memberIndex
                                       +"][scope:"+scope+"]");
        }

        return category;
    }

    @Nullable
    public OlapFactsBitmap getOrCreateCategoryBitmap(final N_FactBitmapContainer bitmapContainer,
                                                     final OlapHierarchyScope    scope,
                                                     final int                   hierarchyIndex,
                                                     final int                   memberIndex,
                                                     final long                  cacheId)
    {
        final N_Category category = getCategory(scope, hierarchyIndex, memberIndex, cacheId);
        // The category is never null here, since getCategory throws instead; the bitmap itself may
        // still be null.
        final OlapFactsBitmap bitmap = category.getOrCreateCategoryBitmap(this, bitmapContainer);
        return bitmap;
    }

    /**
     * A null ref list yields null; otherwise each ref must resolve or the owner throws.
     */
    @Nullable
    public List<S_RequestSubCubeDef> resolveRequestSubCubes(@Nullable final List<S_RequestSubCubeRef> subCubeRefs)
    {
        final List<S_RequestSubCubeDef> subCubeDefs = this.owner.resolveRequestSubCubes(subCubeRefs);
        return subCubeDefs;
    }

    @Nullable
    public S_DefaultsDef getDefaults()
    {
        final S_DefaultsDef defaults = this.owner.getDefaults();
        return defaults;
    }

    public OlapSchema getSchema()
    {
        // Reaches the schema through the init data's statement context rather than through the
        // owner.
        return this.data.getStatementContext().getSchema();
    }
}

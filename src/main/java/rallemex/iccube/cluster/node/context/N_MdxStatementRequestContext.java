/*
 * Holds one MDX statement request within a session: its role, optional defaults, the permission
 * definition resolved for that role and schema, the drillthrough flag and a non-empty crossjoin
 * bitmap cache limit. It keeps registries of MDX request contexts, fast-crossjoin contexts,
 * request sub-cubes and request-scope categories, and request contexts forward most of their
 * queries here. Creating an MDX request also records it as the latest static or dynamic request,
 * and the ref-less getMdxRequestContext prefers the dynamic one. The request and crossjoin maps
 * are HashMaps locked on themselves, while sub-cubes use a concurrent map.
 */
package rallemex.iccube.cluster.node.context;

import rallemex.iccube.cluster.node.facts.N_FactBitmapContainer;
import rallemex.iccube.cluster.node.perms.N_SecurityPermissionsManager;
import rallemex.iccube.cluster.node.schema.N_Category;
import rallemex.iccube.cluster.node.schema.N_RequestCategoryManager;
import rallemex.iccube.cluster.node.schema.N_Schema;
import rallemex.iccube.cluster.shared.context.S_FastCrossjoinContextInitData;
import rallemex.iccube.cluster.shared.context.S_FastCrossjoinContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxRequestContextInitData;
import rallemex.iccube.cluster.shared.context.S_MdxRequestContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextInitData;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.cluster.shared.perms.S_FactPermsDef;
import rallemex.iccube.cluster.shared.schema.S_CategoryDef;
import rallemex.iccube.cluster.shared.schema.S_CubeDef;
import rallemex.iccube.cluster.shared.schema.S_CubeRef;
import rallemex.iccube.cluster.shared.schema.S_DefaultsDef;
import rallemex.iccube.cluster.shared.schema.S_MemberDef;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeRef;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaRef;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class N_MdxStatementRequestContext extends N_AbstractContext
{
    private final S_MdxStatementRequestContextRef               ref;
    private final N_MdxSessionContext                           sessionContext;
    private final N_Schema                                      schemaContext;
    /**
     * Used twice: to resolve permsDef at construction and to build permission bitmaps later.
     */
    private final String                                        role;
    @Nullable
    private final S_DefaultsDef                                 defaults;
    /**
     * Null means getOrCreatePermissionBitmap returns null for every container.
     */
    @Nullable
    private final S_FactPermsDef                                permsDef;
    private final boolean                                       drillthroughActive;
    /**
     * Copied from the init data and only exposed through its getter here.
     */
    private final int                                           neCrossjoinBitmapCacheLimit;
    /**
     * Locked on itself; staticMdxRequest and dynamicMdxRequest are read and written under the same
     * lock.
     */
    private final Map<S_MdxRequestContextRef, N_MdxRequestContext> mdxRequests = new HashMap<>();
    private final N_RequestCategoryManager                      categoryManager;
    /**
     * Concurrent map used without locks; written by createRequestSubCube and used as the fallback
     * in resolveRequestSubCubes.
     */
    private final Map<S_RequestSubCubeRef, S_RequestSubCubeDef> subCubes = new ConcurrentHashMap<>();
    private final Map<S_FastCrossjoinContextRef, N_FastCrossjoinContext> fastCrossjoins = new HashMap<>();
    /**
     * The most recently created static request; a later static request replaces it.
     */
    @Nullable
    private N_MdxRequestContext staticMdxRequest;
    @Nullable
    private N_MdxRequestContext dynamicMdxRequest;

    public N_MdxStatementRequestContext(      N_MdxSessionContext                sessionContext,
                                              N_Schema                           schemaContext,
                                        final S_MdxStatementRequestContextInitData       data )
    {
        // The base context receives the application context and the client UUID from the init
        // data.
        super(sessionContext.getAppContext(), data.getClientUUID());

        this.ref = data.getRef();
        // Registers this instance on its shared ref.
        this.ref.setReferenced(this);

        this.sessionContext = sessionContext;
        this.schemaContext  = schemaContext;

        this.role     = data.getRole();
        this.defaults = data.getDefaults();
        final N_ApplicationContext appContext = sessionContext.getAppContext();
        final N_SecurityPermissionsManager securityManager = appContext.getSecurityPermissionsManager();
        final S_SchemaRef         schemaRef       = schemaContext.getSchemaRef();
        // Permissions are resolved once per statement from the role and schema ref, and the result
        // may be null.
        this.permsDef = securityManager.getSchemaSecurityPermissions(this.role, schemaRef);

        this.drillthroughActive = data.isDrillthroughActive();
        this.neCrossjoinBitmapCacheLimit = data.getNonEmptyCrossjoinBitmapCacheLimit();

        this.categoryManager = new N_RequestCategoryManager();
    }

    public N_MdxSessionContext getSessionContext()
    {
        return this.sessionContext;
    }


    public S_MdxStatementRequestContextRef getRef()
    {
        return this.ref;
    }


    public N_Schema getSchemaContext()
    {
        return this.schemaContext;
    }


    public boolean isDrillthroughActive()
    {
        return this.drillthroughActive;
    }

    public int getNonEmptyCrossjoinBitmapCacheLimit()
    {
        return this.neCrossjoinBitmapCacheLimit;
    }

    public String getRoleName() {
        return this.role;
    }

    public S_SchemaDef getSchemaDef()
    {
        return this.schemaContext.getSchemaDef();
    }

    public S_CubeDef getCubeDef(final S_CubeRef ref)
    {
        final S_SchemaDef schemaDef = getSchemaDef();
        final S_CubeDef   cubeDef   = schemaDef.resolveCube(ref);
        return cubeDef;
    }

    @Nullable
    public S_DefaultsDef getDefaults()
    {
        return this.defaults;
    }

    @Nullable
    public OlapFactsBitmap getOrCreatePermissionBitmap(final N_FactBitmapContainer bitmapContainer)
    {
        if (this.permsDef == null)
        {
            return null;
        }

        final N_ApplicationContext             appContext      = this.sessionContext.getAppContext();
        final N_SecurityPermissionsManager     securityManager = appContext.getSecurityPermissionsManager();
        final S_SchemaRef                      schemaRef       = this.schemaContext.getSchemaRef();

        // The security manager is given the role, schema ref, the permsDef resolved at
        // construction and the target container.
        final OlapFactsBitmap permissionBitmap =
            securityManager.getOrCreateSchemaSecurityPermissions(this.role, schemaRef, this.permsDef, bitmapContainer);
        return permissionBitmap;
    }

    public void createMdxRequestContext(final S_MdxRequestContextInitData data)
    {
        // Built outside the lock; its constructor already resolves the cube through getCubeDef.
        final N_MdxRequestContext context = new N_MdxRequestContext(this, data);

        final S_MdxRequestContextRef ref = context.getRef();
        synchronized(this.mdxRequests)
        {
            // put returns the previous mapping, so a non-null result signals a duplicate ref.
            if (this.mdxRequests.put(ref, context) != null)
            {
                throw new RuntimeException("internal error: existing MDX request context ["+ref+"]");
            }

            // Because isStatic is the negation of isDynamic, each creation sets exactly one of the
            // two fields.
            if (context.isStatic())
            {
                this.staticMdxRequest = context;
            }
            if (context.isDynamic())
            {
                this.dynamicMdxRequest = context;
            }
        }
    }


    public N_MdxRequestContext getMdxRequestContext(final S_MdxRequestContextRef ref)
    {
        final N_MdxRequestContext request;
        synchronized(this.mdxRequests)
        {
            request = this.mdxRequests.get(ref);
            if (request == null)
            {
                throw new RuntimeException("internal error: missing MDX request context ["+ref+"]");
            }
        }

        return request;
    }


    public N_MdxRequestContext getMdxRequestContext()
    {
        final N_MdxRequestContext context;
        synchronized(this.mdxRequests)
        {
            // The dynamic request wins when present; for example, after a static and then a
            // dynamic request the dynamic one is returned, and with neither created the result is
            // null.
            context = (this.dynamicMdxRequest == null ? this.staticMdxRequest : this.dynamicMdxRequest);
        }

        return context;
    }

    public void createFastCrossjoinContext(final S_FastCrossjoinContextInitData data)
    {
        // Same pattern as request creation: built outside the lock, then a duplicate ref throws.
        final N_FastCrossjoinContext context = new N_FastCrossjoinContext(this, data);

        final S_FastCrossjoinContextRef ref = context.getRef();
        synchronized(this.fastCrossjoins)
        {
            if (this.fastCrossjoins.put(ref, context) != null)
            {
                throw new RuntimeException("internal error: existing fast crossjoin context ["+ref+"]");
            }
        }
    }

    public N_FastCrossjoinContext getFastCrossjoinContext(final S_FastCrossjoinContextRef ref)
    {
        final N_FastCrossjoinContext request;
        synchronized(this.fastCrossjoins)
        {
            request = this.fastCrossjoins.get(ref);
            if (request == null)
            {
                throw new RuntimeException("internal error: missing fast crossjoin context ["+ref+"]");
            }
        }

        return request;
    }

    public void addDefaults(final OlapTupleDimensionality                    tupleDimensionality,
                                  Consumer<S_MemberDef>                      onDefaultMemberF)
    {
        // Without defaults the consumer is never called.
        if (this.defaults == null)
        {
            return;
        }

        this.defaults.addDefaults(tupleDimensionality, onDefaultMemberF);
    }


    public void createCategory(final N_Schema           schema,
                               final S_CategoryDef      category,
                               final List<S_CategoryDef> children)
    {
        this.categoryManager.addCategory(schema, category, children);
    }

    @Nullable
    public N_Category lookupCategory(final int      hierarchyIndex,
                                     final int      memberIndex,
                                     final long cacheId)
    {
        // Request-scope lookups always use this statement's schema context and may return null.
        final N_Category category = this.categoryManager.getCategory(this.schemaContext, hierarchyIndex, memberIndex, cacheId);
        return category;
    }

    public void createRequestSubCube(final S_RequestSubCubeDef subCube)
    {
        // A later definition with the same ref replaces the earlier one without error.
        this.subCubes.put(subCube.getRef(), subCube);
    }

    @Nullable
    public List<S_RequestSubCubeDef> resolveRequestSubCubes(@Nullable final List<S_RequestSubCubeRef> subCubeRefs)
    {
        final List<S_RequestSubCubeDef> subCubeDefs;

        // A null list yields null, and an empty list yields an empty list.
        if (subCubeRefs != null)
        {
            subCubeDefs = new ArrayList<>();

            for (final S_RequestSubCubeRef subCubeRef : subCubeRefs)
            {
                // The definition already attached to the ref is preferred; the map is consulted
                // only when the ref carries none.
                S_RequestSubCubeDef subCubeDef = subCubeRef.getReferenced();
                if (subCubeDef == null)
                {
                    subCubeDef = this.subCubes.get(subCubeRef);
                }

                // A ref found in neither place is an internal error; the output keeps the input
                // order.
                if (subCubeDef == null)
                {
                    throw new RuntimeException("internal error: missing request sub-cube ["+subCubeRef+"]");
                }

                subCubeDefs.add(subCubeDef);
            }
        }
        else
        {
            subCubeDefs = null;
        }

        return subCubeDefs;
    }
}

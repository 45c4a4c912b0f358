/*
 * Category member whose content comes from a formula evaluated through an
 * OlapCategoryMemberLogicFactory. The factory owns the lazily built logic that this class forwards
 * to for tuple iterators, sub-cubes and the "other" flag. Scope decides when evaluation happens:
 * REQUEST static categories are evaluated in the constructor, and REQUEST dynamic ones need
 * createRequestDynamicLogic followed by initRequestDynamicLogic. SCHEMA and SESSION static ones
 * are evaluated on first use. When the properties ask for added children or descendants outside
 * REQUEST scope, reading the children first runs that on-demand evaluation. registerToCluster
 * sends a definition of this member and of each category descendant to the local cluster, under
 * the reference matching the scope.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.cluster.master.schema.M_SchemaSubCubeFactory;
import rallemex.iccube.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.cluster.shared.schema.S_CategoryDef;
import rallemex.iccube.cluster.shared.schema.S_FactSubCube;
import rallemex.iccube.cluster.shared.schema.S_SchemaRef;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.entity.catmember.OlapCategoryMemberProperties;
import rallemex.iccube.olap.entity.common.OlapMemberChildren;
import rallemex.iccube.olap.entity.dimension.OlapDimensionality;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.LazyInitializer;
import org.jetbrains.annotations.Nullable;

public abstract class OlapCategoryMember extends OlapAbstractCategoryMember {
    /**
     * Shallow size cache shared by all instances; -1 means it has not been measured yet.
     */
    private static long SHALLOW_SIZE_OF = -1;

    private final OlapHierarchyScope scope;
    private final OlapCategoryMemberLogicFactory logicFactory;
    /**
     * Set only when hasOnDemandChildren() was true at construction; when null, children are read
     * as stored with no evaluation first.
     */
    private LazyInitializer<Object> onDemandInitializer;

    /**
     * Builds a named child. The session context is passed up only for SESSION scope and the
     * request context only for REQUEST scope, so a SCHEMA category gets neither. A REQUEST static
     * formula is evaluated right here by setupForRequestStaticEvaluation; other scopes wait.
     */
    protected OlapCategoryMember(OlapMdxStatementExecutionContext context, OlapInstr instr, OlapHierarchyScope scope, OlapEntityIdentifier id, boolean dynamicEvaluation, OlapInstr formula, OlapCategoryMemberProperties properties, OlapMember parent, String name) {
        super(extractSession(context, scope), extractRequest(context, scope), parent, name);
        this.scope = scope;
        logicFactory = new OlapCategoryMemberLogicFactory(this, context, instr, scope, id, dynamicEvaluation, formula, properties);
        logicFactory.setupForRequestStaticEvaluation(context);
        // A parent whose children come from on-demand evaluation cannot take hand-made children,
        // so this fails with CAT_CREATE_CHILD_IN_ADD_CHILDREN. The check runs after the formula
        // setup above.
        if (parent instanceof OlapCategoryMember p && p.hasOnDemandChildren()) {
            throw new OlapEvaluationException(context, OlapErrorCode.CAT_CREATE_CHILD_IN_ADD_CHILDREN, name, parent.getNameX());
        }
        if (hasOnDemandChildren()) {
            createOnDemandInitiliazer();
        }
    }

    /**
     * Level-based variant with the same scope and formula handling, but without the check on the
     * parent's on-demand children.
     */
    protected OlapCategoryMember(OlapMdxStatementExecutionContext context, OlapInstr instr, OlapHierarchyScope scope, OlapEntityIdentifier id, boolean dynamicEvaluation, OlapInstr formula, OlapCategoryMemberProperties properties, OlapMember parent, OlapLevel level) {
        super(extractSession(context, scope), extractRequest(context, scope), parent, level);
        this.scope = scope;
        logicFactory = new OlapCategoryMemberLogicFactory(this, context, instr, scope, id, dynamicEvaluation, formula, properties);
        logicFactory.setupForRequestStaticEvaluation(context);
        if (hasOnDemandChildren()) {
            createOnDemandInitiliazer();
        }
    }

    @Override
    protected long shallowSizeOf() {
        // Measured with CdRamUsageEstimator on the first call and reused on every later call.
        return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    }

    private void createOnDemandInitiliazer() {
        // initialize() only triggers the factory's on-demand static evaluation and returns null.
        // The children themselves are read afterwards from the parent class in getMemberChildren.
        onDemandInitializer = new LazyInitializer<>() {
            @Override
            protected OlapMemberChildren initialize() {
                setupChildrenForOnDemandStaticEvaluation();
                return null;
            }
        };
    }

    private boolean hasOnDemandChildren() {
        // True only outside REQUEST scope and when the properties ask for addChildrenOrDescendant,
        // so REQUEST categories never fill their children on demand.
        return scope != OlapHierarchyScope.REQUEST && logicFactory.getProperties()
                                                                  .addChildrenOrDescendant();
    }


    @Override
    protected OlapMemberChildren getMemberChildren() {
        // Runs the on-demand evaluation before the children are read. Once logic exists the
        // factory returns the cached instance, so later calls do no formula work. A
        // ConcurrentException from the initializer is rethrown as a CdRuntimeException.
        if (onDemandInitializer != null) {
            try {
                onDemandInitializer.get();
            } catch (ConcurrentException e) {
                throw new CdRuntimeException(e, "Creating Category children");
            }
        }
        return super.getMemberChildren();
    }

    @Nullable
    private static OlapEngineSessionContext extractSession(OlapMdxStatementExecutionContext context, OlapHierarchyScope scope) {
        return scope == OlapHierarchyScope.SESSION ? context.getSessionContext() : null;
    }

    @Nullable
    private static OlapEngineRequestContext extractRequest(OlapMdxStatementExecutionContext context, OlapHierarchyScope scope) {
        return scope == OlapHierarchyScope.REQUEST ? context.getRequestContext() : null;
    }

    /**
     * Entry point used by the lazy initializer. For a REQUEST or dynamic category that has no
     * logic yet, the factory throws here.
     */
    void setupChildrenForOnDemandStaticEvaluation() {
        logicFactory.setupForOnDemandStaticEvaluation();
    }

    /**
     * Replaces the current children with a fresh empty container and returns that container so the
     * caller can fill it.
     */
    OlapMemberChildren resetOnDemandChildren() {
        OlapMemberChildren emptyChildren = createEmptyChildren();
        setMemberChildren(emptyChildren);
        return emptyChildren;
    }

    public OlapCategoryMemberProperties getProperties() {
        return logicFactory.getProperties();
    }

    @Override
    public OlapHierarchyScope getScope() {
        return scope;
    }

    @Override
    public boolean isDynamicCategory() {
        return logicFactory.isDynamic();
    }

    @Override
    public boolean isOtherCategory() {
        return logicFactory.isOtherCategory();
    }

    @Override
    @Nullable
    public OlapIterator<? extends OlapTuple> getTupleIterator() {
        return logicFactory.getTupleIterator();
    }

    @Override
    @Nullable
    public OlapSubCubeEntity getSubCube() {
        return logicFactory.getSubCube();
    }

    @Override
    public void touch() {
        logicFactory.touch();
    }

    @Override
    public OlapMember addChild(OlapBuilderContext context, OlapMember child) {
        return super.addChild(context, child);
    }

    @Override
    public boolean isIn4Facts(OlapDimensionality dimensionality) {
        // Forces the static logic to exist before the fact check, so a REQUEST or dynamic category
        // without logic fails here.
        logicFactory.setupForOnDemandStaticEvaluation();
        return super.isIn4Facts(dimensionality);
    }

    OlapAbstractCategoryMemberLogic getLogic() {
        return logicFactory.getLogic();
    }

    public boolean hasLogic() {
        return logicFactory.hasLogic();
    }

    /**
     * First of two steps for REQUEST dynamic categories: it evaluates the formula but does not
     * init the logic, so initRequestDynamicLogic must follow. Both steps do nothing for other
     * scopes or for static categories.
     */
    public void createRequestDynamicLogic(OlapMdxStatementExecutionContext context) {
        logicFactory.setupForRequestDynamicEvaluation(context);
    }

    public void initRequestDynamicLogic(OlapMdxStatementExecutionContext context) {
        logicFactory.initForRequestDynamicEvaluation(context);
    }

    @Override
    public void resetCategory() {
        // The factory leaves REQUEST-scope categories unchanged; for other scopes it drops the
        // cached logic.
        logicFactory.reset();
    }

    /**
     * Both definitions are built before the switch, so the children are read, and evaluated on
     * demand if needed, whatever the scope. Each scope adds one reference: SCHEMA sends the schema
     * ref, SESSION adds the session context ref, and REQUEST also adds the statement context ref.
     */
    public void registerToCluster(OlapMdxStatementExecutionContext context) {
        S_CategoryDef categoryDef = createCategoryDef();
        List<S_CategoryDef> childrenCategoryDef = createDescendantsCategoryDef();
        OlapEngineApplicationContext applicationContext = context.getApplicationContext();
        M_LocalCluster cluster = applicationContext.getCluster();
        switch (scope) {
            case SCHEMA -> {
                S_SchemaRef schemaRef = context.getSchema()
                                               .getClusterRef();
                cluster.createSchemaCategory(schemaRef, categoryDef, childrenCategoryDef);
            }
            case SESSION -> {
                S_SchemaRef schemaRef = context.getSchema()
                                               .getClusterRef();
                S_MdxSessionContextRef sessionContextRef = context.getSessionContext()
                                                                  .getClusterContextRef();
                cluster.createSessionCategory(schemaRef, sessionContextRef, categoryDef, childrenCategoryDef);
            }
            case REQUEST -> {
                S_SchemaRef schemaRef = context.getSchema()
                                               .getClusterRef();
                S_MdxSessionContextRef sessionContextRef = context.getSessionContext()
                                                                  .getClusterContextRef();
                S_MdxStatementRequestContextRef mdxStatementContextRef = context.getClusterContextRef();
                cluster.createRequestCategory(schemaRef, sessionContextRef, mdxStatementContextRef, categoryDef, childrenCategoryDef);
            }
            // Any scope value other than the three handled above is rejected.
            default -> throw new RuntimeException("internal error: unexpected category scope [" + scope + "]");
        }
    }

    private S_CategoryDef createCategoryDef() {
        // The sub-cube carried by the definition is derived from this member by
        // M_SchemaSubCubeFactory.
        S_FactSubCube subCube = M_SchemaSubCubeFactory.createForCategory(this);
        return new S_CategoryDef(this, subCube);
    }

    private List<S_CategoryDef> createDescendantsCategoryDef() {
        List<S_CategoryDef> categories = new ArrayList<>();
        // Collects descendants only; this member itself is covered by createCategoryDef.
        OlapCategoryMember.addRecursiveChildren(categories, this);
        return categories;
    }

    /**
     * Depth-first pre-order walk: each category child is added before its own descendants, and a
     * non-category child is skipped together with its whole subtree. Example: A has children B (a
     * category) and C (regular), and B has a category child D; starting from A, the list becomes
     * [B, D].
     */
    private static void addRecursiveChildren(List<S_CategoryDef> categories, OlapAbstractCategoryMember catMember) {
        // Add all sub categories
        for (OlapMember child : catMember.getMemberChildren()
                                         .iterable()) {
        if (child instanceof OlapAbstractCategoryMember childCategory) {
            S_FactSubCube subCube = M_SchemaSubCubeFactory.createForCategory(childCategory);
            categories.add(new S_CategoryDef(childCategory, subCube));
            addRecursiveChildren(categories, childCategory);
        }
      }
    }

}

/*
 * Builds and caches the evaluated logic behind one OlapCategoryMember, choosing a tuple-set or
 * sub-cube implementation from what the category formula evaluates to. Static REQUEST categories
 * are evaluated once by setupForRequestStaticEvaluation. Dynamic REQUEST ones go through
 * setupForRequestDynamicEvaluation and then initForRequestDynamicEvaluation. SCHEMA and SESSION
 * static ones are evaluated lazily by setupForOnDemandStaticEvaluation, using a context rebuilt
 * from request values captured at construction. Access to the cached logic in the setup, hasLogic
 * and reset paths is done under logicLOCK, and reset drops the logic outside REQUEST scope so that
 * the next access evaluates again.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.catmember.OlapCategoryMemberProperties;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.select.context.OlapCreateCategoryMemberStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

public class OlapCategoryMemberLogicFactory {
    private final OlapCategoryMember category;
    /**
     * The c_ fields snapshot the constructing context, so a later on-demand evaluation can build
     * its own statement context without needing the original one.
     */
    private final OlapEngineRequestContext c_context;
    private final OlapProperties c_requestProperties;
    @Nullable
    private final OlapInstrExecListener c_instrExecListener;
    private final OlapSchema c_schema;
    private final OlapInstr instr;
    private final OlapHierarchyScope scope;
    private final OlapEntityIdentifier id;
    private final boolean dynamicEvaluation;
    private final OlapInstr formula;
    private final OlapCategoryMemberProperties properties;
    /**
     * Guards logic. Evaluation runs while this lock is held, so concurrent callers wait and then
     * reuse the result.
     */
    private final Object logicLOCK = new Object();
    /**
     * Null until one of the setup methods evaluates the formula, and null again after reset.
     */
    @Nullable
    private OlapAbstractCategoryMemberLogic logic;

    OlapCategoryMemberLogicFactory(OlapCategoryMember category, OlapMdxStatementExecutionContext context, OlapInstr instr,
                                   OlapHierarchyScope scope, OlapEntityIdentifier id, boolean dynamicEvaluation,
                                   OlapInstr formula, OlapCategoryMemberProperties properties) {
        this.instr = instr;
        this.scope = scope;
        this.id = id;
        this.dynamicEvaluation = dynamicEvaluation;
        c_context = context.getRequestContext();
        c_requestProperties = context.getRequestProperties();
        c_instrExecListener = context.getInstrExecListener();
        c_schema = context.getSchema();
        this.category = category;
        this.formula = formula;
        this.properties = properties;
    }

    boolean isDynamic() {
        return dynamicEvaluation;
    }

    boolean isOtherCategory() {
        // Like the other accessors below, this goes through on-demand setup, so it throws for a
        // REQUEST or dynamic category whose logic was never created.
        OlapAbstractCategoryMemberLogic logic = setupForOnDemandStaticEvaluation();
        return logic.isOther();
    }

    @Nullable
    OlapIterator<? extends OlapTuple> getTupleIterator() {
        OlapAbstractCategoryMemberLogic logic = setupForOnDemandStaticEvaluation();
        return logic.getTupleIterator();
    }

    @Nullable
    OlapSubCubeEntity getSubCube() {
        OlapAbstractCategoryMemberLogic logic = setupForOnDemandStaticEvaluation();
        return logic.getSubCube();
    }

    void touch() {
        setupForOnDemandStaticEvaluation();
    }

    OlapCategoryMemberProperties getProperties() {
        return properties;
    }

    boolean hasLogic() {
        // Only checks for existing logic; unlike getLogic, it never triggers evaluation.
        synchronized (logicLOCK) {
            return logic != null;
        }
    }

    OlapAbstractCategoryMemberLogic getLogic() {
        OlapAbstractCategoryMemberLogic logic = setupForOnDemandStaticEvaluation();
        return logic;
    }

    void setupForRequestStaticEvaluation(OlapMdxStatementExecutionContext context) {
        synchronized (logicLOCK) {
            // Other scope and dynamic combinations are left untouched. A second call for the same
            // category finds logic already set and throws.
            if (OlapHierarchyScope.REQUEST == scope && !dynamicEvaluation) {
                if (logic != null) {
                    throw new RuntimeException("internal error: unexpected logic for (static) category ["
                            + ONames.uname4Log(category) + "]");
                }
                // The formula is evaluated with the dynamic flag false, and the logic is
                // initialised at once with the caller's context.
                Object entity = instr.evaluateCategoryMemberFormula(context, scope, id, false, formula);
                logic = createLogic(entity);
                logic.init(context);
            }
        }
    }

    void setupForRequestDynamicEvaluation(OlapMdxStatementExecutionContext context) {
        synchronized (logicLOCK) {
            if (OlapHierarchyScope.REQUEST == scope && dynamicEvaluation) {
                if (logic != null) {
                    throw new RuntimeException("internal error: unexpected logic for (dynamic) category ["
                            + ONames.uname4Log(category) + "]");
                }
                // The context must already have evaluated the slicer and sub-select before a
                // dynamic REQUEST category can be evaluated; otherwise CAT_EVAL_ERROR is raised.
                if (!context.hasEvaluatedSlicerAndSubSelect()) {
                    throw new OlapEvaluationException(context, OlapErrorCode.CAT_EVAL_ERROR,
                            "the DYNAMIC REQUEST category [" + category.getNameX()
                                    + "] cannot be evaluated in that context [no slicer/no-sub-select] ["
                                    + context.getClass()
                                             .getName()
                                    + "]");
                }
                Object entity = instr.evaluateCategoryMemberFormula(context, scope, id, true, formula);
                // The logic is created but not initialised, so initForRequestDynamicEvaluation
                // must follow.
                logic = createLogic(entity);
            }
        }
    }

    void initForRequestDynamicEvaluation(OlapMdxStatementExecutionContext context) {
        synchronized (logicLOCK) {
            if (OlapHierarchyScope.REQUEST == scope && dynamicEvaluation) {
                // Requires setupForRequestDynamicEvaluation to have run first for this category.
                if (logic == null) {
                    throw new RuntimeException("internal error: missing logic for (dynamic) category ["
                            + ONames.uname4Log(category) + "]");
                }
                logic.init(context);
            }
        }
    }

    OlapAbstractCategoryMemberLogic setupForOnDemandStaticEvaluation() {
        synchronized (logicLOCK) {
            if (logic != null) {
                return logic;
            }
            // Only static SCHEMA or SESSION categories may be evaluated lazily. REQUEST or dynamic
            // ones must already have logic from their own setup method.
            if (scope == OlapHierarchyScope.REQUEST || dynamicEvaluation) {
                throw new OlapEvaluationException(
                        (OlapErrorLocation)null,
                        OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR,
                        "The category member '"
                                + ONames.uname4Log(category) + "' cannot be used in that context [scope:"
                                + scope + "][dynamic:" + dynamicEvaluation + "]");
            }
            // A fresh context is built from the captured request context, properties, listener and
            // schema, because no caller context is passed in here.
            OlapMdxStatementExecutionContext sContext =
                    new OlapCreateCategoryMemberStatementExecutionContext(
                            c_context,
                            c_requestProperties,
                            c_instrExecListener,
                            c_schema);
            Object entity =
                    instr.evaluateCategoryMemberFormula(sContext, scope, id, false, formula);
            logic = createLogic(entity);
            logic.init(sContext);
            return logic;
        }
    }

    /**
     * An OlapIterator result yields tuple-set logic and an OlapSubCubeEntity yields sub-cube
     * logic. Any other type is logged with its class name and rejected with a RuntimeException.
     */
    private OlapAbstractCategoryMemberLogic createLogic(Object entity) {
        OlapAbstractCategoryMemberLogic logic;
        if (entity instanceof OlapIterator) {
            logic = new OlapTupleSetCategoryMemberLogic(category, (OlapIterator) entity);
        } else
            if (entity instanceof OlapSubCubeEntity) {
                logic = new OlapSubCubeCategoryMemberLogic(category, (OlapSubCubeEntity) entity);
            } else {
                OlapLoggers.MDX_EVALUATION.error(
                        "internal error : unexpected category member '"
                                +
                                ONames.uname4Log(category)
                                + "' expression type : "
                                +
                                entity.getClass()
                                      .getName());
                throw new RuntimeException(
                        "internal error : unexpected category member '"
                                +
                                ONames.uname4Log(category)
                                + "' expression type");
            }
        return logic;
    }

    public void reset() {
        // REQUEST-scope logic is kept for the request and is not cleared by reset.
        if (scope == OlapHierarchyScope.REQUEST) {
            return;
        }
        synchronized (logicLOCK) {
            // Clearing logic lets the next on-demand call evaluate again; the category's
            // resetFactDimensionality and createOnDemandChildren then run under the same lock.
            logic = null;
            category.resetFactDimensionality();
            category.createOnDemandChildren();
        }
    }
}

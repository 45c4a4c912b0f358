/*
 * Resolves an MDX identifier to an OLAP entity at prepare time and wraps it as a prepared
 * instruction, using a tuple-specific wrapper when the result is a tuple. Single-name identifiers
 * are first tried as the empty-set symbol, then as current definitions and named sets. Only after
 * that is a per-instance cache consulted, keyed by the underlying cube name. Cache misses are
 * computed under a lock with a second lookup inside it, and failures are rethrown but never
 * stored. A member filter skips the cache entirely, and the uncached resolver tries lookups in a
 * fixed order before falling back to errors or the null entity.
 */
package rallemex.iccube.olap.eval.id;

import rallemex.common.collection.CdPair;
import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberProperty;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapNeutralTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.OlapEntityPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapTuplePreparedInstr;
import rallemex.iccube.olap.eval.function.OlapExecutedWithPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxEntityLookupKinds;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;
import rallemex.iccube.request.OlapServerCancelledRequestException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public class OlapIdentifierInstr extends OlapExecutedWithPreparedInstr<OlapEvaluationContext> {
    /**
     * Serializes cache misses for this instruction instance only; reads that hit the map take no
     * lock.
     */
    private final ReentrantLock LOCK = new ReentrantLock();

    private final OlapEntityIdentifier id;
    private final @Nullable String asSingleRegularName;
    /**
     * Maps an underlying cube name to the resolved entity or to the exception raised while
     * resolving it; only pairs without an exception are ever stored.
     */
    private final Map<String, CdPair<OlapEntity, RuntimeException>> cached = new ConcurrentHashMap<>();

    public OlapIdentifierInstr(OlapInstrLocationRange range, OlapEntityIdentifier id) {
        super(range);
        this.id = id;
        // Computed once here. Null means the id is not a single regular name, and
        // resolveOlapEntity then skips the symbol, current and named-set checks.
        asSingleRegularName = id.asSingleRegularName();
    }

    public OlapIdentifierInstr removeLastPart() {
        // Builds a new instruction over all parts but the last, so [A].[B].[C] becomes [A].[B].
        // The new instruction starts with its own empty cache.
        return new OlapIdentifierInstr(getLocationRange(), id.subIdentifier(0, id.getPartCount() - 1));
    }

    @Override
    public String typeForError() { return "IDENTIFIER"; }

    public OlapEntityIdentifier getId() { return id; }

    @Override
    public boolean isConstrainedEnabled() { return false; }

    @Override
    public String toStringForDebugger() {
        return id.toString();
    }

    @Override
    public void accept(OlapInstrVisitor v) { v.visit(this); }

    @Override
    protected @Nullable OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        final OlapEntity entity = resolveOlapEntity(context);
        // Tuples get a dedicated prepared form; every other resolved entity uses the generic
        // entity form.
        if (entity instanceof OlapTuple tuple) {
            return new OlapTuplePreparedInstr(this, tuple);
        }

        return new OlapEntityPreparedInstr(this, entity);
    }

    private OlapEntity resolveOlapEntity(IOlapPrepareContext context) {
        // (∅), NA
        if (asSingleRegularName != null) {
            // The empty-set symbol resolves straight to the shared neutral tuple set without any
            // lookup.
            if ("\u2205".equals(asSingleRegularName)) {
                return OlapNeutralTupleSet.INSTANCE;
            }

            // respect definition order : WITH <<named-set>> <<identifier>>
            final OlapEntity ppEntity = context.lookupCurrent(asSingleRegularName);
            // Hits here and from the named-set lookup return before the cache is touched, so they
            // are never stored per cube.
            if (ppEntity != null) {
                return ppEntity;
            }

            // check on NA
            final OlapNonScalarEntity entity = context.lookupAsNamedSet(asSingleRegularName);
            // A missing named set comes back as an MDX-null entity, not Java null, so the test is
            // on isMdxNull.
            if (!entity.isMdxNull()) {
                return entity;
            }
        }

        // member filter bypass cache
        if (context.getMemberFilter() != null) {
            // With a member filter, resolution is recomputed on every call, and both its result
            // and its exceptions pass through without caching.
            return doResolveOlapCacheableEntity(context);
        }

        // perform resolution on a per cube basis
        final OlapNameContext nameContext = context.getNameContext();
        final String cubeName = context.getUnderlyingCubeName(nameContext);
        // The mapping catches any runtime exception into the pair instead of letting it escape.
        // This lets computeIfAbsent skip caching it, and the same exception is rethrown just
        // below.
        final CdPair<OlapEntity, RuntimeException> pair = computeIfAbsent(cubeName, s -> {
           try {
               return new CdPair<>(doResolveOlapCacheableEntity(context), null);
           }
           catch (RuntimeException error) {
               return new CdPair<>(null, error);
           }
        });
        final RuntimeException error = pair.snd;
        if (error != null) {
            throw error;
        }

        final OlapEntity entity = pair.fst;
        return entity;
    }

    private CdPair<OlapEntity, RuntimeException> computeIfAbsent(String key, Function<String, CdPair<OlapEntity, RuntimeException>> mappingFunction) {
        CdPair<OlapEntity, RuntimeException> pair = cached.get(key);
        // Fast path without locking; the concurrent map allows this read while another thread is
        // inserting.
        if (pair != null) {
            return pair;
        }

        try {
            // Interruptible so a cancelled request stops waiting; an interruption becomes a
            // cancelled-request exception naming the identifier.
            LOCK.lockInterruptibly();
        }
        catch (InterruptedException ex) {
            throw new OlapServerCancelledRequestException("interrupted while resolving " + id.asString());
        }

        try {
            // Checked again under the lock because another thread may have stored the entry
            // between the first read and acquiring the lock.
            pair = cached.get(key);
            if (pair != null) {
                return pair;
            }

            pair = mappingFunction.apply(key);
            if (pair.snd != null) {
                // caching exception is not interesting since some data can be available to "fix" the error
                // exception is still thrown
                OlapLoggers.MDX_EVALUATION.info("[id-instr] cache ignored for [%s] on error : %s".formatted(key, pair.snd), pair.snd);
                return pair;
            }

            cached.put(key, pair);
            return pair;
        }
        finally {
            // Released in finally so an exception from the mapping function or the logger cannot
            // leave the lock held.
            LOCK.unlock();
        }
    }

    private OlapEntity doResolveOlapCacheableEntity(IOlapPrepareContext context) {
        // hack: first check $current with ALL part first
        if (id.getPartCount() == 2) {
            String part1 = id.getPart(1).asName();
            if ("all".equalsIgnoreCase(part1)) {
                String part0 = id.getPart(0).asName();
                if (part0 != null && part0.toLowerCase().startsWith("$current")) {
                    final OlapEntity ppEntity = context.lookupCurrent(part0);
                    if (ppEntity instanceof OlapHierarchy ppEntityH) {
                        final OlapMember all = ppEntityH.getAllMember();
                        if (all != null) {
                            return all;
                        }

                        return OlapNullEntity.INSTANCE;
                    }
                }
            }
        }

        final OlapNameContext nameContext = context.getNameContext();

        // entity lookup by mdx-ds-acl
        final OlapNonScalarEntity entity = context.lookupEntityByMdxIdentifier(nameContext, OlapMdxEntityLookupKinds.ALL, id);
        // Usage is asserted on the looked-up entity before the filtered-out and MDX-null checks.
        context.assertEntityUsage(id, entity);

        // An entity removed by filtering resolves to the null entity rather than raising an error.
        if (entity.isFilteredOut()) return OlapNullEntity.INSTANCE;

        if (!entity.isMdxNull()) {
            return entity;
        }

        // check EXCEL_FILTER_HELPER_SET
        if (id.getPartCount() == 1 && id.getLastPartAsName().startsWith("XL_Filter_HelperSet_")) {
            if (context.getRequestProperties().isExcelFixFilterHelperSet()) {
                return (OlapEntity) onInstrExecutionError(context, CdMdxErrorCode.PARSE_EXCEL_FILTER_HELPER_SET, id.asString());
            }
        }

        // finally try to resolve as a property
        // example: [Measures].[Internet Order Count].Order, [Exchange Rate].[Weekly].[Date].Day
        OlapIntrinsicMemberProperty property = null;
        OlapNonScalarEntity memberEntity = null;
        // Key identifiers and single-part ids skip property resolution. For [Exchange
        // Rate].[Weekly].[Date].Day, the last part Day is looked up as an intrinsic property and
        // the first three parts as the member.
        if (!id.isKey()
            && id.getPartCount() > 1) {
            final String propertyName = id.getLastPartAsName();
            property = context.getIntrinsicProperty(propertyName);
            if (property != null) {
                final OlapEntityIdentifier memberId = id.subIdentifier(0, id.getPartCount() - 1);
                memberEntity = context.lookupEntityByMdxIdentifier(nameContext, OlapMdxEntityLookupKinds.ALL, memberId);
                // Only a real member is evaluated. Otherwise property and memberEntity keep their
                // values and feed the mismatch error at the end.
                if (memberEntity instanceof OlapMember) {
                    final OlapScalarEntity value = property.eval(context.getMemberPropertyEvalContext(), (OlapMember) memberEntity);
                    return value;
                }
            }
        }

        // judge if the identifier identifies a dimension | hierarchy according to the pre-defined naming scheme
        final boolean isDimensionOrHierarchyPrefix = context.isDimensionOrHierarchyPrefix(id);
        // Error checks run from most to least specific: an unknown dimension or hierarchy prefix,
        // then an unknown measure, then, only when the request asks for it, an unknown entity.
        if (!isDimensionOrHierarchyPrefix) {
            return (OlapEntity) onInstrExecutionError(context, OlapErrorCode.UNKNOWN_DIMENSION_HIERARCHY, id.asString());
        }

        // now check is the first part of id == [measures]
        if (OlapCaseInsensitiveName.equals(id.getFirstPartAsName(), "Measures")) {
            return (OlapEntity) onInstrExecutionError(context, OlapErrorCode.UNKNOWN_MEASURE, id.asString());
        }

        // by default AS, a known [dimension].[hierarchy] or a known [dimension].[hierarchy].[null member] evaluates as an S.MDX.NULL tuple
        // but we can require for a more detailed error message
        if (context.getRequestProperties().isMdxEvalUnknownMemberError()) {
            return (OlapEntity) onInstrExecutionError(context, OlapErrorCode.UNKNOWN_ENTITY, id.asString());
        }

        // error reporting is reduced
        if (property != null) {
            // Reached when a property name matched but its prefix did not resolve to a member. The
            // message reports the type that was found, or <null> when the lookup gave none.
            throw new OlapEvaluationException(context, OlapErrorCode.PROPERTY_TYPE_MISMATCH, property.getName(), "member", memberEntity != null ? memberEntity.getFriendlyTypeName() : "<null>");
        }
        else {
            // A known dimension or hierarchy prefix with no matching member and no property
            // resolves quietly to the null entity.
            return OlapNullEntity.INSTANCE;
        }
    }

    @Override
    public String toString() {
        return id.toString();
    }
}

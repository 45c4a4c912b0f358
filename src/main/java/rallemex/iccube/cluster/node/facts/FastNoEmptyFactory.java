/*
 * Decides whether a member or crossjoin tuple still has fact rows, taking into account measure
 * columns that can hold null facts. creatFastNoEmpty returns an IFastNoEmpty chosen from the
 * global bitmap: a shared always-false Zero, a tester that needs no global intersection, or one
 * that intersects each member bitmap with the global bitmap through a QuickForCjNonEmpty.
 * createForFastCrossjoin does the same for tuples after AND-ing the cjCache filter-member bitmaps
 * and the global bitmap into one constant bitmap. Its tuple testers hold state: addAndClear loads
 * the bitmap for a tuple index, and isNoEmpty then judges that bitmap.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cluster.node.context.N_FastCrossjoinContext;
import rallemex.iccube.cluster.node.schema.N_FastCj_Cache;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapAndTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapAggregation;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBuffer;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBufferOne;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBufferZero;
import rallemex.iccube.olap.index.bitmap.tor.OlapAbstractAndtor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.buffer.RoaringBufferFastAggregation;

public abstract class FastNoEmptyFactory {
    /**
     * The checks run in a fixed order: a zero or empty global bitmap returns Zero before anything
     * else is built, and a One global bitmap needs no intersection. Any other global bitmap goes
     * to the roaring branch.
     */
    public static IFastNoEmpty creatFastNoEmpty(N_FactPage factPage, List<OlapScalarEntityFactColumn> columnsWithNulls, OlapFactsBitmap globalBitmap) {
        if (globalBitmap.isZero() || globalBitmap.isEmpty()) {
            return Zero.INSTANCE;
        }
        // Built once and shared by every call of the returned tester; with no nullable columns it
        // is the shared NoEmptyCallBack singleton.
        OlapBitmapCallback noEmptyCallBack = getNoEmptyCallBack(columnsWithNulls);
        if (globalBitmap.isOne()) {
            if (columnsWithNulls.isEmpty()) {
                // With no nullable columns and no global restriction, the page's own isNoEmpty
                // answers member checks, and a passed bitmap only has to report isNoEmpty itself.
                return new IFastNoEmpty() {
                    @Override
                    public boolean isNoEmpty(int hierIndex, int memberIndex) {
                        return factPage.isNoEmpty(hierIndex, memberIndex);
                    }

                    @Override
                    public boolean isNoEmpty(OlapFactsBitmap bitmap) {
                        // Every tester built here except Zero answers true for a null bitmap.
                        if (bitmap == null) {
                            return true;
                        }
                        return bitmap.isNoEmpty();
                    }
                };
            }

            return new IFastNoEmpty() {
                @Override
                public boolean isNoEmpty(int hierIndex, int memberIndex) {
                    OlapFactsBitmap roaringBitmap = factPage.getForRead(hierIndex, memberIndex);
                    // A member with no bitmap on this page, or an empty one, is reported empty
                    // without running the callback.
                    if (roaringBitmap == null || roaringBitmap.isEmpty()) {
                        return false;
                    }
                    // The callback answers true only while every nullable column is null for the
                    // rows it is given, and isNoEmpty is the negation of what apply returns.
                    return !roaringBitmap.apply(noEmptyCallBack);
                }

                @Override
                public boolean isNoEmpty(OlapFactsBitmap bitmap) {
                    if (bitmap == null) {
                        return true;
                    }
                    return !bitmap.apply(noEmptyCallBack);
                }
            };
        }

        // At this point the global bitmap is neither zero, empty nor One. It must then be an
        // OlapFactsBitmapRoaringBuffer, or this cast throws ClassCastException.
        OlapFactsBitmapRoaringBuffer globalBitmapAsRoaring = (OlapFactsBitmapRoaringBuffer) globalBitmap;
        // Built once, outside the returned tester, so every member check reuses the same wrapper
        // around the global roaring bitmap.
        RoaringBufferFastAggregation.QuickForCjNonEmpty fastAndTor = new RoaringBufferFastAggregation.QuickForCjNonEmpty(globalBitmapAsRoaring.asRoaring());

        return new IFastNoEmpty() {
            @Override
            public boolean isNoEmpty(int hierIndex, int memberIndex) {
                OlapFactsBitmap roaringBitmap = factPage.getForRead(hierIndex, memberIndex);
                if (roaringBitmap == null || roaringBitmap.isEmpty()) {
                    return false;
                }
                // Member bitmaps are cast as well, so the page must hold
                // OlapFactsBitmapRoaringBuffer instances in this branch.
                return !fastAndTor.applyAnd(((OlapFactsBitmapRoaringBuffer) roaringBitmap).asRoaring(), noEmptyCallBack);
            }

            @Override
            public boolean isNoEmpty(OlapFactsBitmap bitmap) {
                if (bitmap == null) {
                    return true;
                }

                // An empty bitmap is rejected before the intersection, so the callback never runs
                // for it.
                if (bitmap.isEmpty()) {
                    return false;
                }
                return !fastAndTor.applyAnd((((OlapFactsBitmapRoaringBuffer) bitmap)).asRoaring(), noEmptyCallBack);
            }
        };
    }

    public static N_IFastNoEmpty createForFastCrossjoin(N_FactPage factPage, OlapFactsBitmap globalBitmap, List<OlapScalarEntityFactColumn> columnsWithNulls, S_FactTuplesDef tuples, N_FastCrossjoinContext.BitmapCache bitmapCache, @Nullable N_FastCj_Cache cjCache) {
        // These bitmaps stay the same for every tuple: the standard filter members from cjCache,
        // plus the global bitmap unless it is One.
        List<OlapFactsBitmapRoaringBuffer> constantBitmaps = new ArrayList<>();
        MutableBoolean isZero = new MutableBoolean(false);
        if (cjCache != null) {
            // Only standard filter members contribute. A member whose page bitmap is null adds no
            // restriction, while an empty one sets isZero; the walk still finishes, and isZero is
            // checked afterwards.
            cjCache.getFilterMembers().forEach((memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
                if (memberType.isStandard()) {
                    OlapFactsBitmap bitmap1 = factPage.getForRead(hierarchyIndex, memberIndex);
                    if (bitmap1 != null) {
                        if (bitmap1.isEmpty()) {
                            isZero.setTrue();
                        } else {
                            constantBitmaps.add((OlapFactsBitmapRoaringBuffer) bitmap1);
                        }
                    }
                }
            });
        }

        if (isZero.booleanValue()) {
            return N_Zero.INSTANCE;
        }

        // A One global bitmap restricts nothing, so it is left out of the AND.
        if (!globalBitmap.isOne()) {
            constantBitmaps.add((OlapFactsBitmapRoaringBuffer) globalBitmap);
        }

        OlapFactsBitmapRoaringBuffer constantBitmap = null;
        if (!constantBitmaps.isEmpty()) {
            // Example: filter bitmaps {1,2,5} and {2,5,9} with global {5,9} AND to {5}, which
            // gives an N_FastNoEmpty. Filter bitmaps {1} and {2} AND to an empty bitmap, so N_Zero
            // is returned.
            IFactsBitmapAndTor andTor = OlapFactsBitmapAggregation.facts_createBitmapAndTor();
            constantBitmaps.forEach(andTor::add);

            OlapFactsBitmapRoaringBuffer bitmap = (OlapFactsBitmapRoaringBuffer) andTor.facts_asBitmap();

            if (bitmap.isEmpty()) {
                return N_Zero.INSTANCE;
            }

            constantBitmap = bitmap;
        }

        OlapBitmapCallback noEmptyCallBack = getNoEmptyCallBack(columnsWithNulls);

        // With no constant bitmap, each tuple is judged from its own member bitmaps. The page's
        // isNoEmpty decides when no column can be null; otherwise the callback does.
        if (constantBitmap == null) {
            if (columnsWithNulls.isEmpty()) {
                return new N_NoGlobalBitmapNoColumns(tuples);
            }
            return new N_NoGlobalBitmap(bitmapCache, noEmptyCallBack);
        }

        // N_FastNoEmpty receives the combined constant bitmap, filters included, as its
        // globalBitmap.
        RoaringBufferFastAggregation.QuickForCjNonEmpty fastAndtor = new RoaringBufferFastAggregation.QuickForCjNonEmpty(constantBitmap.asRoaring());
        return new N_FastNoEmpty(bitmapCache, fastAndtor, constantBitmap, noEmptyCallBack);
    }

    /**
     * Shared result when the global bitmap is zero or empty. Every check is false, even for a null
     * bitmap, and isAlwaysZero reports true.
     */
    static class Zero implements IFastNoEmpty {
        static final Zero INSTANCE = new Zero();

        @Override
        public boolean isNoEmpty(int hierIndex, int memberIndex) {
            return false;
        }

        @Override
        public boolean isNoEmpty(@Nullable OlapFactsBitmap bitmap) {
            return false;
        }

        @Override
        public boolean isAlwaysZero() {
            return true;
        }
    }

    /**
     * Returned when a filter member or the combined constant bitmap is empty. addAndClear loads
     * nothing because isNoEmpty is always false.
     */
    static class N_Zero implements N_IFastNoEmpty {
        final static N_Zero INSTANCE = new N_Zero();

        @Override
        public boolean isNoEmpty() {
            return false;
        }

        @Override
        public void addAndClear(N_FactPage factPage, int tupleIdx) {

        }
    }

    /**
     * Keeps the current tuple's bitmap, which addAndClear writes and the subclasses' isNoEmpty
     * reads. addAndClear must therefore run for a tuple before isNoEmpty; on a fresh instance the
     * field is still null.
     */
    abstract static class N_IFastMemberNoEmpty implements N_IFastNoEmpty {
        private final N_FastCrossjoinContext.BitmapCache cache;
        protected OlapFactsBitmapRoaringBuffer roaringBitmap;

        N_IFastMemberNoEmpty(N_FastCrossjoinContext.BitmapCache cache) {
            this.cache = cache;
        }

        @Override
        public boolean isAlwaysZero() {
            return false;
        }

        @Override
        public void addAndClear(N_FactPage factPage, int tupleIdx) {
            // Looked up by tuple index in the shared BitmapCache. On a miss, the lambda walks the
            // tuple's members, writes each converted bitmap into the field and returns the one
            // written last. The cache's result is then stored in the field.
            roaringBitmap = cache.computeIfAbsent(tupleIdx, sFactTupleDef -> {
                sFactTupleDef.forEach((memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
                    if (memberType.isStandard()) {
                        OlapFactsBitmap bitmap = factPage.getForRead(hierarchyIndex, memberIndex);
                        // A null page bitmap becomes One and a zero one becomes the Zero
                        // singleton, as done by toRoaringBitmap.
                        roaringBitmap = toRoaringBitmap(bitmap);
                    } else {
                        // all-member
                        roaringBitmap = OlapFactsBitmapRoaringBufferOne.INSTANCE;
                    }
                });
                return roaringBitmap;
            });
        }
    }

    /**
     * Used when there is no constant bitmap and no nullable column. No bitmap is kept; the answer
     * is computed in addAndClear from the page's own per-member isNoEmpty.
     */
    static class N_NoGlobalBitmapNoColumns implements N_IFastNoEmpty {
        private static final OlapFactsBitmapRoaringBuffer empty = new OlapFactsBitmapRoaringBuffer(null); // null on purpose
        private static final OlapFactsBitmapRoaringBuffer no_empty = new OlapFactsBitmapRoaringBuffer(null); // null on purpose
        private final S_FactTuplesDef tuples;
        private boolean isNoEmpty;

        N_NoGlobalBitmapNoColumns(S_FactTuplesDef tuples) {
            this.tuples = tuples;
        }

        @Override
        public boolean isAlwaysZero() {
            return false;
        }

        @Override
        public void addAndClear(N_FactPage factPage, int tupleIdx) {
            S_FactTupleDef tuple = tuples.get(tupleIdx);
            MutableBoolean _noEmpty = new MutableBoolean();
            // Each visited member overwrites _noEmpty: a standard member sets the page's answer
            // and an all-member sets true. The value left after the walk is the one stored.
            tuple.forEach((memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
                if (memberType.isStandard()) {
                    _noEmpty.setValue(factPage.isNoEmpty(hierarchyIndex, memberIndex));
                } else {
                    _noEmpty.setTrue(); // all-member
                }
            });
            isNoEmpty = _noEmpty.booleanValue();
        }

        @Override
        public boolean isNoEmpty() {
            return isNoEmpty;
        }
    }

    /**
     * Judges the member bitmap alone through the callback; an empty bitmap returns false without
     * running it.
     */
    static class N_NoGlobalBitmap extends N_IFastMemberNoEmpty {
        OlapBitmapCallback noEmptyCallBack;

        N_NoGlobalBitmap(N_FastCrossjoinContext.BitmapCache cache, OlapBitmapCallback noEmptyCallBack) {
            super(cache);
            this.noEmptyCallBack = noEmptyCallBack;
        }

        @Override
        public boolean isNoEmpty() {
            if (roaringBitmap.isEmpty()) {
                return false;
            }
            return !roaringBitmap.apply(noEmptyCallBack);
        }
    }

    static class N_FastNoEmpty extends N_IFastMemberNoEmpty {
        private final OlapBitmapCallback noEmptyCallBack;
        private final OlapFactsBitmapRoaringBuffer globalBitmap;
        private RoaringBufferFastAggregation.QuickForCjNonEmpty fastAndtor;

        N_FastNoEmpty(N_FastCrossjoinContext.BitmapCache cache, RoaringBufferFastAggregation.QuickForCjNonEmpty fastAndtor, OlapFactsBitmapRoaringBuffer globalBitmap, OlapBitmapCallback noEmptyCallBack) {
            super(cache);
            this.fastAndtor = fastAndtor;
            this.globalBitmap = globalBitmap;
            this.noEmptyCallBack = noEmptyCallBack;
        }

        @Override
        public boolean isNoEmpty() {
            boolean ret;
            // A One member bitmap restricts nothing, so the callback runs over the constant bitmap
            // alone. Otherwise fastAndtor intersects the member bitmap with it. In both cases the
            // callback result is negated, as in the IFastNoEmpty testers.
            if (roaringBitmap.isOne()) {
                ret = globalBitmap.apply(noEmptyCallBack);
            } else {
                ret = fastAndtor.applyAnd(roaringBitmap.asRoaring(), noEmptyCallBack);
            }
            return !ret;
        }
    }

    /**
     * Turns a page bitmap into the roaring form the tuple testers read: null maps to the One
     * singleton used for all-members, and a zero bitmap maps to the Zero singleton.
     */
    private static OlapFactsBitmapRoaringBuffer toRoaringBitmap(@Nullable OlapFactsBitmap bitmap) {
        if (bitmap != null) {
            if (bitmap.isZero()) {
                return OlapFactsBitmapRoaringBufferZero.INSTANCE;
            } else {
                return (OlapFactsBitmapRoaringBuffer) bitmap;
            }
        } else {
            return OlapFactsBitmapRoaringBufferOne.INSTANCE;
        }
    }

    /**
     * Every column passed here must report hasNulls, because NoEmptyCallBackWithMeasures throws on
     * any column that does not.
     */
    private static OlapBitmapCallback getNoEmptyCallBack(List<OlapScalarEntityFactColumn> columnsWithNulls) {
        return columnsWithNulls.isEmpty() ? OlapAbstractAndtor.NoEmptyCallBack.INSTANCE : new IBaseFastNoEmpty.NoEmptyCallBackWithMeasures(columnsWithNulls);
    }
}

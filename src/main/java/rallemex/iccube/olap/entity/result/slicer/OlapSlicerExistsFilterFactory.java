/*
 * Builds the exists filters that restrict tested tuples to a slicer or subselect set of tuples,
 * picking the cheapest form the set allows. Both entry points first project the set's tuples onto
 * the dimensions shared with the tested tuple through buildCompactedList. They then call simplify
 * to turn a crossjoin set into one OR-of-ANDs bitmap per dimension plus sorted member lists for
 * hierarchies the tested tuple also carries, which asSimpleFilter wraps. Sets that are not
 * crossjoins fall back to filters that test each projected tuple. Subselects also send
 * single-member tuples to asFilter and keep calculated tuples on the tuple-by-tuple path.
 */
package rallemex.iccube.olap.entity.result.slicer;

import rallemex.common.collection.CdPair;
import rallemex.common.collection.CdSortedList;
import rallemex.iccube.collection.OlapDistinctIterableTupleSet;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.set.OlapTupleSetHelper;
import rallemex.iccube.olap.entity.tuple.IOlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.filter.dimension.IOlapSimpleExistsFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapSimpleBitmapExistsFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapSimpleBitmapExistsFilter.Duo;
import rallemex.iccube.olap.eval.filter.dimension.OlapSimpleEmptyExistsFilter;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.subselect.dimension.OlapSubSelectSimpleExistFilter;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;
import rallemex.iccube.olap.index.bitmap.OlapBitmapAggregation;
import rallemex.iccube.olap.index.bitmap.OlapOneBitmap;
import rallemex.iccube.olap.index.bitmap.RoaringBitmapOrTor;
import rallemex.iccube.olap.index.bitmap.tor.IBitmapAndTor;
import rallemex.iccube.olap.index.bitmap.tor.IBitmapOrTor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static factory methods.
 */
public abstract class OlapSlicerExistsFilterFactory {
  /**
   * Slicer entry point: matchingDim holds the dimension indexes shared by the slicer and the
   * tested tuple, and the tuple list and crossjoin flag are read from the filter's slicer.
   */
  public static IOlapSimpleExistsFilter createSlicer(OlapTupleDimensionalityCache cache,
                                                     IOlapTuple tuple,
                                                     OlapBitSet matchingDim,
                                                     OlapSlicerFilter filter) {
    OlapEvaluationContext      context           = filter.slicer.getContext();
    boolean                    isMembersCrossjoin= filter.slicer.isMembersCrossjoin();
    List<OlapTuple>            tupleList         = filter.slicer.getTupleList();
    OlapDistinctIterableTupleSet<OlapTuple> compactedList = buildCompactedList(context,
                                                                               cache,
                                                                               matchingDim,
                                                                               tupleList);
    // An empty projection leaves nothing to test against, so the shared empty filter instance is
    // returned.
    if (compactedList.size() == 0) {
      return OlapSimpleEmptyExistsFilter.INSTANCE;
    }
    CdPair<List<Duo>, Map<Integer, CdSortedList<OlapMember>>> pair = simplify(compactedList,
                                                                              tuple,
                                                                              matchingDim,
                                                                              isMembersCrossjoin);
    // A null pair means the set is not a crossjoin, so each projected tuple is checked for
    // existence against the tested tuple.
    if (pair == null) {
      return new OlapSlicerSimpleExistsFilter(compactedList.asList());
    }
    return asSimpleFilter(pair);
  }

  /**
   * Subselect entry point: unlike createSlicer, the tuples and crossjoin flag are passed in, and
   * hasCalcMember lets the caller announce that calculated members may be present.
   */
  public static IOlapSimpleExistsFilter createSubSelect(IOlapEvaluationExceptionContext context,
                                                        OlapTupleDimensionalityCache cache,
                                                        IOlapTuple tuple,
                                                        OlapBitSet matchingDim,
                                                        List<OlapTuple> tupleList,
                                                        boolean isMembersCrossjoin,
                                                        boolean hasCalcMember) {
    if (tupleList.isEmpty()) {
      return OlapSimpleEmptyExistsFilter.INSTANCE;
    }
    // Single-member tuples are matched on the tested tuple's first member only, against the
    // hierarchy of the set's first member.
    if (tupleList.get(0).getMemberCount() == 1) {
      IOlapSimpleExistsFilter filter = asFilter(tupleList,
                                                tuple.getMember(0),
                                                tupleList.get(0).getMember(0).getHierarchy());
      if (filter != null) {
        return filter;
      }
    }
    OlapDistinctIterableTupleSet<OlapTuple> compactedList = buildCompactedList(context,
                                                                               cache,
                                                                               matchingDim,
                                                                               tupleList);
    if (compactedList.size() == 0) {
      return OlapSimpleEmptyExistsFilter.INSTANCE;
    }
    // The caller's flag is kept only if a projected tuple really is calculated; such sets skip
    // simplify and go to the tuple-by-tuple filter with its calculated flag set.
    hasCalcMember = hasCalcMember && hasCalcMember(compactedList);
    if (hasCalcMember) {
      return new OlapSubSelectSimpleExistFilter(compactedList.asList(), true);
    }
    CdPair<List<Duo>, Map<Integer, CdSortedList<OlapMember>>> pair = simplify(compactedList,
                                                                              tuple,
                                                                              matchingDim,
                                                                              isMembersCrossjoin);
    if (pair == null) {
      return new OlapSubSelectSimpleExistFilter(compactedList.asList(), false);
    }
    return asSimpleFilter(pair);
  }

  /**
   * Builds a lambda filter for a set of single-member tuples: candidates from another dimension
   * pass outright, candidates with no member on the tested hierarchy pass, and calculated
   * candidates pass unless every set tuple is calculated and the candidate is not among them.
   */
  private static IOlapSimpleExistsFilter asFilter(final List<OlapTuple> slicerList,
                                                  final OlapMember testMember,
                                                  final OlapHierarchy slicerHierarchy) {
    if (testMember.getDimension() != slicerHierarchy.getDimension()) {
      return t -> true;
    }
    final OlapHierarchy tupleMemberHierarchy = testMember.getHierarchy();
    // When true, members are compared by unique hierarchy index; otherwise the two hierarchies
    // only share a dimension and are compared through base-member bitmaps.
    boolean sameHierarchy = testMember.getHierarchy() == slicerList.get(0).getMember(0)
                                                                              .getHierarchy();
    final Set<OlapTuple> calcMembers = slicerList.stream().filter(
        OlapTuple::isCalculated).collect(Collectors.toSet());
    // With only calculated tuples in the set, a calculated candidate must be one of them; with any
    // regular tuple present, every calculated candidate passes.
    final boolean onlyCalcMembers = calcMembers.size() == slicerList.size();
    // few slicer members: check branches directly instead of building a bitmap
    if (sameHierarchy && slicerList.size() < 16) {
      return candidate -> {
        OlapMember tMember = candidate.getMember(tupleMemberHierarchy);
        if (tMember == null) {
          return true;
        }
        if (tMember.isCalculated()) {
          return !onlyCalcMembers || calcMembers.contains(tMember);
        }
        // Linear scan: the candidate passes if any set member is on its branch according to
        // isSameBranch, which costs at most 15 comparisons per call here.
        for (int i = 0; i < slicerList.size(); i++) {
          OlapMember member1 = slicerList.get(i).getMember(slicerHierarchy);
          if (member1 != null && member1.isSameBranch(tMember)) {
            return true;
          }
        }
        return false;
      };
    }
    // Larger sets, or a different hierarchy of the same dimension, are merged into one OR bitmap
    // so that each later test is a single lookup.
    RoaringBitmapOrTor orTor = new RoaringBitmapOrTor();
    for (OlapTuple tuple : slicerList) {
      OlapMember member = tuple.getMember(slicerHierarchy);
      // Missing and calculated members add no bits; calculated candidates are decided by the
      // calcMembers rule instead.
      if (member == null || member.isCalculated()) {
        continue;
      }
      // An All member covers every position, so the filter becomes accept-all and the remaining
      // tuples are not visited.
      if (member.isAll()) {
        return t -> true;
      }
      if (sameHierarchy) {
        // Sets the unique hierarchy index of every member in this member's family, so a
        // candidate's own index can be tested directly.
        member.forEachFamilyMember(familyMember -> orTor.addPoint(
            familyMember.getUniqueHierarchyMemberIndex()));
      } else {
        OlapBitmap bitmap = member.getBaseMemberBitmap4Exist();
        if (bitmap != null) {
          // A one bitmap would make the OR accept everything as well, so accept-all is returned at
          // once.
          if (OlapBitmap.isOneBitmap(bitmap)) {
            return t -> true;
          }
          orTor.addForOr(bitmap);
        }
      }
    }
    return candidate -> {
      OlapMember tMember = candidate.getMember(tupleMemberHierarchy);
      if (tMember == null) {
        return true;
      }
      if (tMember.isCalculated()) {
        return !onlyCalcMembers || calcMembers.contains(tMember);
      }
      // Within one hierarchy the candidate's index bit decides; across hierarchies the candidate
      // passes when its base-member bitmap intersects the OR.
      if (sameHierarchy) {
        return orTor.getBit(tMember.getUniqueHierarchyMemberIndex());
      }
      return orTor.intersects(tMember.getBaseMemberBitmap4Exist());
    };
  }

  /**
   * A null first element is the pair of nulls simplify returns when nothing restricts; it maps to
   * the empty filter, and any other pair to a bitmap filter over the per-dimension bitmaps and the
   * per-hierarchy member lists.
   */
  protected static IOlapSimpleExistsFilter asSimpleFilter(CdPair<List<Duo>, Map<Integer, CdSortedList<OlapMember>>> pair) {
    if (pair.fst == null) {
      return OlapSimpleEmptyExistsFilter.INSTANCE;
    }
    return new OlapSimpleBitmapExistsFilter(pair.fst, pair.snd);
  }

  /**
   * Returns true at the first calculated tuple; an empty set gives false.
   */
  private static boolean hasCalcMember(OlapDistinctIterableTupleSet<OlapTuple> compactedList) {
    for (OlapTuple tuple : compactedList) {
      if (tuple.isCalculated()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Projects each tuple onto its members whose dimension index is set in matchingDim and collects
   * the results in a distinct set, so tuples that differ only in dropped dimensions merge. The
   * list must not be empty, and the width comes from the first tuple, so every tuple needs the
   * same layout: for example, (Geo.A, Time.T1) and (Geo.A, Time.T2) with only Geo matching both
   * become (Geo.A), leaving one tuple.
   */
  public static OlapDistinctIterableTupleSet<OlapTuple> buildCompactedList(IOlapEvaluationExceptionContext context,
                                                                           OlapTupleDimensionalityCache cache,
                                                                           OlapBitSet matchingDim,
                                                                           List<OlapTuple> tupleList) {
    OlapTuple anyTuple = tupleList.get(0);
    int count = anyTuple.countMatching(matchingDim);
    int memberCount = anyTuple.getMemberCount();
    OlapDistinctIterableTupleSet<OlapTuple> newTuples = new OlapDistinctIterableTupleSet<>();
    for (OlapTuple slicerTuple : tupleList) {
      OlapTuple setTuple;
      // When every member matches, the tuple is reused unchanged instead of being rebuilt.
      if (memberCount == count) {
        setTuple = slicerTuple;
      } else {
        OlapMember[] newTuple = new OlapMember[count];
        int i = 0;
        for (int pos = 0; pos < memberCount; pos++) {
          OlapMember tupleMember = slicerTuple.getMember(pos);
          if (matchingDim.get(tupleMember.getDimension().getDimensionalityIndex())) {
            newTuple[i++] = tupleMember;
          }
        }
        setTuple = OlapTupleFactory.instance(context, cache, newTuple);
      }
      newTuples.add(setTuple);
    }
    return newTuples;
  }

  /**
   * Returns null unless the set is a crossjoin (caller flag, at most one tuple, or detected by
   * OlapTupleSetHelper), because only then can each dimension be tested on its own without losing
   * which members occur together.
   */
  @Nullable
  protected static CdPair<List<Duo>, Map<Integer, CdSortedList<OlapMember>>> simplify(
      OlapDistinctIterableTupleSet<OlapTuple> tupleList,
      IOlapTuple tuple,
      OlapBitSet matchingDim,
      boolean isMembersCrossjoin) {
    boolean isCrossjoin = isMembersCrossjoin ||
                          tupleList.size() <= 1 || OlapTupleSetHelper.isCrossjoin(tupleList);
    if (!isCrossjoin) {
      return null;
    }
    List<Duo>                           existList   = new ArrayList<>();
    Map<Integer, CdSortedList<OlapMember>> sameHierarchy = new HashMap<>();
    // For each matching dimension, ORs across all tuples the AND of the base bitmaps of that
    // tuple's members in this dimension.
    for (int dimIndex = matchingDim.nextSetBit(0);
         dimIndex >= 0;
         dimIndex = matchingDim.nextSetBit(dimIndex + 1)) {
      IBitmapOrTor builder = OlapBitmapAggregation.createOlapBitmapOrtor();
      for (OlapTuple slicerTuple : tupleList) {
        IBitmapAndTor builder2 = OlapBitmapAggregation.createOlapBitmapAndtor();
        int           slicerTupleSize = slicerTuple.getMemberCount();
        for (int pos = 0; pos < slicerTupleSize; pos++) {
          OlapMember tupleMember      = slicerTuple.getMember(pos);
          boolean    matchingHierarchy= tupleMember.getTupleDimensionality().intersects(
              tuple.getTupleDimensionality());
          // Members whose hierarchy the tested tuple also carries go into a sorted list keyed by
          // the hierarchy's tuple-dimensionality index instead of a bitmap; this runs again for
          // every dimension, but addIfMissing keeps one entry per member.
          if (matchingHierarchy) {
            CdSortedList<OlapMember> list = sameHierarchy.get(tupleMember.getHierarchy().getTupleDimensionalityIndex());
            if (list == null) {
              list = new CdSortedList<>(OlapMember.INDEX_COMPARATOR);
              sameHierarchy.put(tupleMember.getHierarchy().getTupleDimensionalityIndex(), list);
            }
            list.addIfMissing(tupleMember);
          } else if (tupleMember.getDimension().getDimensionalityIndex() == dimIndex) {
            OlapBitmap bitmap = tupleMember.getBaseMemberBitmap4Exist();
            if (bitmap != null) {
              builder2.addForAnd(bitmap);
            }
          }
        }
        OlapBitmap builder2bits = builder2.asBitmap();
        builder.addForOr(builder2bits);
      }
      OlapBitmap actualBitmap = builder.asBitmap();
      // A null, empty or one bitmap gives this dimension no Duo; a one bitmap is the accept-all
      // case, as in asFilter.
      if (actualBitmap == null || !actualBitmap.isNoEmpty() ||
          OlapOneBitmap.isOneBitmap(actualBitmap)) {
        continue;
      }
      existList.add(new Duo(dimIndex, actualBitmap));
    }
    // No dimension bitmap and no shared hierarchy: a pair of nulls signals that there is nothing
    // to test.
    if (existList.isEmpty() && sameHierarchy.isEmpty()) {
      return new CdPair<>(null, null);
    }
    return new CdPair<>(existList, sameHierarchy);
  }
}

/*
 * Decides whether groups of OLAP members can coexist, judged by whether the bitmaps of their
 * non-All members intersect, and uses that test to pick a matching member in another hierarchy.
 * The tuple-based entry points first group members by dimension through setupMembersByDimension.
 * The map form of exists then passes each group of two or more members to existsSameDim.
 * existsSameDim first requires members that share a hierarchy to lie on one branch, and then ANDs
 * their bitmaps. autoExists runs the same test for each candidate in one level of a secondary
 * hierarchy. Every method is static and keeps no state between calls.
 */
package rallemex.iccube.olap.util;

import rallemex.common.collection.CdCollections;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.IOlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;
import rallemex.iccube.olap.index.bitmap.OlapBitmapAggregation;
import rallemex.iccube.olap.index.bitmap.tor.IBitmapAndTor;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class OlapExistHelper {

  /**
   * Returns the single non-All member of the secondary hierarchy that coexists with the tuple. The
   * candidates come from the level named like the base member's level, or from the last level when
   * no level has that name. The result is null when an input is null, when the iterator is null,
   * when nothing matches, or when more than one member matches. The base member is used only for
   * its level name.
   */
  @Nullable
  public static OlapMember autoExists(
      OlapNameContext nameContext,
      @Nullable OlapMember baseHierarchyMember,
      OlapHierarchy secondaryHierarchy,
      @Nullable OlapTuple tupleForExist
  ) {
    if (baseHierarchyMember == null || tupleForExist == null) {
      return null;
    }
    OlapMember matchingMember = null;
    OlapLevel level = secondaryHierarchy.unfilteredLookupLevelByName(
        nameContext, ONames.name4Log(baseHierarchyMember.getLevel()));
    OlapIterator<OlapMember> secondaryHierarchyIterator;
    if (level != null) {
      secondaryHierarchyIterator = level.getMembers(null).getIterator(false);
    } else {
      secondaryHierarchyIterator = secondaryHierarchy.getLastLevel().getMembers(null).getIterator(false);
    }
    if (secondaryHierarchyIterator == null) {
      return null;
    }
    OlapMember member;
    // The iterator is reset before the scan, and a null from next() ends the loop.
    secondaryHierarchyIterator.reset();
    while ((member = secondaryHierarchyIterator.next()) != null) {
      if (!member.isAll() && existsSameDim(tupleForExist, member)) {
        // A second match makes the answer ambiguous, so the method returns null at once. For
        // example, two coexisting members at that level give null and not the first one found.
        if (matchingMember != null) {
          return null;
        }
        matchingMember = member;
      }
    }
    return matchingMember;
  }

  /**
   * The candidate goes first and the tuple's members follow. Passing false means the base bitmaps
   * for exist are intersected, not the full ones.
   */
  private static boolean existsSameDim(OlapTuple tuple, OlapMember member) {
    List<OlapMember> members = new ArrayList<>();
    members.add(member);
    for (int i = 0; i < tuple.getMemberCount(); i++) {
      members.add(tuple.getMember(i));
    }
    return existsSameDim(members, false);
  }

  /**
   * An empty list gives false and a single member gives true. All members never count as relevant,
   * so [All, X] has one relevant member and returns true without touching any bitmap.
   */
  public static boolean existsSameDim(List<OlapMember> members, boolean acceptSameHierarchy) {
    if (members.isEmpty()) {
      return false;
    }
    if (members.size() == 1) {
      return true;
    }
    int relevantMemberCount = 0;
    BitSet hierarchyBitSet = new BitSet();
    boolean sameHierarchy = false;
    for (int ii = 0; ii < members.size(); ii++) {
      OlapMember member = members.get(ii);
      // Each hierarchy is recorded by its tuple-dimensionality index in the bitset. After the
      // first repeated index is found, the check is skipped for the remaining members.
      if (!sameHierarchy) {
        int hierIndex = member.getHierarchy().getTupleDimensionalityIndex();
        if (hierarchyBitSet.get(hierIndex)) {
          sameHierarchy = true;
        }
        hierarchyBitSet.set(hierIndex);
      }
      if (isExistsSameDimRelevant(member)) {
        relevantMemberCount++;
      }
    }
    if (relevantMemberCount <= 1) {
      return true;
    }
    // When two members share a hierarchy, each such group must lie on a single branch before any
    // bitmap is intersected.
    if (sameHierarchy) {
      if (!existsSameHierarchy(members)) {
        return false;
      }
    }
    IBitmapAndTor andtor = OlapBitmapAggregation.createOlapBitmapAndtor();
    for (int ii = 0; ii < members.size(); ii++) {
      OlapMember member = members.get(ii);
      if (isExistsSameDimRelevant(member)) {
        OlapBitmap bitmap;
        // acceptSameHierarchy selects the full member bitmap. Otherwise the member's base bitmap
        // for exist is used.
        if (acceptSameHierarchy) {
          bitmap = member.getFullMemberBitmap();
        } else {
          bitmap = member.getBaseMemberBitmap4Exist();
        }
        andtor.addForAnd(bitmap);
      }
    }
    // The result is true when the AND of all relevant bitmaps is not empty.
    return andtor.isNoEmpty();
  }

  /**
   * Groups the members by hierarchy and fails as soon as any group of two or more holds a pair
   * that is not on the same branch.
   */
  private static boolean existsSameHierarchy(List<OlapMember> members) {
    Map<OlapHierarchy, List<OlapMember>> membersByHierarchy = new HashMap<>();
    for (OlapMember member : members) {
      List<OlapMember> list = membersByHierarchy.get(member.getHierarchy());
      if (list == null) {
        list = new ArrayList<>();
        membersByHierarchy.put(member.getHierarchy(), list);
      }
      list.add(member);
    }
    for (List<OlapMember> memberPerHierarchy : membersByHierarchy.values()) {
      if (memberPerHierarchy.size() > 1) {
        if (sameHierarchyNotExists(memberPerHierarchy)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Checks every pair i<j, so three members give three pairs. It returns true at the first pair
   * that is not on the same branch.
   */
  private static boolean sameHierarchyNotExists(List<OlapMember> members) {
    int size = members.size();
    for (int i = 0; i < size; i++) {
      OlapMember member = members.get(i);
      for (int j = i + 1; j < size; j++) {
        OlapMember member2 = members.get(j);
        if (!member.isSameBranch(member2)) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean isExistsSameDimRelevant(OlapMember member) {
    return !member.isAll();
  }

  /**
   * Intersects the two base member bitmaps. If either bitmap passes OlapBitmap.isOneBitmap, the
   * result is true without intersecting.
   */
  public static boolean __existsSameDimForTest(OlapMember member1, OlapMember member2) {
    OlapBitmap bitmap1 = member1.getBaseMemberBitmap();
    OlapBitmap bitmap2 = member2.getBaseMemberBitmap();
    if (OlapBitmap.isOneBitmap(bitmap1) || OlapBitmap.isOneBitmap(bitmap2)) {
      return true;
    }
    IBitmapAndTor andtor = OlapBitmapAggregation.createOlapBitmapAndtor();
    andtor.addForAnd(bitmap1);
    andtor.addForAnd(bitmap2);
    return andtor.isNoEmpty();
  }

  /**
   * For each dimension where the filter tuple holds a calculated member, that dimension's list is
   * removed and its members must all be equal. Dimensions holding calculated members of the first
   * tuple are then dropped without a check, and the rest goes through the normal existence test.
   */
  public static boolean existsForSubSelect(IOlapTuple tuple, IOlapTuple filterTuple) {
    Map<OlapDimension, List<OlapMember>> membersByDimension = new HashMap<>();
    Set<OlapDimension> filterCalcMembers = new HashSet<>();
    Set<OlapDimension> calcMembers = new HashSet<>();
    setupMembersByDimension(membersByDimension, tuple, calcMembers);
    setupMembersByDimension(membersByDimension, filterTuple, filterCalcMembers);
    for (OlapDimension calcMemberDimension : filterCalcMembers) {
      List<OlapMember> members = membersByDimension.remove(calcMemberDimension);
      if (!CdCollections.allEquals(members)) {
        return false;
      }
    }
    for (OlapDimension olapDimension : calcMembers) {
      membersByDimension.remove(olapDimension);
    }
    return exists(membersByDimension, false);
  }

  /**
   * Merges both tuples by dimension. Always-existing and calculated members are skipped here
   * because no calc set is passed.
   */
  public static boolean exists(IOlapTuple tuple1, IOlapTuple tuple2) {
    Map<OlapDimension, List<OlapMember>> membersByDimension = new HashMap<>();
    setupMembersByDimension(membersByDimension, tuple1, null);
    setupMembersByDimension(membersByDimension, tuple2, null);
    return exists(membersByDimension, false);
  }

  public static boolean exists(IOlapTuple tuple) {
    Map<OlapDimension, List<OlapMember>> membersByDimension = new HashMap<>();
    setupMembersByDimension(membersByDimension, tuple, null);
    return exists(membersByDimension, false);
  }

  /**
   * With a null calcDimensions, always-existing and calculated members are skipped. Otherwise
   * every member is kept and the dimensions of calculated members are recorded. Equal members are
   * stored once, so a tuple [A, A] gives the list [A].
   */
  private static void setupMembersByDimension(
      Map<OlapDimension, List<OlapMember>> membersByDimension,
      IOlapTuple tuple,
      @Nullable
      Set<OlapDimension> calcDimensions
  ) {
    OlapMember member;
    int idx;
    int count;
    count = tuple.getMemberCount();
    List<OlapMember> xmembers;
    // Reception des members
    for (idx = 0; idx < count; idx++) {
      member = tuple.getMember(idx);
      OlapDimension memberDimension = member.getDimension();
      if (calcDimensions == null && member.existAllways()) {
        continue;
      }
      if (member.isCalculated()) {
        if (calcDimensions == null) {
          continue;
        }
        calcDimensions.add(memberDimension);
      }
      xmembers = membersByDimension.get(memberDimension);
      if (xmembers == null) {
        xmembers = new ArrayList<>();
        membersByDimension.put(memberDimension, xmembers);
      }
      if (!xmembers.contains(member)) {
        xmembers.add(member);
      }
    }
  }

  /**
   * Only dimensions with more than one member are tested, and the first failing dimension returns
   * false. An empty map returns true.
   */
  private static boolean exists(Map<OlapDimension, List<OlapMember>> membersByDimension,
                                boolean acceptSameHierarchy) {
    for (OlapDimension dimension : membersByDimension.keySet()) {
      List<OlapMember> xmembers = membersByDimension.get(dimension);
      if (xmembers.size() > 1) {
        if (!OlapExistHelper.existsSameDim(xmembers, acceptSameHierarchy)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * When both tuples have the same dimensionality, full member bitmaps are intersected instead of
   * the base bitmaps for exist.
   */
  public static boolean forExistsFunction(OlapTuple tuple, OlapTuple tuple2) {
    boolean sameDim = OlapTupleDimensionality.same(tuple, tuple2);
    Map<OlapDimension, List<OlapMember>> membersByDimension = new HashMap<>();
    setupMembersByDimension(membersByDimension, tuple, null);
    setupMembersByDimension(membersByDimension, tuple2, null);
    return exists(membersByDimension, sameDim);
  }
}

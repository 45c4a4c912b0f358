/*
 * Member filter for a regular hierarchy that combines denied levels with one bitmap of member
 * indexes, built from a series of + and - authorizations. The first authorization fixes what the
 * bitmap means: after a leading + it lists allowed members, and after a leading - it lists denied
 * ones. Every later call applies OR or ANDNOT to match that meaning. isAccepting checks the level
 * first, lets calculated members through, and then reads bitmap membership in light of that
 * meaning.
 */
package rallemex.iccube.authorizationx.flat.permissions.schema;

import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.component.naming.OlapDefaultNamesContext;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.set.OlapTupleSet;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

public class OlapRoleFlatRegularHierarchyMemberFilter extends OlapRoleFlatHierarchyMemberFilter {
  /**
   * Null until the first denied level is added; it then holds that level and every level below it.
   */
  @Nullable
  private Set<OlapLevel> deniedLevels;
  @Nullable
  private MutableRoaringBitmap membersBitmap;
  /**
   * Both flags are set together by the first authorization and never change afterwards;
   * allowedBitmap is meaningful only once bitmapTypeSetup is true.
   */
  private boolean bitmapTypeSetup = false;
  private boolean allowedBitmap = false;

  public OlapRoleFlatRegularHierarchyMemberFilter(OlapHierarchy hierarchy) {
    super(hierarchy);
  }

  @Override
  public void addDeniedLevel(OlapRoleDefinitionErrorManager errorManager, OlapLevel level) {
    if (deniedLevels == null) {
      deniedLevels = new HashSet<>();
    }
    deniedLevels.add(level);

    // add descendants
    OlapLevel nextLevel = level.getNextLevel();
    while (nextLevel != null) {
      deniedLevels.add(nextLevel);

      nextLevel = nextLevel.getNextLevel();
    }
  }

  @Override
  public void authorizeMember(OlapRoleDefinitionErrorManager errorManager, boolean plus, boolean noDescendant, OlapMember member) {
    MutableRoaringBitmap memberBitmap = createMemberBitmap(errorManager, member, plus, noDescendant);
    memberBitmap.runOptimize();

    authorizeMembers(memberBitmap, plus);
  }

  @Override
  public void authorizeMembers(OlapRoleDefinitionErrorManager errorManager, boolean plus, boolean noDescendant, OlapTupleSet<OlapMember> members) {
    MutableRoaringBitmap memberBitmap = createMemberBitmap(errorManager, members, plus, noDescendant);
    memberBitmap.runOptimize();

    authorizeMembers(memberBitmap, plus);
  }

  private void authorizeMembers(MutableRoaringBitmap memberBitmap, boolean plus) {
    if (initialAuthorizeMembers(plus, memberBitmap)) {
      // no further processing required
      return;
    }

    // process bitmap
    if (membersBitmap == null) {
      throw new RuntimeException("internal error: inconsistent member authorization setup");
    }

    // Example in allowed mode (first call +A): a later -B removes B and its children from the
    // allowed set. In denied mode (first call -A): a later +B removes B, its ascendants and its
    // children from the denied set, so they become accepted again.
    if (allowedBitmap) {
      if (plus) {
        // "+" use operator or
        membersBitmap.or(memberBitmap);
      } else {
        // "-" use andNot operator
        membersBitmap.andNot(memberBitmap);
      }
    } else {
      if (plus) {
        // "+" use andnot operator
        membersBitmap.andNot(memberBitmap);
      } else {
        // "-" use or operator
        membersBitmap.or(memberBitmap);
      }
    }
  }

  private boolean initialAuthorizeMembers(boolean plus, MutableRoaringBitmap memberBitmap) {
    if (bitmapTypeSetup) {
      return false;
    }
    // The first call's bitmap becomes the filter bitmap itself, so a first + means "only these"
    // and a first - means "all but these".
    allowedBitmap = plus;
    membersBitmap = memberBitmap;

    bitmapTypeSetup = true;
    return true;
  }

  private MutableRoaringBitmap createMemberBitmap(OlapRoleDefinitionErrorManager errorManager, //
                                                  OlapTupleSet<OlapMember> members, //
                                                  boolean plus, //
                                                  boolean noDescendant //
                           ) {
    MutableRoaringBitmap memberBitmap = new MutableRoaringBitmap();
    OlapIterator<OlapMember> allMembers = members.getIterator(false);
    allMembers.reset();
    OlapMember member;
    while ((member = allMembers.next()) != null) {
      createMemberBitmap(errorManager, memberBitmap, member, plus, noDescendant);
    }
    return memberBitmap;
  }

  private MutableRoaringBitmap createMemberBitmap(OlapRoleDefinitionErrorManager errorManager, //
                                                  OlapMember member, //
                                                  boolean plus, //
                                                  boolean noDescendant //
                           ) {
    MutableRoaringBitmap memberBitmap = new MutableRoaringBitmap();
    createMemberBitmap(errorManager, memberBitmap, member, plus, noDescendant);
    return memberBitmap;
  }

  // adds the member, its ascendants for "+" and its children unless noDescendant
  private void createMemberBitmap(OlapRoleDefinitionErrorManager errorManager, //
                                  MutableRoaringBitmap memberBitmap, //
                                  OlapMember member, //
                                  boolean plus, //
                                  boolean noDescendant //
                           ) {
    // Calculated members are recorded as a definition error and skipped, leaving the bitmap
    // unchanged; the rest of a member set is still processed.
    if (member.isCalculated()) {
      errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID, //
        "+tuples (D) calc. members are not supported (" + member.getUniqueName(OlapDefaultNamesContext.DEFAULT_VALUES) + ")");
      return;
    }

    memberBitmap.add(member.getUniqueHierarchyMemberIndex());

    // Ascendants are added only for +, so granting a member keeps its path to the root reachable,
    // while a - touches only the member and its children.
    if (plus) {
      OlapIterator<OlapMember> ascendants = member.getAscendants().getIterator(false);
      ascendants.reset();
      OlapMember ascendant;
      while ((ascendant = ascendants.next()) != null) {
        memberBitmap.add(ascendant.getUniqueHierarchyMemberIndex());
      }
    }

    // Skipped when noDescendant is set, so only the member itself, plus its ascendants for +, is
    // affected.
    if (!noDescendant) {
      OlapIterator<OlapMember> children = member.getChildrenR(null, null, false);
      children.reset();
      OlapMember child;
      while ((child = children.next()) != null) {
        memberBitmap.add(child.getUniqueHierarchyMemberIndex());
      }
    }
  }

  @Override
  public void onBuildDone(OlapRoleDefinitionErrorManager errorManager) {
    // Null when no member was ever authorized; the bitmap is optimized again because the later OR
    // and ANDNOT steps may have broken up its runs.
    if (membersBitmap != null) {
      membersBitmap.runOptimize();
    }

    super.onBuildDone(errorManager);
  }

  @Override
  public boolean isAccepting(OlapLevel level) {
    return deniedLevels == null || deniedLevels.isEmpty() || !deniedLevels.contains(level);
  }

  @Override
  public boolean isAccepting(OlapMember member) {
    OlapLevel level = member.getLevel();
    if (!isAccepting(level)) {
      return false;
    }

    if (member.isCalculated()) {
      // calculated members pass through
      return true;
    }

    // No + or - was ever applied, so this hierarchy is restricted only by denied levels.
    if (membersBitmap == null) {
      // no member check requested
      return true;
    }

    boolean bit = membersBitmap.contains(member.getUniqueHierarchyMemberIndex());
    // Example: in allowed mode, a set bit gives true; in denied mode, a set bit gives false and a
    // clear bit gives true.
    return allowedBitmap == bit;
  }

  @Override
  public Boolean isNotFiltering() {
    // Once a denied-level set has been created, it counts as filtering.
    return deniedLevels == null && membersBitmap == null;
  }
}

/*
 * Base for per-hierarchy member filters that are first filled through the add and authorize
 * methods, then finalized by onBuildDone, after which the isAccepting checks answer queries. It
 * also holds an optional replacement default member. onBuildDone checks that member against the
 * subclass's own member test, so a default that points at a denied member is recorded as a
 * definition error rather than thrown.
 */
package rallemex.iccube.authorizationx.flat.permissions.schema;

import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.olap.component.naming.OlapDefaultNamesContext;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.set.OlapTupleSet;

import org.jetbrains.annotations.Nullable;

public abstract class OlapRoleFlatHierarchyMemberFilter {
  /**
   * Package-private and final; used here to name the hierarchy in error messages.
   */
  final OlapHierarchy hierarchy;
  @Nullable
  private OlapMember redefinedDefaultMember;

  protected OlapRoleFlatHierarchyMemberFilter(OlapHierarchy hierarchy) {
    this.hierarchy = hierarchy;
  }

  public abstract void addDeniedLevel(OlapRoleDefinitionErrorManager errorManager, OlapLevel level);
  public abstract void authorizeMember(OlapRoleDefinitionErrorManager errorManager, boolean plus, boolean noDescendant, OlapMember member);
  public abstract void authorizeMembers(OlapRoleDefinitionErrorManager errorManager, boolean plus, boolean noDescendant, OlapTupleSet<OlapMember> members);

  public void onBuildDone(OlapRoleDefinitionErrorManager errorManager) {
    // Checks only when a default was set. It must run after setRedefinedDefaultMember and after
    // every authorization, or it tests against an unfinished filter.
    if (redefinedDefaultMember != null && !isAccepting(redefinedDefaultMember)) {
      errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID, //
        "+defaultMember (hierarchy:" + hierarchy.getUniqueName(OlapDefaultNamesContext.DEFAULT_VALUES) + //
          ") is referencing a denied member (" + //
          redefinedDefaultMember.getUniqueName(OlapDefaultNamesContext.DEFAULT_VALUES) + //
          ")");
    }
  }

  @Nullable
  public OlapMember getRedefinedDefaultMember() {
    return redefinedDefaultMember;
  }

  public void setRedefinedDefaultMember(@Nullable OlapMember redefinedDefaultMember) {
    this.redefinedDefaultMember = redefinedDefaultMember;
  }

  public abstract boolean isAccepting(OlapLevel level);
  public abstract boolean isAccepting(OlapMember member);

  public abstract Boolean isNotFiltering();
}

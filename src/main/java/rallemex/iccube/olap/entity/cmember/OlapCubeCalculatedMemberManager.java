/*
 * Holds the calculated measures and user measures of one cube, layered over a schema-level manager
 * whose members it also reports. Each public add or delete checks the cube permission and raises
 * CUBE_READ_ONLY on a read-only cube, then hands off to an inherited do* method. Lookups and list
 * queries consult the schema manager before this manager's own members. contains and
 * setupOtherLastPositions are forwarded to both layers, so a SELECT-level manager built on this
 * one reaches schema members through it.
 */
package rallemex.iccube.olap.entity.cmember;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapUserMeasureMember;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapCubeCalculatedMemberManager extends OlapCalculatedMemberManager {
  private final String cubeName;
  /**
   * Shared schema layer: every read and containment test on this manager also goes through it, and
   * it is searched before this layer.
   */
  private final OlapSchemaCalculatedMemberManager schemaCalcMemberManager;

  public OlapCubeCalculatedMemberManager(String cubeName, OlapSchemaCalculatedMemberManager schemaCalculatedMemberManager) {
    this.cubeName = cubeName;
    this.schemaCalcMemberManager = schemaCalculatedMemberManager;
  }

  @Override
  protected boolean isSelectScope() {
    return false;
  }

  @Override
  public String getCubeName() {
    return this.cubeName;
  }

  @Override
  protected boolean contains(OlapNameContext nameContext, OlapMember member) {
    // A member counts as present if either this cube layer or the schema layer holds it.
    return super.contains(nameContext, member) || this.schemaCalcMemberManager.contains(nameContext, member);
  }

  public OlapMember addIfNotContained(@Nullable OlapErrorLocation errorLocation,
                                      IOlapCubePermission cubePermissions, OlapNameContext nameContext, OlapMember member) {
    // Only measures belong here. A non-measure is a programming error raised before the permission
    // check, so it fails even on a read-only cube.
    if (!member.isMeasure()) {
      throw new CdProgrammingException("internal error: not a calculated *measure*");
    }

    if (cubePermissions.isReadOnly()) {
      // The error text uses the cube name resolved with the default name context, not the caller's
      // nameContext.
      String cube = cubePermissions.getCube().getName(OlapNameContext.DEFAULT_VALUES);
      throw new OlapEvaluationException(errorLocation, OlapErrorCode.CUBE_READ_ONLY, cube);
    }

    return doAddIfNotContained(errorLocation, nameContext, member);
  }

  /**
   * Uses the same permission gate as addIfNotContained, but makes no isMeasure check on the user
   * measure.
   */
  public void addUserMeasureIfNotContained(@Nullable OlapErrorLocation errorLocation,
                                           IOlapCubePermission cubePermissions, OlapNameContext nameContext, OlapUserMeasureMember measure) {
    if (cubePermissions.isReadOnly()) {
      String cube = cubePermissions.getCube().getName(OlapNameContext.DEFAULT_VALUES);
      throw new OlapEvaluationException(errorLocation, OlapErrorCode.CUBE_READ_ONLY, cube);
    }

    this.doAddUserMeasureIfNotContained(errorLocation, nameContext, measure);
  }

  public void deleteAll(@Nullable OlapErrorLocation errorLocation,
                        IOlapCubePermission cubePermissions) {
    // Unlike delete, a read-only cube raises no error here. The predicate ignores its argument, is
    // false whenever the permission is read-only, and is handed to doDeleteAll as is.
    doDeleteAll(o -> !cubePermissions.isReadOnly());
  }

  public void delete(@Nullable OlapErrorLocation errorLocation,
                     IOlapCubePermission cubePermissions, @Nullable OlapMember member) {

    if (member != null) {
      if (!member.isMeasure()) {
        throw new CdProgrammingException("internal error: not a calculated *measure*");
      }
    }

    // Order matters: the measure check runs first, and a null member still reaches this check. So
    // delete(null) throws on a read-only cube and returns without effect on a writable one.
    if (cubePermissions.isReadOnly()) {
      String cube = cubePermissions.getCube().getName(OlapNameContext.DEFAULT_VALUES);
      throw new OlapEvaluationException(errorLocation, OlapErrorCode.CUBE_READ_ONLY, cube);
    }

    if (member == null)
      return;

    doDelete(member);
  }

  public void deleteAllUserMeasures(@Nullable OlapErrorLocation errorLocation,
                                    IOlapCubePermission cubePermissions) {
    // As with deleteAll, read-only shows only in the predicate passed on, and no exception is
    // raised.
    doDeleteAllUserMeasures(o -> !cubePermissions.isReadOnly());
  }

  public void deleteUserMeasure(@Nullable OlapErrorLocation errorLocation,
                                IOlapCubePermission cubePermissions, @Nullable OlapUserMeasureMember member) {
    if (cubePermissions.isReadOnly()) {
      String cube = cubePermissions.getCube().getName(OlapNameContext.DEFAULT_VALUES);
      throw new OlapEvaluationException(errorLocation, OlapErrorCode.CUBE_READ_ONLY, cube);
    }

    if (member == null)
      return;

    doDeleteUserMeasure(member);
  }

  @Override
  @Nullable
  public OlapMember lookupCalculatedMember(OlapNameContext nameContext, OlapEntityIdentifier id) {
    OlapMember member;

    // Because the schema layer is searched first, a schema member shadows a cube member with the
    // same id.
    member = this.schemaCalcMemberManager.lookupCalculatedMember(nameContext, id);
    if (member != null)
      return member;

    return super.lookupCalculatedMember(nameContext, id);
  }

  @Override
  public List<OlapMember> getAllCalculatedMembers(@Nullable OlapMemberFilter tupleFilter) {
    List<OlapMember> calcMembers;

    // The list returned by the schema manager is extended with this layer's members and returned,
    // so schema members come first.
    calcMembers = this.schemaCalcMemberManager.getAllCalculatedMembers(tupleFilter);
    calcMembers.addAll(super.getAllCalculatedMembers(tupleFilter));
    return calcMembers;
  }

  @Override
  public List<OlapUserMeasureMember> getUserMeasures(@Nullable OlapMemberFilter memberFilter) {
    List<OlapUserMeasureMember> measures;

    // User measures come schema-level first, then cube-level, like the other list queries.
    measures = this.schemaCalcMemberManager.getUserMeasures(memberFilter);
    measures.addAll(super.getUserMeasures(memberFilter));
    return measures;
  }

  @Override
  public List<OlapMember> getVisibleCalculatedMembers(@Nullable OlapMemberFilter tupleFilter) {
    List<OlapMember> calcMembers;

    calcMembers = this.schemaCalcMemberManager.getVisibleCalculatedMembers(tupleFilter);
    calcMembers.addAll(super.getVisibleCalculatedMembers(tupleFilter));
    return calcMembers;
  }

  @Override
  public List<OlapMember> getInvisibleCalculatedMembers(@Nullable OlapMemberFilter tupleFilter) {
    List<OlapMember> calcMembers;

    calcMembers = this.schemaCalcMemberManager.getInvisibleCalculatedMembers(tupleFilter);
    calcMembers.addAll(super.getInvisibleCalculatedMembers(tupleFilter));
    return calcMembers;
  }

  @Override
  protected void setupOtherLastPositions(OlapCalculatedMemberManager other) {
    // Forwarded to both layers, so the other manager is set up against the schema layer as well as
    // this one.
    super.setupOtherLastPositions(other);
    this.schemaCalcMemberManager.setupOtherLastPositions(other);
  }
}

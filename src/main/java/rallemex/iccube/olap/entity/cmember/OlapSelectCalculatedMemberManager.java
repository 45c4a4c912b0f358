/*
 * Holds the calculated members and user measures declared by one SELECT statement, layered over a
 * cube-level manager. Adding rejects members not defined at SELECT level and names already known
 * at select, cube or schema level. Each new member gets a per-hierarchy index that continues past
 * the hierarchy's current member index. Lookups search the cube layer, and through it the schema
 * layer, before this statement's own entries; list queries return the lower layers' members
 * followed by the statement's. It is the only shown manager whose isSelectScope returns true.
 */
package rallemex.iccube.olap.entity.cmember;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapUserMeasureMember;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapSelectCalculatedMemberManager extends OlapCalculatedMemberManager {
  /**
   * Lower layer. Its schema layer is reached through it, so containment, lookups and lists cover
   * select, cube and schema members.
   */
  private final OlapCubeCalculatedMemberManager cubeCalcMemberManager;

  /**
   * Last index handed out by this statement for each hierarchy. A hierarchy has no entry until its
   * first member is added.
   */
  private final Map<OlapHierarchy, Integer> indices;

  public OlapSelectCalculatedMemberManager(OlapCubeCalculatedMemberManager cubeCalculatedMemberManager) {
    this.indices = new HashMap<>();
    this.cubeCalcMemberManager = cubeCalculatedMemberManager;
    // Both fields are assigned before this object is passed to the cube manager, which forwards it
    // to its schema layer too.
    this.cubeCalcMemberManager.setupOtherLastPositions(this);
  }

  @Override
  @Nullable
  public String getCubeName() {
    return this.cubeCalcMemberManager.getCubeName();
  }

  @Override
  protected boolean contains(OlapNameContext nameContext, OlapMember member) {
    // Checks this statement's members, then the cube manager, whose contains also consults the
    // schema layer.
    return super.contains(nameContext, member) || this.cubeCalcMemberManager.contains(nameContext, member);
  }

  public OlapMember addIfNotContained(@Nullable OlapErrorLocation errorLocation, OlapNameContext nameContext, OlapMember member) {
    int index;
    Integer i;
    OlapHierarchy hierarchy;

    if (!member.isDefinedAtSelectStatementLevel()) {
      throw new CdProgrammingException("internal error: not a SELECT calc. member!");
    }

    // A duplicate is an error, not a silent skip. The check runs before an index is taken, so a
    // rejected member uses no index.
    if (contains(nameContext, member)) {
      throw new OlapEvaluationException(errorLocation, OlapErrorCode.DUPLICATED_CALC_MEMBER, member.getName(nameContext));
    }

    // next free member index per hierarchy, starting after the hierarchy's current one
    hierarchy = member.getHierarchy();
    i = this.indices.get(hierarchy);
    if (i == null) {
      i = hierarchy.getCurrentMemberIndex();
    }
    // Example: a hierarchy whose current member index is 10 gives 11 to the statement's first
    // member and 12 to the second. The map keeps the last index used, and ++i increments the
    // unboxed value before it is stored back.
    this.indices.put(hierarchy, index = ++i);

    // The index is set before doAddIfNotContained, so the member already carries it when passed to
    // the inherited store.
    member.setLocalUniqueHierarchyMemberIndex(index);

    return this.doAddIfNotContained(errorLocation, nameContext, member);
  }

  @Override
  protected boolean containsUserMeasure(OlapNameContext nameContext, OlapUserMeasureMember member) {
    // User measures are checked against this statement and the cube layer, which in turn checks
    // the schema layer.
    return super.containsUserMeasure(nameContext, member) || this.cubeCalcMemberManager.containsUserMeasure(nameContext, member);
  }

  public void addUserMeasureIfNotContained(@Nullable OlapErrorLocation errorLocation,
                                           OlapNameContext nameContext, OlapUserMeasureMember measure) {
    if (!measure.isDefinedAtSelectStatementLevel()) {
      // A measure not defined at SELECT level raises a plain RuntimeException, not the
      // CdProgrammingException used for members.
      throw new RuntimeException("internal error: not a SELECT measure");
    }

    if (containsUserMeasure(nameContext, measure)) {
      // Duplicate user measures are an error too, with DUPLICATED_MEASURE instead of
      // DUPLICATED_CALC_MEMBER.
      throw new OlapEvaluationException(errorLocation, OlapErrorCode.DUPLICATED_MEASURE, measure.getName(nameContext));
    }

    doAddUserMeasureIfNotContained(errorLocation, nameContext, measure);
  }

  @Override
  @Nullable
  public OlapMember lookupCalculatedMember(OlapNameContext nameContext, OlapEntityIdentifier id) {
    OlapMember member;

    // The cube layer is searched first, so a cube or schema member with the same id wins over one
    // declared in the statement.
    member = this.cubeCalcMemberManager.lookupCalculatedMember(nameContext, id);
    if (member != null)
      return member;

    return super.lookupCalculatedMember(nameContext, id);
  }

  @Override
  public List<OlapMember> getAllCalculatedMembers(@Nullable OlapMemberFilter tupleFilter) {
    List<OlapMember> calcMembers;

    // The result is the cube layer's list (schema members, then cube members) with this
    // statement's members appended.
    calcMembers = this.cubeCalcMemberManager.getAllCalculatedMembers(tupleFilter);
    calcMembers.addAll(super.getAllCalculatedMembers(tupleFilter));
    return calcMembers;
  }

  @Override
  public List<OlapUserMeasureMember> getUserMeasures(@Nullable OlapMemberFilter memberFilter) {
    List<OlapUserMeasureMember> measures;

    measures = this.cubeCalcMemberManager.getUserMeasures(memberFilter);
    measures.addAll(super.getUserMeasures(memberFilter));
    return measures;
  }

  @Override
  public List<OlapMember> getVisibleCalculatedMembers(@Nullable OlapMemberFilter tupleFilter) {
    List<OlapMember> calcMembers;

    calcMembers = this.cubeCalcMemberManager.getVisibleCalculatedMembers(tupleFilter);
    calcMembers.addAll(super.getVisibleCalculatedMembers(tupleFilter));
    return calcMembers;
  }

  @Override
  public List<OlapMember> getInvisibleCalculatedMembers(@Nullable OlapMemberFilter tupleFilter) {
    List<OlapMember> calcMembers;

    calcMembers = this.cubeCalcMemberManager.getInvisibleCalculatedMembers(tupleFilter);
    calcMembers.addAll(super.getInvisibleCalculatedMembers(tupleFilter));
    return calcMembers;
  }

  @Override
  @Nullable
  public OlapUserMeasureMember lookupUserMeasure(OlapNameContext nameContext, OlapEntityIdentifier id) {
    OlapUserMeasureMember measure;

    // The cube layer is searched before this statement's user measures.
    measure = this.cubeCalcMemberManager.lookupUserMeasure(nameContext, id);
    if (measure != null)
      return measure;

    return super.lookupUserMeasure(nameContext, id);
  }

  @Override
  public List<OlapUserMeasureMember> lookupUserMeasures(OlapMemberFilter filter) {
    List<OlapUserMeasureMember> measures, measures_;

    // Gathers into a new list, unlike the other list queries, which extend the list returned by
    // the cube manager.
    measures_ = new ArrayList<>();
    measures = this.cubeCalcMemberManager.lookupUserMeasures(filter);
    measures_.addAll(measures);
    measures = super.lookupUserMeasures(filter);
    measures_.addAll(measures);
    return measures_;
  }

  @Override
  protected boolean isSelectScope() {
    return true;
  }
}

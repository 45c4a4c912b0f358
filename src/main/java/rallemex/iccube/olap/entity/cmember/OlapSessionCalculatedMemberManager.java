/*
 * Keeps the calculated members created for a session. Non-measure members live in this manager
 * itself; calculated measures live in one cube manager per cube name, created on first use. Each
 * per-cube manager gets a fresh schema layer of its own, so it shares nothing with other managers.
 * The cube-name overloads read from the matching per-cube manager and return an empty list or null
 * when no measure was ever added for that cube.
 */
package rallemex.iccube.olap.entity.cmember;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapUserMeasureMember;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class OlapSessionCalculatedMemberManager extends OlapCalculatedMemberManager {
  private final String schemaName;

  // <cube name, calculated member manager>
  private final Map<String, OlapCubeCalculatedMemberManager> calcMemberManagers;

  public OlapSessionCalculatedMemberManager(String schemaName) {
    this.calcMemberManagers = new ConcurrentHashMap<>();
    this.schemaName = schemaName;
  }

  @Override
  protected boolean isSelectScope() {
    return false;
  }

  public void addSessionCalcMemberIfNotContained(OlapInstrLocationRange errorLocation,
                                          OlapNameContext nameContext, OlapMember calcMember) {
    String cubeName;

    if (!calcMember.isMeasure()) {
      // non-measure calc. members are kept by this session manager itself
      this.doAddIfNotContained(errorLocation, nameContext, calcMember);
    } else {
      OlapCube cube;
      OlapCubeCalculatedMemberManager manager;

      cube = calcMember.getCube();
      // Keyed by getNameX. dropSessionCalcMember uses the same key, and the cube-name overloads
      // must be given that form of the name.
      cubeName = cube.getNameX();

      // calc. measures are kept per cube name
      manager = this.calcMemberManagers.computeIfAbsent(cubeName, k ->
              new OlapCubeCalculatedMemberManager(k, new OlapSchemaCalculatedMemberManager()));
      // The inherited doAddIfNotContained is called directly, so the measure and read-only checks
      // of the cube manager's public add methods do not apply.
      manager.doAddIfNotContained(errorLocation, nameContext, calcMember);
    }
  }

  public void dropSessionCalcMember(OlapNameContext nameContext, OlapEntityIdentifier id,
                                    @Nullable OlapCube cube) {
    OlapCubeCalculatedMemberManager manager;

    // Without a cube, the lookup and delete use this manager's own non-measure store, and whatever
    // the lookup returns, including null, goes to doDelete.
    if (cube == null) {
      doDelete(lookupCalculatedMember(nameContext, id));
    } else {
      // A cube that never received a session measure has no manager, so nothing is deleted.
      manager = this.calcMemberManagers.get(cube.getNameX());
      if (manager != null)
        manager.doDelete(manager.lookupCalculatedMember(nameContext, id));
    }
  }

  public List<OlapUserMeasureMember> getUserMeasures(String cubeName, @Nullable OlapMemberFilter tupleFilter) {
    OlapCubeCalculatedMemberManager manager;

    manager = this.calcMemberManagers.get(cubeName);
    if (manager != null) {
      return manager.getUserMeasures(tupleFilter);
    }

    // Collections.emptyList() is immutable, so callers must copy it before appending, as
    // OlapSessionCalculatedMembers does.
    return Collections.emptyList();
  }

  public List<OlapMember> getVisibleCalculatedMembers(String cubeName, @Nullable OlapMemberFilter tupleFilter) {
    OlapCubeCalculatedMemberManager manager;

    manager = this.calcMemberManagers.get(cubeName);
    if (manager != null) {
      return manager.getVisibleCalculatedMembers(tupleFilter);
    }

    return Collections.emptyList();
  }

  public List<OlapMember> getInvisibleCalculatedMembers(String cubeName, @Nullable OlapMemberFilter tupleFilter) {
    OlapCubeCalculatedMemberManager manager;

    manager = this.calcMemberManagers.get(cubeName);
    if (manager != null) {
      return manager.getInvisibleCalculatedMembers(tupleFilter);
    }

    return Collections.emptyList();
  }

  @Nullable
  public OlapMember lookupCalculatedMember(String cubeName,
                                           OlapNameContext nameContext, OlapEntityIdentifier id) {
    OlapCubeCalculatedMemberManager manager;

    manager = this.calcMemberManagers.get(cubeName);
    if (manager != null) {
      return manager.lookupCalculatedMember(nameContext, id);
    }

    // null here means no measure was ever added for this cube, which looks the same as not found.
    return null;
  }
}

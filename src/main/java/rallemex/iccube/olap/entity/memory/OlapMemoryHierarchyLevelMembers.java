/*
 * Keeps one member store per level of a hierarchy, created through OlapLevelMemoryFactory on its
 * first request and reused afterwards. onFinishBuild forwards to every store, and removeAllExcept
 * drops all stores except the one for the given level.
 */
package rallemex.iccube.olap.entity.memory;

import rallemex.iccube.olap.entity.level.OlapLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OlapMemoryHierarchyLevelMembers {
  private final Map<OlapLevel, IOlapMemoryLevelMember> data = new HashMap<>();

  public IOlapMemoryLevelMember getOrCreateDataHandler(OlapLevel level) {
    IOlapMemoryLevelMember dataLevel = data.get(level);
    if (dataLevel == null) {
      dataLevel = OlapLevelMemoryFactory.createOlapMemoryLevelMember(level);
      data.put(level, dataLevel);
    }

    return dataLevel;
  }

  public void onFinishBuild(boolean incrLoad, boolean incrLoadActive) {
    for (IOlapMemoryLevelMember levelMemory : this.data.values()) {
      levelMemory.onFinishBuild(incrLoad, incrLoadActive);
    }
  }

  public void removeAllExcept(OlapLevel level) {
    // The keys are copied first so that removing entries does not change the key set while the
    // loop iterates over it.
    List<OlapLevel> levels = new ArrayList<>(this.data.keySet());
    for (OlapLevel olapLevel : levels) {
      // Levels are compared by reference, not with equals.
      if (olapLevel != level) {
        data.remove(olapLevel);
      }
    }
  }
}

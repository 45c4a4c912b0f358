/*
 * Pairs a statement type with an info text in a two-element list, with the type at index 0 and the
 * details at index 1; null inputs become empty strings.
 */
package rallemex.iccube.olap.entity.result.script;

import java.util.ArrayList;
import java.util.List;

public class OlapResScriptInfo {
  private final List<String> infos = new ArrayList<>();

  public OlapResScriptInfo(String statementType, String info) {
    infos.add(statementType == null ? "" : statementType);
    infos.add(info == null ? "" : info);
  }

  public List<String> infos() {
    return infos;
  }

  public String getType() {
    return infos.get(0);
  }

  public String getDetails() {
    return infos.get(1);
  }
}

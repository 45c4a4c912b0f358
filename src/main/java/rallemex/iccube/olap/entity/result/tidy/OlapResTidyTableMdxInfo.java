/*
 * Record of descriptive fields for an MDX item (names, caption, key, level and hierarchy details),
 * with join to merge several into one. A merged record keeps only text fields; its key, flags and
 * numbers are reset.
 */
package rallemex.iccube.olap.entity.result.tidy;

import java.util.List;
import java.util.stream.Collectors;

public record OlapResTidyTableMdxInfo(String name, String caption, String uniqueName, Object key, boolean isAll,
                                      String pun, int cc, String levelCaption, int levelDepthR, int levelDepth,
                                      String hierUN) {
  // combines several infos into one; text fields are joined with ", "
  public static OlapResTidyTableMdxInfo join(List<OlapResTidyTableMdxInfo> infos) {
    // An empty list yields null rather than an empty record.
    if (infos.isEmpty()) {
      return null;
    }

    // A single record is returned as is, keeping its key, isAll flag and numeric fields.
    if (infos.size() == 1) {
      return infos.get(0);
    }

    // Null text becomes empty, so names [A, null] join to "A, ".
    var name = infos.stream().map(i -> i.name).map(t -> t == null ? "" : t).collect(Collectors.joining(", "));
    var caption = infos.stream().map(i -> i.caption).map(t -> t == null ? "" : t).collect(Collectors.joining(", "));
    // uniqueName and pun are also wrapped in parentheses: "[a]" and "[b]" give "([a], [b])".
    var uniqueName = infos.stream().map(i -> i.uniqueName).map(t -> t == null ? "" : t).collect(Collectors.joining(", ", "(", ")"));

    var pun = infos.stream().map(i -> i.pun).map(t -> t == null ? "" : t).collect(Collectors.joining(", ", "(", ")"));
    var levelCaption = infos.stream().map(i -> i.levelCaption).map(t -> t == null ? "" : t).collect(Collectors.joining(", "));
    var hierUN = infos.stream().map(i -> i.hierUN).map(t -> t == null ? "" : t).collect(Collectors.joining(", "));

    // The merged record has key "", isAll false and every int field 0.
    return new OlapResTidyTableMdxInfo(name, caption, uniqueName, "", false, pun, 0, levelCaption, 0, 0, hierUN);
  }
}

/*
 * Where facts and indexes are stored. INDEX_FACTS_IN_FILES also counts as facts in files, so both
 * predicates are true for it.
 */
package rallemex.iccube.builder.model.def;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OlapBuilderStoragePolicy {
  DEFAULT,
  FACTS_IN_FILES,
  INDEX_FACTS_IN_FILES;

  public boolean isIndexInFiles() {
    return this == INDEX_FACTS_IN_FILES;
  }

  public boolean isFactsInFiles() {
    return this == FACTS_IN_FILES || this == INDEX_FACTS_IN_FILES;
  }
}

/*
 * Groups data source types under one group id and keeps them in insertion order in a mutable list
 * that callers fill through add.
 */
package rallemex.iccube.builder.ux.meta.datasource;

import java.util.ArrayList;
import java.util.List;

public class UxBuilderDataSourceTypeGroup {
  private final UxBuilderDataSourceTypeGroupId id;
  private final List<UxBuilderDataSourceType> types;

  public UxBuilderDataSourceTypeGroup(UxBuilderDataSourceTypeGroupId id) {
    this.id = id;
    this.types = new ArrayList<>();
  }

  public UxBuilderDataSourceTypeGroupId getId() {
    return id;
  }

  /**
   * Returns the live list, so changes made through it show up in this group; duplicate types are
   * not rejected.
   */
  public List<UxBuilderDataSourceType> getTypes() {
    return types;
  }

  public void add(UxBuilderDataSourceType type) {
    types.add( type );
  }

  @Override
  public String toString() {
    return id.name();
  }
}

/*
 * Wraps an existing schema definition through the decorated base class and overrides only the
 * data-source list, reducing it to the single data source given to the constructor.
 */
package rallemex.iccube.olap.goodies.incrload;

import rallemex.common.collection.CdSingleItemList;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDecoratedSchema;
import rallemex.iccube.olap.goodies.unresolverows.OlapUnresolvedRowsManager;

import java.util.List;

public class IncrLoadSchemaDef extends OlapBuilderDecoratedSchema {

  private final List<IOlapBuilderDataSource> dataSources;

  public IncrLoadSchemaDef(IOlapBuilderSchemaDef decorated,
      IOlapBuilderDataSource dataSource,
      OlapUnresolvedRowsManager unresolvedRows) {
    super(decorated);
    // Built once, so every getDataSources call returns the same one-element list holding that data
    // source.
    dataSources = new CdSingleItemList<>(dataSource);
  }

  @Override
  public List<IOlapBuilderDataSource> getDataSources() {
    return dataSources;
  }
}

package rallemex.iccube.builder.model.entityfactory;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.special.time.OlapTimeDimension;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.schema.OlapSchema;

/**
 * Singleton factory for creating {@link OlapDimension}s
 */
@CdThreadSupport(CdThreadSupportLevel.IMMUTABLE)
public final class OlapDimensionFactory {
  /**
   * Eagerly created; the factory holds no state, so sharing it is sound.
   */
  private static final OlapDimensionFactory INSTANCE = new OlapDimensionFactory();

  private OlapDimensionFactory() {
  }

  /**
   * Returns the singleton instance of this class.
   *
   * @return the singleton instance
   */
  public static OlapDimensionFactory getInstance() {
    return INSTANCE;
  }

  /**
   * Creates a dimension.
   *
   * @param schema         the schema in which we're creating dimensions
   * @param listFactory    factory for fact lists
   * @param dimensionDef   the definition for the dimension that we're creating
   * @param dimensionIndex index of the dimension we're creating
   *
   * @return OlapDimension representing the specified definition
   */
  public OlapDimension create(final OlapSchema schema,
                              final IOlapFactListFactory listFactory,
                              final IOlapBuilderDimensionDef dimensionDef,
                              final int dimensionIndex) {
    final String      dimensionName = dimensionDef.getName();
    final OlapDimension dimension;
    // Time dimensions always pass the definition's fact-indexing and range flags through.
    if (dimensionDef.isTimeDimension()) {
      dimension = new OlapTimeDimension(dimensionDef,
                                          schema,
                                          listFactory,
                                          dimensionIndex,
                                          dimensionName,
                                          dimensionDef.isDefaultTimeDimension(),
                                          dimensionDef.isFactIndexing(),
                                          dimensionDef.isIndexingByRange(),
                                          dimensionDef.getLocale());
    }
    else {
      // Without fact indexing the range flag is forced to false whatever the definition says.
      if (!dimensionDef.isFactIndexing()) {
        dimension = new OlapDimension(dimensionDef, schema, listFactory, dimensionIndex, false, dimensionName, false);
      }
      else {
        dimension = new OlapDimension(dimensionDef,
                                        schema,
                                        listFactory,
                                        dimensionIndex,
                                        true,
                                        dimensionName,
                                        dimensionDef.isIndexingByRange());
      }
    }

    return dimension;
  }
}

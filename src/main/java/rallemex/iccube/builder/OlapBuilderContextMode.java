/*
 * Enumerates the builder operation kinds: full or incremental loads, partition unload or load,
 * measure-group loads, table browsing and processing, or NONE.
 */
package rallemex.iccube.builder;

//------------------------------------------------------------------------------
public enum OlapBuilderContextMode {
  FULL_LOAD(),
  INCR_LOAD(),
  UNLOAD_PARTITIONS(),
  LOAD_PARTITIONS(),
  LOAD_MEASURE_GROUPS(),
  TABLE_BROWSING(),
  TABLE_PROCESSING(),
  NONE(),
  ;
}
//------------------------------------------------------------------------------

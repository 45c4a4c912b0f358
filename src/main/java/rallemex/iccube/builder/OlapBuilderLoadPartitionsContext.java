/*
 * Load context for a partition load: isLoadMeasureGroup answers false and logs and errors are
 * labelled LOAD_PARTITIONS.
 */
package rallemex.iccube.builder;

import rallemex.iccube.cleaner.OlapFileCleaner;

import org.apache.log4j.Logger;

//------------------------------------------------------------------------------
public class OlapBuilderLoadPartitionsContext extends OlapBuilderLoadEntityContext {

  //------------------------------------------------------------------------------
  public OlapBuilderLoadPartitionsContext(
      Logger schemaLogger,
      OlapFileCleaner fileCleaner
  ) {
    // Only passes the logger and file cleaner on; all registration state lives in the base class.
    super(schemaLogger, fileCleaner);
  }

  //------------------------------------------------------------------------------
  @Override
  public boolean isLoadMeasureGroup() {
    return false;
  }

  //------------------------------------------------------------------------------
  @Override
  public String commandForLogsAndErrors() {
    return "LOAD_PARTITIONS";
  }
}
//------------------------------------------------------------------------------

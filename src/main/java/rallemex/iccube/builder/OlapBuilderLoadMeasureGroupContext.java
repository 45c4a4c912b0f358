/*
 * Load context for a measure-group load: isLoadMeasureGroup answers true and logs and errors are
 * labelled LOAD_MEASURE_GROUP.
 */
package rallemex.iccube.builder;

import rallemex.iccube.cleaner.OlapFileCleaner;

import org.apache.log4j.Logger;

//------------------------------------------------------------------------------
public class OlapBuilderLoadMeasureGroupContext extends OlapBuilderLoadEntityContext {

  //------------------------------------------------------------------------------
  public OlapBuilderLoadMeasureGroupContext(
      Logger schemaLogger,
      OlapFileCleaner fileCleaner
  ) {
    // Only passes the logger and file cleaner on; all registration state lives in the base class.
    super(schemaLogger, fileCleaner);
  }

  //------------------------------------------------------------------------------
  @Override
  public boolean isLoadMeasureGroup() {
    return true;
  }

  //------------------------------------------------------------------------------
  @Override
  public String commandForLogsAndErrors() {
    return "LOAD_MEASURE_GROUP";
  }
}
//------------------------------------------------------------------------------

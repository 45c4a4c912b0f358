package rallemex.iccube.olap.component.context;

import org.apache.log4j.Logger;

/**
 * One logger per area, so each area's output can be routed or leveled on its own; implementations
 * may hand out different loggers than the shared defaults.
 */
public interface IOlapContextLoggers {
  /**
   * Logs backup service activity.
   */
  Logger backup();

  /**
   * Logs some Olap Builder events.
   */
  Logger builder();

  /**
   * Logs the incremental load events.
   */
  Logger builderIncrLoad();

  /**
   * Detailed Table Builder logging.
   */
  Logger builderTable();

  /**
   * Detailed Facts logging.
   */
  Logger builderFacts();

  /**
   * Detailed Schema logging
   */
  Logger schema();

  /**
   * Detailed Schema lock logging
   */
  Logger schemaLock();

  /**
   * Incremental Load events
   */
  Logger incrLoad();

  /**
   * Authorization events
   */
  Logger authorization();

  /**
   * Requests events
   */
  Logger requests();

  /**
   * MDX Evaluation
   */
  Logger mdxEvaluation();

  /**
   * GWT Client Requests
   */
  Logger gwtRequest();

  /**
   * UX Client Requests
   */
  Logger uxRequest();
}

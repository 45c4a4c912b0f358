/*
 * Supplies a default logging setup for an OLAP context by answering each logging category of the
 * interface with a matching static logger taken from OlapLoggers, so the class holds no state of
 * its own.
 */
package rallemex.iccube.olap.component.context;

import rallemex.iccube.olap.loggers.OlapLoggers;

import org.apache.log4j.Logger;

public class OlapDefaultLoggers implements IOlapContextLoggers {
  /**
   * The only instance, because the constructor is private; callers share INSTANCE.
   */
  public static final OlapDefaultLoggers INSTANCE = new OlapDefaultLoggers();

  private OlapDefaultLoggers() {
  }

  @Override
  public Logger backup() {
    // Each accessor returns the same static logger on every call, so loggers obtained through
    // different contexts using these defaults are identical objects.
    return OlapLoggers.BACKUP;
  }

  @Override
  public Logger builder() {
    return OlapLoggers.BUILDER;
  }

  @Override
  public Logger builderIncrLoad() {
    return OlapLoggers.BUILDER_INCR_LOAD;
  }

  @Override
  public Logger builderTable() {
    return OlapLoggers.BUILDER_TABLE;
  }

  @Override
  public Logger builderFacts() {
    return OlapLoggers.BUILDER_FACTS;
  }

  @Override
  public Logger schema() {
    return OlapLoggers.SCHEMA;
  }

  @Override
  public Logger schemaLock() {
    return OlapLoggers.SCHEMA_LOCK;
  }

  @Override
  public Logger incrLoad() {
    return OlapLoggers.INCR_LOAD;
  }

  @Override
  public Logger authorization() {
    return OlapLoggers.AUTHORIZATION;
  }

  @Override
  public Logger requests() {
    return OlapLoggers.REQUESTS;
  }

  @Override
  public Logger mdxEvaluation() {
    return OlapLoggers.MDX_EVALUATION;
  }

  @Override
  public Logger gwtRequest() {
    return OlapLoggers.GWT_REQUEST;
  }

  @Override
  public Logger uxRequest() {
    return OlapLoggers.UX_REQUEST;
  }
}

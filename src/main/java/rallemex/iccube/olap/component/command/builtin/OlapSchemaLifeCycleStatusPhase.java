package rallemex.iccube.olap.component.command.builtin;

/**
 * Names for the two load phases.
 */
public enum OlapSchemaLifeCycleStatusPhase {

  I, II;
}

/*
 * Setup modes chosen on the measure-group wizard's first step.
 */
package rallemex.iccube.builder.ux.meta.facts.wizard;

public enum UxBuilderMeasureGroupSetupType {

  DETAILED,
  /**
   * Pre-fills selected SUM measures from table columns.
   */
  FAST
}

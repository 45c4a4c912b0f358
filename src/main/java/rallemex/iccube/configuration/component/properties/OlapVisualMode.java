package rallemex.iccube.configuration.component.properties;

/**
 * Lists the two ways totals can be shown, as returned by `OlapProperties.getVisualMode`.
 */
public enum OlapVisualMode {
  VISUAL_TOTAL,
  NON_VISUAL_TOTAL
}

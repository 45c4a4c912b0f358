package rallemex.xmla.model.annotation;

/**
 * Cardinality of collection properties
 */
public enum XmlaAnCardinality {
  /**
   * ZERO_OR_ONE is the value XmlaAnDef.cardinality() falls back to when none is given.
   */
  ZERO_OR_ONE, ONE, UNBOUND,
  /**
   * Only a hack for the case, when flat date type (like List&lt;String&gt;) has to be rendered inside
   * self closed wrapper element, where field only attribute exists, like:
   *
   * {@code <LocalCube>someLocalCubeName</LocalCube>}
   *
   * OR for the case rendering DYNAMIC properties into &lt;PropertyList&gt;
   */
  HACK
}

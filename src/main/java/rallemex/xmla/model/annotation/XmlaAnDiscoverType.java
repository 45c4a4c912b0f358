package rallemex.xmla.model.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The restrictionOrder and sortedBy arrays both default to empty.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface XmlaAnDiscoverType {

  String name();

  String guid();

  /**
   * If not specified, default order is Used
   */
  String[] restrictionOrder() default {};

  String[] sortedBy() default {};
}

package rallemex.xmla.model.annotation;

import rallemex.common.lang.CdXmlaSchemaType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime retention is required so the annotation can be read back through reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface XmlaAnDef {

  String name();

  /**
   * Gives the ordering position of the annotated property relative to its siblings.
   */
  int pos();

  CdXmlaSchemaType type() default CdXmlaSchemaType.DBTYPE_WSTR;

  String[] chapter() default {};

  /**
   * Leave the default when property is NOT RESTRICTABLE.
   * In the other case set one of the others.
   */
  XmlaAnRestriction restriction() default XmlaAnRestriction.NOT_RESTRICTABLE;

  /**
   * DEFAULT VALUE - means {@link XmlaAnCardinality#ZERO_OR_ONE}
   */
  XmlaAnCardinality cardinality() default XmlaAnCardinality.ZERO_OR_ONE;
}

/*
 * Member-less marker annotation, retained at runtime for reflective lookup.
 */
package rallemex.xmla.model.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface XmlaAnDefs {
}

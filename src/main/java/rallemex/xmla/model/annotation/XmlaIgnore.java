/*
 * Member-less marker annotation, visible to reflection at runtime.
 */
package rallemex.xmla.model.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface XmlaIgnore {
}

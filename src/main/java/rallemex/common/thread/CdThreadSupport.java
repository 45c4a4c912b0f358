/*
 * Annotation kept at run time, carrying one CdThreadSupportLevel for reflection.
 */
package rallemex.common.thread;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CdThreadSupport {

    CdThreadSupportLevel value();

}

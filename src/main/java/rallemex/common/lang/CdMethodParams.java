/*
 * Method annotation kept at runtime, so reflection can read the array of strings attached to a
 * method.
 */
package rallemex.common.lang;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CdMethodParams
{
	String[] value();
}

/*
 * Runtime-retained annotation naming an IXmlaDiscover implementation class for reflective use.
 */
package rallemex.xmla.model.annotation;

import rallemex.xmla.model.discover.IXmlaDiscover;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface XmlaAnRowSet {

  Class<? extends IXmlaDiscover> clazz();
}

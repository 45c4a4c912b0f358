/*
 * Excel timeline support options, bound as XML enum values; base hierarchies report null instead
 * of an option.
 */
package rallemex.iccube.builder.model.impl.hierarchy;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OlapBuilderExcelTimeLineSupport {

  NONE, VISIBLE

}

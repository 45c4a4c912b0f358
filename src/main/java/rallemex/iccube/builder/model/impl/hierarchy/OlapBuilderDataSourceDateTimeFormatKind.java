/*
 * Two date-time format kinds, named after Java's formatter classes, bound as XML enum values.
 */
package rallemex.iccube.builder.model.impl.hierarchy;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OlapBuilderDataSourceDateTimeFormatKind {

  SimpleDateFormat,

  DateTimeFormatter;

}

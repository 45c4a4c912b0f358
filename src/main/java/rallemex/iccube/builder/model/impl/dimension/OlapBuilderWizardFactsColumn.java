/*
 * Holder describing one fact column proposed by a wizard: its column name, its input type kept as
 * a string, an optional measure name and an aggregation type. The CdProperty constants refer to
 * the fields by name. getColType converts the stored type string into an OlapBuilderInputType, and
 * getMeasureNameR returns the measure name to use, falling back to the column name.
 */
package rallemex.iccube.builder.model.impl.dimension;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapAggregationType;

public class OlapBuilderWizardFactsColumn {

  public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderWizardFactsColumn.class, "name");
  public static final CdProperty TYPE = new CdReadWriteProperty(OlapBuilderWizardFactsColumn.class, "type");
  public static final CdProperty MEASURE_NAME = new CdReadWriteProperty(OlapBuilderWizardFactsColumn.class, "measureName");
  public static final CdProperty NAME_PROPOSAL = new CdReadWriteProperty(OlapBuilderWizardFactsColumn.class, "nameProposal");
  public static final CdProperty AGGREGATION_TYPE = new CdReadWriteProperty(OlapBuilderWizardFactsColumn.class, "aggregationType");
  private String name;
  private String type;
  private String measureName;
  private OlapAggregationType aggregationType;
  private String nameProposal;

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getColName() {
    return name;
  }

  public OlapBuilderInputType getColType() {
    // Enum.valueOf needs the exact constant name; a null type throws NullPointerException and an
    // unknown name throws IllegalArgumentException.
    return OlapBuilderInputType.valueOf(type);
  }

  public String getMeasureName() {
    return measureName;
  }

  public String getMeasureNameR() {
    // The column name stands in when the measure name is null or blank; for example, name "amount"
    // with measure name " " yields "amount".
    return CdStringUtils.isNotNullAndNotBlank(measureName) ? measureName : name;
  }

  public OlapAggregationType getAggregationType() {
    return aggregationType;
  }
}

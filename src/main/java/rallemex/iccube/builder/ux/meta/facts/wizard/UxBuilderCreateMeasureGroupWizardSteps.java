/*
 * Factory methods that build each step of the measure-group wizard. Every form step gets its own
 * fresh OlapBuilderFacts set up for an empty model and exposes only the properties listed for it;
 * the wizard later copies values out of these separate models. The measures and mappings steps
 * copy the data table id from the name-step model, and in fast mode the measures step is
 * pre-filled from the columns of that table.
 */
package rallemex.iccube.builder.ux.meta.facts.wizard;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.OlapBuilderSchemaMain;
import rallemex.iccube.builder.datasource.facts.OlapBuilderFacts;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderMeasure;
import rallemex.iccube.builder.model.impl.OlapBuilderSchema;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardSteps;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.List;

public class UxBuilderCreateMeasureGroupWizardSteps extends UxBuilderWizardSteps {

  /**
   * Tags identifying each step, one constant per step kind.
   */
  public static final String STEP_MEASURE_GROUP_NAME = "wizard.createMeasureGroup.name";
  public static final String STEP_MEASURE_GROUP_CUBE_NAME = "wizard.createMeasureGroup.cubeName";
  public static final String STEP_MEASURE_GROUP_SETUP_TYPE = "wizard.createMeasureGroup.setupType";
  public static final String STEP_MEASURE_GROUP_MEASURES = "wizard.createMeasureGroup.measures";
  public static final String STEP_MEASURE_GROUP_MAPPINGS = "wizard.createMeasureGroup.mappings";

  public static UxBuilderWizardStep cubeName() {
    OlapBuilderFacts facts = new OlapBuilderFacts<>().setupForEmptyModel();
    return propsInclude(STEP_MEASURE_GROUP_CUBE_NAME, false, facts, OlapBuilderFacts.CUBE_NAME);
  }

  public static UxBuilderWizardStep name() {
    OlapBuilderFacts facts = new OlapBuilderFacts<>().setupForEmptyModel();
    return propsInclude(
        STEP_MEASURE_GROUP_NAME, true,
        facts,
        OlapBuilderFacts.MEASURE_GROUP_NAME,
        OlapBuilderFacts.DESCRIPTION,
        OlapBuilderFacts.DATA_VIEW);
  }

  public static UxBuilderWizardStep setupType() {
    return create(
        STEP_MEASURE_GROUP_SETUP_TYPE,
        false,
        true,
        true,
        true,
        true,
        new UxBuilderMeasureGroupSetupTypeForm());
  }

  /**
   * Builds a measures step bound to the table of measureGroup. In detailed mode the measure list
   * keeps the empty model's default; in fast mode it is replaced by measures derived from the
   * table's columns, which may be an empty list.
   */
  public static UxBuilderWizardStep measures(OlapBuilderSchema schema, OlapBuilderFacts measureGroup, boolean fastSetup) {
    OlapBuilderFacts facts = new OlapBuilderFacts<>().setupForEmptyModel();
    facts.setDataTableId(measureGroup.getDataTableId());
    if (fastSetup) {
      List<IOlapBuilderMeasureDef> preDefinedMeasures = new ArrayList<>();
      IOlapBuilderTabularDataDef table = measureGroup.getDataView();
      // When the name-step model does not carry its data view, the table is resolved from its id
      // through a reference solver built on the schema. A failure is logged and leaves the table
      // null, which yields no predefined measures rather than an error.
      if (table == null) {
        String tableUUID = measureGroup.getDataTableId();
        if (tableUUID != null) {
          try {
            OlapBuilderReferenceSolver solver = OlapBuilderSchemaMain.createReferenceSolver(new OlapBuilderErrorManager(true), schema);
            table = solver.getTabularData(tableUUID);
          } catch (RuntimeException ex) {
            // keep and continue
            OlapLoggers.UX_REQUEST_BUILDER.error("[ux.builder] could not setup the measure group table", ex);
          }
        }
      }

      if (table != null) {
        List<IOlapBuilderDataColumnDef> columns = table.getSelectedColumns();
        if (columns != null) {
          for (IOlapBuilderDataColumnDef column : columns) {
            OlapBuilderInputType iType = column.getType();
            // A column becomes a measure only if its input type qualifies as a fast measure and it
            // has no decoration type. Each such measure sums the column, takes the camel-cased
            // column name, uses the Standard format string and starts selected.
            if (OlapBuilderInputType.isFastMeasure(iType) && column.getDecorationType() == null) {
              OlapBuilderMeasure measure = new OlapBuilderMeasure(
                  CdStringUtils.camelCase(column.getName()),
                  OlapAggregationType.SUM,
                  null, column,
                  "FORMAT_STRING=\"Standard\"");
              measure.setSelected(true);
              preDefinedMeasures.add(measure);
            }
          }
        }
      }

      facts.setDefinedMeasures(preDefinedMeasures);
    }

    return propsInclude(
        STEP_MEASURE_GROUP_MEASURES, false,
        facts,
        OlapBuilderFacts.MEASURES);
  }

  public static UxBuilderWizardStep mappings(OlapBuilderFacts measureGroup) {
    OlapBuilderFacts facts = new OlapBuilderFacts<>().setupForEmptyModel();
    facts.setDataTableId(measureGroup.getDataTableId());

    // The mappings step starts empty apart from the table id, the same table the measures step
    // uses.
    return propsInclude(STEP_MEASURE_GROUP_MAPPINGS, true, facts, OlapBuilderFacts.MAPPINGS);
  }
}

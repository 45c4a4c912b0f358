package rallemex.iccube.builder2.cruncher;

import rallemex.common.babylon.CdLoggingBabylonService;
import rallemex.iccube.builder.datasource.facts.OlapBuilderFacts;
import rallemex.iccube.builder.model.def.IOlapBuilderNamedDef;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderTimeWizardDimension;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderTimeWizardHierarchyLevel;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.builder.ux.meta.common.model.UxSchemaInfoReadI;
import rallemex.iccube.enums.OlapLevelType;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The text script of the table wizard read back into dimensions and measure groups.
 */
class UxCruncherSchemaScriptParserTest {

  /**
   * Names may hold a "-", options may follow "; " and a time dimension is written "TD", as the
   * script's header says.
   */
  @Test
  void readsTheScriptAsItsHeaderDescribesIt() {
    String script = UxCruncherSchemaScriptParser.HEADER + """
        D - Sales-Region
          H - Region
            L - City ; city ; city
        TD - Day ; ; Y M ; M
        MG - Sales ; Shop
          M - Amount ; amount ; SUM
        """;
    List<IOlapBuilderNamedDef> model = UxCruncherSchemaScriptParser.getWizardModel(CdLoggingBabylonService.INSTANCE, columns(), "sales", script);

    assertEquals(List.of("Sales-Region", "Day", "Sales"), model.stream().map(IOlapBuilderNamedDef::getName).toList());
    assertEquals("Shop", ((OlapBuilderFacts) model.get(2)).getCubeName());
  }

  /**
   * Each level type is read back from its own short name.
   */
  @Test
  void readsEachTimeLevelFromItsShortName() {
    List<IOlapBuilderNamedDef> model = UxCruncherSchemaScriptParser.getWizardModel(CdLoggingBabylonService.INSTANCE, columns(), "sales",
        UxCruncherSchemaScriptParser.HEADER + "TD - Day ; ; Y D H HH QH MM ;\n");

    OlapBuilderTimeWizardHierarchyLevel[] levels = ((OlapBuilderTimeWizardDimension) model.get(0)).getHierarchies().get(0).getLevelDefinitions();
    assertEquals(List.of(OlapLevelType.YEAR, OlapLevelType.DAY, OlapLevelType.HOUR, OlapLevelType.HALF_HOUR, OlapLevelType.QUARTER_HOUR, OlapLevelType.MINUTE),
        Arrays.stream(levels).map(OlapBuilderTimeWizardHierarchyLevel::getType).toList());
  }

  /**
   * A table whose every asked column exists, as a string or, for amount, as a double.
   */
  private static UxSchemaInfoReadI columns() {
    return (UxSchemaInfoReadI) Proxy.newProxyInstance(UxSchemaInfoReadI.class.getClassLoader(), new Class<?>[]{UxSchemaInfoReadI.class}, (proxy, method, args) -> {
      if (method.getName().equals("getColumnDef") && args[1] instanceof String name) {
        return new OlapBuilderDataColumn(name.equals("amount") ? OlapBuilderInputType.DOUBLE : OlapBuilderInputType.STRING, "sales", name);
      }
      throw new UnsupportedOperationException(method.getName());
    });
  }
}

/*
 * Fixed description of one drillthrough action: its name, optional row limit, return columns and
 * optional normalized target. getStatement turns it into a DRILLTHROUGH query for a given cube and
 * cell coordinate, and isBoundToMeasureGroup decides whether it applies to a coordinate's measure
 * group.
 */
package rallemex.iccube.olap.eval.action;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturn;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class OlapDrillthroughAction {
   private final String name;
   private final @Nullable Long maxRows;
   private final List<OlapDrillthroughReturn> returns;
   private final @Nullable String targetQN;

   public OlapDrillthroughAction(
         String name,
         @Nullable Long maxRows,
         List<OlapDrillthroughReturn> returns,
         @Nullable String targetQN
   ) {
      this.name = name;
      this.maxRows = maxRows;
      this.returns = returns;
      this.targetQN = targetQN;
   }

   public String getName() {
      return name;
   }

   public String getStatement(String cubeName, String coordinate) {
      String cube = "[" + CdMdxUtils.escape(cubeName) + "]";

      String rows = maxRows != null ? "MAXROWS " + maxRows : "";

      String returns = this.returns.stream().map(OlapDrillthroughReturn::getStatement).collect(Collectors.joining(","));

      // Example: maxRows 100, coordinate "(x)", cube Sales and returns a and b give "DRILLTHROUGH
      // MAXROWS 100 SELECT (x) on 0 FROM [Sales] RETURN a,b"; with no maxRows the clause is
      // dropped and two spaces follow DRILLTHROUGH.
      return String.format(
            "DRILLTHROUGH %s SELECT %s on 0 FROM %s RETURN %s",
            rows,
            coordinate,
            cube,
            returns
      );
   }

   public boolean isBoundToMeasureGroup(@Nullable String measureGroupQN) {
      if (targetQN == null) {
         //
         // global action
         //
         return true;
      }

      // A coordinate without a measure group gets only global actions.
      if (measureGroupQN == null) {
         return false;
      }

      // The comparison ignores case, so "[Sales].[Fact]" matches "[SALES].[FACT]".
      return OlapCaseInsensitiveName.equals(measureGroupQN, targetQN);
   }
}

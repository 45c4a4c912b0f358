/*
 * Looks up an exchange rate from a vector of date and rate pairs for the current date of the Time
 * dimension. Argument 0 is the rate vector and argument 1 a fallback date as an integer. The date
 * comes from the first leaf-level current member found among three Time hierarchies, encoded as
 * yyyymmdd, and a binary search then picks the entry for that date or the closest earlier one. The
 * nested Transform builds those pairs from rate table rows at load time.
 */
package rallemex.iccube.olap.eval.function.mdx.others;

import rallemex.common.collection.CdCPair;
import rallemex.iccube.builder.model.impl.view.javasimple.OlapBuilderSimpleJavaAccessor;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapComparableVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;
import rallemex.iccube.pub.view.IOlapColumnDef;
import rallemex.iccube.pub.view.IOlapReadOnlyDataRow;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapFisFxRateFunction extends OlapScalarEntityFunction {
  public static final String NAME = "FisFxRate";
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2);

  public OlapFisFxRateFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    OlapScalarEntity ratesVector = args.toValue(context, 0, "scalar");
    if (ratesVector.isEmpty()) {
      return asEmpty();
    }
    if (!(ratesVector instanceof OlapComparableVectorEntity)) {
      return onFunctionArgTypeMismatchError(context, 0, "OlapComparableVectorEntity", ratesVector.getClass().getSimpleName());
    }
    OlapComparableVectorEntity fxRates = (OlapComparableVectorEntity)ratesVector;
    // An empty vector gives an empty result instead of an index lookup.
    if (fxRates.size() == 0) {
      // TODO bug empty vector
      return asEmpty();
    }

    int idx;
    // When all entries share one value, the first entry is correct for any date, so the Time
    // lookup is skipped.
    if (fxRates.sameValues()) {
      idx = 0;
    } else {
      OlapDimension timeDim = context.getSchema().lookupDimensionByName(OlapNameContext.DEFAULT_VALUES, "Time");
      int dateAsInt = getDateAsInt(context, timeDim);
      // -1 means no leaf-level current member was found, so argument 1 supplies the date; an empty
      // argument is returned as it is.
      if (dateAsInt == -1) {
        OlapNumericEntity maxDate = args.toNumeric(context, 1);
        if (maxDate.isEmpty()) {
          return maxDate;
        }
        dateAsInt = maxDate.intValue();
      }
      // binary search on the date; when not found, take the entry just before the insertion point
      int ret = Collections.binarySearch((List) fxRates.getVector(), new CdCPair(dateAsInt, 0.0));
      idx = ret >= 0 ? ret : Math.max(0, (-ret - 1) - 1);
    }
    // The rate is the second element of the chosen pair, read as a Double.
    return idx < 0 ? asEmpty() : new OlapNumericEntity(((Double)((CdCPair)fxRates.get(idx)).snd).doubleValue());
  }

  /**
   * Tries the full calendar hierarchy, then Day, then ID, and uses the first whose current member
   * is at the last level. A member at a higher level, such as a month, is skipped, and -1 is
   * returned if none qualifies.
   */
  private int getDateAsInt(GFContext context, OlapDimension timeDim) {
    OlapHierarchy fullHier = timeDim.lookupHierarchyByName(OlapNameContext.DEFAULT_VALUES, "Year - Quarter - Month - Date");
    OlapMember fullMember = getCurrentMember(context, fullHier);
    if (fullMember != null && fullMember.getLevel().isLast()) {
      LocalDateTime key = (LocalDateTime)fullMember.getKeyValue();
      return dateToInteger(key);
    }
    OlapHierarchy dayHier = timeDim.lookupHierarchyByName(OlapNameContext.DEFAULT_VALUES, "Day");
    @Nullable OlapMember defaultDay = getCurrentMember(context, dayHier);
    if (defaultDay != null && defaultDay.getLevel().isLast()) {
      LocalDateTime key = (LocalDateTime)defaultDay.getKeyValue();
      return dateToInteger(key);
    }
    OlapHierarchy idHier = timeDim.lookupHierarchyByName(OlapNameContext.DEFAULT_VALUES, "ID");
    OlapMember defaultM = getCurrentMember(context, idHier);
    if (defaultM != null && defaultM.getLevel().isLast()) {
      // In the ID hierarchy the key is taken to already be the integer date, so it is returned
      // without conversion.
      return (Integer)defaultM.getKeyValue();
    }
    return -1;
  }

  private int dateToInteger(LocalDateTime key) {
    // For example 2021-03-07 becomes 10000*2021 + 100*3 + 7 = 20210307, which keeps the integers
    // in date order.
    return 10000 * key.getYear() + 100 * key.getMonthValue() + key.getDayOfMonth();
  }

  private @Nullable OlapMember getCurrentMember(GFContext context, OlapHierarchy hier) {
    return context.getNullableCurrentMember(hier);
  }

  /**
   * Row accessor that fills the DateAndRate column with a pair of the row's RateDate and Rate;
   * every other column returns the row's own value.
   */
  public static class Transform implements OlapBuilderSimpleJavaAccessor {
    @Override
    public Comparable<?> getValue(IOlapReadOnlyDataRow row, IOlapColumnDef columnDef, Map cache) {
      if (columnDef.getName().equals("DateAndRate")) {
        return new CdCPair(
          row.get("RateDate"),
          row.get("Rate")
        );
      }
      return row.get(columnDef);
    }
  }
}

/*
 * Configuration of a group-by view, bound from XML. It holds the grouping columns, the aggregated
 * columns, and one aggregate function name per aggregated position. afterUnmarshal folds the
 * legacy single groupBy element into the list. solveDirectReferences clears the resolved column
 * definitions. solveDirectReferencesColumns then rebuilds them from the references against the
 * underlying table. getAggregateFunctions turns the names into enum values and falls back to
 * DEFAULT.
 */
package rallemex.iccube.builder.model.impl.view.groupby;

import rallemex.common.collection.CdSingleItemList;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.executor.common.OlapBuilderSchedulingPolicy;
import rallemex.iccube.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderSingleTableDataView;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.ux.meta.dataview.UxBuilderDataViewTypeGroupId;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "groupByDataView")
public class OlapBuilderGroupByDataView
    extends OlapBuilderSingleTableDataView<OlapBuilderGroupByDataView, OlapBuilderGroupByDataViewLogic>
    implements IOlapBuilderJaxbListener {

  public static final CdProperty GROUP_BY = new CdReadWriteProperty(OlapBuilderGroupByDataView.class, "groupByColRefs");
  public static final CdProperty SUM = new CdReadWriteProperty(OlapBuilderGroupByDataView.class, "sumColRefs");
  public static final CdProperty AGGREGATEFUNCTION = new CdReadWriteProperty(OlapBuilderGroupByDataView.class, "aggregateFunction");
  /**
   * The property name matches the field spelling and must stay identical to it.
   */
  public static final CdProperty ISUNDERLINYTABLEKEYSORTED = new CdReadWriteProperty(OlapBuilderGroupByDataView.class, "isUnderlinyTableKeySorted");

  /**
   * Legacy single grouping column. afterUnmarshal moves it into groupByColRefs and nulls it.
   */
  @XmlElement(name = "groupBy", required = false)
  private OlapBuilderDataColumnRef groupByColRef;

  @XmlElement(name = "groupByCols", required = false)
  private List<OlapBuilderDataColumnRef> groupByColRefs;

  /**
   * Still accepted from XML but dropped in afterUnmarshal.
   */
  @Deprecated
  @XmlElement(name = "takeFirst", required = true)
  private List<OlapBuilderDataColumnRef> takeFirstColRefs;

  /**
   * Columns to aggregate. The function applied at each position comes from aggregateFunction, not
   * only SUM.
   */
  @XmlElement(name = "sum", required = true)
  private List<OlapBuilderDataColumnRef> sumColRefs;

  /**
   * Names are matched case-insensitively by position. Positions beyond the list use DEFAULT.
   */
  @XmlElement(name = "aggregateFunction", required = false)
  private List<String> aggregateFunction;

  @XmlElement(name = "isUnderlinyTableKeySorted", required = false)
  private boolean isUnderlinyTableKeySorted;

  @XmlTransient
  private List<IOlapBuilderDataColumnDef> groupByColDefs;

  @XmlTransient
  private List<IOlapBuilderDataColumnDef> aggreColDefs;

  @XmlTransient
  private List<Aggregators.AggregateFunction> aggregateFunctions;

  @Override
  public @Nullable String getHelpUrl() {
    return "etl_group_by";
  }

  @Override
  public UxBuilderDataViewTypeGroupId getUxGroupId() {
    return UxBuilderDataViewTypeGroupId.dvTypeGroupClassic;
  }

  @Override
  protected OlapBuilderGroupByDataViewLogic createLogic() {
    return new OlapBuilderGroupByDataViewLogic(this);
  }

  @Override
  public OlapBuilderSchedulingPolicy schedulingPolicy() {
    return OlapBuilderSchedulingPolicy.POST_ORDER;
  }

  public List<IOlapBuilderDataColumnDef> getAggreColDefs() {
    return aggreColDefs;
  }

  public List<IOlapBuilderDataColumnDef> getGroupByColDefs() {
    return groupByColDefs;
  }

  @Override
  public String getInternalFriendlyTypeName() {
    return "Group By View ( " + (underlying != null ? underlying.getName() : "<null>") + " )";
  }

  @Override
  public OlapValidator<OlapBuilderValidationContext, IOlapBuilderSchemaDef, OlapBuilderGroupByDataView> getValidator() {
    return new OlapBuilderGroupByDataViewValidator();
  }

  @Override
  public void solveDirectReferences(final OlapBuilderReferenceSolver referenceSolver) {
    super.solveDirectReferences(referenceSolver);

    // Cleared so stale definitions are not used before solveDirectReferencesColumns rebuilds them.
    groupByColDefs = null;
    aggreColDefs = null;
  }

  public boolean isUnderlinyTableKeySorted() {
    return isUnderlinyTableKeySorted;
  }

  @Override
  public void solveDirectReferencesColumns(final OlapBuilderReferenceSolver referenceSolver) {
    super.solveDirectReferencesColumns(referenceSolver);

    groupByColDefs = referenceSolver.getColumns(underlying, groupByColRefs);
    aggreColDefs = referenceSolver.getColumns(underlying, sumColRefs);

    // Falls back to the single legacy reference when the list resolved to nothing.
    if (groupByColDefs.isEmpty() && groupByColRef != null) {
      groupByColDefs = new CdSingleItemList<>(referenceSolver.getColumn(underlying, groupByColRef));
    }
  }

  /**
   * The names are parsed on every call, and any invalid name throws here. With ["sum","max"],
   * index 0 gives SUM, 1 gives MAX, and 2 or more gives DEFAULT.
   */
  public Function<Integer, Aggregators.AggregateFunction> getAggregateFunctions() {
    final List<Aggregators.AggregateFunction> aggregates = buildAggregates();
    return i -> i >= aggregates.size() ? Aggregators.AggregateFunction.DEFAULT : aggregates.get(i);
  }

  /**
   * Counts the raw names without validating them.
   */
  int getAggregateFunctionSize() {
    return aggregateFunction == null ? 0 : aggregateFunction.size();
  }

  private List<Aggregators.AggregateFunction> buildAggregates() {
    final List<Aggregators.AggregateFunction> aggregates;

    if (aggregateFunction != null) {
      // Validates the whole list first, so that every bad name is reported together instead of
      // valueOf failing at the first.
      checkValues(aggregateFunction);
      // Upper-casing lets "avg" match AVG.
      aggregates = aggregateFunction.stream()
          .map(String::toUpperCase)
          .map(Aggregators.AggregateFunction::valueOf)
          .collect(Collectors.toList());
    } else {
      aggregates = new ArrayList<>();
    }

    return aggregates;
  }

  private static void checkValues(List<String> values) {
    final List<String> invalid = new ArrayList<>();

    for (int i = 0; i < values.size(); i++) {
      final String s = values.get(i);
      try {
        Aggregators.AggregateFunction.valueOf(s.toUpperCase());
      } catch (Exception ex) {
        invalid.add(s);
      }
    }

    // For ["sum","median","foo"] the message is "median,foo". The list of valid values leaves out
    // DEFAULT.
    if (!invalid.isEmpty()) {
      String message = invalid.stream().collect(Collectors.joining(","));
      final String validValues = Arrays.stream(Aggregators.AggregateFunction.values())
          .filter(t -> t != Aggregators.AggregateFunction.DEFAULT)
          .map(Aggregators.AggregateFunction::name)
          .collect(Collectors.joining(","));

      throw new OlapBuilderErrorException(
          OlapBuilderErrorCode.DATA_GROUP_BY_INVALID_AGGREGATION, message, validValues);
    }
  }

  @Override
  public void beforeMarshal() {
  }

  @Override
  public void afterUnmarshal() {
    // An explicit list wins. The legacy single reference is used only when the list is missing or
    // empty.
    if ((groupByColRefs == null || groupByColRefs.isEmpty()) && groupByColRef != null) {
      groupByColRefs = new ArrayList<>();
      groupByColRefs.add(groupByColRef);
    }

    // Nulled so that only the list form is written back on marshalling.
    groupByColRef = null;
    takeFirstColRefs = null;
  }
}

/*
 * Validates a fact definition inside an OLAP builder schema and records problems as errors on the
 * validation context. doValidate checks the data view, the child measures, the row aggregation
 * type and the measure columns, then walks each dimension-to-link entry. Each link first passes
 * validateBasicCommon, which filters out unmapped and malformed links. Links that pass go to
 * validateLinkOld for old-generation links and to validateLink otherwise, and these compare key
 * column counts and types through checkFromToColumns, checkFromToForRange and checkBridgeColumns.
 * Subclasses supply getLogName for messages and may override validateMeasures.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdSingleItemList;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.builder.datasource.facts.OlapBuilderFacts;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.def.IOlapBuilderValidationEnabled;
import rallemex.iccube.builder.model.def.OlapBuilderDataViewLinksType;
import rallemex.iccube.builder.model.impl.OlapBuilderBridgeRef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderTimeWizardDimension;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderHierarchyLevel;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderParentChildHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderPathHierarchy;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapFactRowAggregationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PARENT is the object that owns the facts and T is the facts definition being checked; doValidate
 * overrides the hook of OlapBuilderValidator.
 */
public abstract class OlapBuilderBaseFactValidator<PARENT extends IOlapBuilderValidationEnabled, T extends IOlapBuilderBaseFactsDef> extends OlapBuilderValidator<PARENT, T>
{
  @Override
  protected void doValidate(OlapBuilderValidationContext context, PARENT parent, T facts)
  {
    // The data view is needed because validateMeasures and the to-column checks later read its
    // selected columns.
    validateNotNullField(context, OlapBuilderFacts.DATA_VIEW, facts.getDataView());

    List<IOlapBuilderMeasureDef> measures = facts.getDefinedMeasures();
    validateChildren(context, facts, measures);

    OlapFactRowAggregationType rowAggregationType = facts.rowFactAggregationType();
    // Only SUM_ON_CELL and UPDATE_ON_CELL are rejected here; any other row aggregation type passes
    // without an error.
    if (rowAggregationType == OlapFactRowAggregationType.SUM_ON_CELL)
    {
      context.addError(OlapBuilderErrorCode.FACT_AGGREGATION_SUM_ON_CELL_NOT_SUPPORTED);
    }
    if (rowAggregationType == OlapFactRowAggregationType.UPDATE_ON_CELL)
    {
      context.addError(OlapBuilderErrorCode.FACT_AGGREGATION_UPDATE_ON_CELL_NOT_SUPPORTED);
    }

    validateMeasures(context.getErrorManager(), facts, measures);

    Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> dimensionMap = facts.getDimensionMap();
    // An empty map is reported, but validation goes on, and the per-dimension loop below then has
    // nothing to check.
    if (dimensionMap.isEmpty())
    {
      context.addError(OlapBuilderErrorCode.FACT_WITHOUT_DIMENSIONS, getLogName(facts));
    }

    // The missing-dimension search runs only for new-generation facts and only when the context
    // holds a schema; a dimension is required only if isFactIndexing is true, and each such
    // dimension the facts do not define gives a FACT_LINKS_MISSING error.
    if (facts.isNewGeneration())
    {
      if (context.getSchemaDef() != null)
      {
        // search for missing dimensions
        List<IOlapBuilderDimensionDef> allDimensions = context.getSchemaDef().getDimensions();
        for (IOlapBuilderDimensionDef dimension : allDimensions)
        {
          if (dimension.isFactIndexing())
          {
            if (!facts.definesDimension(dimension))
            {
              context.addError(OlapBuilderErrorCode.FACT_LINKS_MISSING, getLogName(facts), dimension.getName());
            }
          }
        }
      }
    }

    Set<Map.Entry<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef>> dimensionsMapping = dimensionMap.entrySet();
    for (Map.Entry<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> entry : dimensionsMapping)
    {
      IOlapBuilderDimensionDef dimension = entry.getKey();
      IOlapBuilderDataViewLinksDef link = entry.getValue();
      // A false result means an error was already recorded or the link is NOT_MAPPED, so detailed
      // checks would be meaningless.
      if (validateBasicCommon(context, facts, dimension, link))
      {
        // OLD_GENERATION links compare explicit from and to column lists, while the other types
        // resolve levels of the dimension's default hierarchy.
        if (link.getType() == OlapBuilderDataViewLinksType.OLD_GENERATION)
        {
          validateLinkOld(context, facts, dimension, link);
        }
        else
        {
          validateLink(context, facts, dimension, link);
        }
      }
    }
  }

  private void validateLink(OlapBuilderValidationContext context, T facts, IOlapBuilderDimensionDef dimension, IOlapBuilderDataViewLinksDef link)
  {
    OlapBuilderDataViewLinksType type = link.getType();
    // These types have no key columns to compare; returning here also keeps them away from the
    // throwing case in the switch below.
    if (type == OlapBuilderDataViewLinksType.MANY_TO_MANY || type == OlapBuilderDataViewLinksType.NOT_MAPPED)
    {
      // ignored
      return;
    }

    // This is non-null because validateBasicCommon rejects dimensions without a default hierarchy
    // before this method is reached.
    @NotNull IOlapBuilderHierarchyDef hierarchy = dimension.getDefaultHierarchy();
    List<IOlapBuilderHierarchyLevelDef> levels = new ArrayList<>();
    switch (type)
    {
      case RANGE_FROM_TO:
      {
        // A range link needs exactly two binding columns, and any other count stops the checks
        // after the error. When the count is right, control falls through into LAST_LEVEL, so a
        // range link is compared against the last level.
        if (link.getDimensionBindingColumn().size() != 2)
        {
          context.addError(OlapBuilderErrorCode.FACT_LINKS_RANGE_MISSING_FROM_TO, facts.getName() + "." + dimension.getName(), link.getDimensionBindingColumn().size());
          return;
        }
      }
      case LAST_LEVEL:
      {
        levels.add(CdCollections.last(getLevelsForValidation(hierarchy)));
        break;
      }
      case ALL_LEVELS:
      {
        levels.addAll(getLevelsForValidation(hierarchy));
        break;
      }
      // validateBasicCommon has already checked that every name resolves, so lookupLevel adds no
      // nulls here; it also limited INTERMEDIATE_LEVEL to exactly one name.
      case INTERMEDIATE_LEVEL:
      case LEVEL_LIST:
      {
        for (String levelName : link.getFromLevelNames())
        {
          levels.add(lookupLevel(hierarchy, levelName));
        }
        break;
      }
      // NOT_SPECIFIED and OLD_GENERATION are sent elsewhere before this method, and NOT_MAPPED and
      // MANY_TO_MANY returned above, so reaching this case signals a programming error.
      case NOT_SPECIFIED:
      case NOT_MAPPED:
      case MANY_TO_MANY:
      case OLD_GENERATION:
      {
        throw new CdShouldNotBeHereProgrammingException();
      }
    }

    // validate type of levels columns for multiple keys
    if (levels.size() > 1)
    {
      // With several levels, from ALL_LEVELS or a multi-name LEVEL_LIST, each level's key columns
      // must match the first level's in count and type; for example, with levels Year, Month and
      // Day, the Month and Day keys are each compared with the Year keys.
      List<IOlapBuilderDataColumnDef> keys = levels.get(0).getKeyColumns();
      for (int i = 1; i < levels.size(); i++)
      {
        List<IOlapBuilderDataColumnDef> otherKeys = levels.get(i).getKeyColumns();
        String errMsg = "";
        checkFromToColumns(context, dimension, keys, otherKeys, errMsg);
      }
    }

    // The binding columns are compared with the first level's keys; for LAST_LEVEL and
    // RANGE_FROM_TO this is the only level in the list.
    List<IOlapBuilderDataColumnDef> fromColumns = levels.get(0).getKeyColumns();
    List<IOlapBuilderDataColumnDef> toColumns = link.getDimensionBindingColumn();
    if (type != OlapBuilderDataViewLinksType.RANGE_FROM_TO)
    {
      String errMsg = "";
      checkFromToColumns(context, dimension, fromColumns, toColumns, errMsg);
    }
    else
    {
      // A range link has two binding columns, so the count-based comparison would flag it;
      // checkFromToForRange handles the one-to-two shape instead.
      checkFromToForRange(context, facts, dimension, fromColumns, toColumns);
    }

    // validate bridges
    if (link.isBridge())
    {
      // Bridges form a chain: the first joins the fact columns to its join columns, and each later
      // bridge joins the previous bridge's key columns to its own join columns.
      for (int i = 0; i < link.getBridgesRef().size(); i++)
      {
        OlapBuilderBridgeRef bridgeRef = link.getBridgesRef().get(i);
        if (i == 0)
        {
          // first bridge refer to fact and join
          List<IOlapBuilderDataColumnDef> joinFactColumns = bridgeRef.getFactJoinDef();
          List<IOlapBuilderDataColumnDef> joinBridgeColumns = bridgeRef.getBridgeJoinDef();
          checkBridgeColumns(context, facts.getName(), dimension, joinFactColumns, joinBridgeColumns, 0, "Fact", "BridgeJoin");
        }
        else
        {
          List<IOlapBuilderDataColumnDef> joinFormerBridge = link.getBridgesRef().get(i - 1).getBridgeKeyDef();
          List<IOlapBuilderDataColumnDef> joinThisBridge = bridgeRef.getBridgeJoinDef();
          // The index passed is i + 1, so the second bridge is reported as 2; the first bridge
          // passes 0, which checkBridgeColumns prints as an empty index.
          checkBridgeColumns(context, facts.getName(), dimension, joinFormerBridge, joinThisBridge, i + 1, "former-BridgeKey", "BridgeJoin");
        }
      }
    }
    else
    {
      // Without bridges, a binding of several columns may not contain array-typed columns.
      checkMultipleColumnsHasNoArrayType(context, dimension, toColumns);
    }
  }

  /**
   * A single-column key is exempt; with two or more columns, each array column gets its own error.
   */
  private void checkMultipleColumnsHasNoArrayType(final OlapBuilderValidationContext context, IOlapBuilderDimensionDef dimension, List<IOlapBuilderDataColumnDef> keys)
  {
    if (keys.size() > 1)
    {
      for (int i = 0; i < keys.size(); i++)
      {
        IOlapBuilderDataColumnDef columnDef = keys.get(i);
        if (columnDef.isArray())
        {
          context.addError(OlapBuilderErrorCode.FACT_LINKS_ARRAY_TYPE_NOT_SUPPORTED_FOR_MULTIPLE_COLS, dimension.getName(), columnDef.getName());
        }
      }
    }
  }

  /**
   * A parent-child or path hierarchy is represented by a one-element list holding a synthetic
   * level named after the hierarchy with a -Level suffix; any other hierarchy returns its declared
   * levels.
   */
  private List<IOlapBuilderHierarchyLevelDef> getLevelsForValidation(IOlapBuilderHierarchyDef hierarchy)
  {
    if (hierarchy instanceof OlapBuilderParentChildHierarchy)
    {
      OlapBuilderParentChildHierarchy parentChildHierarchy = (OlapBuilderParentChildHierarchy)hierarchy;
      IOlapBuilderDataColumnDef memberName = parentChildHierarchy.getMemberName();
      IOlapBuilderDataColumnDef keyName = parentChildHierarchy.getMemberKey();
      // The synthetic level is built from the hierarchy's member name and member key columns.
      IOlapBuilderHierarchyLevelDef levelDef = new OlapBuilderHierarchyLevel(parentChildHierarchy.getName() + "-Level", null, memberName, keyName);
      return new CdSingleItemList<>(levelDef);
    }
    if (hierarchy instanceof OlapBuilderPathHierarchy)
    {
      OlapBuilderPathHierarchy pathHierarchy = (OlapBuilderPathHierarchy)hierarchy;
      // The new STRING-typed column, named after the path column, takes the place the parent-child
      // case gives to the member key.
      IOlapBuilderHierarchyLevelDef levelDef = new OlapBuilderHierarchyLevel(pathHierarchy.getName() + "-Level", null, pathHierarchy.getPathColumn(), new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "STRING", pathHierarchy.getPathColumn().getName()));
      return new CdSingleItemList<>(levelDef);
    }
    return hierarchy.getLevels();
  }

  private void validateLinkOld(OlapBuilderValidationContext context, T facts, IOlapBuilderDimensionDef dimension, IOlapBuilderDataViewLinksDef link)
  {
    List<IOlapBuilderDataColumnDef> fromColumns = link.getFromColumns();
    List<IOlapBuilderDataColumnDef> toColumns = link.getToColumns();

    // Equal sizes mean a plain positional key match; any difference goes to the range check, which
    // reports only when there are fewer from columns than to columns.
    if (fromColumns.size() == toColumns.size())
    {
      checkFromToColumns(context, dimension, fromColumns, toColumns, "");
    }
    else
    {
      checkFromToForRange(context, facts, dimension, fromColumns, toColumns);
    }
  }

  private void checkFromToForRange(OlapBuilderValidationContext context, T facts, IOlapBuilderDimensionDef dimension, List<IOlapBuilderDataColumnDef> fromColumns, List<IOlapBuilderDataColumnDef> toColumns)
  {
    // When there are as many or more from columns than to columns, nothing is reported. A link
    // with fewer from columns also requires a dimension indexed by range.
    if (fromColumns.size() < toColumns.size())
    {
      if (!dimension.isIndexingByRange())
      {
        context.addError(OlapBuilderErrorCode.FACT_LINK_FROM_TO_NEEDS_INDEXING_BY_RAGE_DIMENSION, facts.getName(), dimension.getName());
      }

      // Only the one-to-two shape is accepted, and each to column must share the from column's
      // underlying type unless either side is a date type; one from column and three to columns
      // instead gives FACT_LINK_FROM_TO_MISMATCH_KEY_SIZE with sizes 1 and 3.
      if (fromColumns.size() == 1 && toColumns.size() == 2)
      {
        OlapBuilderInputType fromType = fromColumns.get(0).getType();
        for (IOlapBuilderDataColumnDef toCol : toColumns)
        {
          if (!fromType.sameUnderlyingType(toCol.getType()) && !fromType.isDateType() && !toCol.getType().isDateType())
          {
            context.addError(OlapBuilderErrorCode.FACT_INCOMPATIBLE_COLUMNS_TYPES, dimension.getName(), fromColumns.get(0).getName(), fromType.getName(), toCol.getName(), toCol.getType().getName());
          }
        }
      }
      else
      {
        context.addError(OlapBuilderErrorCode.FACT_LINK_FROM_TO_MISMATCH_KEY_SIZE, facts.getName(), dimension.getName(), fromColumns.size(), toColumns.size());
      }
    }
  }

  /**
   * Compares two column lists position by position; a count mismatch gives a single error and
   * skips the type checks. A bridgeIdx below 1 prints as an empty index, and leftColN and rightCol
   * label the two sides in the message.
   */
  private void checkBridgeColumns(OlapBuilderValidationContext context, String factName, IOlapBuilderDimensionDef dimension, List<IOlapBuilderDataColumnDef> fromColumns, List<IOlapBuilderDataColumnDef> toColumns, int bridgeIdx, String leftColN, String rightCol)
  {
    if (fromColumns.size() != toColumns.size())
    {
      context.addError(OlapBuilderErrorCode.FACT_LINK_BRIDGE_MISMATCH_KEY, factName, dimension.getName(), bridgeIdx < 1 ? "" : bridgeIdx, leftColN, rightCol, "key size mismatch " + fromColumns.size() + "->" + toColumns.size());
    }
    else
    {
      for (int i = 0; i < toColumns.size(); i++)
      {
        IOlapBuilderDataColumnDef fromCol = fromColumns.get(i);
        IOlapBuilderDataColumnDef toCol = toColumns.get(i);

        OlapBuilderInputType fromType = fromCol.getType();
        OlapBuilderInputType toType = toCol.getType();

        if (!toType.sameUnderlyingType(fromType))
        {
          // A false result from checkTimeWizard marks the one tolerated type mismatch.
          if(checkTimeWizard(dimension, fromType, toCol.getType()))
          {
            context.addError(OlapBuilderErrorCode.FACT_LINK_BRIDGE_MISMATCH_KEY, factName, dimension.getName(), bridgeIdx < 1 ? "" : bridgeIdx, leftColN, rightCol, "type mismatch, " + fromType.getName() + " ->" + toCol.getType().getName());
          }
        }
      }
    }
  }

  /**
   * Works like the bridge comparison, except that a JAVA_OBJECT to column accepts any from type;
   * errMsg is put before the dimension name in messages, and every caller here passes an empty
   * string.
   */
  private void checkFromToColumns(OlapBuilderValidationContext context, IOlapBuilderDimensionDef dimension, List<IOlapBuilderDataColumnDef> fromColumns, List<IOlapBuilderDataColumnDef> toColumns, String errMsg)
  {
    if (fromColumns.size() != toColumns.size())
    {
      context.addError(OlapBuilderErrorCode.FACT_LINKS_MISMATCH_FROM_TO_KEY_COUNT, errMsg + dimension.getName(), fromColumns.size(), toColumns.size());
    }
    else
    {
      for (int i = 0; i < toColumns.size(); i++)
      {
        IOlapBuilderDataColumnDef fromCol = fromColumns.get(i);
        IOlapBuilderDataColumnDef toCol = toColumns.get(i);

        OlapBuilderInputType fromType = fromCol.getType();
        OlapBuilderInputType toType = toCol.getType();

        if ((toType != OlapBuilderInputType.JAVA_OBJECT) && !toType.sameUnderlyingType(fromType))
        {
          if (checkTimeWizard(dimension, fromType, toCol.getType()))
          {
            context.addError(OlapBuilderErrorCode.FACT_INCOMPATIBLE_COLUMNS_TYPES, errMsg + dimension.getName(), fromCol.getName(), fromType.getName(), toCol.getName(), toCol.getType().getName());
          }
        }
      }
    }
  }

  /**
   * Returns true only when the link can be validated in detail. Checks run in order and stop at
   * the first blocking problem, except the level, from-column and to-column checks, which report
   * every bad entry before returning false.
   */
  private boolean validateBasicCommon(OlapBuilderValidationContext context, T facts, IOlapBuilderDimensionDef dimension, IOlapBuilderDataViewLinksDef link)
  {
    if (link == null)
    {
      context.addError(OlapBuilderErrorCode.FACT_LINKS_MISSING, getLogName(facts), dimension.getName());
      return false;
    }

    OlapBuilderDataViewLinksType type = link.getType();
    // NOT_MAPPED returns false without recording an error, so unmapped dimensions are skipped
    // silently.
    if (type == OlapBuilderDataViewLinksType.NOT_MAPPED)
    {
      return false;
    }

    if (dimension == null)
    {
      context.addError(OlapBuilderErrorCode.FACT_FROM_COLUMN_IS_NULL);
      return false;
    }

    IOlapBuilderHierarchyDef defaultHierarchy = dimension.getDefaultHierarchy();
    if (defaultHierarchy == null)
    {
      context.addError(OlapBuilderErrorCode.DIMENSION_WITH_NO_DEFAULT_HIERARCHY, getLogName(facts), dimension.getName());
      return false;
    }

    if (type == OlapBuilderDataViewLinksType.NOT_SPECIFIED)
    {
      context.addError(OlapBuilderErrorCode.FACT_LINKS_MISSING, getLogName(facts), dimension.getName());
      return false;
    }

    // For level-name types the list must not be empty, INTERMEDIATE_LEVEL needs exactly one name,
    // and each name must resolve in the default hierarchy; this lets validateLink call lookupLevel
    // without getting null.
    if (type.useLevelNames())
    {
      List<String> levels = link.getFromLevelNames();
      if (levels.isEmpty())
      {
        context.addError(OlapBuilderErrorCode.FACT_LINKS_MISSING_LEVELS, getLogName(facts), dimension.getName());
        return false;
      }

      if (type == OlapBuilderDataViewLinksType.INTERMEDIATE_LEVEL && levels.size() != 1)
      {
        context.addError(OlapBuilderErrorCode.FACT_LINKS_LEVELS_MULTIPLE_LEVELS, getLogName(facts), dimension.getName(), levels.size());
        return false;
      }

      boolean hasError = false;
      for (String level : levels)
      {
        if (lookupLevel(defaultHierarchy, level) == null)
        {
          context.addError(OlapBuilderErrorCode.FACT_LINKS_LEVELS_MULTIPLE_LEVELS, getLogName(facts), dimension.getName(), levels.size());
          hasError = true;
        }
      }
      if (hasError)
      {
        return false;
      }
    }

    // Old-generation links need from columns, the hierarchy's own validator also checks the link,
    // and every from column must appear, by equals, among the dimension data view's selected
    // columns.
    if (type == OlapBuilderDataViewLinksType.OLD_GENERATION)
    {
      List<IOlapBuilderDataColumnDef> fromColumns = link.getFromColumns();
      if (fromColumns == null || fromColumns.isEmpty())
      {
        context.addError(OlapBuilderErrorCode.FACT_LINKS_MISSING_FROM, getLogName(facts), dimension.getName());
        return false;
      }

      checkFromColumnCanBeLinkedToDimension(context.getErrorManager(), dimension, link);

      // check label-from
      IOlapBuilderTabularDataDef dimensionTabularData = dimension.getDataView();
      List<IOlapBuilderDataColumnDef> dimensionColumns = dimensionTabularData.getSelectedColumns();
      boolean hasError = false;
      for (IOlapBuilderDataColumnDef dataColumnDef : link.getFromColumns())
      {
        if (!dimensionColumns.contains(dataColumnDef))
        {
          context.addError(OlapBuilderErrorCode.FACT_MISSING_FROM_COLUMN_IN_DIMENSION, dataColumnDef.getName(), dimension.getName());
          hasError = true;
        }
      }
      if (hasError)
      {
        return false;
      }
    }

    // Types that use to columns need a non-empty list whose entries all appear among the fact data
    // view's selected columns.
    if (type.useToColumns())
    {
      List<IOlapBuilderDataColumnDef> toColumns = link.getToColumns();
      if (toColumns == null || toColumns.isEmpty())
      {
        context.addError(OlapBuilderErrorCode.FACT_LINKS_MISSING_TO, getLogName(facts), dimension.getName());
        return false;
      }

      // check label-to
      List<IOlapBuilderDataColumnDef> factsColumns = facts.getDataView().getSelectedColumns();
      boolean hasError = false;
      for (IOlapBuilderDataColumnDef dataColumnDef : link.getToColumns())
      {
        if (!factsColumns.contains(dataColumnDef))
        {
          context.addError(OlapBuilderErrorCode.FACT_MISSING_TO_COLUMN_IN_FACT, dataColumnDef.getName(), dimension.getName());
          hasError = true;
        }
      }
      if (hasError)
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Returns the first level of the hierarchy whose name equals levelName, or null when none
   * matches or levelName is null.
   */
  @Nullable
  private IOlapBuilderHierarchyLevelDef lookupLevel(IOlapBuilderHierarchyDef defaultHierarchy, String levelName)
  {
    for (IOlapBuilderHierarchyLevelDef levelDef : defaultHierarchy.getLevels())
    {
      if (levelName != null &&
              levelName.equals(levelDef.getName()))
      {
        return levelDef;
      }
    }
    return null;
  }

  /**
   * Returns true when a type mismatch should be reported. Only a time-wizard time dimension
   * linking a DATE from column to a DATETIME to column returns false, so a DATETIME from column
   * with a DATE to column still returns true.
   */
  private boolean checkTimeWizard(IOlapBuilderDimensionDef dimension, OlapBuilderInputType fromType, OlapBuilderInputType toColType)
  {
    if(dimension.isTimeDimension() && (dimension instanceof OlapBuilderTimeWizardDimension))
    {
      // allowed type
      if(fromType == OlapBuilderInputType.DATE && toColType == OlapBuilderInputType.DATETIME)
      {
        return false;
      }
    }
    // ok
    return true;
  }

  /**
   * The label for the facts in error messages, supplied by the subclass.
   */
  protected abstract String getLogName(T facts);

  /**
   * For each measure, scans the data view's selected columns with equals, and a measure whose
   * column is absent gets MEASURE_MISSING_COLUMN; a null list skips every check. Errors go to the
   * error manager directly rather than through the context.
   */
  protected void validateMeasures(OlapBuilderErrorManager errorManager, T facts, List<IOlapBuilderMeasureDef> measures)
  {
    if (measures != null)
    {
      for (IOlapBuilderMeasureDef measure : measures)
      {
        IOlapBuilderDataColumnDef column = measure.getColumn();

        IOlapBuilderTabularDataDef datatable = facts.getDataView();
        List<IOlapBuilderDataColumnDef> columnDefinitions = datatable.getSelectedColumns();

        boolean hasColumn = false;
        for (IOlapBuilderDataColumnDef columnDefinition : columnDefinitions)
        {
          if (columnDefinition.equals(column))
          {
            hasColumn = true;
            break;
          }
        }

        if (!hasColumn)
        {
          errorManager.addError(OlapBuilderErrorCode.MEASURE_MISSING_COLUMN, measure.getName(), datatable.getName(), column.getName());
        }
      }
    }
  }

  /**
   * Hands fact-link validation to the default hierarchy's own validator; without a default
   * hierarchy, nothing is checked.
   */
  private void checkFromColumnCanBeLinkedToDimension(OlapBuilderErrorManager errorManager, IOlapBuilderDimensionDef dimension, IOlapBuilderDataViewLinksDef linksDef)
  {
    IOlapBuilderHierarchyDef defaultHierarchy = dimension.getDefaultHierarchy();
    if (defaultHierarchy != null)
    {
      OlapBuilderHierarchyValidator validator = defaultHierarchy.getValidator();
      // now delegate
      validator.validateFactLink(errorManager, dimension, defaultHierarchy, linksDef);
    }
  }
}

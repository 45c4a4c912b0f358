/*
 * Holds the engine's configuration properties and turns them into typed values for the rest of the
 * engine. The raw list `properties` holds entries as read from XML or passed in.
 * `validatedProperties` maps each description to the value that is actually in effect, using the
 * description's default when nothing was set. `validate` checks the raw list for parse errors,
 * missing entries and duplicates, then rebuilds that map. `override` and `_nullify` leave the
 * receiver unchanged and return a new instance. Most typed getters read through
 * `getPropertyValue`, which fails when a description has no entry in the map.
 */
package rallemex.iccube.configuration.component.properties;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.locale.CdLanguageIdentifier;
import rallemex.iccube.builder.model.impl.view.javasimple.OlapBuilderJavaViewCompilationMode;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorSetupMode;
import rallemex.iccube.configuration.OlapConfigurationError;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxPropAnnotation;
import rallemex.iccube.olap.entity.properties.cell.OlapFormatStringSyntax;
import rallemex.iccube.olap.eval.cache.result.cache.OlapResultCacheMode;
import rallemex.iccube.olap.eval.execinstr.gf.context.calccache.GFCalcTupleCacheMode;
import rallemex.iccube.olap.facts.column.aggregator.OlapAggregationSumAlgo;

import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import static rallemex.common.utils.CdSystemUtils.availableProcessors;
import static rallemex.iccube.configuration.component.properties.OlapPropertyDescriptions.*;

@XmlRootElement
public class OlapProperties {
  /**
   * Raw entries, one per configured property. When filled through `add`, an entry with an equal
   * description replaces the earlier one. Entries put into the list directly can repeat a
   * description, and `validate` reports such repeats.
   */
  @XmlAnyElement
  @XmlJavaTypeAdapter(OlapPropertyXmlAdapter.class)
  protected final List<OlapProperty> properties;

  /**
   * Effective values keyed by description identity, so lookups need the same description instance.
   * Holds the explicit entries plus a default-valued entry for each described property that has a
   * non-null default and no explicit entry.
   */
  @XmlTransient
  protected final IdentityHashMap<OlapPropertyDescription, OlapProperty> validatedProperties;

  public OlapProperties() {
    // With no explicit entries, the map starts out holding only default-valued properties.
    this(Collections.emptyList());
  }

  public OlapProperties(List<OlapProperty> properties) {
    this.properties = new ArrayList<>();
    this.validatedProperties = new IdentityHashMap<>();
    for (OlapProperty property : properties) {
      // `add` drops nulls and collapses entries with equal descriptions. If the input has two
      // entries for one description, the later one replaces the earlier one in the earlier one's
      // position.
      add(property, false);
    }

    // Setup validated properties
    setupValidatedProperties();
  }

  /**
   * Shallow copy: both instances share the same `OlapProperty` objects. The new instance starts
   * with defaults from its own constructor, and `putAll` then overwrites them with this instance's
   * resolved entries.
   */
  public OlapProperties __copy() {
    OlapProperties clone = new OlapProperties();
    clone.properties.addAll(properties);
    clone.validatedProperties.putAll(validatedProperties);
    return clone;
  }

  /**
   * Throws on the first problem found: a value that failed to parse, a property with no entry and
   * no default, or a property listed more than once. On success the resolved map is rebuilt.
   */
  public void validate() throws OlapConfigurationException {
    // This must run before the duplicate check. An entry that failed to parse carries a null
    // description, and `getForValidation` would dereference it.
    for (OlapProperty property : properties) {
      Object value = property.getValue();
      if (value instanceof OlapConfigurationError error) {
        throw new OlapConfigurationException(error);
      }
    }

    // Check "duplicated"/"missing" properties
    for (OlapPropertyDescription<?> description : OlapPropertyDescriptions.getAllDescriptions()) {
      List<OlapProperty> xproperties = getForValidation(description);
      // A null default marks a property as required. For example, an empty list with a description
      // whose default is null throws PROPERTY_IS_MISSING with that description's name.
      if (xproperties.isEmpty() && description.getDefaultValue() == null) {
        OlapConfigurationError error = new OlapConfigurationError(OlapConfigurationErrorCode.PROPERTY_IS_MISSING,
          description.getName());
        throw new OlapConfigurationException(error);
      } else if (xproperties.size() > 1) {
        OlapConfigurationError error = new OlapConfigurationError(OlapConfigurationErrorCode.PROPERTY_IS_DUPLICATED,
          description.getName());
        throw new OlapConfigurationException(error);
      }
    }

    // Setup validated properties
    setupValidatedProperties();
  }

  /**
   * Adds onto the existing map without clearing it. Each explicit entry overwrites the entry under
   * its description key; if the list repeats a description, the last one wins.
   */
  private void setupValidatedProperties() {
    for (OlapProperty property : properties) {
      validatedProperties.put(property.getDescription(), property);
    }

    // Add default values
    for (OlapPropertyDescription description : OlapPropertyDescriptions.getAllDescriptions()) {
      Object defaultValue = description.getDefaultValue();
      if (defaultValue == null) {
        continue;
      }

      // find
      OlapProperty exitingValidatedProperty = null;
      // The search matches by `equals` on the description rather than by map key, so an explicit
      // entry already stored keeps the default from being added.
      for (OlapProperty validateProperty : validatedProperties.values()) {
        if (validateProperty.getDescription().equals(description)) {
          exitingValidatedProperty = validateProperty;
          break;
        }
      }
      if (exitingValidatedProperty == null) {
        exitingValidatedProperty = description.asProperty(defaultValue);
        validatedProperties.put(exitingValidatedProperty.getDescription(), exitingValidatedProperty);
      }
    }
  }

  /**
   * Only property annotations count; every other annotation kind is ignored. If none of the
   * annotations carry a property, the empty list makes the next call return this same instance.
   */
  public OlapProperties override(@Nullable MdxAnnotation[] annotations) {
    if (annotations != null && annotations.length != 0) {
      List<OlapProperty> annProperties = new ArrayList<>();
      for (MdxAnnotation annotation : annotations) {
        if (annotation instanceof MdxPropAnnotation) {
          annProperties.add(((MdxPropAnnotation) annotation).getProperty());
        }
      }
      return override(annProperties);
    }
    return this;
  }

  /**
   * Returns this same instance when there is nothing to apply. Otherwise it returns a new instance
   * and leaves the receiver unchanged.
   */
  public OlapProperties override(@Nullable List<OlapProperty> properties) {
    if (properties == null || properties.isEmpty()) {
      return this;
    }

    // The copy keeps each existing entry as it is, including any earlier overridden flag.
    OlapProperties xproperties = new OlapProperties(this.properties);
    for (OlapProperty property : properties) {
      // Each incoming entry replaces the copy's entry with an equal description, or is appended,
      // and is tagged as overridden. For example, a base value of 100 overridden with 50 yields a
      // new instance where the getter returns 50 and `isOverridden` is true, while the base still
      // returns 100.
      xproperties.add(property, true);
    }

    // Setup validate properties
    xproperties.setupValidatedProperties();

    return xproperties;
  }

  /**
   * Builds a copy without any entry for the given description, so that description falls back to
   * its default. If its default is null, `validate` throws PROPERTY_IS_MISSING instead.
   */
  public OlapProperties _nullify(OlapPropertyDescription<?> propertyDescription) throws OlapConfigurationException {
    OlapProperties xproperties = new OlapProperties();
    for (OlapProperty property : properties) {
      if (!property.getDescription().equals(propertyDescription)) {
        xproperties.properties.add(property);
      }
    }

    // Clears the defaults the constructor put in, so the map is rebuilt only from the remaining
    // entries and their defaults.
    xproperties.validatedProperties.clear();
    xproperties.validate();

    return xproperties;
  }

  //
  // BEGIN Properties access
  //

  // configuration
  public int getOlapEngineSimultaneousRequestCount() {
    // A value of -1 means "auto".
    int value = getPropertyValue(olapEngineSimultaneousRequestCount);
    if (value == -1) { // Auto
      // For example, with 1 processor auto gives 2, and with 8 processors it gives 8.
      value = Math.max(2, availableProcessors());
    }
    // Floors any explicit value below 1: a configured 0 or -5 returns 1.
    return Math.max(1, value);
  }

  public int getActiveMdxRequestCount() {
    return getPropertyValue(activeMdxRequestCount);
  }

  public int getSingleMdxEvalThreadCount() {
    // Here, unlike the simultaneous-request count, auto uses the processor count directly and
    // explicit values are not floored, so a configured 0 is returned as 0. The other thread-count
    // getters below follow the same pattern.
    int value = getPropertyValue(singleMdxEvalThreadCount);
    if (value == -1) { // Auto
      value = availableProcessors();
    }
    return value;
  }

  public int getSingleMdxEvalQueueSize() {
    return getPropertyValue(singleMdxEvalQueueSize);
  }

  public int getSingleMdxExtraEvalThreadCount() {
    int value = getPropertyValue(singleMdxExtraEvalThreadCount);
    if (value == -1) { // Auto
      value = availableProcessors();
    }
    return value;
  }

  public int getSingleMdxExtraEvalQueueSize() {
    return getPropertyValue(singleMdxExtraEvalQueueSize);
  }

  public int getActiveLoadCount() {
    return getPropertyValue(activeLoadCount);
  }

  public int getLoadReadingThreadCount() {
    int value = getPropertyValue(loadReadingThreadCount);
    if (value == -1) { // Auto
      value = availableProcessors();
    }
    return value;
  }

  public int getLoadReadingQueueSize() {
    return getPropertyValue(loadReadingQueueSize);
  }

  public int getLoadReadingRowBatch() {
    return getPropertyValue(loadReadingRowBatch);
  }

  public int getLoadProcessingThreadCount() {
    int value = getPropertyValue(loadProcessingThreadCount);
    if (value == -1) { // Auto
      value = availableProcessors();
    }
    return value;
  }

  public int getLoadProcessingQueueSize() {
    return getPropertyValue(loadProcessingQueueSize);
  }

  public OlapProcessingFactsMode getLoadProcessingFactsMode() {
    return getPropertyValue(loadProcessingFactsMode);
  }

  public int getFactsMetaIndexThreadCount() {
    int value = getPropertyValue(factsMetaIndexThreadCount);
    if (value == -1) { // Auto
      value = availableProcessors();
    }
    return value;
  }

  public int getFactsResolveMemberLruCacheSize() {
    return getPropertyValue(factsResolveMemberLruCacheSize);
  }

  public int getDimMemBufferSize() {
    return getPropertyValue(dimMemBufferSize);
  }

  public int getFactMemBufferSize() {
    return getPropertyValue(factMemBufferSize);
  }

  public int getFactFileSize() {
    return getPropertyValue(factFileSize);
  }

  public int getFactFileBufferSize() {
    return getPropertyValue(factFileBufferSize);
  }

  public boolean isCleanerActive() {
    return getPropertyValue(cleanerActive);
  }

  public int getCleanerDelay() {
    return getPropertyValue(cleanerDelay);
  }

  public int getCleanerFileCount() {
    return getPropertyValue(cleanerFileCount);
  }

  public int getMaxBufferSizeForCachingIterator() {
    return getPropertyValue(maxBufferSizeForCachingIterator);
  }

  // compatibility
  public boolean isExcelFixDotMembers() {
    return getPropertyValue(excelFixDotMembers);
  }

  public boolean isExcelFixFilterHelperSet() {
    return getPropertyValue(excelFixFilterHelperSet);
  }

  public boolean isExcelFixXsdLong() {
    return getPropertyValue(excelFixXsdLong);
  }

  public boolean isMdxEvalUnknownMemberError() {
    return getPropertyValue(mdxEvalUnknownMemberError);
  }

  public boolean isDuplicatedSolveOrderError() {
    return getPropertyValue(duplicatedSolveOrderError);
  }

  public int getToStrMaxSize() {
    return getPropertyValue(toStrMaxSize);
  }

  public int getFunctionMaxEvaluationFrameStackSize() {
    return getPropertyValue(functionMaxEvaluationFrameStackSize);
  }

  public int getCalcMemberMaxEvaluationFrameStackSize() {
    return getPropertyValue(calcMemberMaxEvaluationFrameStackSize);
  }

  public boolean isCalcMemberDefinedUniqueName() {
    return getPropertyValue(calcMemberDefinedUniqueName);
  }

  // engine
  public CdLanguageIdentifier getLocaleIdentifier() {
    return getPropertyValue(localeIdentifier);
  }

  public OlapVisualMode getVisualMode() {
    return getPropertyValue(visualMode);
  }

  public boolean isVisualTotalsIntermediateMembers() {
    return getPropertyValue(visualTotalsIntermediateMembers);
  }

  public OlapResultCacheMode getResultCacheMode() {
    return getPropertyValue(resultCacheMode);
  }

  public int getResultCacheSize() {
    return getPropertyValue(resultCacheSize);
  }

  public String getResultCachePolicy() {
    return getPropertyValue(resultCachePolicy);
  }

  public int getDrillthroughDefaultMaxRows() {
    return getPropertyValue(drillthroughDefaultMaxRows);
  }

  public int getSelectCellMaxCount() {
    return getPropertyValue(selectCellMaxCount);
  }

  public boolean isCompactSetInSubSelect() {
    return getPropertyValue(compactSetInSubSelect);
  }

  @SuppressWarnings("unused") public boolean isDimensionalityCheck() {
    return getPropertyValue(dimensionalityCheck);
  }

  @SuppressWarnings("unused") public boolean isSetDimensionalityCheck() {
    return getPropertyValue(setDimensionalityCheck);
  }

  public OlapFormatStringSyntax getDefaultFormatStringSyntax() {
    return getPropertyValue(defaultFormatStringSyntax);
  }

  public int getMaxTablePartitionCount() {
    return getPropertyValue(maxTablePartitionCount);
  }

  public int getMaxUnresolvedRowsCount() {
    return getPropertyValue(maxUnresolvedRowsCount);
  }

  // mdx eval
  public boolean isMdxEvalFastNonEmptyAxis() {
    return getPropertyValue(mdxEvalFastNonEmptyAxis);
  }

  public boolean isMdxEvalMeasureVector() {
    return getPropertyValue(mdxEvalMeasureVector);
  }

  public boolean isMdxCrossjoinWithAttributes() {
    return getPropertyValue(mdxCrossjoinWithAttributes);
  }

  public int getMdxEvalSetCalculatorMinSize() {
    return getPropertyValue(mdxEvalSetCalculatorMinSize);
  }

  public OlapLambdaProcessingMode getMdxEvalLambdaProcessingMode() {
    // Creates a new wrapper object on every call.
    return new OlapLambdaProcessingMode(getPropertyValue(mdxEvalLambdaProcessingMode));
  }

  /**
   * Returns the value only when the resolved entry came from `override`. A value set in the
   * configuration file or taken from the default gives null.
   */
  @Nullable
  public OlapFilterProcessingMode getMdxEvalFilterProcessingModeAsOverridden() {
    OlapProperty property = get(mdxEvalFilterProcessingMode);
    if (property != null && property.isOverridden()) {
      return (OlapFilterProcessingMode) property.getValue();
    }
    return null;
  }

  public OlapFilterProcessingMode getMdxEvalFilterProcessingMode() {
    return getPropertyValue(mdxEvalFilterProcessingMode);
  }

  // mdx query
  public int getMdxQueryCacheMax() {
    return getPropertyValue(mdxQueryCacheMax);
  }

  public int getMdxQueryCellCacheMax() {
    return getPropertyValue(mdxQueryCellCacheMax);
  }

  public int getMdxQueryCalcMemberCacheMax() {
    return getPropertyValue(mdxQueryCalcMemberCacheMax);
  }

  public GFCalcTupleCacheMode getMdxQueryCalcMemberCacheMode() {
    return getPropertyValue(mdxQueryCalcMemberCacheMode);
  }

  // mdx
  public OlapAggregationSumAlgo getMdxSumAlgo() {
    return getPropertyValue(mdxSumAlgo);
  }

  // java view
  public OlapBuilderJavaViewCompilationMode getJavaViewCompilationMode() {
    return getPropertyValue(javaViewCompilationMode);
  }

  // cluster
  public S_NonEmptyBehaviorSetupMode getNonEmptyBehaviorSetupMode() {
    return getPropertyValue(nonEmptyBehaviorSetupMode);
  }

  public int getPivotTableCellVectorFValueGviSize() {
    return getPropertyValue(pivotTableCellVectorFValueGviSize);
  }

  //
  // Names
  //

  public String getDefaultHierarchyAllLevelName() {
    return getPropertyValue(defaultHierarchyAllLevelName);
  }

  public String getDefaultHierarchyAllMemberName() {
    return getPropertyValue(defaultHierarchyAllMemberName);
  }

  /**
   * Returns the boxed value.
   */
  public Boolean isDimensionCubeNameUnique() {
    return getPropertyValue(dimensionCubeNameUnique);
  }

  public int getInitialNonEmptyMaxRow() {
    return getPropertyValue(initialNonEmptyMaxRow);
  }

  /**
   * Returns a live view of the map's values. It reflects later rebuilds of this instance but not
   * changes to copies.
   */
  public Iterable<OlapProperty> getValidatedProperties() {
    return validatedProperties.values();
  }

  //
  // END Properties access
  //

  @SuppressWarnings("unchecked")
  private <T> T getPropertyValue(OlapPropertyDescription<T> d) {
    OlapProperty<T> property = get(d);
    if (property != null) {
      return property.getValue();
    }
    throw new CdProgrammingException("Missing property [" + d.getName() + "]!");
  }

  @SuppressWarnings("unchecked")
  public <T> String getPropertyXmlaValueAsString(OlapPropertyDescription<T> d) {
    OlapProperty<T> property = get(d);
    if (property != null) {
      return property.getXmlaValueAsString();
    }
    throw new CdProgrammingException("Missing property [" + d.getName() + "]!");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  private OlapProperty get(OlapPropertyDescription d) {
    OlapProperty property = validatedProperties.get(d);
    return property;
  }

  @SuppressWarnings("unchecked")
  private List<OlapProperty> getForValidation(OlapPropertyDescription description) {
    List<OlapProperty> xproperties = new ArrayList<>();
    for (OlapProperty property : properties) {
      if (property.getDescription().equals(description)) {
        xproperties.add(property);
      }
    }
    return xproperties;
  }

  /**
   * Replaces in place, keeping list order, or appends when no entry has an equal description. A
   * null property is ignored.
   */
  private void add(OlapProperty property, boolean tagAsOverridden) {
    if (property == null) {
      return;
    }
    for (int idx = 0; idx < properties.size(); idx++) {
      OlapProperty xproperty = properties.get(idx);
      if (xproperty.getDescription().equals(property.getDescription())) {
        properties.set(idx, override(property, tagAsOverridden));
        return;
      }
    }
    properties.add(override(property, tagAsOverridden));
  }

  private OlapProperty override(OlapProperty property, boolean tagAsOverridden) {
    // Returns a tagged copy instead of changing the original, because the original may be shared
    // with other instances.
    return tagAsOverridden ? property.asOverridden() : property;
  }
}

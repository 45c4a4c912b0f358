/*
 * Evaluates cell property expressions for a cell that already has a value. The cell tuple, measure
 * and measure-vector position are taken from the cell evaluation context at construction time. The
 * cell tuple is pushed as the evaluated tuple, so property expressions see it as their current
 * coordinates. Property values come from the measure first and from the cell context's
 * calculated-member lookup second. The locale for formatted values is derived from the LANGUAGE
 * property, and evalProperty runs a property node against a cell-properties evaluator wrapped
 * around the statement's tuple evaluator.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context;

import rallemex.common.locale.CdLanguageIdentifier;
import rallemex.common.locale.CdLanguageIdentifierHelper;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.properties.cell.OlapCellPropertyValue;
import rallemex.iccube.olap.entity.properties.cell.OlapFormatStringSyntax;
import rallemex.iccube.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.iccube.olap.entity.properties.cell.OlapMdxCellPropertyValue;
import rallemex.iccube.olap.entity.scalar.OlapLanguageIdentifierNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapMemberOrigin;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFCellPropertiesTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFStatementTupleEvaluator;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellValue;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class GFCellPropertyEvalContext extends GFContext {

  private final GFCellEvalContext context;

  private final List<OlapCellProperty> requestedCellProperties;

  private final OlapTuple cellTuple;

  private final OlapEvalResultCellValue cellValue;

  @Nullable private final OlapMember cellMeasure;

  private final int cellMeasureVectorPos;

  public GFCellPropertyEvalContext(
      GFCellEvalContext context,
      List<OlapCellProperty> requestedCellProperties,
      OlapEvalResultCellValue cellValue) {
    // Shares the cell context's evaluation context. The measure and vector position are copied
    // now, so later changes on the cell context are not seen here.
    super(context.getEvalContext());

    this.context = context;
    this.requestedCellProperties = requestedCellProperties;
    cellTuple = context.getCellTuple();
    this.cellValue = cellValue;
    cellMeasure = context.getCellMeasure();
    cellMeasureVectorPos = context.getCellMeasureVectorPos();

    // Every member of the cell tuple is marked as coming from an axis; a tuple of three members
    // gets three AXIS origins.
    final int count = cellTuple.getMemberCount();
    final List<OlapMemberOrigin> origins = new ArrayList<>(count);
    for (int ii = 0; ii < count; ii++) origins.add(OlapMemberOrigin.AXIS);
    pushEvaluatedTuple(origins, cellTuple);
  }

  @Override
  public boolean isForCellPropertyExpression() {
    return true;
  }

  public List<OlapCellProperty> getRequestedCellProperties() {
    return requestedCellProperties;
  }

  public OlapFormatStringSyntax getDefaultFormatStringSyntax() {
    final OlapProperties requestProperties = context.getRequestProperties();
    final OlapFormatStringSyntax res = requestProperties.getDefaultFormatStringSyntax();
    return res;
  }

  @Nullable
  public OlapCellPropertyValue getCellPropertyValue(OlapCellProperty property) {
    // Without a measure no property value can be found, and null is returned.
    if (cellMeasure == null) return null;

    final OlapCellPropertyValue value = cellMeasure.getCellPropertyValue(property);
    if (value != null) return value;

    // Only reached when the measure has no value of its own for the property. The vector position
    // lets the lookup pick the right element of a measure vector.
    final OlapCellPropertyValue res =
        context.getCellPropertyValueForCalcMember(property, cellMeasureVectorPos);
    return res;
  }

  public Locale getFormattedValueLocale(@Nullable OlapScalarEntity cellValue) {
    Locale locale = doGetFormattedValueLocale(cellValue);
    // Values that format as numbers may have the locale replaced by the cell context; other values
    // keep the language-derived locale.
    if (cellValue != null && cellValue.isFormattingNumeric())
      locale = context.getLocaleForFormattingNumeric(locale);
    return locale;
  }

  private Locale doGetFormattedValueLocale(@Nullable OlapScalarEntity cellValue) {
    final OlapCellPropertyValue value = getCellPropertyValue(OlapIntrinsicCellProperties.LANGUAGE);

    final OlapMdxStatementExecutionContext sContext = getStatementExecutionContext();
    // Each case without a usable language falls back to the statement locale: an absent property,
    // a null or MDX null result, the Neutral identifier, or an identifier with no matching Java
    // locale.
    if (value == null) return sContext.getLocale();

    final OlapScalarEntity languageValue = value.eval(this, cellValue);
    if (languageValue == null) return sContext.getLocale();
    if (languageValue.isMdxNull()) return sContext.getLocale();

    if (languageValue instanceof OlapLanguageIdentifierNumericEntity) {
      final OlapLanguageIdentifierNumericEntity languageIdNumericEntity =
          (OlapLanguageIdentifierNumericEntity) languageValue;
      final CdLanguageIdentifier language = languageIdNumericEntity.getId();
      if (language == CdLanguageIdentifier.Neutral) return sContext.getLocale();

      final Locale olapEngineLocale = getOlapEngineLocale();
      // The mapping is given the engine locale as well as the language identifier.
      final Locale locale = CdLanguageIdentifierHelper.toJavaLocale(olapEngineLocale, language);
      if (locale == null) return sContext.getLocale();

      return locale;
    }

    // Any non-null language value that is not a language identifier is an evaluation error that
    // names the value's type.
    throw new OlapEvaluationException(
        this, OlapErrorCode.LANGUAGE_TYPE_MISMATCH, languageValue.getFriendlyTypeName());
  }

  public int getCellOrdinal() {
    // Always -1 here: this context offers no cell ordinal.
    return -1;
  }

  @Nullable
  public OlapScalarEntity getCellValueAsScalar() {
    return cellValue.getScalarValue();
  }

  public OlapTuple getCellTuple() {
    return cellTuple;
  }

  @Override
  public OlapEvalResultCellValue getCellValue() {
    return cellValue;
  }

  public OlapEntity evalProperty(OlapMdxCellPropertyValue property, GFNode expr) {
    final GFStatementTupleEvaluator tupleEvaluator = sContext.getTupleEvaluator();
    // Each call wraps the statement's tuple evaluator in a new cell-properties evaluator before
    // running the property expression.
    final OlapEntity res = expr.execute(this, new GFCellPropertiesTupleEvaluator(tupleEvaluator));
    return res;
  }
}

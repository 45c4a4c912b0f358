/*
 * Holds one scalar per measure for a single cell, plus an optional parallel array of errors.
 * Typing for XMLA, rendering, Java conversion, operator lookup and aggregation are not supported:
 * those methods throw. The working operations go element by element. toEmptyZeroIfNeeded passes
 * each value through the measure definition at the same index, multiplyByZero maps every element,
 * and isZero tests every element. Equality and hashing use the values array only, so two vectors
 * that differ only in errors are equal.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.cluster.shared.schema.S_MeasureDef;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.exception.OlapError;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.entity.OlapEntityVarType;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;

import java.util.Arrays;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapCellMeasureVectorScalarEntity<T extends OlapScalarEntity<T>> extends OlapAbstractScalarEntity<T> {
	/**
	 * Stored exactly as passed in; the position of each element must match the measure definitions
	 * given to toEmptyZeroIfNeeded.
	 */
	private final OlapScalarEntity[] values;
	
	/**
	 * Null when built through the one-argument constructor; vectors that this class derives from
	 * another vector never carry errors.
	 */
	@Nullable
	private final OlapException[] errors;
	
	public OlapCellMeasureVectorScalarEntity(OlapScalarEntity[] entities) {
		this(entities, null);
	}
	
	public OlapCellMeasureVectorScalarEntity(OlapScalarEntity[] entities, @Nullable OlapException[] errors) {
		this.values = entities;
		this.errors = errors;
	}
	
	@Override
	public OlapEntityVarType getVarType() {
		return OlapEntityVarType.CELL_MEASURE_VECTOR;
	}
	
	public OlapScalarEntity[] getEntities() {
		return values;
	}
	
	@Nullable
	public OlapException[] getErrors() {
		return errors;
	}
	
	@Override
	public CdXmlaSchemaType getXmlaType(@Nullable CdXmlaOptions options) {
		throw new CdShouldNotBeHereProgrammingException();
	}
	
	@Override
	public String asXmlaString() {
		throw new CdShouldNotBeHereProgrammingException();
	}
	
	@Override
	public String asString() {
		return "cell-measure-vector";
	}
	
	@Override
	public Object asValue() {
		throw new CdShouldNotBeHereProgrammingException();
	}
	
	@Override
	public Class getUnderlyingJavaNativeValueType() {
		throw new CdShouldNotBeHereProgrammingException();
	}
	
	/**
	 * Overridden to return false directly, so callers never reach the throwing conversion methods.
	 */
	@Override
	public boolean isConvertibleToJavaNativeValueType(Class target) {
		return false;
	}
	
	@Override
	protected boolean doIsConvertibleToJavaType(Class target) {
		return false;
	}
	
	@Override
	@Nullable
	public Object doAsJavaNativeValue(Class<?> expectedClass) {
		throw new CdShouldNotBeHereProgrammingException();
	}
	
	/**
	 * Returns this unchanged when the lengths differ or no definition alters its value. Otherwise
	 * it returns a new vector without errors. Example: with three values where only index 1
	 * changes, the copy is made at ii=1 and holds the original values at 0 and 2 and the new value
	 * at 1.
	 */
	public OlapScalarEntity toEmptyZeroIfNeeded(S_MeasureDef[] measureDefs) {
		if(values.length != measureDefs.length) {
			return this;
		}
		
		OlapScalarEntity[] entities_ = null;
		for(int ii = 0; ii < measureDefs.length; ii++) {
			OlapScalarEntity entity = values[ii];
			S_MeasureDef measureDef = measureDefs[ii];
			OlapScalarEntity entity_ = measureDef.toEmptyZeroIfNeeded(entity);
			// Reference comparison, so a definition that returns an equal but new object still
			// counts as a change and triggers the copy.
			if(entity_ != entity) {
				// copy lazily, only once a value actually changes
				if(entities_ == null) {
					entities_ = new OlapScalarEntity[values.length];
					System.arraycopy(values, 0, entities_, 0, values.length);
				}
				entities_[ii] = entity_;
			}
		}
		
		if(entities_ != null) {
			return new OlapCellMeasureVectorScalarEntity<>(entities_);
		}
		return this;
	}
	
	@Override
	public OlapScalarEntity asInitialValueFor(OlapMember[] members,
											  OlapMember measure,
											  OlapAggregationType aggregationType) {
		// Each aggregation request fails with an error naming the aggregation type and
		// "cell-measure-vector".
		throw new OlapEvaluationException(
			new OlapError(
				OlapErrorCode.AGGREGATION_NOT_SUPPORTED_FOR_TYPE,
				aggregationType,
				getFriendlyTypeName()
			)
		);
	}
	
	@Override
	public T aggregate(OlapMember[] members,
					   OlapMember measure,
					   OlapScalarEntity entity,
					   OlapAggregationType aggregationType) {
		throw new OlapEvaluationException(
			new OlapError(
				OlapErrorCode.AGGREGATION_NOT_SUPPORTED_FOR_TYPE,
				aggregationType,
				getFriendlyTypeName()
			)
		);
	}
	
	@Override
	public int getOperatorIndex() {
		throw new CdShouldNotBeHereProgrammingException();
	}
	
	@Override
	public String getFriendlyTypeName() {
		return "cell-measure-vector";
	}
	
	@Override
	@Nullable
	public String javaFormat(GFCellPropertyEvalContext context,
							 Locale locale,
							 String pattern) {
		throw new CdShouldNotBeHereProgrammingException();
	}
	
	@Override
	@Nullable
	public String excelFormat(GFCellPropertyEvalContext context,
							  Locale locale,
							  String format) {
		throw new CdShouldNotBeHereProgrammingException();
	}
	
	@Override
	public OlapScalarEntity multiplyByZero() {
		// Always builds a new array and leaves this vector untouched; the result carries no
		// errors.
		OlapScalarEntity[] newEntities = new OlapScalarEntity[values.length];
		for(int ii = 0; ii < values.length; ii++) {
			newEntities[ii] = values[ii].multiplyByZero();
		}
		return new OlapCellMeasureVectorScalarEntity<>(newEntities);
	}
	
	@Override
	public boolean isZero() {
		// An empty vector has nothing to test and reports true.
		for(OlapScalarEntity entity : values) {
			if(!entity.isZero()) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public String toStringForDebugger() {
		return "cellMeasureVector(...)";
	}
	
	@Override
	public String toString() {
		return "cellMeasureVector(...)";
	}
	
	@Override
	public OlapScalarEntity asConstant() {
		return this;
	}
	
	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;
		
		OlapCellMeasureVectorScalarEntity<?> that = (OlapCellMeasureVectorScalarEntity<?>) o;
		// Uses each element's own equals in order; the errors array takes no part.
		return Arrays.equals(values, that.values);
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}
}

/*
 * Represents the MDX empty (null) scalar as one shared instance: the constructor is private,
 * asConstant returns the same object and equality is identity. The entity reports the NULL
 * variable type, an empty string, DBTYPE_EMPTY for XMLA, and null for tidy-table and Java native
 * values. In aggregation, a fixed set of aggregation types keeps the empty value as the starting
 * value, and other types defer to the parent class.
 */
package rallemex.iccube.olap.entity;

import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.common.formatter.ExcelPoiFormatter;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapAbstractScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.iccube.pub.olap.IOlapEmpty;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapEmptyEntity
    extends OlapAbstractScalarEntity
    implements IOlapEmpty
{
  public static final String FRIENDLY_NAME = "empty";

  public final static OlapEmptyEntity INSTANCE = new OlapEmptyEntity();

  /**
   * Typed as Object but holding a String, so getUnderlyingJavaNativeValueType reports
   * String.class.
   */
  private static final Object VALUE = "";

  /**
   * Operator-table index obtained once when the class loads; returned by getOperatorIndex.
   */
  public static int operatorIndex = OlapScalarOperators.createIndex( OlapEmptyEntity.class );

  private OlapEmptyEntity()
  {
  }

  @Override
  public OlapEntityVarType getVarType()
  {
    return OlapEntityVarType.NULL;
  }

  public static OlapScalarEntity asEmpty( boolean isEmpty )
  {
    // Maps a flag to an MDX value: true gives the empty instance, and false gives the numeric 1.
    return isEmpty ? INSTANCE : new OlapNumericEntity( 1L );
  }

  @Override
  public boolean isMdxNull()
  {
    return true;
  }

  @Override
  public String getFriendlyTypeName()
  {
    return FRIENDLY_NAME;
  }

  @Override
  public CdXmlaSchemaType getXmlaType( @Nullable CdXmlaOptions options )
  {
    return CdXmlaSchemaType.DBTYPE_EMPTY;
  }

  @Override
  public String asXmlaString()
  {
    return asString();
  }

  @Override
  public String asString()
  {
    return "";
  }

  @Override
  public Object asValue()
  {
    return VALUE;
  }

  @Override
  public Class getUnderlyingJavaNativeValueType()
  {
    return VALUE.getClass();
  }

  @Override
  public boolean doIsConvertibleToJavaType( Class target )
  {
    // Empty converts to any reference type, as null, but never to a primitive. For example,
    // Integer.class is accepted and int.class is not.
    return !target.isPrimitive();
  }

  @Override
  @Nullable
  public Object doAsJavaNativeValue( Class expectedClazz )
  {
    return null;
  }

  @Override
  public OlapScalarEntity asInitialValueFor( OlapMember[] membersAtCoordinate, OlapMember measureAtCoordinate, OlapAggregationType aggregationType )
  {
    // For these aggregation types the aggregate starts out empty; any other type uses the initial
    // value the parent class gives.
    switch ( aggregationType )
    {
      case SUM:
      case SUM_HIGH_PRECISION:
      case MIN:
      case MAX:
      case AVG_LEAVES:
      case OPEN_NO_EMPTY:
      case CLOSE_NO_EMPTY:
        // Keep the null value as the aggregation initial value
        return this;

      default:
        return super.asInitialValueFor( membersAtCoordinate, measureAtCoordinate, aggregationType );
    }
  }

  @Override
  public OlapScalarEntity aggregate( OlapMember[] membersAtCoordinate, OlapMember measureAtCoordinate, OlapScalarEntity currentAggregator, OlapAggregationType aggregationType )
  {
    // An aggregator that is already empty is returned as it is. Otherwise the current aggregator
    // is passed back through its own asInitialValueFor with the same coordinates and aggregation
    // type.
    if ( currentAggregator.isMdxNull() )
    {
      return currentAggregator;
    }
    else
    {
      return currentAggregator.asInitialValueFor( membersAtCoordinate, measureAtCoordinate, aggregationType );
    }
  }

  @Override
  public int getOperatorIndex()
  {
    return operatorIndex;
  }

  @Override
  public String javaFormat( GFCellPropertyEvalContext evalContext, Locale locale, String javaFormat )
  {
    return null; // no-op
  }

  @Override
  public String excelFormat( GFCellPropertyEvalContext evalContext, Locale locale, String excelFormatDef )
  {
    // Excel formatting still produces output through formatNull with the format definition, while
    // javaFormat returns null.
    return ExcelPoiFormatter.formatNull( excelFormatDef );
  }

  @Override
  @Nullable
  public Object toTidyTableValue()
  {
    return null;
  }

  @Override
  public OlapScalarEntityTidyType toTidyTableValueType()
  {
    return OlapScalarEntityTidyType.NULL;
  }

  @Override
  public OlapScalarEntity multiplyByZero()
  {
    // Multiplying empty by zero stays empty, and isZero is false, so empty is never treated as a
    // numeric zero.
    return this;
  }

  @Override
  public boolean isZero()
  {
    return false;
  }

  @Override
  public String toStringForDebugger()
  {
    return "NULL";
  }

  @Override
  public String toString()
  {
    return "EMPTY";
  }

  @Override
  public OlapScalarEntity asConstant()
  {
    return this; // make sure we keep the unique instance
  }

  @Override
  public boolean equals( Object o )
  {
    // Identity comparison is enough because the private constructor is called only for INSTANCE.
    return this == o;
  }

  @Override
  public int hashCode()
  {
    return System.identityHashCode( this );
  }
}

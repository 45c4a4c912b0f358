/*
 * Enumerates the variable types a formula entity can have. Each constant holds its lowercase name
 * as a string entity, built once when the enum initialises and returned by asScalarEntity.
 * fromInputType maps builder column input types onto these constants.
 */
package rallemex.iccube.olap.entity;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;

/**
 * Defines a formula atomic operator entity Var Type - ie. an independent Object/Formula calculation results.
 */
@SuppressWarnings("SpellCheckingInspection")
public enum OlapEntityVarType
{
  BOOLEAN( "boolean" ),
  CELL_MEASURE_VECTOR( "cellMeasureVector" ),
  CUBE( "cube" ),
  DATE( "date" ),
  DATE_TIME( "date_time" ),
  DIMENSION( "dimension" ),
  ERROR( "error" ),
  HIERARCHY( "hierarchy" ),
  LEVEL( "level" ),
  LIST( "list" ),
  MEASURE( "measure" ),
  MEASURE_GROUP( "measure_group" ),
  MEMBER( "member" ),
  MIN_MAX( "min_max" ),
  NUMERIC( "numeric" ),
  NULL( "null" ),
  SET( "set" ),
  STRING( "string" ),
  SUB_CUBE( "sub_cube" ),
  TUPLE( "tuple" ),
  UNKNOWN( "unknown" );

  private final OlapStringEntity typeNameS;

  OlapEntityVarType( String typeName )
  {
    // toLowerCase leaves the names given here unchanged, since all of them are already lowercase.
    this.typeNameS = new OlapStringEntity<>( typeName.toLowerCase() );
  }

  public static OlapEntityVarType fromInputType( OlapBuilderInputType inputType )
  {
    // Every numeric input type, integral or floating, maps to NUMERIC, and both string kinds map
    // to STRING. JAVA_OBJECT, unsupported, unknown and any other input type map to UNKNOWN. For
    // example, UPPERCASE_STRING gives STRING and DATETIME gives DATE_TIME.
    switch ( inputType )
    {
      case DB_TYPE_UNSUPPORTED:
      case DB_TYPE_UNKNOWN:
        return UNKNOWN;

      case DATE:
        return DATE;
      case DATETIME:
        return DATE_TIME;
      case BOOLEAN:
        return BOOLEAN;

      case DOUBLE:
      case FLOAT:
      case SHORT:
      case INTEGER:
      case LONG:
        return NUMERIC;

      case STRING:
      case UPPERCASE_STRING:
        return STRING;

      case JAVA_OBJECT:
        return UNKNOWN;
      default:
        return UNKNOWN;
    }
  }

  public OlapScalarEntity asScalarEntity()
  {
    return typeNameS;
  }
}

/*
 * Wraps a cube as an MDX entity of variable type CUBE. It renders the cube as its name in brackets
 * for the given name context, so a cube named Sales prints as [Sales]. Equality and hash code
 * follow the wrapped cube, so two wrappers of the same cube are equal. Both methods are final, and
 * equals also requires the exact same class.
 */
package rallemex.iccube.olap.entity;

import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.scalar.OlapOtherNonScalarAbstractEntity;

public class OlapCubeEntity
    extends OlapOtherNonScalarAbstractEntity
{
  public static final String FRIENDLY_NAME = "Cube";

  private final OlapCube cube;

  public OlapCubeEntity( OlapCube cube )
  {
    this.cube = cube;
  }

  @Override
  public OlapEntityVarType getVarType()
  {
    return OlapEntityVarType.CUBE;
  }

  public OlapCube getCube()
  {
    return cube;
  }

  @Override
  public String toMdxString( OlapNameContext nameContext, boolean truncate, int maxSize )
  {
    return "[" + cube.getName( nameContext ) + "]";
  }

  @Override
  public String getFriendlyTypeName()
  {
    return FRIENDLY_NAME;
  }

  @Override
  public String toStringForDebugger()
  {
    // The debugger shows getNameX, while toString uses the log name from ONames.
    return cube.getNameX();
  }

  @Override
  public String toString()
  {
    return ONames.name4Log( cube );
  }

  @Override
  public final boolean equals( Object o )
  {
    if ( this == o )
    {
      return true;
    }
    if ( o == null || getClass() != o.getClass() )
    {
      return false;
    }

    OlapCubeEntity that = (OlapCubeEntity) o;

    return cube.equals( that.cube );
  }

  @Override
  public final int hashCode()
  {
    return cube.hashCode();
  }
}

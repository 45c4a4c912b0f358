/*
 * Base type for a property attached to result dimension members, possibly limited to a scope
 * entity. Subclasses supply naming, XMLA typing, the key and caption flags, the scope and
 * evaluation. User-defined support defaults to off, with no properties.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapNameIdentifiableEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.iccube.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapResScopedDimensionProperty
{
  public abstract String getName();


  public abstract String getXmlaName(OlapNameContext nameContext);


  public abstract CdXmlaSchemaType getXmlaType();


  public abstract String getXmlaScopedUniqueName(OlapNameContext nameContext);


  public abstract boolean isKey();


  public abstract boolean isCaption();


  /**
   * Defaults to false; a subclass that returns true would also supply getUserDefinedProperties.
   */
  public boolean isUserDefined()
  {
    return false;
  }


  public List<OlapUserDefinedMemberProperty> getUserDefinedProperties()
  {
    return Collections.emptyList();
  }


  @Nullable
  public abstract OlapNameIdentifiableEntity getScope();

  /**
   * May return null, as the intrinsic subclass does for members outside its scope.
   */
  @Nullable
  public abstract OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member);

  @Override
  public abstract String toString();
}

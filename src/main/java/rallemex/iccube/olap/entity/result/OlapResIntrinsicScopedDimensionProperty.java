/*
 * Adapts an intrinsic member property to a result property that may be tied to a scope entity.
 * Name, XMLA name and type come straight from the wrapped property. The scoped unique name is
 * prefixed with the scope's unique name when a scope exists. Evaluation splits on the scope: with
 * a scope, members outside it yield null; without one, context-sensitive properties other than
 * KEYx ones are rejected.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapNameIdentifiableEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberProperties;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberProperty;
import rallemex.iccube.olap.entity.properties.member.OlapMemberProperty;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import org.jetbrains.annotations.Nullable;

public class OlapResIntrinsicScopedDimensionProperty extends OlapResScopedDimensionProperty
{
  private final OlapIntrinsicMemberProperty property;
  @Nullable
  private final OlapNameIdentifiableEntity           scope;

  public OlapResIntrinsicScopedDimensionProperty(OlapIntrinsicMemberProperty property, @Nullable OlapNameIdentifiableEntity scope)
  {
    this.property = property;
    this.scope = scope;
  }

  @Override
  public String getName()
  {
    return property.getName();
  }

  @Override
  public String getXmlaName(OlapNameContext nameContext)
  {
    return property.getXmlaName(nameContext);
  }

  @Override
  public CdXmlaSchemaType getXmlaType()
  {
    return property.getXmlaType();
  }

  @Override
  public String getXmlaScopedUniqueName(OlapNameContext nameContext)
  {
    if (scope != null)
    {
      // Example: a scope whose unique name is [Geo].[City] and a property named KEY give
      // [Geo].[City].[KEY]; without a scope the result is [KEY].
      return scope.getUniqueName(nameContext) + ".[" + getName() + "]";
    }
    else
    {
      return "[" + getName() + "]";
    }
  }

  @Override
  public boolean isKey()
  {
    // Key properties are MEMBER_KEY, KEY and any KEYx variant.
    return OlapIntrinsicMemberProperties.MEMBER_KEY.equals(property)
      || OlapIntrinsicMemberProperties.KEY.equals(property)
      || property.isKEYx();
  }

  @Override
  public boolean isCaption()
  {
    return property.isCaption();
  }

  public OlapMemberProperty getProperty()
  {
    return property;
  }

  @Override
  @Nullable
  public OlapNameIdentifiableEntity getScope()
  {
    return scope;
  }

  @Nullable
  @Override
  public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member)
  {
    if (scope != null)
    {
      return doEvalWithScope(context, property, scope, member);
    }
    else
    {
      return doEvalWithNoScope(context, property, member);
    }
  }

  private static OlapScalarEntity doEvalWithNoScope(OlapMemberPropertyEvalContext context, OlapMemberProperty property, OlapMember member)
  {
    if (property.isContextSensitive() && !property.isKEYx())
    {
      // A context-sensitive property needs a scope unless it is a KEYx one, so reaching this point
      // with such a property is reported as a programming error.
      throw new CdProgrammingException("Inconsistent usage of doEvalWithNoScope() for property [" + property.getName() + "]");
    }

    return property.eval(context, member);
  }

  @Nullable
  private static OlapScalarEntity doEvalWithScope(OlapMemberPropertyEvalContext context, OlapMemberProperty property, OlapNameIdentifiableEntity scope, OlapMember member)
  {
    if (property.isIntrinsic() && !property.isContextSensitive())
    {
      // KEY, KEY0, KEYN, KEYx
      // continue, we need filtering only
    }

    // Members that the scope does not cover give null instead of a value, so callers must handle a
    // null result.
    if (scope.isScoping(member))
    {
      return property.eval(context, member);
    }
    else
    {
      return null;
    }
  }

  @Override
  public String toString()
  {
    // The log form uses ONames.uname4Log for the scope, or the bare name when there is no scope.
    return (scope == null ? "" : ONames.uname4Log(scope) + ".") + getName();
  }
}

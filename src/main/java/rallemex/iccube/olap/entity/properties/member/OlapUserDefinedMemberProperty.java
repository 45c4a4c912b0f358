/*
 * Represents a member property declared on one level, whose values are read from each member at
 * evaluation time. Its XMLA type comes from the builder input type, and its XMLA name is built
 * from the owning level's unique name. The eval method asks the member for the value through the
 * context's schema permissions filter and turns a missing value into the empty entity. Two flags,
 * fixed at construction, mark whether the property is auto-exported to the reporting side and
 * whether it is an attribute.
 */
package rallemex.iccube.olap.entity.properties.member;

import rallemex.common.xml.CdXmlUtils;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

public final class OlapUserDefinedMemberProperty extends OlapMemberProperty
{
	// ---------------------------------------------------------------------------

	private final OlapLevel           level;
	private final OlapBuilderInputType inputType;
	private final boolean             autoExportedToReportingMF;
	private final boolean 			  isAttribute;




	public OlapUserDefinedMemberProperty(OlapLevel level, String name, OlapBuilderInputType inputType)
	{
		// The short form leaves the property unexported and not an attribute.
		this(level, name, inputType, false, false);
	}

	public OlapUserDefinedMemberProperty(	OlapLevel 			level,
													String 				name,
													OlapBuilderInputType inputType,
													boolean    			autoExportedToReportingMF,
											 		boolean				isAttribute)
	{
		// The XMLA type passed to the parent is derived from the input type, so the two cannot
		// disagree.
		super(name, inputType.getXmlaType(), false, false);
		this.level    = level;
		this.inputType = inputType;
		this.autoExportedToReportingMF  = autoExportedToReportingMF;
		this.isAttribute = isAttribute;
	}

	// ---------------------------------------------------------------------------

	@Override
	public String getXmlaName(OlapNameContext nameContext)
	{
		// Example: level unique name [Geo].[Geo].[City] with property Pop gives
		// [Geo].[Geo].[City].[Pop], which is then escaped so it can serve as an XML tag name.
		return CdXmlUtils.escapeForTagName(level.getUniqueName(nameContext) + ".[" + getName() + "]");
	}

	@Override
	public boolean isUserDefined()
	{
		return true;
	}

	@Override
	public boolean isAutoExportedToReportingMF()
	{
		// A name listed in IC3_PROPERTY_NAMES_EX is never auto-exported, whatever flag was given
		// at construction.
		if (OlapMemberPropertyManager.IC3_PROPERTY_NAMES_EX.contains(getName()))
			return false;
		
		return autoExportedToReportingMF;
	}

	// ---------------------------------------------------------------------------

	public OlapLevel getLevel()
	{
		return level;
	}

	public OlapBuilderInputType getInputType()
	{
		return inputType;
	}

	// ---------------------------------------------------------------------------

	@Override
	public OlapScalarEntity eval(OlapMemberPropertyEvalContext propertyEvalContext, OlapMember member)
	{
		// The member returns the value as filtered by the schema permissions; a null result is
		// reported as the empty entity.
		OlapScalarEntity value = member.getPropertyValue(propertyEvalContext.getSchemaPermissionsFilter(),this);
			if (value == null)
				return OlapEmptyEntity.INSTANCE;
			else return value;
	}

	// ---------------------------------------------------------------------------


	public boolean isAttribute()
	{
		return isAttribute;
	}

	// ---------------------------------------------------------------------------
}

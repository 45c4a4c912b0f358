/*
 * Exposes one or more user-defined member properties under a single scope entity, so the result
 * reports them as one named property. Name and XMLA type come from the first property, and the
 * XMLA name is the escaped form of the scope's unique name with the property name appended in
 * brackets. Evaluation returns a value only for members the scope covers, picking the property
 * declared on the member's own level.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.common.xml.CdXmlUtils;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapNameIdentifiableEntity;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.iccube.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapResUserDefinedScopedDimensionProperty extends OlapResScopedDimensionProperty {
	// MEMBERS ==========================================================================================================

	private final List<OlapUserDefinedMemberProperty> properties;
	private final OlapNameIdentifiableEntity scope;

	// CONSTRUCTORS =====================================================================================================

	public OlapResUserDefinedScopedDimensionProperty(OlapUserDefinedMemberProperty property, OlapNameIdentifiableEntity scope) {
		// Wraps the single property in a fixed-size list.
		this(Arrays.asList(property), scope);
	}

	public OlapResUserDefinedScopedDimensionProperty(List<OlapUserDefinedMemberProperty> properties, OlapNameIdentifiableEntity scope) {
		this.properties = properties;
		this.scope = scope;
		// A level scope needs exactly one property; other scopes may hold several, one per level,
		// and eval picks among them.
		if (scope instanceof OlapLevel && properties.size() != 1) {
			throw new CdProgrammingException("Unexpected number '" + properties.size() + "' of properties for scope '" + scope + "'");
		}
	}

	// OVERRIDEN ========================================================================================================

	@Override
	public String getName() {
		return properties.get(0).getName();
	}

	@Override
	public String getXmlaName(OlapNameContext nameContext) {
		// For example, a scope unique name [Geo].[City] and property Population give
		// [Geo].[City].[Population], which is then escaped so it can serve as an XML tag name.
		return CdXmlUtils.escapeForTagName(getXmlaScopedUniqueName(nameContext));
	}

	@Override
	public CdXmlaSchemaType getXmlaType() {
		return properties.get(0).getXmlaType();
	}

	@Override
	public String getXmlaScopedUniqueName(OlapNameContext nameContext) {
		return scope.getUniqueName(nameContext) + ".[" + getName() + "]";
	}

	@Override
	public OlapNameIdentifiableEntity getScope() {
		return scope;
	}

	@Override
	public boolean isKey() {
		return false;
	}

	@Override
	public boolean isCaption() {
		return false;
	}

	@Override
	public boolean isUserDefined() {
		return true;
	}

	@Override
	public List<OlapUserDefinedMemberProperty> getUserDefinedProperties() {
		return properties;
	}

	@Override
	@Nullable
	public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
		// Returns the first property whose level equals the member's level; members outside the
		// scope, or at a level with no property, give null.
		if (scope.isScoping(member)) {
			int psize = properties.size();
			for (int idx = 0; idx < psize; idx++) {
				OlapUserDefinedMemberProperty property = properties.get(idx);
				if (property.getLevel().equals(member.getLevel())) {
					return property.eval(context, member);
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		// Omits the scope prefix when scope is null.
		return (scope == null ? "" : ONames.uname4Log(scope) + ".") + getName();
	}
}

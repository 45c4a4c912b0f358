/*
 * All member at the top of a hierarchy, holding a name, a key and optional user defined property
 * values. The constructor substitutes the default all-member name for a null or empty name and the
 * no-value key for a null key. It adds the member to the level's data handler index only when a
 * real key was supplied. Property lookups go through the held values and give no value when none
 * were supplied. The member always exists, has no parent and reports the one bitmap.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderBaseHierarchy;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapScalarEntityFactory;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.iccube.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;

import org.jetbrains.annotations.Nullable;

/**
 * All member of a hierarchy: it has no parent, always exists and may carry a key and user defined properties
 */
public class OlapAllMember extends OlapMemberWithChildren {

	/* MEMBERS */

	private static long SHALLOW_SIZE_OF = -1;
	private final String name;
	private final OlapMemberKey key;
	private final OlapMemberPropertiesValues propertiesValues;

	/* CONSTRUCTORS */

	/**
	 * Create a member for an already created level
	 */
	protected OlapAllMember(OlapBuilderContext context, OlapLevel level, @Nullable String name, @Nullable OlapMemberKey key, @Nullable OlapMemberPropertiesValues propertiesValues) {
		super(context, level, null, null, null, null);

		this.propertiesValues = propertiesValues;
		// Example: a null or "" name yields OlapBuilderBaseHierarchy.DEFAULT_ALL_MEMBER_NAME.
		this.name = (name == null || name.isEmpty()) ? OlapBuilderBaseHierarchy.DEFAULT_ALL_MEMBER_NAME : name;
		this.key = (key == null) ? OlapNoValueMemberKey.INSTANCE : key;

		// index the member when a key is defined
		if (this.key != OlapNoValueMemberKey.INSTANCE) {
			// Only a member with an explicit key is indexed, together with its unique hierarchy
			// member index.
			level.getDataHandler().addIndex(this, name, key, null, getUniqueHierarchyMemberIndex(), null);
		}
	}

	/* METHODS */

	@Override
	protected long shallowSizeOf() {
		return (SHALLOW_SIZE_OF != -1) ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
	}

	@Override
	protected boolean useDataHandler() {
		return false;
	}

	@Nullable
	@Override
	public OlapMember getParent() {
		return null;
	}

	@Override
	protected void setParent(OlapMember parent) {
		if (parent != null) {
			throw new CdShouldNotBeHereProgrammingException();
		}
	}

	@Override
	public String getName(OlapNameContext nameContext) {
		return nameContext.getMemberName(this, name);
	}

	@Override
	public OlapMemberKey getKey() {
		return key;
	}

	@Override
	public Comparable getKeyValue() {
		// With a real key the value comes from the parent class's computation; without one the
		// no-value singleton itself is returned.
		return (key != OlapNoValueMemberKey.INSTANCE) ? super.getKeyValue() : key;
	}

	@Nullable
	@Override
	protected OlapScalarEntity doGetPropertyValue(@Nullable OlapMemberFilter memberFilter, @Nullable OlapUserDefinedMemberProperty property) {
		if (propertiesValues == null) {
			return null;
		}

		// get property value
		Object valueAsJavaObject = propertiesValues.get(property);
		// A stored Java value is wrapped by the scalar factory; a missing value gives null.
		return (valueAsJavaObject == null) ? null : OlapScalarEntityFactory.create(valueAsJavaObject);
	}

	@Nullable
	@Override
	protected OlapScalarEntity doGetPropertyValue(@Nullable OlapMemberFilter memberFilter, String propertyName) {
		if (propertiesValues == null) {
			return null;
		}

		// get property definition
		OlapUserDefinedMemberProperty property = propertiesValues.getProperty(propertyName);

		// The name is resolved to its definition and the lookup goes back through
		// getPropertyValue; an unknown name yields a null definition.
		return getPropertyValue(memberFilter, property);
	}

	@Override
	public boolean hasUserDefinedProperty(String propName) {
		if (propertiesValues == null) {
			return false;
		}

		// True only when the name resolves to a property definition in the held values.
		return propertiesValues.getProperty(propName) != null;
	}

	@Override
	public boolean isAll() {
		return true;
	}

	@Override
	protected boolean needsBitmapAtOlapMemberLevel(OlapLevel level) {
		return false;
	}

	@Override
	public OlapBitmap getBaseMemberBitmap() {
		return OlapBitmap.getOne();
	}

	@Override
	protected void setBaseMemberBitmap(OlapMember child) {
		// no bitmap kept: the member always exists
	}

	@Override
	protected void setFactIndexingMember(OlapBuilderContext context, OlapMember member) {
	}

	@Override
	public boolean existAllways() {
		return true;
	}
}

/*
 * Collects the expected values of user-defined member properties and checks them against a built
 * member. Values are keyed by property object in a hash map, and a later put for the same property
 * replaces the earlier value. Null values may be stored and are skipped by the check.
 */
package rallemex.iccube.olap.entity.properties;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapMemberPropertiesValues {

	private final Map<OlapUserDefinedMemberProperty, Object> map = new HashMap<>();

	public OlapMemberPropertiesValues() {
	}

	public void put(final OlapUserDefinedMemberProperty property, @Nullable final Object value) {
		map.put(property, value);
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public ArrayList<OlapUserDefinedMemberProperty> getProperties() {
		// Returns a fresh copy of the keys, so changing the list does not affect this object; its
		// order follows hash iteration.
		return new ArrayList<>(map.keySet());
	}

	public int size() {
		return map.size();
	}

	@Nullable
	public Object get(final OlapUserDefinedMemberProperty property) {
		return map.get(property);
	}

	@Nullable
	public OlapUserDefinedMemberProperty getProperty(final String propertyName) {
		// Linear scan with a case-sensitive name match; this is O(n) per call, and if several
		// properties share a name the first one met in hash order wins.
		for(final OlapUserDefinedMemberProperty property : map.keySet()) {
			if(property.getName().equals(propertyName)) {
				return property;
			}
		}
		return null;
	}

	public void assertMemberProperties(final OlapMember member) {
		for(final Map.Entry<OlapUserDefinedMemberProperty, Object> entry : map.entrySet()) {
			final OlapUserDefinedMemberProperty prop = entry.getKey();
			final Object value = entry.getValue();
			// A null expected value means no constraint, so only non-null values are compared with
			// the member.
			if(value != null && !member.isSamePropertyValue(prop, value)) {
				// The member's actual value is fetched only to report the mismatch; it is read
				// with a null context.
				final OlapScalarEntity mValue = member.getPropertyValue(null, prop);
				// Throws on the first mismatch found in hash order, so with several mismatches the
				// one reported is not fixed.
				throw new OlapBuilderErrorException(
					OlapBuilderErrorCode.MEMBER_PROPERTY_MISMATCH,
					member.getNameX(),
					value.toString(),
					prop.getName(),
					member.getLevel().getNameX(),
					member.getHierarchy().getNameX(),
					mValue
				);
			}
		}
	}
}

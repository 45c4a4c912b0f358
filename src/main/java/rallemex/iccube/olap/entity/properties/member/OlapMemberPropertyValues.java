/*
 * Evaluates a member's requested properties together with its caption and keeps the results in two
 * parallel lists. evaluate drops any property whose value is null, so each property and its value
 * share an index, and the private constructor checks that the list sizes match. getPropertyValue
 * scans the lists for an equal property, and getCaption reads the stored caption for a locale.
 */
package rallemex.iccube.olap.entity.properties.member;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.entity.result.OlapResScopedDimensionProperty;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapMemberPropertyValues {

    private final OlapMember member;
    private final OlapCellProperties.OlapLocalizedCaption caption;
    private final List<OlapResScopedDimensionProperty> properties;
    private final List<OlapScalarEntity> values;

    private OlapMemberPropertyValues(final OlapMember member, final String caption, final List<OlapResScopedDimensionProperty> properties, final List<OlapScalarEntity> values) {
        this.member = member;
        this.caption = new OlapCellProperties.OlapLocalizedCaption(caption);
        this.properties = properties;
        this.values = values;

        // Unequal sizes mean the parallel lists are out of step, which is treated as a programming
        // error.
        if (this.properties.size() != this.values.size()) {
            throw new CdProgrammingException();
        }
    }

    public static OlapMemberPropertyValues evaluate(final OlapMemberPropertyEvalContext context, @Nullable final List<OlapResScopedDimensionProperty> requestedProperties, final OlapMember member) {
        List<OlapResScopedDimensionProperty> properties = null;
        List<OlapScalarEntity> values = null;

        // A null request list is handled like an empty one.
        if (requestedProperties != null) {
            for (final OlapResScopedDimensionProperty requestedProperty : requestedProperties) {
                final OlapScalarEntity value = requestedProperty.eval(context, member);
                // Null results are skipped, so a property with no value for this member is absent
                // rather than stored as null. Both lists are allocated only when the first value
                // arrives.
                if (value != null) {
                    if (properties == null) {
                        properties = new ArrayList<>();
                        values = new ArrayList<>();
                    }

                    properties.add(requestedProperty);
                    values.add(value);
                }
            }
        }

        // Shared empty lists replace null, so getProperties and getValues never return null.
        properties = (properties == null) ? Collections.emptyList() : properties;
        values = (values == null) ? Collections.emptyList() : values;

        // The caption is evaluated on every call, whether or not it was requested, using the
        // intrinsic caption property with the same context.
        final OlapScalarEntity caption = OlapIntrinsicMemberProperties.MEMBER_CAPTION.eval(context, member);

        return new OlapMemberPropertyValues(member, caption.asString(), properties, values);
    }

    public List<OlapResScopedDimensionProperty> getProperties() {
        return this.properties;
    }

    public List<OlapScalarEntity> getValues() {
        return this.values;
    }

    @Nullable
    public OlapScalarEntity getPropertyValue(final OlapResScopedDimensionProperty property) {
        // A linear scan by equals in which the first match wins. Null means the property was not
        // requested or its value was null.
        for (int pos = 0; pos < this.properties.size(); pos++) {
            final OlapResScopedDimensionProperty xproperty = this.properties.get(pos);
            if (xproperty.equals(property)) {
                return this.values.get(pos);
            }
        }

        return null;
    }

    public String getCaption(final Locale locale) {
        return this.caption.get(locale);
    }

}

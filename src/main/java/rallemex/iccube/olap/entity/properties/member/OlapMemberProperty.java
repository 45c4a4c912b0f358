/*
 * Base for member properties. It holds a name, an XMLA type and two flags, all fixed at
 * construction, and leaves the XMLA name and per-member evaluation to subclasses. Every is* query
 * answers false here, and subclasses override the ones that apply to them, as the key property
 * does with isKEYx. Equality is by identity, so two instances with the same name are distinct.
 */
package rallemex.iccube.olap.entity.properties.member;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

public abstract class OlapMemberProperty {

    private final String name;
    private final CdXmlaSchemaType xmlaType;
    private final boolean contextSensitive;
    private final boolean parseable;

    public OlapMemberProperty(final String name, final CdXmlaSchemaType xmlaType, final boolean contextSensitive, final boolean parseable) {
        this.name = name;
        this.xmlaType = xmlaType;
        this.contextSensitive = contextSensitive;
        this.parseable = parseable;
    }

    public String getName() {
        return this.name;
    }

    public abstract String getXmlaName(OlapNameContext nameContext);

    public CdXmlaSchemaType getXmlaType() {
        return this.xmlaType;
    }

    public boolean isIntrinsic() {
        return false;
    }

    public boolean isUserDefined() {
        return false;
    }

    public boolean isContextSensitive() {
        return this.contextSensitive;
    }

    public boolean isParseable() {
        return this.parseable;
    }

    public boolean isCaption() {
        return false;
    }

    public boolean isKEYx() {
        return false;
    }

    public boolean isAutoExportedToReportingMF() {
        return false;
    }

    /**
     * Computes this property's value for one member from whatever the context supplies, such as
     * naming and visual-total settings.
     */
    public abstract OlapScalarEntity eval(final OlapMemberPropertyEvalContext context, final OlapMember member);

    public int evalUniqueMaxValueCount() {
        // -1 is what subclasses that do not override this report.
        return -1;
    }

    @Override
    public final boolean equals(final Object o) {
        return this == o;
    }

    @Override
    public final int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return "[" + getName() + "]";
    }

}

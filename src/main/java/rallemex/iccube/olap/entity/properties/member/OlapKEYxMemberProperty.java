/*
 * Exposes one part of a member's key, chosen by ordinal, as an intrinsic property named KEY plus
 * that ordinal and typed as a wide string.
 */
package rallemex.iccube.olap.entity.properties.member;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

public class OlapKEYxMemberProperty extends OlapIntrinsicMemberProperty {

    private final int ordinal;

    public OlapKEYxMemberProperty(final int ordinal) {
        super("KEY" + ordinal, CdXmlaSchemaType.DBTYPE_WSTR, true, false);
        this.ordinal = ordinal;
    }

    @Override
    public String getXmlaName(final OlapNameContext nameContext) {
        // The XMLA name uses mixed case while getName is upper case, so ordinal 2 gives "Key2"
        // here and "KEY2" from getName.
        return "Key" + this.ordinal;
    }

    public int getOrdinal() {
        return this.ordinal;
    }

    @Override
    public boolean isKEYx() {
        return true;
    }

    @Override
    public OlapScalarEntity eval(final OlapMemberPropertyEvalContext context, final OlapMember member) {
        final OlapMemberKey key = member.getKey();
        // No range check on the ordinal is done here; the member key converts the part at this
        // ordinal into a scalar.
        return key.asScalarEntity(this.ordinal);
    }

}

/*
 * Produces a member's caption for one language identifier, as an intrinsic property named LCID
 * plus that identifier's position. Evaluation maps the identifier to a Java locale and takes the
 * localized caption, or the plain member name when no locale maps. It then lets the eval context
 * replace the result with a visual-total caption.
 */
package rallemex.iccube.olap.entity.properties.member;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.common.locale.CdLanguageIdentifier;
import rallemex.common.locale.CdLanguageIdentifierHelper;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;

import java.util.Locale;

public class OlapLCIDxMemberProperty extends OlapIntrinsicMemberProperty {

    private final CdLanguageIdentifier localeId;

    public OlapLCIDxMemberProperty(final CdLanguageIdentifier localeId) {
        // Uses the two-argument intrinsic constructor, unlike the key property, which passes its
        // flags explicitly.
        super("LCID" + localeId.getPosition(), CdXmlaSchemaType.DBTYPE_WSTR);

        this.localeId = localeId;
    }

    @Override
    public String getXmlaName(final OlapNameContext nameContext) {
        return "LCID" + this.localeId.getPosition();
    }

    public CdLanguageIdentifier getLocaleId() {
        return this.localeId;
    }

    @Override
    public OlapScalarEntity eval(final OlapMemberPropertyEvalContext context, final OlapMember member) {
        final Locale locale = CdLanguageIdentifierHelper.getJavaLocale(this.localeId);
        final OlapNameContext nameContext = context.getNameContext();
        String memberCaption = null;

        // A null locale means the identifier has no Java counterpart, so the unlocalized member
        // name stands in for the caption.
        if (locale != null) {
            memberCaption = member.getCaption(locale, nameContext);
        } else {
            memberCaption = member.getName(nameContext);
        }

        // When the context has no visual-totals manager, the caption comes back unchanged.
        final String caption = context.getVisualTotalCaption(member, memberCaption);

        return new OlapStringEntity<>(caption);
    }

}

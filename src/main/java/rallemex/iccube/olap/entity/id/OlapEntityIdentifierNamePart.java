/*
 * Name part holding the text and whether it was delimited. A name equal to "all" under
 * OlapCaseInsensitiveName is special: it only identifies entities flagged as the all member, while
 * other names match an entity whose name in the given context compares equal through the same
 * helper. equals and toString follow the same rules.
 */
package rallemex.iccube.olap.entity.id;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapNameIdentifiableEntity;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;
import rallemex.iccube.olap.util.OlapIdentifiable;
import rallemex.iccube.olap.util.OlapNameIdentifiable;

import org.jetbrains.annotations.Nullable;

public class OlapEntityIdentifierNamePart extends OlapEntityIdentifierPart {
    private final boolean delimited;
    private final String name;

    public OlapEntityIdentifierNamePart(boolean delimited, String name) {
        this.delimited = delimited;
        this.name = name;
    }

    @Override
    public boolean isDelimited() {
        return this.delimited;
    }

    @Override
    public boolean isKey() {
        return false;
    }

    @Override
    public boolean isAll() {
        return OlapCaseInsensitiveName.equals("all", this.name);
    }


    public String getName() {
        return this.name;
    }

    /**
     * For an "all" name, an entity that is only name-identifiable never matches, even if named
     * that way; it must be an OlapNameIdentifiableEntity flagged as the all member.
     */
    @Override
    public boolean isIdentifying(OlapNameContext nameContext, OlapIdentifiable entity) {
        if (this.isAll()) {
            if (entity instanceof OlapNameIdentifiableEntity) {
                OlapNameIdentifiableEntity nameIdentifiable = (OlapNameIdentifiableEntity) entity;

                return nameIdentifiable.isAllMember();
            }

            return false;
        } else if (entity instanceof OlapNameIdentifiable) {
            OlapNameIdentifiable nameIdentifiable = (OlapNameIdentifiable) entity;

            return OlapCaseInsensitiveName.equals(this.name, nameIdentifiable.getName(nameContext));
        }

        return false;
    }

    /**
     * The delimited flag takes no part in equality; only the names are compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OlapEntityIdentifierNamePart that = (OlapEntityIdentifierNamePart) o;
        if (!OlapCaseInsensitiveName.equals(this.name, that.name)) return false;

        return true;
    }

    @Override
    @Nullable
    public String asName() {
        return this.name;
    }

    /**
     * The "(all)" suffix marks the special all name in debug text; it is not MDX.
     */
    @Override
    public String toString() {
        return this.name + (this.isAll() ? "(all)" : "");
    }
}

/*
 * Common contract for one step of an identifier: key or name, the "all" test, the delimited flag,
 * and matching against an entity within a naming context. Subclasses must define equals, while
 * hashCode is final and always throws, so no part can serve as a hash key.
 */
package rallemex.iccube.olap.entity.id;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.util.OlapIdentifiable;

import org.jetbrains.annotations.Nullable;

public abstract class OlapEntityIdentifierPart {
    public abstract boolean isAll();

    public abstract boolean isKey();

    public abstract boolean isDelimited();

    public abstract boolean isIdentifying(OlapNameContext nameContext, OlapIdentifiable entity);

    @Override
    public abstract boolean equals(Object o);

    @Override
    public final int hashCode() {
        throw new RuntimeException("internal error: unexpected hashCode usage [" + this.getClass().getName() + "]");
    }

    @Nullable
    public abstract String asName();
}

/*
 * Singleton non-scalar entity standing for MDX NULL: it reports itself as MDX null and renders as
 * NULL in both MDX and debugger output. The private constructor leaves INSTANCE as the only
 * instance, which is why identity-based equality and hashing are enough.
 */
package rallemex.iccube.olap.entity;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarAbstractEntity;

public class OlapNullEntity
    extends OlapNonScalarAbstractEntity {

    public static final String FRIENDLY_NAME = "NULL";
    public static final OlapNullEntity INSTANCE = new OlapNullEntity();

    private OlapNullEntity() {
    }

    @Override
    public OlapEntityVarType getVarType() {
        return OlapEntityVarType.NULL;
    }

    @Override
    public boolean isMdxNull() {
        return true;
    }

    @Override
    public String toMdxString( final OlapNameContext nameContext, final boolean truncate, final int maxSize ) {
        return "NULL";
    }

    @Override
    public String getFriendlyTypeName() {
        return FRIENDLY_NAME;
    }

    @Override
    public String toStringForDebugger() {
        return "NULL";
    }

    @Override
    public String toString() {
        return "NULL ENTITY";
    }

    @Override
    public boolean equals( final Object obj ) {
        // Identity comparison is sufficient because only INSTANCE can be created through the
        // private constructor.
        return (this == obj);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode( this );
    }

}

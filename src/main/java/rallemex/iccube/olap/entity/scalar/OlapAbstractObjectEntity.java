/*
 * Base for scalar entities of the generic object kind. It always reports the wide-string XMLA type
 * and sends the plain asString text as its XMLA string.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;

import org.jetbrains.annotations.Nullable;

public abstract class OlapAbstractObjectEntity extends OlapAbstractScalarEntity<OlapAbstractObjectEntity> {
    public static final String FRIENDLY_NAME = "object";

    protected OlapAbstractObjectEntity() {

    }

    @Override
    public CdXmlaSchemaType getXmlaType(@Nullable CdXmlaOptions options) {
        return CdXmlaSchemaType.DBTYPE_WSTR;
    }

    @Override
    public String asXmlaString() {
        return asString();
    }
}

/*
 * Base for key parts: every key part is a key, never "all", and has no name, so asName gives null.
 */
package rallemex.iccube.olap.entity.id;

import org.jetbrains.annotations.Nullable;

public abstract class OlapEntityIdentifierKeyPart extends OlapEntityIdentifierPart {
    public abstract int getValueCount();

    @Override
    public boolean isKey() {
        return true;
    }

    @Override
    public boolean isAll() {
        return false;
    }

    @Override
    @Nullable
    public String asName() {
        return null;
    }
}

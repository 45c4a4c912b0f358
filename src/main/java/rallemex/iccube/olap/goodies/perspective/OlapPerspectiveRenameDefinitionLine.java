/*
 * Carries one rename parsed from a perspective definition: the new name, the MDX text of the
 * renamed identifier, and the entity that identifier resolved to.
 */
package rallemex.iccube.olap.goodies.perspective;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarAbstractEntity;

import org.jetbrains.annotations.Nullable;

public class OlapPerspectiveRenameDefinitionLine extends OlapPerspectiveDefinitionLine {
    private final String name;
    private final String entityMdx;
    private final OlapNonScalarAbstractEntity entity;

    /**
     * firstToken may be null and goes to the base line; the name is only the last part of the
     * target identifier, and the entity has already been resolved.
     */
    public OlapPerspectiveRenameDefinitionLine(@Nullable CdMdxToken firstToken,
                                               String name, String entityMdx, OlapNonScalarAbstractEntity entity) {
        super(firstToken);
        this.name = name;
        this.entityMdx = entityMdx;
        this.entity = entity;
    }

    public String getName() {
        return name;
    }

    public String getEntityMdx() {
        return entityMdx;
    }

    public OlapNonScalarAbstractEntity getEntity() {
        return entity;
    }
}

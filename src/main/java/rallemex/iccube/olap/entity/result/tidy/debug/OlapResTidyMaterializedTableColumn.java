/*
 * Base of a tidy-table column holding its scalar type, name, caption and class id name; subclasses
 * supply setNaN. The base size always throws, so only subclasses that override it report a length.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.olap.entity.result.tidy.TidyTableClassID;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;

public abstract class OlapResTidyMaterializedTableColumn {

    private final String classID;
    protected final OlapScalarEntityTidyType type;
    protected final String name;
    protected final String caption;

    public OlapResTidyMaterializedTableColumn(TidyTableClassID classID, OlapScalarEntityTidyType type, String name, String caption) {
        // Only the enum constant's name is kept.
        this.classID = classID.name();
        this.type = type;
        this.name = name;
        this.caption = caption;
    }

    public abstract void setNaN();

    public OlapScalarEntityTidyType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    @Override
    public String toString() {
        // A column named Sales gives "Sales [" followed by the class id name and "]".
        return name + " [" + classID + "]";
    }

    public int size() {
        throw new CdShouldNotBeHereProgrammingException();
    }
}

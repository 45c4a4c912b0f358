/*
 * Represents one named measure group inside a cube as a non-scalar MDX entity, holding only the
 * cube and the group name. Its measures are not stored here; they are asked of the cube on each
 * call. The MDX, log and debugger strings all take the form of a bracketed cube name followed by a
 * bracketed group name, and differ only in how the cube name is obtained. Equality and hashing use
 * both fields, so two instances built from the same cube and group name are interchangeable as map
 * or set keys.
 */
package rallemex.iccube.olap.entity;

import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarAbstractEntity;

import java.util.List;

public class OlapMeasureGroup extends OlapNonScalarAbstractEntity {

    public static final String FRIENDLY_NAME = "MeasureGroup";
    private final OlapCube cube;
    private final String measureGroup;

    public OlapMeasureGroup(final OlapCube cube, final String measureGroup) {
        this.cube = cube;
        this.measureGroup = measureGroup;
    }

    @Override
    public OlapEntityVarType getVarType() {
        return OlapEntityVarType.MEASURE_GROUP;
    }

    public String getName() {
        return this.measureGroup;
    }

    public OlapCube getCube() {
        return this.cube;
    }

    /**
     * Delegates to the cube on every call, so the list reflects whatever the cube holds for this
     * group name at that moment.
     */
    public List<OlapMeasureMember> getMeasures() {
        return this.cube.getMeasuresMembers(this.measureGroup);
    }

    @Override
    public String toMdxString(final OlapNameContext nameContext, final boolean truncate, final int maxSize) {
        // The truncate and maxSize arguments have no effect here, and the group name is inserted
        // without escaping: a cube whose name is Sales and a group named Amounts give
        // [Sales].[Amounts].
        return "[" + this.cube.getName(nameContext) + "].[" + this.measureGroup + "]";
    }

    @Override
    public String getFriendlyTypeName() {
        return FRIENDLY_NAME;
    }

    @Override
    public String toString() {
        return "[" + ONames.name4Log(this.cube) + "].[" + this.measureGroup + "]";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        final OlapMeasureGroup that = (OlapMeasureGroup) o;
        // Both fields are compared null-safely, and hashCode combines the same two fields, so the
        // equals/hashCode contract holds for nulls too.
        if (this.cube != null ? !this.cube.equals(that.cube) : that.cube != null) {
            return false;
        }
        if (this.measureGroup != null ? !this.measureGroup.equals(that.measureGroup) : that.measureGroup != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = this.cube != null ? this.cube.hashCode() : 0;
        result = (31 * result) + (this.measureGroup != null ? this.measureGroup.hashCode() : 0);
        return result;
    }

    @Override
    public String toStringForDebugger() {
        // Uses the default name context, so this output does not depend on any caller-supplied
        // context.
        return "[" + this.cube.getName(OlapNameContext.DEFAULT_VALUES) + "].[" + this.measureGroup + "]";
    }

}

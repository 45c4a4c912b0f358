/*
 * Holds a column reference as one required name attribute, which JAXB reads and writes through the
 * field. asRef builds references from column definitions. Equality, hash code and string form all
 * rest on that name alone, so two references with the same name match wherever references are
 * compared or used as keys.
 */
package rallemex.iccube.builder.model.impl;

import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Persisted reference to a column by its name; OlapBuilderReferenceSolver resolves it against the
 * columns of a table.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "columnRef")
public class OlapBuilderDataColumnRef {

    /**
     * Required in the XML. The no-arg constructor leaves it null until JAXB fills it, and equals
     * and hashCode handle a null name through Objects.
     */
    @XmlAttribute(required = true)
    private String name;

    /**
     * For JAXB.
     */
    public OlapBuilderDataColumnRef() {
    }

    public OlapBuilderDataColumnRef(String name) {
        this.name = name;
    }

    /**
     * Null for a null column.
     */
    @Nullable
    public static OlapBuilderDataColumnRef asRef(@Nullable IOlapBuilderDataColumnDef column) {
        return column == null ? null : new OlapBuilderDataColumnRef(column.getName());
    }

    /**
     * One reference per column, in the same order; null for a null list.
     */
    @Nullable
    public static List<OlapBuilderDataColumnRef> asRef(@Nullable List<IOlapBuilderDataColumnDef> columns) {
        if (columns == null) {
            return null;
        }
        // A null column inside the list maps to a null entry instead of being skipped, so index i
        // of the result matches index i of the input; an empty list gives an empty list.
        List<OlapBuilderDataColumnRef> refs = new ArrayList<>(columns.size());
        for (IOlapBuilderDataColumnDef column : columns) {
            refs.add(asRef(column));
        }
        return refs;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OlapBuilderDataColumnRef)) {
            return false;
        }
        return Objects.equals(name, ((OlapBuilderDataColumnRef) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        // Returns null when the name was never set, as after the no-arg constructor.
        return name;
    }
}

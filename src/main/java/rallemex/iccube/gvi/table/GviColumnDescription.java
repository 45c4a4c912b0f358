package rallemex.iccube.gvi.table;

/**
 * Value Object for json : a column of a table, its id, its type (the type of the values of its
 * cells: STRING or OBJECT) and its label.
 */
public class GviColumnDescription {

    /**
     * The label is stored but only id and type are exposed.
     */
    private final String id;

    private final String type;

    private final String label;

    /**
     * Immutable once built.
     */
    public GviColumnDescription(String id, String type, String label) {
        this.id = id;
        this.type = type;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}

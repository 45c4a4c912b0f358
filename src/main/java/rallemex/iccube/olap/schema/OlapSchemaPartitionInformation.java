/*
 * Immutable value describing a single partition by cube, facts and name plus a Kind tag; nothing
 * here validates the strings or computes anything from them.
 */
package rallemex.iccube.olap.schema;

public class OlapSchemaPartitionInformation {
    private final String cube;
    private final String facts;
    private final String name;
    private final Kind kind;

    public enum Kind {
        NONE, LEVEL, TABLE
    }

    public OlapSchemaPartitionInformation(String cube, String facts, String name, Kind kind) {
        this.cube = cube;
        this.facts = facts;
        this.name = name;
        this.kind = kind;
    }

    public String getCube() {
        return cube;
    }

    public String getFacts() {
        return facts;
    }

    public String getName() {
        return name;
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * Prints cube, facts and name but not the kind; for cube Sales, facts F and name P1 it yields
     * Sales.F : P1, and a null part prints as null.
     */
    @Override
    public String toString() {
        return cube + "." + facts + " : " + name;
    }
}

/*
 * Implements the schema view from fixed values given at construction, with no cube or dimension
 * data behind it; each getter returns its field unchanged, so the answers never vary over the
 * object's life.
 */
package rallemex.iccube.olap.schema;

public class OlapFakeSchema implements IOlapSchema {

    private final String name;
    private final boolean hasDimensions;
    private final boolean hasCubes;

    public OlapFakeSchema(
            String name,
            boolean hasDimensions,
            boolean hasCubes
    ) {
        this.name = name;
        this.hasDimensions = hasDimensions;
        this.hasCubes = hasCubes;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean hasDimensions() {
        return this.hasDimensions;
    }

    @Override
    public boolean hasCubes() {
        return this.hasCubes;
    }
}

/*
 * Holds a schema name and its cube list. The list reference is stored as passed in, with no copy
 * made.
 */
package rallemex.iccube.olap.schema;

import rallemex.iccube.olap.cube.OlapCubeInfo;

import java.util.List;

/**
 * Immutable schema name with the cubes of the schema.
 */
public class OlapSchemaInfo {
    private final String name;
    private final List<OlapCubeInfo> cubes;

    public OlapSchemaInfo(String name, List<OlapCubeInfo> cubes) {
        this.name = name;
        this.cubes = cubes;
    }

    public String getName() {
        return name;
    }

    public List<OlapCubeInfo> getCubes() {
        return cubes;
    }
}

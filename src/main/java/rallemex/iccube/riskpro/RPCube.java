/*
 * Cube description holding its name, caption, database table, dimensions and measures.
 */
package rallemex.iccube.riskpro;

import java.util.List;

public class RPCube {
    String name;
    String caption;
    String dbTable;
    List<RPDimension> dimensions;
    List<RPMeasure> measures;

    @Override
    public String toString() {
        return name;
    }
}

/*
 * Dimension table description: name, key type, key column and its list of values.
 */
package rallemex.iccube.riskpro;

import java.util.List;

public class RPDimTable {
    String name;
    String keyType;
    String keyColumnName;
    List<RPDimTableValue> values;

    @Override
    public String toString() {
        return name;
    }
}

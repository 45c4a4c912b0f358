/*
 * A record that holds a single list of values of type TYPE.
 */
package rallemex.iccube.olap.entity.result.tidy.builder;

import java.util.List;

public record OlapResMdxUniqueNames<TYPE>(List<TYPE> values) {
}

/*
 * Describes one column by its position, name, builder input type, table type string and whether it
 * holds an array.
 */
package rallemex.iccube.pub.view;

import rallemex.iccube.builder.type.OlapBuilderInputType;

public interface IOlapColumnDef {
    int getIndex();

    String getName();

    OlapBuilderInputType getType();

    String getTableType();

    boolean isArray();
}

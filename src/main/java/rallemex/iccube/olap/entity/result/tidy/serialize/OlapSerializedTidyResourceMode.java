/*
 * Where serialized results are stored: temporary file or memory buffer.
 */
package rallemex.iccube.olap.entity.result.tidy.serialize;

public enum OlapSerializedTidyResourceMode {
    FILE,
    MEMORY;
}

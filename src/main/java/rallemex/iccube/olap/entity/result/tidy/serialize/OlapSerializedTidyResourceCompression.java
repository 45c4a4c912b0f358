/*
 * Compression applied to serialized bytes: none, LZ4 blocks, or gzip.
 */
package rallemex.iccube.olap.entity.result.tidy.serialize;

public enum OlapSerializedTidyResourceCompression {
    NONE,
    LZ4,
    ZIP;
}

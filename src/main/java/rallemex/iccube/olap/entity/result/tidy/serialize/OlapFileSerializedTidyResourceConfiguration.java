/*
 * Holds a compression choice through its own nested enum with the values NONE, LZ4 and ZIP.
 */
package rallemex.iccube.olap.entity.result.tidy.serialize;

public class OlapFileSerializedTidyResourceConfiguration {
    public final Compression compression;

    public OlapFileSerializedTidyResourceConfiguration(Compression compression) {
        this.compression = compression;
    }

    public enum Compression {
        NONE,
        LZ4,
        ZIP;
    }
}

/*
 * Three modes for processing facts; only `FULL` allows an offline backup to be generated.
 */
package rallemex.iccube.configuration.component.properties;

public enum OlapProcessingFactsMode
{
    FULL,

    NONE,

    TABLE;

    public boolean canGenerateBackupOffline()
    {
        return this == FULL;
    }
}

/*
 * Parameters for loading measure groups of one cube within a schema, with an optional group name.
 * Saving appends a cube line and a measure group line after the schema line, and restoring reads
 * them back in the same order, turning an empty group name back into null.
 */
package rallemex.iccube.olap.component.command.builtin;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderContextMode;
import rallemex.iccube.cluster.shared.backup.S_BackupHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapEngineLoadMeasureGroupParams extends OlapEngineLoadEntityParams {
    public static final String COMMAND_NAME = "LOAD_MEASURE_GROUP";

    private String cubeName;
    @Nullable
    private String measureGroupName;

    protected OlapEngineLoadMeasureGroupParams() {
        super();
    }

    public OlapEngineLoadMeasureGroupParams(String xmlaStatement, String schemaName, String cubeName,
            @Nullable String measureGroupName, int waitS, int cancelS) {
        super(xmlaStatement, schemaName, waitS, cancelS);

        this.cubeName = cubeName;
        this.measureGroupName = measureGroupName;
    }

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

    @Override
    public OlapBuilderContextMode getMode() {
        return OlapBuilderContextMode.LOAD_MEASURE_GROUPS;
    }

    public String getCubeName() {
        return cubeName;
    }

    @Nullable
    public String getMeasureGroupName() {
        return measureGroupName;
    }

    @Override
    protected void doSave(File tmpFile) throws IOException {
        super.doSave(tmpFile);

        S_BackupHelper.appendToFile(tmpFile, "c:" + cubeName + "\n");
        // A null group is written as a bare "mg:", so the line is always present and restore stays
        // aligned with what follows.
        S_BackupHelper.appendToFile(tmpFile, "mg:" + ((measureGroupName != null) ? measureGroupName : "") + "\n");
    }

    @Override
    protected void doRestore(List<String> lines) throws IOException {
        super.doRestore(lines);

        // The "c:" and "mg:" prefixes are two and three characters long, hence the offsets; for
        // example "mg:Orders" gives Orders and "mg:" gives an empty string, which becomes null
        // below, as do blank names.
        this.cubeName = lines.remove(0).substring(2);
        this.measureGroupName = lines.remove(0).substring(3);
        if (CdStringUtils.isNullOrBlank(this.measureGroupName)) {
            this.measureGroupName = null;
        }
    }

    public String asString() {
        String info = "[schema:" + schemaName + "] [cube:" + cubeName + "]";
        if (measureGroupName != null) {
            info += " [measureGroup:" + measureGroupName + "]";
        }
        return info;
    }

    @Override
    public String toString() {
        return asString();
    }
}

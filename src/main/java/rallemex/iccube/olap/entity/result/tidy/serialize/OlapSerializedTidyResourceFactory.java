/*
 * Chooses file or in-memory storage for serialized output from the request's result-serialization
 * configuration. It hands the configured compression and the caller's writing callback to that
 * storage's create method. Debug lines mark the start and report the stored size, tagged with the
 * prefix.
 */
package rallemex.iccube.olap.entity.result.tidy.serialize;

import rallemex.common.utils.CdSizeUtils;
import rallemex.iccube.configuration.component.OlapEngineResultSerializationConfiguration;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.IOException;

public class OlapSerializedTidyResourceFactory {
    public static IOlapSerializedTidyResource create(Prefix prefix, OlapEngineRequestContext context, OlapFileSerializedTidyResourceCB cb) throws IOException {
        OlapEngineResultSerializationConfiguration configuration = context.getResultSerializationConfiguration();
        OlapSerializedTidyResourceMode mode = configuration.getMode();
        OlapSerializedTidyResourceCompression compression = configuration.getCompression();

        OlapLoggers.MDX_EVALUATION.debug("[" + prefix + "] serialize tidy table as JSON started [" +
                mode + "][" +
                compression + "]");

        IOlapSerializedTidyResource resource;
        if (mode == OlapSerializedTidyResourceMode.FILE) {
            resource = OlapFileSerializedTidyResource.create(context.asRuntimeContext(), compression, cb);
        } else if (mode == OlapSerializedTidyResourceMode.MEMORY) {
            resource = OlapMemorySerializedTidyResource.create(compression, cb);
        } else {
            // A null mode also lands here, since both checks compare by identity.
            throw new RuntimeException("internal error : unexpected serialization mode [" + mode + "]");
        }

        OlapLoggers.MDX_EVALUATION.debug("[" + prefix + "] serialize tidy table as JSON done [" +
                CdSizeUtils.format(resource.length()) + "]");

        return resource;
    }

    /**
     * Used only as the tag shown in the debug log lines.
     */
    public enum Prefix {
        mdx,
        sql
    }
}

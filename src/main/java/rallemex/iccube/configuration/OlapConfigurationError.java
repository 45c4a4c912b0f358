package rallemex.iccube.configuration;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.exception.OlapError;
import rallemex.iccube.exception.OlapErrorLocation;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * A configuration error; its location, when known, is the name of the file or source the faulty
 * configuration was read from.
 */
public class OlapConfigurationError extends OlapError<OlapConfigurationError.Location, OlapConfigurationErrorCode> {

    private static final long serialVersionUID = 2671146580312358174L;

    public OlapConfigurationError(OlapConfigurationErrorCode code, Serializable... params) {
        this(null, code, params);
    }

    public OlapConfigurationError(@Nullable String location, OlapConfigurationErrorCode code, Serializable... params) {
        // A null location gives no Location, so the error names no source.
        super(location != null ? new Location(location) : null, code, params);
    }

    /**
     * The name of the configuration source (e.g. a file path).
     */
    public static class Location extends OlapErrorLocation {

        private static final long serialVersionUID = -4425730880251785196L;

        private final String source;

        public Location(String source) {
            this.source = source;
        }

        @Override
        public String asString(CdBabylonService babylon) {
            // The source is returned as is; the service argument is not used.
            return source;
        }
    }
}

/*
 * Status row for a schema that is loaded, loading or unloaded. It is built either from full schema
 * information or from just a name with a factory file or a start date. Getters prefer the wrapped
 * information when present, fall back to the stored fields, and return empty strings instead of
 * null. An error message and its UTC time can be attached later from the request status manager's
 * latest errors.
 */
package rallemex.iccube.olap.schema;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.exception.CdError;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.jetbrains.annotations.Nullable;

public class OlapSchemaInformationEx {

    public enum Status {
        LOADED,
        LOADING,
        UNLOADED
    }

    private final Status status;
    @Nullable private final OlapSchemaInformation info;
    @Nullable private final String name;
    @Nullable private final File factoryFile;
    @Nullable private final Date startDate;
    @Nullable private volatile String error;
    @Nullable private volatile String errorTimeUTC;

    /**
     * Wraps full information; name, factory file and start date stay null, so every getter defers
     * to info.
     */
    public OlapSchemaInformationEx( Status status, OlapSchemaInformation info ) {
        this.status = status;
        this.info = info;
        this.name = null;
        this.factoryFile = null;
        this.startDate = null;
    }

    public OlapSchemaInformationEx( Status status, @Nullable String name, @Nullable File factoryFile ) {
        this.status = status;
        this.info = null;
        this.name = name;
        this.factoryFile = factoryFile;
        this.startDate = null;
    }

    /**
     * No info with this constructor, so the start date is the only source of a start time and the
     * end and data update strings stay empty.
     */
    public OlapSchemaInformationEx( Status status, String name, Date startDate ) {
        this.status = status;
        this.info = null;
        this.name = name;
        this.factoryFile = null;
        this.startDate = startDate;
    }

    public boolean isLoading() {
        return this.status == Status.LOADING;
    }

    public String getStatus() {
        return this.status.name();
    }

    public String getName() {
        // Example: with info present its name wins; with neither info nor a name the result is an
        // empty string.
        if ( this.info != null ) {
            return this.info.getName();
        }
        if ( this.name != null ) {
            return this.name;
        }
        return "";
    }

    @Nullable
    public File getFactoryFile() {
        if ( this.info != null ) {
            return this.info.getFactoryFile();
        }
        return this.factoryFile;
    }

    public String getFactoryFileName() {
        if ( this.info != null ) {
            // Relies on the wrapped information always having a non-null factory file.
            return this.info.getFactoryFile().getName();
        }
        if ( this.factoryFile != null ) {
            return this.factoryFile.getName();
        }
        return "";
    }

    public String getRefreshTimeStart_UTC() {
        // The start date is checked before info, but no constructor sets both.
        if ( this.startDate != null ) {
            return OlapSchemaInformation.getRefreshTimeStart_UTC( this.startDate );
        }
        if ( this.info != null ) {
            return this.info.getRefreshTimeStart_UTC();
        }
        return "";
    }

    public String getRefreshTimeEnd_UTC() {
        // End and data update times come only from info; rows built without it return empty
        // strings.
        if ( this.info != null ) {
            return this.info.getRefreshTimeEnd_UTC();
        }
        return "";
    }

    public String getDataUpdateTimeEnd_UTC() {
        if ( this.info != null ) {
            return this.info.getDataUpdateTimeEnd_UTC();
        }
        return "";
    }

    public void setError(
            CdBabylonService babylon,
            IcCubeRequestStatusManager.LatestErrors latestErrors
    ) {
        // Null latest errors leave any earlier error and time untouched.
        if ( latestErrors == null ) {
            return;
        }
        Date timestamp = latestErrors.getStartDate();
        List<CdError> errors = latestErrors.getErrors();
        // Only the first error is kept; an empty list throws IndexOutOfBoundsException here.
        CdError error = errors.get( 0 );

        // A new formatter per call because SimpleDateFormat is not thread-safe; output looks like
        // 2000-01-31 13:05:00 in UTC.
        final SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        df.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        this.errorTimeUTC = df.format( timestamp );
        this.error = error.asMessage( babylon );
    }

    public String getErrorTime_UTC() {
        // A local copy reads the volatile field once, so the null check and the return agree.
        String err = this.errorTimeUTC;
        if ( err != null ) {
            return err;
        }
        return "";
    }

    public String getError() {
        String err = this.error;
        if ( err != null ) {
            return err;
        }
        return "";
    }
}

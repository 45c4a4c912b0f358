/*
 * Builds an error response holding one error map whose "reason" is always "other" and whose
 * "message" is the given text. The schema, error code, detailed message and location keys are
 * added only when their arguments are non-null.
 */
package rallemex.iccube.gvi;

import rallemex.common.exception.CdErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class GviMaterializedDataTableErrorResponse extends GviMaterializedDataTableResponse {

    /**
     * Holds exactly one map after construction, and getErrors returns this list itself rather than
     * a copy.
     */
    private final List<Object> errors = new ArrayList<>();

    public GviMaterializedDataTableErrorResponse(@Nullable String schema,
                                                 @Nullable CdErrorCode code,
                                                 String message,
                                                 @Nullable String additionalInformation,
                                                 @Nullable String location) {
        Map<String, String> error = new HashMap<>();
        error.put("reason", "other");
        error.put("message", message);
        if (additionalInformation != null) {
            error.put("detailed_message", additionalInformation);
        }
        if (location != null) {
            error.put("error_location", location);
        }
        if (code != null) {
            // A null code omits the "error_code" key entirely rather than storing a null value.
            error.put("error_code", code.getValue());
        }
        if (schema != null) {
            error.put("schema", schema);
        }
        errors.add(error);
    }

    public List<Object> getErrors() {
        return errors;
    }
}

/*
 * Checked exception that carries an OlapBuilderError and uses its English message as the exception
 * message when script native functions fail.
 */
package rallemex.iccube.builder.model.impl;

import rallemex.iccube.babylon.OlapBabylonService;
import rallemex.iccube.builder.errors.OlapBuilderError;

public class OlapBuilderScriptError extends Exception {
    private final OlapBuilderError error;

    public OlapBuilderScriptError(OlapBuilderError error) {
        super(error.asMessage(OlapBabylonService.ENGLISH));

        this.error = error;
    }

    public OlapBuilderError getError() {
        return error;
    }
}

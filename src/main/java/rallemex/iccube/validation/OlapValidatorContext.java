/*
 * Holds one error manager for a whole validation run and hands every query and report straight to
 * it, with no checks or state of its own. OlapValidator pushes and pops items on this same manager
 * through getErrorManager, so an error added here between those two calls is filed under the item
 * currently pushed.
 */
package rallemex.iccube.validation;

import rallemex.common.exception.CdErrorLocation;
import rallemex.common.property.CdProperty;
import rallemex.iccube.contextual.IOlapContextual;
import rallemex.iccube.contextual.OlapContextualError;
import rallemex.iccube.contextual.OlapContextualErrorManager;
import rallemex.iccube.exception.OlapErrorCode;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * Shared by the validators of one validation run: the errors they report go to its error manager.
 */
public class OlapValidatorContext<CODE extends OlapErrorCode, ERROR extends OlapContextualError<CODE>, MANAGER extends OlapContextualErrorManager<CODE, ERROR>> {

    /**
     * Fixed at construction, so every validator that shares this context reports into the same
     * manager.
     */
    private final MANAGER errorManager;

    public OlapValidatorContext(MANAGER errorManager) {
        this.errorManager = errorManager;
    }

    public MANAGER getErrorManager() {
        return errorManager;
    }

    /**
     * Asks the manager, so it also sees errors that were added directly on the manager rather than
     * through this context.
     */
    public boolean hasErrors() {
        return errorManager.hasErrors();
    }

    public void addError(ERROR error) {
        errorManager.addError(error);
    }

    public void addError(CdProperty property, ERROR error) {
        errorManager.addError(property, error);
    }

    /**
     * With no params, the varargs arrive as an empty array.
     */
    public void addError(CODE errorCode, Serializable... params) {
        errorManager.addError(errorCode, params);
    }

    public void addError(CdProperty property, CODE errorCode, Serializable... params) {
        errorManager.addError(property, errorCode, params);
    }

    /**
     * The location may be null, and it is passed on unchanged.
     */
    public void addError(CdProperty property, @Nullable CdErrorLocation location, CODE errorCode, Serializable... params) {
        errorManager.addError(property, location, errorCode, params);
    }

    /**
     * These variants pass the entity that the error concerns, and in the last one a sub-entity
     * too, along with the code.
     */
    public void addErrorWithContextual(IOlapContextual contextual, CODE errorCode, Serializable... params) {
        errorManager.addErrorWithContextual(contextual, errorCode, params);
    }

    public void addErrorWithContextual(IOlapContextual contextual, CdProperty property, CODE errorCode, Serializable... params) {
        errorManager.addErrorWithContextual(contextual, property, errorCode, params);
    }

    public void addErrorWithContextual(IOlapContextual contextual, IOlapContextual subContextual, CdProperty property, CODE errorCode, Serializable... params) {
        errorManager.addErrorWithContextual(contextual, subContextual, property, errorCode, params);
    }
}

package rallemex.iccube.contextual;

import rallemex.common.exception.CdErrorLocation;
import rallemex.common.property.CdProperty;
import rallemex.iccube.exception.OlapErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Collects the errors reported while processing a definition. The items being processed are
 * pushed and popped as a stack; each error gets a location made of that stack.
 * <p>
 * When stopOnError is set, reporting an error from a code records it and then throws it as the
 * exception of the concrete manager; adding an already built error only records it (once), so an
 * error caught from such an exception can be added back.
 */
public abstract class OlapContextualErrorManager<CODE extends OlapErrorCode, ERROR extends OlapContextualError<CODE>> {

    private final String name;

    private final boolean stopOnError;

    /**
     * Stack of the pushed items: the last element is the innermost.
     */
    private final List<IOlapContextual> context = new ArrayList<>();

    private final List<ERROR> errors = new ArrayList<>();

    /**
     * Stops on the first error.
     */
    protected OlapContextualErrorManager(String name) {
        this(name, true);
    }

    protected OlapContextualErrorManager(String name, boolean stopOnError) {
        this.name = name;
        this.stopOnError = stopOnError;
    }

    /**
     * Starts with the given items pushed, outermost first (e.g. the context of another manager).
     */
    protected OlapContextualErrorManager(String name, Iterable<IOlapContextual> context, boolean stopOnError) {
        this(name, stopOnError);
        for (IOlapContextual contextual : context) {
            this.context.add(contextual);
        }
    }

    protected abstract OlapContextualErrorException createErrorException(ERROR error);

    protected abstract ERROR createError(CODE errorCode, Serializable... params);

    protected abstract ERROR createUnexpectedError(RuntimeException exception);

    public void pushContext(IOlapContextual contextual) {
        context.add(contextual);
    }

    public void popContext() {
        // Throws on an empty stack; every push needs exactly one pop, hence the try/finally blocks
        // below.
        context.remove(context.size() - 1);
    }

    /**
     * A copy of the items currently pushed, outermost first.
     */
    public Iterable<IOlapContextual> getContext() {
        // Copied so that a manager started from it is not changed by later pushes and pops here.
        return new ArrayList<>(context);
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * Returns the live list.
     */
    public List<ERROR> getErrors() {
        // Errors added straight to this list skip the duplicate check of addError.
        return errors;
    }

    public OlapContextualBigException asException() {
        // Copied so that errors reported afterwards do not change the exception's list.
        return new OlapContextualBigException(name, new ArrayList<>(errors));
    }

    public void addError(CODE errorCode, Serializable... params) {
        addError(null, null, errorCode, params);
    }

    public void addError(@Nullable CdProperty property, CODE errorCode, Serializable... params) {
        addError(property, null, errorCode, params);
    }

    /**
     * The location is the one within the property's value, e.g. an MDX parser location.
     */
    public void addError(@Nullable CdProperty property, @Nullable CdErrorLocation location, CODE errorCode, Serializable... params) {
        final ERROR error = createError(errorCode, params);
        error.setLocation(createLocation(property, location));
        // Recorded before throwing, so hasErrors and asException still see it when the exception
        // is caught.
        errors.add(error);
        if (stopOnError) {
            throw createErrorException(error);
        }
    }

    /**
     * Records an already built error unless it is recorded already; an error without a location
     * gets the current one.
     */
    public void addError(ERROR error) {
        addError(null, error);
    }

    public void addError(@Nullable CdProperty property, ERROR error) {
        for (ERROR existing : errors) {
            // Compared by identity: an error caught from the thrown exception is not recorded
            // twice, but equal distinct errors are all kept.
            if (existing == error) {
                return;
            }
        }
        // A location already set is kept, so adding the error back from an outer context leaves it
        // where it was reported.
        if (error.getLocation() == null) {
            error.setLocation(createLocation(property, null));
        }
        errors.add(error);
    }

    /**
     * Records the errors of another manager (e.g. one used locally for a sub-task).
     */
    public void addError(OlapContextualErrorManager<CODE, ERROR> other) {
        // Also works when other is this manager: every error is found already, so the list is not
        // changed while iterated.
        for (ERROR error : other.getErrors()) {
            addError(error);
        }
    }

    /**
     * Records the exception as an unexpected error.
     */
    public void addException(RuntimeException exception) {
        // Goes through the path that only records, so it never throws, even with stopOnError.
        addError(createUnexpectedError(exception));
    }

    public void addErrorWithContextual(IOlapContextual contextual, ERROR error) {
        pushContext(contextual);
        try {
            // Never throws; the contextual only shows in the location when the error has none yet.
            addError(error);
        } finally {
            popContext();
        }
    }

    public void addErrorWithContextual(IOlapContextual contextual, CODE errorCode, Serializable... params) {
        addErrorWithContextual(contextual, null, errorCode, params);
    }

    public void addErrorWithContextual(IOlapContextual contextual, @Nullable CdProperty property, CODE errorCode, Serializable... params) {
        pushContext(contextual);
        try {
            // May throw when stopOnError is set; the finally keeps the stack balanced.
            addError(property, errorCode, params);
        } finally {
            popContext();
        }
    }

    /**
     * Pushes two items, e.g. the location "Sales / Customers (name)".
     */
    public void addErrorWithContextual(IOlapContextual contextual, IOlapContextual subContextual, @Nullable CdProperty property, CODE errorCode, Serializable... params) {
        pushContext(contextual);
        try {
            addErrorWithContextual(subContextual, property, errorCode, params);
        } finally {
            popContext();
        }
    }

    private OlapContextualErrorLocation createLocation(@Nullable CdProperty property, @Nullable CdErrorLocation location) {
        final List<String> visualIds = new ArrayList<>(context.size());
        for (IOlapContextual contextual : context) {
            visualIds.add(contextual.getContextVisualId());
        }
        // Only the property's name is kept.
        return new OlapContextualErrorLocation(visualIds, property != null ? property.getName() : null, location);
    }
}

package rallemex.iccube.validation;

import rallemex.iccube.contextual.IOlapContextual;
import rallemex.iccube.olap.loggers.OlapLoggers;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Checks one definition item within its parent and reports the problems to the context; the item
 * is pushed on the error manager while it is checked, so every error names it.
 */
public abstract class OlapValidator<CONTEXT extends OlapValidatorContext, PARENT, CHILD extends IOlapContextual> {

    protected static final Logger LOGGER = OlapLoggers.GENERAL;

    public void validate(CONTEXT context, @Nullable PARENT parent, CHILD child) {
        // Pushed before the check and popped in finally, so the context stack stays balanced even
        // when doValidate throws.
        context.getErrorManager().pushContext(child);
        try {
            doValidate(context, parent, child);
        } finally {
            context.getErrorManager().popContext();
        }
    }

    /**
     * The parent may be null for a top-level item, because validate accepts a null parent.
     */
    protected abstract void doValidate(CONTEXT context, PARENT parent, CHILD child);

}

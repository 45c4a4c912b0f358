/*
 * Runs a validation task while the given contextual objects are pushed on an error manager, so
 * errors recorded during the task carry that context. A builder or runtime exception from the task
 * is recorded in the manager and replaced by a runtime exception with a marker message.
 */
package rallemex.iccube.builder.errors;

import rallemex.iccube.contextual.IOlapContextual;
import rallemex.iccube.olap.loggers.OlapLoggers;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

//----------------------------------------------------------------------------------------------------------------------
public abstract class OlapBuilderErrorManagerHelper {
//----------------------------------------------------------------------------------------------------------------------

    public static final Logger LOGGER = OlapLoggers.BUILDER;

    public static void performValidation(OlapBuilderErrorManager errorManager, Runnable task, @Nullable IOlapContextual... contextual) {

        // Counts only the entries actually pushed, so the finally block pops the same number; null
        // entries and a null array push nothing.
        int contextSize = 0;

        if (contextual != null) {
            for (IOlapContextual olapContextual : contextual) {
                if (olapContextual != null) {
                    ++contextSize;
                    errorManager.pushContext(olapContextual);
                }
            }
        }

        try {
            task.run();
        } catch (OlapBuilderErrorException ex) {
            LOGGER.warn("validation builder-error-exception", ex);
            errorManager.addError(ex.getError());
            throw new RuntimeException("marker:validation builder-error-exception");
        } catch (RuntimeException ex) {
            errorManager.addException(ex);
            throw new RuntimeException("marker:validation runtime-exception");
        } finally {
            // Runs on both success and failure, so the manager's context stack returns to its size
            // before the call.
            errorManager.popContext(contextSize);
        }
    }


//----------------------------------------------------------------------------------------------------------------------
}

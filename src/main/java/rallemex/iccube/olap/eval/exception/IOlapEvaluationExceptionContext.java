/*
 * Supplies the locale, name context, optional source location and dimensionality-check flag that
 * evaluation exceptions read when they are built. NULL and NULL_NO_CHECK are fixed contexts with
 * an English locale, default names and no location, and they differ only in that flag. The static
 * snapshotForError helper reads the four values once and returns a view that keeps them, so later
 * changes to a live context do not alter an error that has already been raised.
 */
package rallemex.iccube.olap.eval.exception;

import rallemex.iccube.olap.component.naming.OlapDefaultNamesContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public interface IOlapEvaluationExceptionContext {
    Locale getLocale();

    OlapNameContext getNameContext();

    // can be null
    @Nullable
    OlapInstrLocationRange getErrorLocation();

    boolean isDimensionalityCheck();

    /**
     * A snapshot of this context to be used inside an error. Is used to snapshot OK state of locale, fields, etc.
     *
     * @return Error context
     */
    IOlapEvaluationExceptionContext snapshotForError();

    /**
     * Fixed context with the dimensionality check on.
     */
    IOlapEvaluationExceptionContext NULL = new IOlapEvaluationExceptionContext() {
        @Override
        public Locale getLocale() {
            return Locale.ENGLISH;
        }

        @Override
        public OlapNameContext getNameContext() {
            return OlapDefaultNamesContext.SINGLETON;
        }

        @Nullable
        @Override
        public OlapInstrLocationRange getErrorLocation() {
            return null;
        }

        @Override
        public boolean isDimensionalityCheck() {
            return true;
        }

        @Override
        public IOlapEvaluationExceptionContext snapshotForError() {
            // Its values are constants, so the context serves as its own snapshot.
            return this;
        }
    };

    /**
     * Same fixed context as NULL, except that the dimensionality check is off.
     */
    IOlapEvaluationExceptionContext NULL_NO_CHECK = new IOlapEvaluationExceptionContext() {
        @Override
        public Locale getLocale() {
            return Locale.ENGLISH;
        }

        @Override
        public OlapNameContext getNameContext() {
            return OlapDefaultNamesContext.SINGLETON;
        }

        @Nullable
        @Override
        public OlapInstrLocationRange getErrorLocation() {
            return null;
        }

        @Override
        public boolean isDimensionalityCheck() {
            return false;
        }

        @Override
        public IOlapEvaluationExceptionContext snapshotForError() {
            return this;
        }
    };

    /**
     * Implementations can delegate to this helper; each getter is called exactly once, at snapshot
     * time, and a null error location stays null in the copy.
     */
    static IOlapEvaluationExceptionContext snapshotForError(IOlapEvaluationExceptionContext context) {
        final Locale sLocale = context.getLocale();
        final OlapNameContext sNameContext = context.getNameContext();
        final OlapInstrLocationRange sErrorLocation = context.getErrorLocation();
        final boolean sIsDimensionalityCheck = context.isDimensionalityCheck();

        return new IOlapEvaluationExceptionContext() {
            @Override
            public Locale getLocale() {
                return sLocale;
            }

            @Override
            public OlapNameContext getNameContext() {
                return sNameContext;
            }

            @Nullable
            @Override
            public OlapInstrLocationRange getErrorLocation() {
                return sErrorLocation;
            }

            @Override
            public boolean isDimensionalityCheck() {
                return sIsDimensionalityCheck;
            }

            @Override
            public IOlapEvaluationExceptionContext snapshotForError() {
                // Already frozen, so snapshotting it again returns the same object.
                return this;
            }
        };
    }
}

/*
 * Execution context for running a script within a request. It holds the schema, optional request
 * properties, an optional instruction listener, and the UX and builder flags. It forwards the
 * request id, cancellation, locale and name context to the request context. Unlike the MDX
 * statement contexts, nothing here is bound to a cube.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.log.OlapRequestId;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport(value = CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE)
public class OlapScriptExecutionContext extends OlapInstrExecutionContext {
    /**
     * Source of the request id, cancellation state, locale and name context; each getter reads it
     * at call time.
     */
    private final OlapEngineRequestContext requestContext;
    /**
     * May be null when the caller supplies no properties; getProperties returns it as is.
     */
    @Nullable
    private final List<OlapProperty>       properties;
    /**
     * May be null; getInstrExecListener hands it back unchanged, so callers of that method can
     * receive null.
     */
    @Nullable
    private final OlapInstrExecListener    instrExecutionListener;
    private final OlapSchema               schema;
    private final boolean                  forUX;
    private final boolean                  forBuilder;

    public OlapScriptExecutionContext(OlapEngineRequestContext requestContext,
                                      @Nullable List<OlapProperty> properties,
                                      @Nullable OlapInstrExecListener instrExecutionListener,
                                      OlapSchema schema,
                                      boolean forUX,
                                      boolean forBuilder,
                                      boolean forPhaseI) {
        this.requestContext = requestContext;
        this.properties = properties;
        this.instrExecutionListener = instrExecutionListener;
        this.schema = schema;
        this.forUX    = forUX;
        this.forBuilder = forBuilder;
        // The phase-I flag is stored by the superclass through its setter, not in a field of this
        // class.
        setIsForPhaseI(forPhaseI);
    }

    /**
     * Request log id
     */
    @Override
    public OlapRequestId getRequestId() {
        return requestContext.getRequestId();
    }

    /**
     * Whether the request is being cancelled
     */
    @Override
    public boolean isCancelling() {
        return requestContext.isCancelling();
    }

    @Override
    public void assertNotCancelling(String message) {
        // Cancellation checks delegate entirely to the request context, and this class keeps no
        // cancellation state.
        requestContext.assertNotCancelling(message);
    }

    /**
     * Is it UX request
     */
    public boolean isForUX() {
        return forUX;
    }

    /**
     * For the builder
     */
    public boolean isForBuilder() {
        return forBuilder;
    }

    /**
     * Context of the request
     */
    public OlapEngineRequestContext getRequestContext() {
        return requestContext;
    }

    /**
     * Request properties
     */
    @Nullable
    public List<OlapProperty> getProperties() {
        return properties;
    }

    /**
     * Callback on instruction execution
     */
    @Override
    public OlapInstrExecListener getInstrExecListener() {
        return instrExecutionListener;
    }

    /**
     * Locale of the request
     */
    @Override
    public Locale getLocale() {
        return requestContext.getLocale();
    }

    /**
     * Name context of the request
     */
    @Override
    public OlapNameContext getNameContext() {
        // Uses the request's name context directly, whereas the cube statement context derives one
        // through the dimension permissions.
        return requestContext.getNameContext();
    }

    /**
     * Schema entity
     */
    public OlapSchema getSchema() {
        return schema;
    }

    @Override
    public String getUsage() {
        // Fixed label, unlike the statement context, whose usage text names its cube.
        return "SCRIPT";
    }
}

/*
 * Chooses how often incremental loads may run. setup returns the unlimited real-time manager when
 * the schema factory is monitoring, the context is real-time licensed, or the per-day limit is
 * Integer.MAX_VALUE. Otherwise it returns a manager that allows at most that many loads in any
 * rolling one-day window.
 */
package rallemex.iccube.olap.goodies.incrload;

import rallemex.iccube.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;

import java.util.concurrent.TimeUnit;

public abstract class IncrLoadInstanceManager {

    public static IncrLoadInstanceManager setup(OlapEngineRequestContext requestContext, IOlapBuilderSchemaDefFactory factory) {
        if (factory.isMonitoring()) {
            return new IncrLoadRealTimeInstanceManager();
        }
        if (requestContext.isRealTimeLicensed()) {
            return new IncrLoadRealTimeInstanceManager();
        }
        int perDayLimit = requestContext.getIncrLoadCountPerDayLimit();
        if (Integer.MAX_VALUE == perDayLimit) {
            return new IncrLoadRealTimeInstanceManager();
        }
        // One day is 86,400,000 milliseconds, which becomes the length of the sliding window.
        return new IncrLoadLimitedInstanceManager(TimeUnit.DAYS.toMillis(1), perDayLimit);
    }

    public abstract boolean isRealTime();

    public abstract void onIncrLoadSucceeded();

    public abstract boolean acceptIncrLoad();

    public abstract String incrLoads();
}

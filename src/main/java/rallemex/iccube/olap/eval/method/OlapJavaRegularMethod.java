/*
 * Adapts a reflected Method to OlapJavaMethod, so callers get the name, parameter types, optional
 * parameter names and invocation through one type.
 */
package rallemex.iccube.olap.eval.method;

import rallemex.common.lang.CdMethodParams;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;

public class OlapJavaRegularMethod extends OlapJavaMethod {
    private final Method method;
    private final Class<Object>[] paramTypes;

    public OlapJavaRegularMethod(Method method) throws NoSuchMethodException {
        // Made accessible once at construction, so later invoke calls are not stopped by Java
        // access checks on non-public methods.
        method.setAccessible(true);
        this.method = method;
        // Read once here; getParamTypes returns this same array on every call.
        this.paramTypes = (Class<Object>[]) method.getParameterTypes();
    }

    @Override
    public String getName() {
        return method.getName();
    }

    @Nullable
    @Override
    public String getParamName(int pos) {
        // Names come from the CdMethodParams annotation by position, and a missing annotation
        // gives null. A position past the end of the annotation's array throws, which is logged as
        // a warning and also yields null.
        try {
            var ann = method.getAnnotation(CdMethodParams.class);
            if (ann == null) {
                return null;
            }
            return ann.value()[pos];
        } catch (RuntimeException ignored) {
            OlapLoggers.MDX_EVALUATION.warn("[mdx] could not retrieve the parameter annotation", ignored);
            return null;
        }
    }

    @Override
    public Class<Object>[] getParamTypes() {
        return paramTypes;
    }

    @Override
    public Object invoke(@Nullable Object obj, Object... args) throws InvocationTargetException, IllegalAccessException {
        return method.invoke(obj, args);
    }

    @Override
    public String toString() {
        return method.toString();
    }
}

/*
 * Wraps a Java member that can be called by reflection. Subclasses report the member's name and
 * parameter types, and may report parameter names. They also perform the call. An offset slot
 * starts unset at -1.
 */
package rallemex.iccube.olap.eval.method;

import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.Nullable;

public abstract class OlapJavaMethod {

	public static final String NATIVE_JAVA_PACKAGE = "icCube.nativeFunctions";

	/**
	 * Holds -1 until setOffset is called.
	 */
	private int offset = -1;

	public int getOffset() {
		return offset;
	}
	public void setOffset(int offset) {
		this.offset = offset;
	}

	public abstract String getName();
	/**
	 * Returns null when no name is known. OlapJavaMethodHelper then falls back to a positional
	 * label such as ":2".
	 */
	@Nullable
	public String getParamName(int pos) {
		return null;
	}
	/**
	 * A null type array counts as zero parameters.
	 */
	public int getParamCount() {
		Class<Object>[] types = getParamTypes();
		return types != null ? types.length : 0;
	}
	public abstract Class<Object>[] getParamTypes();
	public abstract Object invoke(@Nullable Object target, Object... args)
			throws InvocationTargetException, IllegalAccessException, InstantiationException;

	@Override
	public abstract String toString();
}

/*
 * Annotations carry an MdxAnnotationType whose enum name serves as both their name and their
 * default string, and a static helper finds one by class in an array.
 */
package rallemex.iccube.mdx.parser.ast.expression.annotation;

import org.jetbrains.annotations.Nullable;

public abstract class MdxAnnotation {
    
    private final MdxAnnotationType type;
    
    public MdxAnnotation(MdxAnnotationType type) {
        this.type = type;
    }
    
    public MdxAnnotationType getType() {
        return type;
    }
    
    public String getName() {
        return type.name();
    }
    
	@Nullable
	public static <T extends MdxAnnotation> T getAnnotation(@Nullable MdxAnnotation[] annotations, Class<T> type) {
		if (annotations == null || annotations.length == 0) {
			return null;
		}

		for (MdxAnnotation annotation : annotations) {
			// This uses exact class equality, so a subclass of the requested type never matches,
			// and the first match is returned.
			if (annotation.getClass().equals(type)) {
				return (T) annotation;
			}
		}

		return null;
	}

	@Override
	public String toString() {
		return getName();
	}
}

package rallemex.common.javacompiler;

import java.net.URI;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

/**
 * The source of one class, held in memory, e.g. "icCube.nativeFunctions.MyFunction".
 */
public class SourceCode extends SimpleJavaFileObject {

	private final String className;
	private final String contents;

	public SourceCode(String className, String contents) {
		super(URI.create("string:///" + className.replace('.', '/') + JavaFileObject.Kind.SOURCE.extension), JavaFileObject.Kind.SOURCE);
		this.className = className;
		this.contents = contents;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * The text is held as is, so there is no decoding and ignoreEncodingErrors has no effect.
	 */
	@Override
	public CharSequence getCharContent(boolean ignoreEncodingErrors) {
		return contents;
	}
}

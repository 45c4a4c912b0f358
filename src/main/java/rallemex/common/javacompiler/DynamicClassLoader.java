/*
 * Holds compiled bytecode in memory, keyed by class name, and defines those classes on demand.
 * Standard parent-first delegation means findClass is reached only after the parent loader fails,
 * so a name the parent already knows is never taken from this map. The map can also be exposed as
 * JavaFileObjects for a compiler. dropCode builds a new loader without one class instead of
 * editing this one.
 */
package rallemex.common.javacompiler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

import org.jetbrains.annotations.Nullable;

public class DynamicClassLoader extends ClassLoader {
	public static final int ID_NATIVE_FUNCTIONS = 0;
	public static final int ID_VIEWS = 1;

	static class JavaClassObject extends SimpleJavaFileObject {
		private final ByteArrayInputStream in;
		private final String bn;

		protected JavaClassObject(CompiledClass clazz) {
			super(URI.create("file:///"+clazz.getClassName().replace('.', '/') + JavaFileObject.Kind.CLASS.extension), JavaFileObject.Kind.CLASS);
			this.in = new ByteArrayInputStream(clazz.getByteCode());
			this.bn = clazz.getClassName();
		}

		public String inferBinaryName() {
			return bn;
		}

		@Override
		public InputStream openInputStream() throws IOException {
			return in;
		}

		@Override
		public OutputStream openOutputStream() throws IOException {
			throw new RuntimeException("ouch!");
		}

		@Override
		public Writer openWriter() throws IOException {
			throw new RuntimeException("ouch!");
		}
	}

	private final int                           securityProfileId;
	private final Map<String, CompiledClass> classes = new HashMap<>();

	public DynamicClassLoader(ClassLoader parent, int securityProfileId) {
		super(parent);
		this.securityProfileId = securityProfileId;
	}

	public void addCode(@Nullable CompiledCode cc) {
		if (cc == null) {
			return;
		}

		var classes = cc.getClasses();
		if (classes != null) {
			for (var clazz : classes) {
				// A later entry with the same class name replaces the earlier one.
				this.classes.put(clazz.getClassName(), clazz);
			}
		}
	}

	public boolean hasClass(String classname) {
		return classes.get(classname) != null;
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		var clazz = classes.get(name);
		if (clazz == null) {
			return super.findClass(name);
		}

		var byteCode = clazz.getByteCode();
		return defineClass(name, byteCode, 0, byteCode.length);

	}

	@Nullable
	public byte[] getByteCode(Class<?> clazz) {
		var cClass = classes.get(clazz.getName());
		return cClass != null ? cClass.getByteCode() : null;
	}

	public Iterable<JavaFileObject> asJavaFileObjects() {
		List<JavaFileObject> objs = new ArrayList<>();
		classes.forEach((classname, clazz) -> objs.add(new JavaClassObject(clazz)));
		return objs;
	}

	/**
	 * A loader cannot forget a class it has already defined, so removal copies the map into a
	 * fresh loader with the same parent and profile id. When the name is absent, the unchanged
	 * receiver is returned.
	 */
	public DynamicClassLoader dropCode(String classname) {
		if (classes.get(classname) == null) { // nothing to drop
			return this;
		}
		var cl = new DynamicClassLoader(getParent(), securityProfileId);
		cl.classes.putAll(classes);
		cl.classes.remove(classname);
		return cl;
	}
}

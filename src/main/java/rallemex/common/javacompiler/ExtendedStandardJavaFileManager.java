/*
 * Javac writes each output class through getJavaFileForOutput, which records an in-memory
 * CompiledCodeFileObject that callers read back with getCompiledCode once compilation ends. When
 * javac lists the class files of the class path, list adds the loader's class objects of the
 * requested package, and inferBinaryName names them.
 */
package rallemex.common.javacompiler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the class files written by javac in memory, and shows javac the classes of a
 * DynamicClassLoader as if they were on the class path.
 */
public class ExtendedStandardJavaFileManager extends ForwardingJavaFileManager<JavaFileManager> {

	/**
	 * Null when built with the one-argument constructor; list then adds nothing to the standard
	 * listing.
	 */
	@Nullable
	private final DynamicClassLoader classpath;
	/**
	 * Grows by one entry for each output javac asks for; getCompiledCode hands out this same list.
	 */
	private final List<InMemoryJavaCompiler.CompiledCodeFileObject> compiledCode = new ArrayList<>();

	public ExtendedStandardJavaFileManager(StandardJavaFileManager fileManager) {
		this(null, fileManager);
	}

	public ExtendedStandardJavaFileManager(@Nullable DynamicClassLoader classpath, StandardJavaFileManager fileManager) {
		super(fileManager);
		this.classpath = classpath;
	}

	public List<InMemoryJavaCompiler.CompiledCodeFileObject> getCompiledCode() {
		return compiledCode;
	}

	@Override
	public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) throws IOException {
		// Location, kind and sibling are ignored, so every output goes to memory; any failure is
		// wrapped because the method may only throw IOException.
		try {
			final InMemoryJavaCompiler.CompiledCodeFileObject file = new InMemoryJavaCompiler.CompiledCodeFileObject(className);
			compiledCode.add(file);
			return file;
		} catch (Exception ex) {
			throw new IOException("could not create the output of the class [" + className + "]", ex);
		}
	}

	@Override
	public Iterable<JavaFileObject> list(Location location, String packageName, Set<JavaFileObject.Kind> kinds, boolean recurse) throws IOException {
		final Iterable<JavaFileObject> standard = super.list(location, packageName, kinds, recurse);
		// Only class-file listings of the class path are extended; other requests get the standard
		// result unchanged.
		if (classpath == null || location != StandardLocation.CLASS_PATH || !kinds.contains(JavaFileObject.Kind.CLASS)) {
			return standard;
		}
		final List<JavaFileObject> files = new ArrayList<>();
		standard.forEach(files::add);
		for (JavaFileObject file : classpath.asJavaFileObjects()) {
			final String binaryName = ((DynamicClassLoader.JavaClassObject) file).inferBinaryName();
			final int dot = binaryName.lastIndexOf('.');
			// A name without a dot is in the default package; e.g. "a.b.C" gives "a.b" and is
			// listed for package "a.b", or for "a" when recurse is set.
			final String filePackage = dot == -1 ? "" : binaryName.substring(0, dot);
			if (filePackage.equals(packageName) || (recurse && filePackage.startsWith(packageName + "."))) {
				files.add(file);
			}
		}
		return files;
	}

	@Override
	public String inferBinaryName(Location location, JavaFileObject file) {
		// Loader objects report their own binary name.
		if (file instanceof DynamicClassLoader.JavaClassObject classObject) {
			return classObject.inferBinaryName();
		}
		return super.inferBinaryName(location, file);
	}
}

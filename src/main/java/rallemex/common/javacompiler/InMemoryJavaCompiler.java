/*
 * Compiles Java source held in strings with the JDK system compiler and keeps the resulting
 * bytecode in memory. Each compile call wraps a fresh standard file manager and runs the task
 * through checkError, which turns error diagnostics into a CompilationException. It then copies
 * each produced class file into a CompiledCode. loadClasses feeds such results into the instance's
 * single DynamicClassLoader, and getClass resolves names through it, so compiled classes become
 * usable only after loadClasses.
 */
package rallemex.common.javacompiler;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.jetbrains.annotations.Nullable;

public class InMemoryJavaCompiler {

	/**
	 * Output target for one compiled class: the compiler writes the bytes into baos, and compile
	 * copies them out afterwards.
	 */
	static class CompiledCodeFileObject extends SimpleJavaFileObject {
		private final String className;
		private final ByteArrayOutputStream baos = new ByteArrayOutputStream();

		CompiledCodeFileObject(String className) throws Exception {
			super(new URI(className), JavaFileObject.Kind.CLASS);
			this.className = className;
		}

		@Override
		public OutputStream openOutputStream() {
			return baos;
		}
	}

	/**
	 * Because this is true, warnings and notes, including those -Xlint enables, never fail a
	 * compilation; ERROR and OTHER diagnostics still do.
	 */
	private static final boolean ignoreWarnings = true;
	
	private final JavaCompiler         javac;
	private final DynamicClassLoader classLoader;
	private final List<String> options = new ArrayList<>();

	private InMemoryJavaCompiler(int securityProfileId) {
		// Null when the runtime has no system compiler; hasJavaCompilerInstalled lets callers
		// check before creating an instance.
		javac = ToolProvider.getSystemJavaCompiler();
		classLoader = new DynamicClassLoader(ClassLoader.getSystemClassLoader(), securityProfileId);
	}

	public static boolean hasJavaCompilerInstalled() {
		var compiler = ToolProvider.getSystemJavaCompiler();
		return compiler != null;
	}

	public static InMemoryJavaCompiler newDefaultInstance(int securityProfileId) {
		var inst = new InMemoryJavaCompiler(securityProfileId);
		// -Xlint comes first, addOptions appends after it, and the same list is passed to every
		// later compile on this instance.
		inst.options.add("-Xlint");
		return inst;
	}

	public InMemoryJavaCompiler addOptions(String... options) {
		this.options.addAll(Arrays.asList(options));
		return this;
	}


	public CompiledCode compile(String className, String sourceCode) throws CompilationException {
		SourceCode code = new SourceCode(className, sourceCode);
		var collector   = new DiagnosticCollector<JavaFileObject>();
		var fileManager = new ExtendedStandardJavaFileManager(javac.getStandardFileManager(null, null, null));

		// The task is only built here; checkError calls it, so compiled output can be read from
		// the file manager only after checkError returns.
		var task = javac.getTask(null, fileManager, collector, options, null, Collections.singleton(code));
		checkError(collector, task);

		// If compilation was successful, prepare the class code in a usable format

		List<CompiledCodeFileObject> codeFileObjects = fileManager.getCompiledCode();
		List<CompiledClass>         classes         = new ArrayList<>();
		for (var codeFileObject : codeFileObjects) {
			classes.add(new CompiledClass(codeFileObject.className, codeFileObject.baos.toByteArray()));
		}
		return new CompiledCode(classes);
	}

	public CompiledCode compile(@Nullable DynamicClassLoader classpath, List<SourceCode> compilationUnits) throws CompilationException {
		var collector   = new DiagnosticCollector<JavaFileObject>();
		var fileManager = new ExtendedStandardJavaFileManager(classpath, javac.getStandardFileManager(null, null, null));

		var task = javac.getTask(null, fileManager, collector, options, null, compilationUnits);
		checkError(collector, task);

		// If compilation was successful, prepare the class code in a usable format
		List<CompiledCodeFileObject> codeFileObjects = fileManager.getCompiledCode();
		List<CompiledClass>         classes         = new ArrayList<>();
		for (var codeFileObject : codeFileObjects) {
			classes.add(new CompiledClass(codeFileObject.className, codeFileObject.baos.toByteArray()));
		}
		return new CompiledCode(classes);
	}

	/**
	 * Registers the classes and then loads each one, so errors in defining them surface here
	 * rather than at first use. A name this loader has already defined keeps its first definition,
	 * because loadClass returns the already-loaded class.
	 */
	public void loadClasses(@Nullable CompiledCode code) throws ClassNotFoundException {
		if (code == null) {
			return;
		}

		classLoader.addCode(code);
		var classes = code.getClasses();
		if (classes!=null) {
			for (var clazz : classes) {
				classLoader.loadClass(clazz.getClassName());
			}
		}
	}

	public Class<?> getClass(String name) {
		try {
			// Passing true runs static initializers on first lookup; a missing class becomes an
			// unchecked RuntimeException.
			var clazz = Class.forName(name, true, classLoader);
			return clazz;
		} catch (ClassNotFoundException ex) {
			throw new RuntimeException("internal error: missing class [" + name + "]", ex);
		}
	}

	private void checkError(DiagnosticCollector<JavaFileObject> collector, JavaCompiler.CompilationTask task) throws CompilationException {
		var result = task.call();
		// Diagnostics are scanned when the task failed or reported anything at all, and the
		// exception is thrown only if at least one entry was kept.
		if (!result || !collector.getDiagnostics().isEmpty()) {
			List<CompilationException.Error> errors = new ArrayList<>();
			for (var d : collector.getDiagnostics()) {
				switch (d.getKind()) {
					case OTHER:
					case ERROR:
						errors.add(new CompilationException.Error(d));
						break;
					case MANDATORY_WARNING:
					case NOTE:
					case WARNING:
						if (!ignoreWarnings) {
							errors.add(new CompilationException.Error(d));
						}
						break;
				}
			}
			if (!errors.isEmpty()) {
				throw new CompilationException(errors);
			}
		}
	}

	public DynamicClassLoader getClassloader() {
		return classLoader;
	}
}

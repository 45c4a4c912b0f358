/*
 * Compiles or loads the user Java code of a view and keeps one instance of the resulting class.
 * getOrCreateInstance checks the stored CompiledCode and the compilation context to decide whether
 * to compile the source again or reuse the stored bytes. It then instantiates the class through
 * its no-argument constructor. Code containing a line break is compiled as a class definition that
 * the subclass builds through buildJavaClassCode; single-line code is taken as the name of a class
 * already on the classpath. The compiled code is an XML element of the view, while the instance is
 * transient and is rebuilt after destroyInstance.
 */
package rallemex.iccube.builder.model.impl.view.javasimple;

import rallemex.common.javacompiler.CompilationException;
import rallemex.common.javacompiler.CompiledCode;
import rallemex.common.javacompiler.InMemoryJavaCompiler;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderBaseLanguageDataView;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderBaseLanguageDataViewLogic;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * A view that accepts simple Java code. The provided code is either a class definition compiled in memory
 * or the name of an existing class; the default constructor is used to instantiate it.
 * </p>
 */
public abstract class OlapBuilderBaseSimpleJavaDataView<P, N extends OlapBuilderBaseSimpleJavaDataView, T extends OlapBuilderBaseLanguageDataViewLogic<N>>
        extends OlapBuilderBaseLanguageDataView<N, T> {

    public static final CdProperty JAVA_CODE = new CdReadWriteProperty(OlapBuilderBaseSimpleJavaDataView.class, "javaCode");

    @XmlElement(name = "javaCode", required = false)
    protected String javaCode;

    /**
     * Holds the compiled bytes together with the source they came from, and checkSourceCode
     * against it decides whether a recompile is needed. For a class-name view it holds no classes
     * and only the name as its source.
     */
    @XmlElement(name = "compiledCode", required = false)
    @Nullable
    private CompiledCode compiledCode;

    /**
     * Cached instance; it is not stored in XML, so it is recreated on first use after loading or
     * after destroyInstance.
     */
    @XmlTransient
    private P instance;

    public void destroyInstance() {
        this.instance = null;
    }

    /**
     * Public entry point; it allows one recompilation when the stored classes cannot be loaded by
     * the running JVM version.
     */
    public P getOrCreateInstance(OlapBuilderJavaViewCompilationContext context) throws Exception {
        return getOrCreateInstance(context, true);
    }

    //-----------------------------------------------------------------------------
    // G / S    i n s t a n c e
    //-----------------------------------------------------------------------------
    private P getOrCreateInstance(OlapBuilderJavaViewCompilationContext context, boolean recompileOnVersionError) throws Exception {
        // A view without code has no instance.
        if (javaCode == null) {
            return null;
        } else if (instance == null || compiledCode == null || needsRecompile(context)) {

            String javaClassFullName = getJavaClassFullName();

            final InMemoryJavaCompiler javaCompiler = InMemoryJavaCompiler.newDefaultInstance(1);

            // The code is compiled again when the source changed or nothing is compiled yet.
            // Otherwise the stored bytes are handed to the new class loader, so no JDK compilation
            // takes place.
            if (needsRecompile(context)) {
                compile(javaCompiler, javaClassFullName, this.javaCode, getName());
            } else {
                javaCompiler.getClassloader().addCode(this.compiledCode);
            }

            // Code containing a line break is a class definition and a single line is a class
            // name, as decided by isAJavaClassDefinition.
            if (isAJavaClassDefinition(javaCode)) {
                try {
                    javaCompiler.loadClasses(this.compiledCode);
                    final Class clazz = javaCompiler.getClass(javaClassFullName);

                    // instantiate
                    this.instance = (P) clazz.getDeclaredConstructor().newInstance();
                } catch (UnsupportedClassVersionError ex) {
                    // Dropping compiledCode makes needsRecompile ask for a compile when the
                    // context allows one. The retry passes false, so a second version error is
                    // thrown instead of retried again.
                    if (recompileOnVersionError) {
                        this.compiledCode = null;
                        return getOrCreateInstance(context, /*recompile*/false);
                    }
                    throw ex;
                }
            } else { // might be a simple class
                // Single-line code must be a fully qualified class name that Class.forName can
                // resolve, and the class needs a no-argument constructor.
                final Class<?> aClass = Class.forName(this.javaCode);
                this.instance = (P) aClass.getDeclaredConstructor().newInstance();
            }
        }

        return this.instance;
    }

    private boolean needsRecompile(OlapBuilderJavaViewCompilationContext context) {
        // A context that forbids recompiling reuses whatever is stored, even when the source
        // changed.
        if (!context.canRecompileView()) {
            OlapLoggers.BUILDER_VIEW_JAVA.info("[view] " + getName() + " wo/ compilation");
            return false;
        }

        // Otherwise a recompile is needed when there is no code or no compiled code, or when the
        // stored source differs from javaCode.
        return this.javaCode == null || this.compiledCode == null || !this.compiledCode.checkSourceCode(this.javaCode);
    }

    /**
     * Compares a proposed new source with the stored compiled source, so a caller can tell whether
     * changing the view to newJavaCode would require compiling; this overload does not consult a
     * context.
     */
    public boolean needsRecompile(String newJavaCode) {
        return newJavaCode == null || this.javaCode == null || this.compiledCode == null || !this.compiledCode.checkSourceCode(newJavaCode);
    }

    private void compile(InMemoryJavaCompiler javaCompiler, String javaClassFullName, String methodBody, String viewName) throws CompilationException {

        if (isAJavaClassDefinition(methodBody)) {

            long startMS = System.currentTimeMillis();

            OlapLoggers.BUILDER_VIEW_JAVA.info("[view] Compiling JAVA view " + viewName);
            actualCompile(javaCompiler, javaClassFullName, methodBody);
            OlapLoggers.BUILDER_VIEW_JAVA.info("[view] Compiling JAVA view done");

            OlapLoggers.CHECKPOINTS.info("[ic3] Java view [%s] compiled in [%s]".formatted(viewName, CdTimeUtils.formatMillisEx(startMS)));
        } else {
            OlapLoggers.BUILDER_VIEW_JAVA.info("[view] Using existing class '" + methodBody + "'  in JAVA view " + viewName);
            // A class name needs no compilation: an empty CompiledCode carrying the name as its
            // source lets checkSourceCode match on later calls, so this branch is skipped.
            this.compiledCode = new CompiledCode(Collections.emptyList());
            this.compiledCode.setSourceCode(methodBody);
        }
    }

    /**
     * Any newline or carriage return marks a class definition; for example, "my.pkg.MyAccessor" on
     * one line is treated as a class name.
     */
    private boolean isAJavaClassDefinition(String methodBody) {
        return methodBody.contains("\n") || methodBody.contains("\r");
    }

    private void actualCompile(InMemoryJavaCompiler javaCompiler, String javaClassFullName, String methodBody) throws CompilationException {

        // Compiling needs a JDK with a system compiler; without one a JDK_NOT_INSTALLED builder
        // error is thrown.
        if (!InMemoryJavaCompiler.hasJavaCompilerInstalled()) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.JDK_NOT_INSTALLED, getInternalFriendlyTypeName());
        }

        String sourceCode = buildJavaClassCode(methodBody);

        OlapLoggers.BUILDER_VIEW_JAVA.info("[view] " + getName() + " class " + javaClassFullName);
        OlapLoggers.BUILDER_VIEW_JAVA.info("[view] " + sourceCode);

        final CompiledCode code = javaCompiler.compile(javaClassFullName, sourceCode);
        // The user's text, not the generated wrapper class, is kept as the source, because
        // needsRecompile compares it with javaCode.
        code.setSourceCode(methodBody);
        this.compiledCode = code;
    }

    /**
     * Build the Java class to compile
     *
     * @param methoBody contains the method body
     * @return the java code to compile, as a full Java class declaration
     */
    protected abstract String buildJavaClassCode(String methoBody);

    /**
     * For example "iccube.pub." followed by the subclass's class name, unless packageName is
     * overridden.
     */
    private String getJavaClassFullName() {
        return packageName() + "." + getJavaClassName();
    }

    @NotNull
    protected String packageName() {
        return "iccube.pub";
    }

    protected abstract String getJavaClassName();

    //-----------------------------------------------------------------------------
    // O t h e r    g e t t e r    /    s e t t e r s
    //-----------------------------------------------------------------------------
    public String getJavaCode() {
        return this.javaCode;
    }

    //-----------------------------------------------------------------------------
    // O l a p B a s e S i m p l e D a t a V i e w
    //-----------------------------------------------------------------------------
    public void addColumn(String columnName, Class columnType, String columnDescription, boolean isArray) {
        List<IOlapBuilderDataColumnDef> selectedColumns = getSelectedColumns();

        // A column with the same name makes this call a no-op, so repeated calls with one name add
        // the column once to the list returned by getSelectedColumns.
        Optional<IOlapBuilderDataColumnDef> alreadyThere = selectedColumns
                .stream().filter(c -> c.getName().equals(columnName)).findFirst();

        if (alreadyThere.isPresent()) {
            return;
        }

        // The Java class must map to a builder input type; otherwise a RuntimeException names the
        // class.
        OlapBuilderInputType type = OlapBuilderInputType.findByJavaClass(columnType);
        if (type == null) {
            throw new RuntimeException("Unsupported column type Java Class [" + columnType + "]");
        }

        OlapBuilderDataColumn column = new OlapBuilderDataColumn(type, "view-generated", columnName, isArray);
        // The new index is one above the highest existing index: indexes 1, 2 and 5 give 6, and an
        // empty list gives 1.
        Optional<Integer> maxIndex = selectedColumns.stream().map(IOlapBuilderDataColumnDef::getIndex).max(Integer::compareTo);
        column.setIndex(maxIndex.orElse(0) + 1);

        selectedColumns.add(column);
    }
}

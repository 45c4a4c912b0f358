/*
 * Holds an MDX script persisted through JAXB and turns the JAVA native functions declared in it
 * into bytecode. The script path runs generateScriptNativeByteCode: its statements are scanned for
 * native bodies, each kept function becomes its own Java source unit, and the units are compiled
 * in memory and stored in nativeFunctionByteCode, unless the stored bytecode was built from
 * identical sources. The static generateNativeByteCode path compiles one function against a
 * caller-supplied class loader and leaves the stored field untouched. Both paths share the same
 * source-generation helpers and compile method.
 */
package rallemex.iccube.builder.model.impl;

import rallemex.common.javacompiler.CompilationException;
import rallemex.common.javacompiler.CompiledCode;
import rallemex.common.javacompiler.DynamicClassLoader;
import rallemex.common.javacompiler.InMemoryJavaCompiler;
import rallemex.common.javacompiler.SourceCode;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.errors.OlapBuilderError;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.errors.OlapBuilderJavaCompilationError;
import rallemex.iccube.builder.model.def.IOlapBuilderScriptDef;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;
import rallemex.iccube.mdx.parser.ast.expression.script.MdxScriptExpression;
import rallemex.iccube.mdx.parser.ast.statement.MdxStatementExpression;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.compiler.ast.function.MdxNativeFunctionExpressionCompiler;
import rallemex.iccube.olap.compiler.exception.OlapCompilationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.exception.OlapJavaNativeCompilationEvaluationException;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.iccube.olap.eval.select.context.OlapCreateFunctionStatementExecutionContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "script")
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapBuilderScript implements IOlapBuilderScriptDef {
    /**
     * Property descriptor naming the content field of this class.
     */
    public static final CdProperty CONTENT = new CdReadWriteProperty(OlapBuilderScript.class, "content");

    @XmlElement(name = "content", required = true)
    private String content;
    /**
     * Persisted bytecode of the script's native functions. Null or empty means nothing is
     * compiled, and only the first element is ever read back.
     */
    @XmlElement(name = "nativeFunctionByteCode", required = false)
    @Nullable
    private List<CompiledCode> nativeFunctionByteCode;

    public OlapBuilderScript() {
    }

    public OlapBuilderScript(String content) {
        this.content = content;
    }

    /**
     * Appends the suffix and returns this instance for chaining. A null or blank suffix changes
     * nothing, and blank content is replaced rather than kept, so content "  " with suffix "X"
     * becomes "X".
     */
    public OlapBuilderScript addSuffix(String suffix) {
        if (CdStringUtils.isNullOrBlank(suffix)) {
            return this;
        }
        if (CdStringUtils.isNotNullAndNotBlank(content)) {
            this.content = content + suffix;
        } else {
            this.content = suffix;
        }
        return this;
    }

    /**
     * Loads the stored bytecode into a throwaway class loader to inspect which classes it defines.
     * If it contains the single combined Functions class, the stored code is dropped, so
     * getExistingCompiledCode returns null and the next generateScriptNativeByteCode call
     * recompiles.
     */
    public void fixNativeFunctionsCode() {
        CompiledCode code = getExistingCompiledCode();

        if (code != null) {
            DynamicClassLoader cl = new DynamicClassLoader(getClass().getClassLoader(), 0);

            cl.addCode(code);

            if (cl.hasClass("icCube.nativeFunctions.Functions")) {
                OlapLoggers.BUILDER.warn("[builder] format of the existing native JAVA functions not supported anymore : recompile is required");

                nativeFunctionByteCode = null;
            }
        }
    }

    @Override
    public String getName() {
        return "script";
    }

    @Override
    public String getContextVisualId() {
        return getName();
    }

    /**
     * Never returns null, so callers can treat a missing script as an empty string.
     */
    @Override
    public String getContent() {
        return content == null ? "" : content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * When nothing is stored, a new empty list is returned each time, so adding to it does not
     * change this script.
     */
    public List<CompiledCode> getCompiledCodes() {
        return nativeFunctionByteCode != null ? nativeFunctionByteCode : new ArrayList<>();
    }

    /**
     * With no JAVA native functions in the script, the stored bytecode is cleared. Otherwise the
     * activation flag is checked before any source is generated, so a disabled setup fails even
     * when cached bytecode exists.
     */
    public void generateScriptNativeByteCode(OlapBuilderValidationContext context, MdxScriptExpression expression) throws OlapBuilderScriptError {
        List<MdxNativeFunctionExpressionCompiler.NativeInfo> functions = extractNativeFunctions(expression.getStatements());

        CompiledCode compiledCode;

        if (functions.isEmpty()) {
            compiledCode = null;
        } else {
            if (!context.isJavaMdxNativesActivated()) {
                throw new OlapBuilderScriptError(new OlapBuilderError(OlapBuilderErrorCode.NATIVE_FUNCTION_ERROR, "functions", "JAVA native functions are not available"));
            }

            List<SourceCode> compilationUnits = generateCompilationUnits(functions);

            CompiledCode compiledCodePrev = getExistingCompiledCode();

            // checkSourceCode compares against the sources that compile attached to the earlier
            // result. When they match, the stored bytecode is kept and compilation is skipped.
            if (compiledCodePrev != null && compiledCodePrev.checkSourceCode(compilationUnits)) {
                OlapLoggers.BUILDER.info("[builder] native JAVA functions compilation not required");

                return;
            }

            OlapLoggers.BUILDER.debug("[builder] native JAVA functions compilation : \n" + sourceCodeForError(compilationUnits));

            compiledCode = compileForScript(compilationUnits);
        }

        // The existing list instance is reused and emptied, so after a compile it always holds
        // exactly one CompiledCode.
        if (compiledCode == null) {
            nativeFunctionByteCode = null;
        } else {
            if (nativeFunctionByteCode == null) {
                nativeFunctionByteCode = new ArrayList<>();
            }

            nativeFunctionByteCode.clear();

            nativeFunctionByteCode.add(compiledCode);
        }
    }

    /**
     * Compiles a single function declared by a statement, against the given class loader, so it
     * can reference classes that are already loaded. A class with the same generated name already
     * in that loader is reported as a duplicate function instead of being compiled.
     */
    public static CompiledCode generateNativeByteCode(OlapCreateFunctionStatementExecutionContext context, @Nullable DynamicClassLoader classpath, OlapDeclaredFunction function, MdxNativeFunctionExpressionCompiler.NativeInfo nativeFunction) throws OlapEvaluationException {
        OlapErrorLocation errorLocation = function.getLocationRange();

        if (!context.isJavaMdxNativesActivated()) {
            throw new OlapEvaluationException(errorLocation, OlapErrorCode.NOT_AUTHORIZED, "JAVA native functions");
        }

        if (classpath != null && classpath.hasClass("icCube.nativeFunctions." + function.getName())) {
            throw new OlapEvaluationException(errorLocation, OlapErrorCode.DUPLICATED_FUNCTION, function.getName());
        }

        List<MdxNativeFunctionExpressionCompiler.NativeInfo> functions = List.of(nativeFunction);

        List<SourceCode> compilationUnits = generateCompilationUnits(functions);

        OlapLoggers.MDX_EVALUATION.debug("[builder] native JAVA functions compilation : \n" + sourceCodeForError(compilationUnits));

        try {
            return compile(classpath, compilationUnits);
        } catch (CompilationException ex) {
            OlapLoggers.MDX_EVALUATION.error("create JAVA native function error", ex);

            // Compiler errors are rethrown with the full generated source attached, so the
            // reported error shows the code that failed.
            throw new OlapJavaNativeCompilationEvaluationException(errorLocation, function.getName(), ex.getMessage(), sourceCodeForError(compilationUnits), ex);
        }
    }

    /**
     * Statements without a native body are skipped, and only module names JAVA or J are kept, so
     * natives in other modules pass through silently. An IOException from parsing any body aborts
     * the whole scan.
     */
    private List<MdxNativeFunctionExpressionCompiler.NativeInfo> extractNativeFunctions(List<MdxStatementExpression> statements) throws OlapBuilderScriptError {
        List<MdxNativeFunctionExpressionCompiler.NativeInfo> functions = new ArrayList<>();

        for (MdxStatementExpression statement : statements) {
            MdxFunctionNativeBodyExpression function = statement.getNativeFunctionSourceCode();

            if (function == null) {
                continue;
            }

            try {
                OlapCompilationExceptionContext errContext = () -> MdxEntityCompiler.createRange(function);
                MdxNativeFunctionExpressionCompiler.NativeInfo info = MdxNativeFunctionExpressionCompiler.extractNativeInfo(errContext, function);

                if (!"JAVA".equals(info.moduleName) && !"J".equals(info.moduleName)) {
                    continue;
                }

                functions.add(info);
            } catch (IOException ex) {
                OlapLoggers.BUILDER.error("JAVA native function (" + function.getFunctionName() + ") error", ex);

                throw new OlapBuilderScriptError(new OlapBuilderError(OlapBuilderErrorCode.IO_ERROR, ex.getMessage(), "JAVA native function (" + function.getFunctionName() + ") error"));
            }
        }

        return functions;
    }

    /**
     * Returns the first stored CompiledCode, or null when none is stored.
     */
    @Nullable
    private CompiledCode getExistingCompiledCode() {
        if (nativeFunctionByteCode == null || nativeFunctionByteCode.isEmpty()) {
            return null;
        }

        return nativeFunctionByteCode.get(0);
    }

    /**
     * OlapBuilderErrorException is not declared here, so it is unchecked and passes through both
     * callers' CompilationException handlers. The sources are attached to the result so
     * generateScriptNativeByteCode can later detect unchanged scripts.
     */
    private static CompiledCode compile(@Nullable DynamicClassLoader classpath, List<SourceCode> compilationUnits) throws CompilationException {
        if (!InMemoryJavaCompiler.hasJavaCompilerInstalled()) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.JDK_NOT_INSTALLED, "native functions");
        }

        InMemoryJavaCompiler javaCompiler = InMemoryJavaCompiler.newDefaultInstance(0);

        CompiledCode byteCode = javaCompiler.compile(classpath, compilationUnits);

        byteCode.setSourceCode(compilationUnits);

        return byteCode;
    }

    /**
     * Compiles with no parent class loader and wraps compiler failures as a builder error carrying
     * the generated source.
     */
    private static CompiledCode compileForScript(List<SourceCode> compilationUnits) throws OlapBuilderScriptError {
        try {
            return compile(null, compilationUnits);
        } catch (CompilationException ex) {
            OlapLoggers.BUILDER.error("native functions error", ex);

            throw new OlapBuilderScriptError(new OlapBuilderJavaCompilationError(sourceCodeForError(compilationUnits), ex));
        }
    }

    /**
     * Builds one public class per function in a fixed package, named after the function. The
     * imports and methods lists are indexed in the same order as functions, so entry i of each
     * belongs to function i.
     */
    private static List<SourceCode> generateCompilationUnits(List<MdxNativeFunctionExpressionCompiler.NativeInfo> functions) {
        List<SourceCode> compilationUnits = new ArrayList<>();

        List<String> imports = generateCompilationUnitsImports(functions);
        List<String> methods = generateCompilationUnitsMethods(functions);

        for (int i = 0; i < functions.size(); i++) {
            MdxNativeFunctionExpressionCompiler.NativeInfo function = functions.get(i);

            StringBuilder sourceCode = new StringBuilder();

            sourceCode
                    .append("package ").append("icCube.nativeFunctions").append(";\n")
                    .append("\n")
                    .append("import java.lang.*;").append("\n").append("import java.util.*;").append("\n").append("import java.util.stream.*;").append("\n")
                    .append("\n")
                    .append("import org.joda.time.*;").append("\n")
                    .append("\n")
                    .append("import rallemex.iccube.pub.olap.*;").append("\n").append("import rallemex.iccube.pub.utils.*;").append("\n")
                    .append("\n")
                    .append(imports.get(i)).append("\n")
                    .append("public class ").append(function.getFunctionName()).append("\n")
                    .append("{ \n")
                    .append(methods.get(i))
                    .append("} \n");

            // The unit name is the fully qualified class name, which is the same form
            // generateNativeByteCode checks for duplicates.
            compilationUnits.add(new SourceCode("icCube.nativeFunctions." + function.getFunctionName(), sourceCode.toString()));
        }

        return compilationUnits;
    }

    /**
     * A function's import lines are de-duplicated through a HashSet, so their emitted order is not
     * the order in the body.
     */
    private static List<String> generateCompilationUnitsImports(List<MdxNativeFunctionExpressionCompiler.NativeInfo> functions) {
        List<String> compilationUnitsImports = new ArrayList<>();

        for (MdxNativeFunctionExpressionCompiler.NativeInfo function : functions) {
            List<String> functionImports = extractImports(function.bodyLines);

            Set<String> imports = new HashSet<>(functionImports);

            StringBuilder sourceCode = new StringBuilder();

            for (String importLine : imports) {
                sourceCode.append(importLine).append("\n");
            }

            compilationUnitsImports.add(sourceCode.toString());
        }

        return compilationUnitsImports;
    }

    /**
     * Each method is the optional parameter-name annotation, the signature and the indented body.
     * With zero arguments the annotation slot becomes an empty line.
     */
    private static List<String> generateCompilationUnitsMethods(List<MdxNativeFunctionExpressionCompiler.NativeInfo> functions) {
        List<String> compilationUnitsMethods = new ArrayList<>();

        for (MdxNativeFunctionExpressionCompiler.NativeInfo function : functions) {
            String annotation = extractAnnotation(function.mdx);
            String signature = extractSignature(function.extra, function.mdx);
            String body = extractBody(function.bodyLines);

            StringBuilder methods = new StringBuilder();

            methods.append("  ").append(annotation != null ? annotation : "").append("\n")
                    .append("  ").append(signature).append("\n")
                    .append("  {\n")
                    .append(body)
                    .append("  }\n")
                    .append("\n");

            compilationUnitsMethods.add(methods.toString());
        }

        return compilationUnitsMethods;
    }

    /**
     * For arguments a and b this yields the annotation listing "a","b", which records the
     * parameter names in the compiled class. It returns null when there are no arguments.
     */
    @Nullable
    private static String extractAnnotation(MdxFunctionNativeBodyExpression function) {
        int argCount = function.getFunctionArgCount();

        if (argCount == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder("@rallemex.common.lang.CdMethodParams({");

        for (int i = 0; i < argCount; i++) {
            if (i > 0) {
                sb.append(",");
            }

            String argName = function.getFunctionArgName(i);

            sb.append("\"").append(argName).append("\"");
        }

        sb.append("})");

        return sb.toString();
    }

    /**
     * The extra value, when present, is used verbatim as the return type, and untyped arguments
     * default to Object. For example, extra "int" with untyped arguments a and b gives "public
     * static int Add(Object a,Object b )" for a function named Add.
     */
    private static String extractSignature(@Nullable String extra, MdxFunctionNativeBodyExpression function) {
        String returnType = extra != null ? extra : Object.class.getSimpleName();

        StringBuilder sb = new StringBuilder("public static " + returnType + " " + function.getFunctionName() + "(");
        int argCount = function.getFunctionArgCount();

        for (int i = 0; i < argCount; i++) {
            if (i > 0) {
                sb.append(",");
            }

            String argName = function.getFunctionArgName(i);
            String argType = function.getFunctionArgType(i);
            String javaType;

            if (argType == null) {
                javaType = Object.class.getSimpleName();
            } else {
                javaType = argType;
            }

            sb.append(javaType).append(" ").append(argName);
        }

        sb.append(" )");

        return sb.toString();
    }

    /**
     * Every line whose trimmed text starts with "import" is taken, including the first and last
     * lines that extractBody skips.
     */
    private static List<String> extractImports(List<String> lines) {
        List<String> imports = new ArrayList<>();

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);

            if (line.trim().startsWith("import")) {
                imports.add(line.trim());
            }
        }

        return imports;
    }

    private static String extractBody(List<String> lines) {
        StringBuilder sb = new StringBuilder();

        // skips the first and the last line as well as the import lines
        for (int i = 1; i < lines.size() - 1; i++) {
            // Each kept line is trimmed and re-indented by four spaces. With four lines, only
            // indexes 1 and 2 are examined, and an import among them is dropped.
            String line = lines.get(i);

            if (!line.trim().startsWith("import")) {
                sb.append("    ").append(line.trim());

                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Concatenates every unit's full source, separated by blank lines, for debug logs and error
     * reports.
     */
    private static String sourceCodeForError(List<SourceCode> compilationUnits) {
        StringBuilder sb = new StringBuilder();

        for (SourceCode compilationUnit : compilationUnits) {
            sb.append(compilationUnit.getCharContent(true)).append("\n\n");
        }

        return sb.toString();
    }
}

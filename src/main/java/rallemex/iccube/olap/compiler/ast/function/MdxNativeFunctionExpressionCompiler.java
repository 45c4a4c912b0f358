package rallemex.iccube.olap.compiler.ast.function;

import rallemex.common.utils.CdIoUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.compiler.exception.OlapCompilationException;
import rallemex.iccube.olap.compiler.exception.OlapCompilationExceptionContext;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.method.OlapModuleMethodCallInstrFactory;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxNativeFunctionExpressionCompiler
extends MdxEntityCompiler<MdxFunctionNativeBodyExpression> {

    /**
     * Parsed pieces of one native body, kept with the expression they came from; every field is
     * set once in the constructor.
     */
    public static class NativeInfo {

        public final MdxFunctionNativeBodyExpression mdx;
        /**
         * Every line of the body as read, header and footer included, untrimmed.
         */
        public final List<String>                    bodyLines;
        public final String                          moduleName;
        /**
         * Text after the colon in the header, or null when the header has no single colon.
         */
        @Nullable
        public final String                          extra;
        /**
         * Header and footer keep their comment markers; source is the trimmed inner lines, each
         * ending in a newline.
         */
        public final String                          header;
        public final String                          source;
        public final String                          footer;

        public NativeInfo(MdxFunctionNativeBodyExpression mdx, List<String> bodyLines, String moduleName, @Nullable String extra, String header, String source, String footer) {
            this.mdx = mdx;
            this.bodyLines = bodyLines;
            this.moduleName = moduleName;
            this.extra = extra;
            this.header = header;
            this.source = source;
            this.footer = footer;
        }

        /**
         * Compares only the function names; body, module and source play no part.
         */
        public boolean isSameFunctionName(NativeInfo other) {
            String thisName = mdx.getFunctionName();
            String otherName = other.mdx.getFunctionName();

            return thisName.equals(otherName);
        }

        public String getFunctionName() {
            return mdx.getFunctionName();
        }

    }

    /**
     * Parses without compiling; doCompile passes its OlapCompilationContext here as the exception
     * context.
     */
    public static NativeInfo extractNativeInfo(OlapCompilationExceptionContext context, MdxFunctionNativeBodyExpression mdx) throws IOException {
        String functionName = mdx.getFunctionName();
        String body = mdx.getBody();
        // The body goes back to UTF-8 bytes only so the shared line reader can split it.
        List<String> bodyLines = CdIoUtils.readAllLines(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        // Two lines are needed so the header and footer are different lines; with exactly two, the
        // source is empty.
        if (bodyLines.size() < 2) {
            throw new OlapCompilationException(context, OlapErrorCode.NATIVE_FUNCTION_ERROR, functionName, "unexpected number of lines");
        }

        String header = extractHeader(context, functionName, bodyLines);
        MdxNativeFunctionModuleInfo moduleInfo = extractModuleName(context, functionName, header);
        String footer = extractFooter(context, functionName, bodyLines);
        String source = extractSource(bodyLines);

        return new NativeInfo(mdx, bodyLines, moduleInfo.module(), moduleInfo.extra(), header, source, footer);
    }

    @Override
    protected OlapInstr doCompile(OlapCompilationContext context, MdxFunctionNativeBodyExpression mdx) {
        String functionName = mdx.getFunctionName();
        try {
            NativeInfo info = extractNativeInfo(context, mdx);

            // The header's module name selects the factory; null means the context has none for
            // that name.
            OlapModuleMethodCallInstrFactory factory = context.lookupModuleMethods(info.moduleName);
            if (factory == null) {
                throw new OlapCompilationException(context, OlapErrorCode.NATIVE_FUNCTION_ERROR, functionName, "the module [" + info.moduleName + "] is not supported");
            }

            // Only the inner source reaches the factory; the header, footer and extra text are not
            // passed on.
            OlapInstr instr = factory.createNativeFunction(context, createRange(mdx), mdx, info.source);
            return instr;

        } catch (IOException ex) {
            // A read failure is logged and rethrown as a compilation error with its message.
            OlapLoggers.MDX_PARSER.error("native function error", ex);
            throw new OlapCompilationException(context, OlapErrorCode.NATIVE_FUNCTION_ERROR, functionName, ex.getMessage());
        }
    }

    /**
     * Trims the line and removes any NUL characters from it.
     */
    private static String trim(String line) {
        // String.trim already strips NULs at both ends, since it drops characters up to U+0020;
        // the loop removes those left inside.
        line = line.trim();

        StringBuilder sb = new StringBuilder();
        for (int ii = 0; ii < line.length(); ++ii) {
            char cc = line.charAt(ii);
            if (cc != 0) {
                sb.append(cc);
            }
        }

        String str = sb.toString();
        return str;
    }

    private static String extractHeader(OlapCompilationExceptionContext context, String functionName, List<String> bodyLines) {
        if (bodyLines.size() < 1) {
            throw new OlapCompilationException(context, OlapErrorCode.NATIVE_FUNCTION_ERROR, functionName, "unexpected number of lines");
        }
        String line = trim(bodyLines.get(0));
        if (!line.startsWith("/*")) {
            throw new OlapCompilationException(context, OlapErrorCode.NATIVE_FUNCTION_ERROR, functionName, "missing opening comment");
        }
        return line;
    }

    /**
     * The header has the form "/* module" or "/* module : extra".
     */
    private static MdxNativeFunctionModuleInfo extractModuleName(OlapCompilationExceptionContext context, String functionName, String header) {
        header = header.replace("/*", "");
        header = trim(header);
        if (CdStringUtils.isNullOrBlank(header)) {
            throw new OlapCompilationException(context, OlapErrorCode.NATIVE_FUNCTION_ERROR, functionName, "missing module name (e.g., R)");
        }

        String[] parts = header.split(":");
        // With more than one colon, as in "R : a : b", the whole trimmed text becomes the module
        // and extra is null.
        if (parts.length == 2) {
            return new MdxNativeFunctionModuleInfo(parts[0].trim(), parts[1].trim());
        } else {
            return new MdxNativeFunctionModuleInfo(header, null);
        }
    }

    private static String extractFooter(OlapCompilationExceptionContext context, String functionName, List<String> bodyLines) {
        if (bodyLines.size() < 2) {
            throw new OlapCompilationException(context, OlapErrorCode.NATIVE_FUNCTION_ERROR, functionName, "unexpected number of lines");
        }
        String line = trim(bodyLines.get(bodyLines.size() - 1));
        if (!line.endsWith("*/")) {
            throw new OlapCompilationException(context, OlapErrorCode.NATIVE_FUNCTION_ERROR, functionName, "missing closing comment");
        }
        return line;
    }

    private static String extractSource(List<String> bodyLines) {
        StringBuilder sb = new StringBuilder();
        for (int ii = 1; ii < bodyLines.size() - 1; ++ii) {
            sb.append(trim(bodyLines.get(ii)));
            sb.append("\n");
        }
        String str = sb.toString();
        return str;
    }

}

/*
 * Compiled form of a Java native function: it keeps the parsed declaration and its source text and
 * resolves the Java method lazily during evaluation. Resolution loads class
 * icCube.nativeFunctions.<name> through the evaluation context's class loader and takes the first
 * public method with the same name. The result is cached together with that loader and discarded
 * when a different loader appears. When the loader is a DynamicClassLoader holding the class
 * bytecode, Javassist reads the method's first source line as an offset for error messages;
 * otherwise the offset is -1.
 */
package rallemex.iccube.plugin.method;

import rallemex.common.javacompiler.DynamicClassLoader;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.function.OlapExecutedWithPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.method.OlapJavaMethod;
import rallemex.iccube.olap.eval.method.OlapJavaRegularMethod;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javassist.bytecode.BadBytecode;
import javassist.bytecode.ClassFile;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.SignatureAttribute;

import org.jetbrains.annotations.Nullable;

/**
 * A call to a JAVA method.
 *
 */
public class OlapJModuleNativeFunctionInstr extends OlapExecutedWithPreparedInstr<OlapEvaluationContext>
{
  private final MdxFunctionNativeBodyExpression function;

  private final String    sourceCode;

  /**
   * Volatile so the unlocked fast path in resolveJavaNativeMethod sees a method published under
   * the lock.
   */
  private volatile OlapJavaMethod   resolvedMethod;

  /**
   * Loader the cached method was resolved with; a cache hit needs this exact instance, not an
   * equal one.
   */
  private ClassLoader     resolvedMethodCL;

  public OlapJModuleNativeFunctionInstr(OlapInstrLocationRange          range,
                                        MdxFunctionNativeBodyExpression function,
                                        String                          sourceCode)
  {
    super(range);
    this.function = function;
    this.sourceCode = sourceCode;
  }

  public MdxFunctionNativeBodyExpression getFunction()
  {
    return function;
  }

  public boolean isWithFunction()
  {
    return this.function.isWithFunction();
  }

  public String getFunctionName()
  {
    return function.getFunctionName();
  }

  public int getFunctionArgCount()
  {
    return function.getFunctionArgCount();
  }

  public String getFunctionArgName(int index)
  {
    return function.getFunctionArgName(index);
  }

  @Nullable
  public String getFunctionArgType(int index)
  {
    return function.getFunctionArgType(index);
  }

  public String getFunctionSourceCode()
  {
    return sourceCode;
  }

  @Override
  public boolean isNativeJava()
  {
    return true;
  }

  @Nullable
  @Override
  public MdxFunctionNativeBodyExpression getNativeFunctionSourceCode()
  {
    return function;
  }

  @Override
  public String typeForError()
  {
    return "JAVA NATIVE FUNCTION";
  }

  @Override
  public void accept(OlapInstrVisitor v)
  {
    // The visitor's answer is ignored, and nothing else is visited after this node.
    if (v.visit(this))
    {
      // empty
    }
  }

  @Override
  protected OlapPreparedInstr doPrepare(final IOlapPrepareContext context)
  {
    return new OlapJModuleNativeFunctionPreparedInstr(this);
  }

  public OlapJavaMethod resolveJavaNativeMethod(GFContext context) throws ClassNotFoundException, NoSuchMethodException
  {
    ClassLoader cl = context.getNativeFunctionsClassLoader();
    // Lock-free fast path: the cached method is reused only when it was resolved with this very
    // loader instance.
    if (resolvedMethod != null && resolvedMethodCL == cl)
    {
      return resolvedMethod;

    }
    return doResolveJavaNativeMethod(context);
  }

  private synchronized OlapJavaMethod doResolveJavaNativeMethod(GFContext context) throws ClassNotFoundException, NoSuchMethodException
  {
    /*
     * The method is resolved lazily: the class loader used for resolving
     * native functions depends on the context.
     */
    ClassLoader cl = context.getNativeFunctionsClassLoader();
    // A loader that differs from the last one clears the cache, so the class is loaded again
    // through the new loader.
    if (resolvedMethodCL != cl)
    {
      resolvedMethodCL = cl;
      resolvedMethod = null;
    }
    // Checked again under the lock because another thread may have finished resolution in the
    // meantime.
    if (this.resolvedMethod != null)
    {
      return this.resolvedMethod;
    }
    String methodName = getFunctionName();
    String className = "icCube.nativeFunctions." + methodName;
    // Loads and initializes the class; a missing class throws ClassNotFoundException, which
    // GFJNativeFunctionNode reports as JAVA_CLASS_UNKNOWN.
    Class<?> clazz = Class.forName(className, true, resolvedMethodCL);
    resolvedMethod = lookupMethod(clazz, methodName);
    int offset = safeExtractOffset(cl, clazz, resolvedMethod);
    resolvedMethod.setOffset(offset);
    return resolvedMethod;
  }

  private static OlapJavaMethod lookupMethod(Class<?> clazz,
                                             String methodName) throws NoSuchMethodException
  {
    // getMethods lists only public methods, inherited ones included; with overloads the first one
    // returned wins, and reflection does not specify that order.
    Method[] methods = clazz.getMethods();
    for (Method method : methods)
    {
      if (method.getName().equals(methodName))
      {
        return new OlapJavaRegularMethod(method);
      }
    }
    throw new NoSuchMethodException(methodName);
  }

  private static int safeExtractOffset(ClassLoader cl, Class<?> clazz, OlapJavaMethod method)
  {
    // Only a DynamicClassLoader can hand back bytecode; any other loader, or a null bytecode
    // array, yields -1.
    if (cl instanceof DynamicClassLoader)
    {
      byte[] bc = ((DynamicClassLoader)cl).getByteCode(clazz);
      if (bc != null)
      {
        return safeExtractOffset(bc, method);
      }
    }
    return -1;
  }

  private static int safeExtractOffset(byte[] byteCode, OlapJavaMethod method)
  {
    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(byteCode));
      ClassFile jClazz = new ClassFile(in);
      MethodInfo jMethod = getMethodInfo(jClazz, method);
      if (jMethod == null)
      {
        return -1;
      }
      // Source line mapped to bytecode index 0, the method's first instruction.
      return jMethod.getLineNumber(0);
    }
    catch (Exception ex)
    {
      OlapLoggers.MDX_EVALUATION.warn("[java] could not extract offset for method [" + method.getName() + "]", ex);
      // Any parse failure degrades to -1 with a warning, since the offset only enriches error
      // messages.
      return -1;
    }
  }

  @Nullable
  private static MethodInfo getMethodInfo(ClassFile clazz, OlapJavaMethod method) throws BadBytecode
  {
    List<?> methodInfos = clazz.getMethods();
    if (methodInfos == null || methodInfos.isEmpty())
    {
      return null;
    }
    List<MethodInfo> candidates = new ArrayList<>();
    for (Object o : methodInfos)
    {
      MethodInfo methodInfo = (MethodInfo)o;
      if (methodInfo.getName().equals(method.getName()))
      {
        candidates.add(methodInfo);
      }
    }
    if (candidates.isEmpty())
    {
      return null;
    }
    if (candidates.size() == 1)
    {
      return candidates.get(0);
    }
    // several overloads: pick the one with the matching parameter count
    int pCount = method.getParamCount();
    for (MethodInfo candidate : candidates)
    {
      String desc = candidate.getDescriptor();
      // The descriptor is parsed into parameter types; for example (ID)V gives two parameters.
      SignatureAttribute.MethodSignature signature = SignatureAttribute.toMethodSignature(desc);
      SignatureAttribute.Type[] types = signature.getParameterTypes();
      int count = types != null ? types.length : 0;
      if (count == pCount)
      {
        return candidate;
      }
    }
    return null;
  }

  @Override
  public String toStringForDebugger()
  {
    return "JAVA NATIVE FUNCTION";
  }

}

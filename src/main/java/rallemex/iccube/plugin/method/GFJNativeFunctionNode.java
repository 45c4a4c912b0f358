/*
 * Evaluates a call to a Java native function as a node of the GF evaluation tree. evaluate first
 * refuses the call when the context has Java natives switched off, or when the function was
 * declared with WITH inside a SELECT. Otherwise it asks the wrapped instruction to resolve the
 * reflective method for the context, reads the declared arguments from the context and converts
 * them to Java values. It then invokes the method with a null target and converts the returned
 * object back to an OLAP entity. Reflective failures and other runtime exceptions are logged with
 * the function name, and the source offset when known, then rethrown as OlapEvaluationException
 * with an error code matching the failure kind.
 */
package rallemex.iccube.plugin.method;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.method.OlapJavaMethod;
import rallemex.iccube.olap.eval.method.OlapJavaMethodHelper;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Evaluation node calling a JAVA native function.
 */
public class GFJNativeFunctionNode extends GFNode
{
  /**
   * Shared with the prepared instruction that builds this node; it supplies the function name, the
   * argument count and the cached method resolution.
   */
  private final OlapJModuleNativeFunctionInstr instr;

  public GFJNativeFunctionNode(boolean markedForValueEvaluation,
                               OlapJModuleNativeFunctionInstr instr)
  {
    super(markedForValueEvaluation);
    this.instr = instr;
  }

  public OlapInstrLocationRange getLocationRange()
  {
    return instr.getLocationRange();
  }

  public String getMdxForDrillthrough()
  {
    return instr.getMdxForDrillthrough();
  }

  @Override
  @Nullable
  public OlapTupleDimensionality getTupleDimensionality()
  {
    // The node reports no tuple dimensionality, so callers always receive null here.
    return null;
  }

  protected OlapEntity evaluate(GFContext context,
                                GFTupleEvaluator evaluator)
  {
    // The activation check runs first, so with natives off neither the WITH check nor class
    // resolution takes place.
    if (!context.isJavaMdxNativesActivated())
    {
      throw new OlapEvaluationException(context,
                                        OlapErrorCode.NATIVE_METHOD_EXEC_ERROR,
                                        new Serializable[]{"functions", "", "JAVA native functions are not active"});
    }
    else if (instr.isWithFunction())
    {
      // Functions declared inline in a query with WITH NATIVE are rejected at evaluation time
      // instead of being resolved.
      throw new OlapEvaluationException(context,
                                        OlapErrorCode.NATIVE_METHOD_EXEC_ERROR,
                                        new Serializable[]{"functions", "", "JAVA native functions cannot be defined in a SELECT statement (i.e., WITH NATIVE ...)"});
    }
    else
    {
      // Declared outside the try so every catch block can hand it to getErrorMessage; it stays
      // null when resolution itself throws, and the logged message then carries no code offset.
      OlapJavaMethod method = null;
      try
      {
        method = this.instr.resolveJavaNativeMethod(context);

        return doEvaluate(context, evaluator, method);
      }
      catch (ClassNotFoundException ex)
      {
        // The reported class name mirrors the one used for loading; for a function Foo it is
        // icCube.nativeFunctions.Foo.
        OlapLoggers.MDX_EVALUATION.error(getErrorMessage(method), ex);
        throw new OlapEvaluationException(context,
                                          OlapErrorCode.JAVA_CLASS_UNKNOWN,
                                          new Serializable[]{"icCube.nativeFunctions." + this.instr.getFunctionName()});
      }
      catch (InvocationTargetException ex)
      {
        OlapLoggers.MDX_EVALUATION.error(getErrorMessage(method), ex);
        // The error reports the exception thrown inside the Java function, not the reflective
        // wrapper around it.
        throw new OlapEvaluationException(context,
                                          OlapErrorCode.METHOD_EXEC_ERROR,
                                          new Serializable[]{getModulePrefix(),
                                                             getMethodName(),
                                                             String.valueOf(ex.getTargetException())});
      }
      catch (IllegalAccessException ex)
      {
        OlapLoggers.MDX_EVALUATION.error(getErrorMessage(method), ex);
        throw new OlapEvaluationException(context,
                                          OlapErrorCode.METHOD_EXEC_ERROR,
                                          new Serializable[]{getModulePrefix(),
                                                             getMethodName(),
                                                             String.valueOf(ex)});
      }
      catch (InstantiationException ex)
      {
        OlapLoggers.MDX_EVALUATION.error(getErrorMessage(method), ex);
        // Unlike the other reflective failures, InstantiationException maps to
        // METHOD_FIELD_UNKNOWN.
        throw new OlapEvaluationException(context,
                                          OlapErrorCode.METHOD_FIELD_UNKNOWN,
                                          new Serializable[]{getModulePrefix(),
                                                             getMethodName(),
                                                             String.valueOf(ex)});
      }
      catch (NoSuchMethodException ex)
      {
        OlapLoggers.MDX_EVALUATION.error(getErrorMessage(method), ex);
        throw new OlapEvaluationException(context,
                                          OlapErrorCode.METHOD_UNKNOWN,
                                          new Serializable[]{getModulePrefix(),
                                                             getMethodName(),
                                                             String.valueOf(ex)});
      }
      catch (RuntimeException ex)
      {
        // An OlapEvaluationException passes through unchanged so its own error code and parameters
        // are kept; any other runtime exception is logged and wrapped as METHOD_EXEC_ERROR.
        if (ex instanceof OlapEvaluationException)
        {
          throw ex;
        }
        OlapLoggers.MDX_EVALUATION.error(getErrorMessage(method), ex);
        throw new OlapEvaluationException(context,
                                          OlapErrorCode.METHOD_EXEC_ERROR,
                                          new Serializable[]{getModulePrefix(),
                                                             getMethodName(),
                                                             String.valueOf(ex)});
      }
    }
  }

  @NotNull
  private String getErrorMessage(@Nullable OlapJavaMethod method)
  {
    // An offset of -1 means no source line is known; for function Foo with offset 12 the message
    // is "JAVA Method Error ( Foo [code-offset:12] )", and without an offset it is "JAVA Method
    // Error ( Foo )".
    if (method == null || method.getOffset() == -1)
    {
      return getModuleName() + " Method Error ( " + getMethodName() + " )";
    }
    return getModuleName() + " Method Error ( " + getMethodName() + " [code-offset:" + method.getOffset() + "] )";
  }

  private String getModuleName()
  {
    return "JAVA";
  }

  private String getModulePrefix()
  {
    // Passed as the first parameter of the method error codes, with the function name as a
    // separate second parameter.
    return "JAVA!";
  }

  private String getMethodName()
  {
    return this.instr.getFunctionName();
  }

  private OlapEntity doEvaluate(GFContext context,
                                GFTupleEvaluator evaluator,
                                OlapJavaMethod method) throws IllegalAccessException,
                                                              InstantiationException,
                                                              InvocationTargetException
  {
    // Do the call :)
    Object javaResult;
    // The argument count comes from the MDX declaration, not from the reflective method's
    // parameter list.
    int argCount = this.instr.getFunctionArgCount();
    if (argCount == 0)
    {
      // With no arguments, parameter conversion is skipped and the method is invoked with a null
      // target and an empty array.
      javaResult = method.invoke(null, new Object[0]);
    }
    else
    {
      OlapEntity[] mdxParams = new OlapEntity[argCount];
      for (int ii = 0; ii < argCount; ii++)
      {
        // Arguments are fetched by position from the context's declared function arguments; for
        // two arguments, indexes 0 and 1.
        mdxParams[ii] = context.lookupDeclaredFunctionArgument(ii);
      }

      // Conversion is driven by the resolved method and also receives this node's location range.
      Object[] javaParams = OlapJavaMethodHelper.convertScalarEntityParamsToJavaNativeValues(getLocationRange(),
                                                                                             method,
                                                                                             mdxParams);
      javaResult = method.invoke(null, javaParams);
    }

    // The raw Java return value is turned back into an OLAP entity using the same context and
    // evaluator.
    OlapEntity mdxResult = OlapJavaMethodHelper.convertJavaResultToEntity(context,
                                                                          evaluator,
                                                                          javaResult);

    return mdxResult;
  }

}

/*
 * Base for Java functions callable from plugins, holding one or more parameter signatures and the
 * argument-count range derived from them. Callers pick a signature position, read its parameter
 * types, and call eval. eval checks the count and null primitives before handing the arguments to
 * the subclass's doEval.
 */
package rallemex.iccube.plugin.function;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class OlapPluginUserJavaFunction {

  private final int minArgs;
  private final int maxArgs;
  private final Class[][] signatures;

  protected OlapPluginUserJavaFunction(int minArgs, int maxArgs, Class... signature) {
    this.minArgs = minArgs;
    this.maxArgs = maxArgs;

    // A single signature may be shorter than maxArgs, since getParameterType repeats its last
    // type, but it may not be longer.
    if (maxArgs < signature.length) {
      throw new CdProgrammingException("User JAVA function [" + getClass().getSimpleName() + "] inconsistency [" + maxArgs + "]  - [" + signature.length + "]");
    }

    signatures = new Class[1][];
    signatures[0] = signature;
  }

  protected OlapPluginUserJavaFunction(Class[]... signatures) {
    this.signatures = signatures;

    // Example: signatures of lengths 1 and 3 give minArgs 1 and maxArgs 3. With no signatures the
    // bounds stay at MAX_VALUE and MIN_VALUE, so eval rejects every call.
    int min = Integer.MAX_VALUE;
    int max = Integer.MIN_VALUE;

    Set<Integer> lens = new HashSet<Integer>();

    for (Class[] signature : signatures) {
      // Lengths must be unique, e.g. two signatures of length 2 throw.
      if (lens.contains(signature.length)) {
        throw new CdProgrammingException("User JAVA function [" + getClass().getSimpleName() + "] inconsistency : all signatures must be of different lengths");
      }
      lens.add(signature.length);
      min = Math.min(min, signature.length);
      max = Math.max(max, signature.length);
    }

    this.minArgs = min;
    this.maxArgs = max;
  }

  protected OlapPluginUserJavaFunction(int minArgs, Class... signature) {
    this(minArgs, minArgs, signature);
  }

  public int getMinArgs() {
    return minArgs;
  }

  public int getMaxArgs() {
    return maxArgs;
  }

  public int getSignatureCount() {
    return signatures.length;
  }

  public int getParameterCount(int signaturePos) {
    return signatures[signaturePos].length;
  }

  public Class getParameterType(int signaturePos, int paramPos) {
    Class[] signature = signatures[signaturePos];
    // Positions past the end reuse the last type, e.g. a signature {Double, String} gives String
    // for position 1, 2 and beyond.
    return signature[Math.min(paramPos, signature.length-1)];
  }

  protected static Class[] newArray(Class<Double> doubleClass, int maxArgs) {
    // Fills maxArgs copies of the given class, e.g. 3 gives {Double, Double, Double}.
    Class[] array = new Class[maxArgs];
    Arrays.fill(array, doubleClass);
    return array;
  }

  @Nullable
  public OlapInstr asInstr(OlapCompilationContext context, OlapInstrLocationRange location, OlapFunctionCallInstr.Notation mdxNotation, OlapInstr[] args) {
    return null;
  }

  public Object eval(GFContext context, int signaturePos, Object[] args) throws OlapPluginEvaluationException {
    int nArgs = args.length;

    if (nArgs < minArgs || nArgs > maxArgs) {
      throw new OlapPluginEvaluationException(OlapPluginEvaluationException.Kind.VALUE_INVALID);
    }

    // Only the first minArgs arguments are checked; a null where the signature wants a primitive
    // makes the result null instead of calling doEval.
    for(int idx = 0; idx < minArgs; idx++) {
      if (args[idx] == null && getParameterType(signaturePos, idx).isPrimitive()) {
        return null;
      }
    }

    // signaturePos is not passed on, so doEval sees only the context and the arguments.
    return doEval(context, args);
  }

  protected abstract Object doEval(GFContext context, Object[] args) throws OlapPluginEvaluationException;

  public String getDescription() {
    return "";
  }

}

/*
 * Holds the per-compilation state that MDX entity compilers read and update: the XMLA caller,
 * configuration properties, optional default cell properties, and repositories for functions,
 * module methods, intrinsic member properties and tidy post-processors. compile and
 * compileOptional hand an entity to the context's own OlapCompilerRepository and pass this context
 * along, so a compiler can compile nested entities through the same context. Callers push and pop
 * MDX entities on a stack, and getErrorLocation reports the source range of the innermost one.
 * setDeclaredFunction records a declared function's name and parameters so they can be looked up
 * by name, and resetDeclaredFunction clears them again.
 */
package rallemex.iccube.olap.compiler;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.common.xmla.CdXmlaCaller;
import rallemex.iccube.collection.OlapStack;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapVisualMode;
import rallemex.iccube.mdx.parser.ast.MdxEntity;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.compiler.exception.OlapCompilationExceptionContext;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberProperty;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberPropertyManager;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunctionParameter;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.method.OlapModuleMethodCallInstrFactory;
import rallemex.iccube.olap.eval.method.OlapModuleMethodsRepository;
import rallemex.iccube.olap.eval.select.tidypostprocessor.OlapTidyPostProcessor;
import rallemex.iccube.olap.eval.select.tidypostprocessor.OlapTidyPostProcessorRepository;

import java.util.List;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport(CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE)
public class OlapCompilationContext implements OlapCompilationExceptionContext {
  /**
   * Subclass of OlapStack that only fixes the element type to MdxEntity and adds no members.
   */
  static class OlapMdxEntityStack extends OlapStack<MdxEntity> {
  }

  /**
   * Each context builds its own repository, so the OlapCompilerRepository constructor registers
   * every compiler again for each new context.
   */
  private final OlapCompilerRepository compilers = new OlapCompilerRepository();
  private final OlapIntrinsicMemberPropertyManager memberPropertyManager = new OlapIntrinsicMemberPropertyManager();

  private final CdXmlaCaller caller;

  /**
   * May be null, and the getter returns it as is.
   */
  @Nullable
  private final List<OlapCellProperty> mdxDefaultRequestedCellProperties;
  private final OlapProperties properties;
  private final OlapFunctionRepository functionRepository;
  private final OlapModuleMethodsRepository moduleMethodsRepository;
  /**
   * The entity stack and the two declared-function fields are the only state that changes after
   * construction, through push/pop and set/reset, with no synchronization.
   */
  private final OlapMdxEntityStack currentMdxEntity = new OlapMdxEntityStack();
  @Nullable
  private String declaredFunctionName;
  @Nullable
  private List<OlapDeclaredFunctionParameter> declaredFunctionArgNames;

  public OlapCompilationContext(
      CdXmlaCaller caller,
      @Nullable List<OlapCellProperty> mdxDefaultRequestedCellProperties,
      OlapProperties properties,
      OlapFunctionRepository functionRepository,
      OlapModuleMethodsRepository moduleMethodsRepository) {
    this.caller = caller;
    this.mdxDefaultRequestedCellProperties = mdxDefaultRequestedCellProperties;
    this.properties = properties;
    this.functionRepository = functionRepository;
    this.moduleMethodsRepository = moduleMethodsRepository;
  }

  public CdXmlaCaller getXmlaCaller() {
    return this.caller;
  }

  /**
   * Wether totals are visual.
   *
   * @return wether totals are visual
   */
  public boolean isVisualTotals() {
    // True only when the visual mode is exactly VISUAL_TOTAL; any other mode, including null,
    // gives false.
    return this.properties.getVisualMode() == OlapVisualMode.VISUAL_TOTAL;
  }

  /**
   * Wether compact sets are on during subselection
   *
   * @return wether sets are compacted during subselection
   */
  public boolean isCompactSetInSubSelect() {
    return this.properties.isCompactSetInSubSelect();
  }


  /**
   * MDX Default cell properties.
   *
   * @return MDX default cell properties
   */
  @Nullable
  public List<OlapCellProperty> getMdxDefaultRequestedCellProperties() {
    return this.mdxDefaultRequestedCellProperties;
  }

  // OlapCompilationExceptionContext Impl
  @Override
  @Nullable
  public OlapInstrLocationRange getErrorLocation() {
    // With nothing pushed there is no location to report, so null is returned before peek could
    // run on an empty stack.
    if (this.currentMdxEntity.isEmpty()) {
      return null;
    }

    // Peek rather than pop, so asking for the error location leaves the stack unchanged.
    final MdxEntity entity = this.currentMdxEntity.peek();
    return MdxEntityCompiler.createRange(entity);
  }

  public void pushCurrentMdxEntity(MdxEntity entity) {
    this.currentMdxEntity.push(entity);
  }

  /**
   * Each push needs a matching pop; the popped entity is returned so the caller can check it is
   * the one it pushed.
   */
  public MdxEntity popCurrentMdxEntity() {
    return this.currentMdxEntity.pop();
  }

  // Impl
  public OlapProperties getProperties() {
    return this.properties;
  }

  /**
   * Unchecked cast: the caller chooses T, so a wrong choice surfaces as a ClassCastException where
   * the result is assigned, not inside this method.
   */
  @SuppressWarnings("unchecked")
  public <T extends OlapInstr> T compile(MdxEntity mdx) {
    return (T) this.compilers.compile(this, mdx);
  }

  @Nullable
  public OlapInstr compileOptional(@Nullable MdxEntity mdx) {
    // A null entity gives null instead of reaching the repository, which calls getClass on its
    // argument.
    if (mdx == null) {
      return null;
    }

    return compile(mdx);
  }

  public OlapFunctionRepository getFunctionRepository() {
    return this.functionRepository;
  }

  public OlapFunction lookupExistingRegularFunction(String name) {
    final OlapFunction function = this.functionRepository.lookupFunction(name);
    // Declared functions are filtered out, so only regular functions are returned; an unknown name
    // and a declared one both count as an internal error.
    if (function == null || function.isDeclared()) {
      throw new CdProgrammingException("internal error : unknown function [" + name + "]");
    }

    return function;
  }

  @Nullable
  public OlapFunction lookupRegularFunction(String name) {
    final OlapFunction function = this.functionRepository.lookupFunction(name);
    // Same filter as lookupExistingRegularFunction, but absence is reported as null instead of an
    // exception.
    if (function == null || function.isDeclared()) {
      return null;
    }

    return function;
  }

  @Nullable
  public OlapModuleMethodCallInstrFactory lookupModuleMethods(String name) {
    return this.moduleMethodsRepository.lookupModule(name);
  }

  @Nullable
  public OlapIntrinsicMemberProperty getIntrinsicProperty(String name) {
    return this.memberPropertyManager.getIntrinsicProperty(name);
  }

  @Nullable
  public String getDeclaredFunctionName() {
    return this.declaredFunctionName;
  }

  @Nullable
  public OlapDeclaredFunctionParameter getDeclaredFunctionParameter(String name) {
    // When no declared function is set the list is null and the lookup returns null.
    final List<OlapDeclaredFunctionParameter> argNames = this.declaredFunctionArgNames;
    if (argNames != null) {
      for (int idx = 0; idx < argNames.size(); idx++) {
        final OlapDeclaredFunctionParameter argName = argNames.get(idx);
        // Names match case-insensitively and the first match wins, e.g. "amount" finds a parameter
        // named "Amount".
        if (name.equalsIgnoreCase(argName.getName())) {
          return argName;
        }
      }
    }

    return null;
  }

  /**
   * Overwrites any declared function already set; the previous name and parameters are not kept,
   * so declarations do not nest.
   */
  public void setDeclaredFunction(String function, List<OlapDeclaredFunctionParameter> argNames) {
    this.declaredFunctionName = function;
    this.declaredFunctionArgNames = argNames;
  }

  public void resetDeclaredFunction() {
    this.declaredFunctionName = null;
    this.declaredFunctionArgNames = null;
  }

  @Nullable
  public OlapTidyPostProcessor getTidyPostProcessor(String name) {
    // Uses the shared singleton repository, not state owned by this context.
    return OlapTidyPostProcessorRepository.INSTANCE.getTidyPostProcessor(name);
  }
}

/*
 * Represents a function declared in a select's WITH clause: its name, typed arguments, body
 * expression and optional properties holding a cube name and a cached flag. The token span runs
 * from the given first token to the end of the body. isCached combines the static and constant
 * flags with the optional cached property to give the function's cached setting.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionTypedArgExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxSelectFunction extends MdxSelectWithClause {

  private final CdMdxToken firstToken;
  private final boolean isConstant;
  private final boolean isStatic;
  private final MdxIdentifierExpression name;
  private final List<MdxFunctionTypedArgExpression> argNames;

  private final MdxExpression body;

  @Nullable
  private final MdxSelectFunctionProperties properties;

  public MdxSelectFunction(CdMdxToken firstToken, boolean isConstant,
                           boolean isStatic,
                           MdxIdentifierExpression name,
                           List<MdxFunctionTypedArgExpression> argNames,
                           MdxExpression body,
                           @Nullable MdxSelectFunctionProperties properties) {
    this.firstToken = firstToken;
    this.isConstant = isConstant;
    this.isStatic = isStatic;
    this.name = name;
    this.argNames = argNames;
    this.body = body;
    this.properties = properties;
  }

  @Nullable
  public MdxFunctionNativeBodyExpression getNativeFunctionSourceCode() {
    return body.getNativeFunctionSourceCode();
  }

  @Override
  public CdMdxToken getFirstToken() {
    return firstToken;
  }

  @Override
  public CdMdxToken getLastToken() {
    return body.getLastToken();
  }

  public boolean isConstant() {
    return isConstant;
  }

  public boolean isStatic() {
    return isStatic;
  }

  public MdxIdentifierExpression getName() {
    return name;
  }

  public List<MdxFunctionTypedArgExpression> getArgNameExpressions() {
    return argNames;
  }

  /**
   * Copies only the argument names into a new list, in declaration order; the typed expressions
   * stay available from getArgNameExpressions.
   */
  public List<String> getArgNames() {
    List<String> names = new ArrayList<>();

    for (MdxFunctionTypedArgExpression argName : argNames) {
      names.add(argName.getName());
    }

    return names;
  }

  public MdxExpression getBody() {
    return body;
  }

  @Nullable
  public String getCubeName() {
    if (properties != null) {
      return properties.getCubeName();
    }
    return null;
  }

  /**
   * Only static or constant functions can be cached, and for those an explicit cached property
   * wins while a missing one defaults to true. For example, a static function whose cached
   * property is false gives false, and a function that is neither static nor constant gives false
   * whatever its properties say.
   */
  public boolean isCached() {
    if (!isStatic && !isConstant) {
      return false;
    }

    Boolean cached = null;
    if (properties != null) {
      cached = properties.getCached();
    }

    if (cached != null) {
      return cached;
    }

    return true;
  }

  @Override
  public String toString() {
    return name.toString() + " AS ...";
  }
}

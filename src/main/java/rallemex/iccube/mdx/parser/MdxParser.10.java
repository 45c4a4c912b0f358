package rallemex.iccube.mdx.parser;
import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxRegularIdentifierToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxDeclaredFunctionArgumentCallExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionArgExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionCallExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionLongArgArrayWrapperExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionNameExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionStringArgArrayWrapperExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionTypedArgExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxLongLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxNoFunctionArgExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxStringLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.method.MdxMethodArgExpression;
import rallemex.iccube.mdx.parser.ast.expression.method.MdxMethodCallExpression;
import rallemex.iccube.mdx.parser.ast.expression.method.MdxMethodNameExpression;
import rallemex.iccube.mdx.parser.ast.expression.method.MdxMethodNamedArgExpression;
import rallemex.iccube.mdx.parser.ast.expression.method.MdxObjectMethodCallExpression;
import rallemex.iccube.mdx.parser.ast.expression.operator.MdxBinaryOperatorCallExpression;
import rallemex.iccube.mdx.parser.ast.expression.set.MdxSetItemOperatorExpression;
import rallemex.iccube.mdx.parser.ast.statement.MdxStatementExpression;
import rallemex.iccube.mdx.parser.exception.MdxParserException;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class MdxParser {
  
  static final Set<String> STANDARD_FUNCTIONS_CALL_WITH_NO_PAREN = new HashSet<>();
  private final MdxParsingContext context;
  
  private final Set<String> forwardDeclaredFunctions = new HashSet<>();
  private final Set<String> declaredFunctions = new HashSet<>();
  private final List<CdMdxToken> tokens;
  
  @Nullable
  private String currentDeclaredFunctionName;
  @Nullable
  private List<MdxFunctionTypedArgExpression> currentDeclaredFunctionArguments;
  private int currentTokenIndex;
  private boolean inTidyPostProcessor;
  
  /**
   * Parses the name after a postfix dot on arg0, or a regular call when arg0 is null. It returns a
   * function call, a bare function name, a member property access, or an item selection when "("
   * directly follows arg0.
   */
  private MdxExpression parseFunctionCall(@Nullable MdxExpression arg0) throws MdxParserException {
    CdMdxToken token = parseToken();
    if (token == null) {
      throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_FUNCTION_PROPERTY_NAME);
    }
    CdMdxTokenKind kind = token.getKind();
    CdMdxIdentifierToken name;
    boolean functionArgumentCall;
    if (CdMdxTokenKind.isIdentifier(kind)) {
      name = (CdMdxIdentifierToken)token;
      functionArgumentCall = false;
    } else if (CdMdxTokenKind.PROPERTIES == kind
               || CdMdxTokenKind.DIMENSION == kind
               || CdMdxTokenKind.AXIS == kind) {
      name = new CdMdxRegularIdentifierToken(token.getLocation(), token.getKind().name());
      functionArgumentCall = false;
    } else if (arg0 != null && CdMdxTokenKind.OPEN_PAREN == kind) {
      // arg0 names a parameter of the function being declared, so "x(...)" calls that parameter.
      // The "(" is pushed back so the shared path below reads the argument list.
      if (isDeclaredFunctionArgument(arg0) > -1) {
        name = (CdMdxIdentifierToken) (arg0).getFirstToken();
        functionArgumentCall = true;
        // Cleared so the parameter call is not treated as postfixed and its arguments are indexed
        // from 0.
        arg0 = null;
        unparseToken();
      } else {
        // arg0(expr) with arg0 not a declared parameter is an item selection and must hold exactly
        // one argument.
        boolean functionArgumentCall1 = false;
        MdxFunctionArgExpression arg = parseFunctionArgExpression(1);
        if (peekNextTokenKind() != CdMdxTokenKind.CLOSE_PAREN) {
          // A lone undelimited identifier without a key part was most likely meant as a function
          // name, so report an unknown function rather than an extra parameter.
          CdMdxToken regularIdentifier = asRegularIdentifier(arg0);
          if (regularIdentifier != null) {
            throw new MdxParserException(regularIdentifier, CdMdxErrorCode.PARSE_ITEM_UNKNOWN_FUNCTION, arg0.asMdx());
          }
          throw new MdxParserException(token, CdMdxErrorCode.PARSE_ITEM_EXTRA_PARAM, arg0.asMdx());
        } else {
          CdMdxToken close = parseToken(CdMdxTokenKind.CLOSE_PAREN);
          // Empty parentheses, as in "arg0()", give a no-arg placeholder, which is rejected as a
          // missing item parameter.
          if (arg.isNoArg()) {
            CdMdxToken regularIdentifier = asRegularIdentifier(arg0);
            if (regularIdentifier != null) {
              throw new MdxParserException(regularIdentifier, CdMdxErrorCode.PARSE_ITEM_UNKNOWN_FUNCTION, arg0.asMdx());
            }
            throw new MdxParserException(token, CdMdxErrorCode.PARSE_ITEM_MISSING_PARAM, arg0.asMdx());
          }
          return new MdxSetItemOperatorExpression(token, close, arg0, arg);  
        }
      }
    } else {
      throw new MdxParserException(token, CdMdxErrorCode.PARSE_UNEXPECTED_FUNCTION_PROPERTY_NAME, token.getLexeme());
    }
    
    // case for standard functions name
    String funName = functionArgumentCall ? name.getIdentifier() : asFunctionName(name);
    if (funName != null) {
      List<MdxFunctionArgExpression> args = new ArrayList<>();
      CdMdxToken open = null;
      CdMdxToken close = null;
      
      if (CdMdxTokenKind.OPEN_PAREN == peekNextTokenKind()) {
        open = parseToken(CdMdxTokenKind.OPEN_PAREN);
        if (CdMdxTokenKind.CLOSE_PAREN != peekNextTokenKind()) {
          // When postfixed, arg0 holds index 0, so explicit arguments are numbered from 1.
          args.addAll(parseFunctionArgExpressions(funName, arg0 == null ? 0 : 1));
        }
        close = parseToken(CdMdxTokenKind.CLOSE_PAREN);
        
        // A postfixed call to a function taking at most one parameter followed by a single
        // parenthesized argument is turned into an item selection on the function call.
        // Otherwise the syntax returns a function call with all the arguments.
      
        if (arg0 != null && args.size() == 1 && context.getFunctionMaxParamCount(funName) <= 1) {
          MdxFunctionCallExpression functionCall = new MdxFunctionCallExpression(name, MdxFunctionCallExpression.Notation.FUNCTION_POSTFIXED, funName, arg0);
          return new MdxSetItemOperatorExpression(open, close, functionCall, args.get(0));
        }
            
      }
      
      // regular notation unless the function is called postfixed on arg0
      MdxFunctionCallExpression.Notation notation = arg0 == null ? 
          MdxFunctionCallExpression.Notation.FUNCTION_REGULAR : MdxFunctionCallExpression.Notation.FUNCTION_POSTFIXED;
      
      int declaredFunctionArgumentIndex = isDeclaredFunctionArgument(funName);      
      if (declaredFunctionArgumentIndex > -1) {
        // This cannot happen because arg0 was cleared when the parameter call was recognized.
        if (arg0 != null) {
          throw new RuntimeException("internal error : MDX unexpected syntax (1)");
        }
        // This cannot happen because the "(" was pushed back, so open was always consumed above.
        if (open == null) {
          throw new RuntimeException("internal error : MDX unexpected syntax (2)");
        }
        return new MdxDeclaredFunctionArgumentCallExpression(name, open, close, currentDeclaredFunctionName, declaredFunctionArgumentIndex, funName, args);
      }
      
      // A bare regular name with no parentheses is a function reference, except for functions
      // listed as callable without parentheses. That list is matched in upper case.
      if (notation == MdxFunctionCallExpression.Notation.FUNCTION_REGULAR
          && open == null
          && close == null
          && !STANDARD_FUNCTIONS_CALL_WITH_NO_PAREN.contains(funName.toUpperCase())) {
        return new MdxFunctionNameExpression(name);
      }
      
      return new MdxFunctionCallExpression(name, open, close, notation, funName, arg0, args);
      
    } else if (isParseableMemberPropertyNameForFunctionCall(name)) {
      return new MdxFunctionCallExpression(
          name, 
          MdxFunctionCallExpression.Notation.PROPERTY,
          name.getIdentifier(),
          arg0);
      
    } else {
      throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_UNKNOWN_FUNCTION_PROPERTY, name.getLexeme());
    }
    
  }
  
  @Nullable
  private CdMdxToken asRegularIdentifier(MdxExpression arg0) {
    if (arg0 instanceof MdxIdentifierExpression id
        && id.getParts().size() == 1
        && !id.isLastPartDefinedAsKey()) {    
      return id.getParts().get(0);      
    }
    return null;
  }
  
  
  /**
   * offset is the index given to the first parsed argument: 0 for a regular call, 1 for a
   * postfixed call.
   */
  private List<MdxFunctionArgExpression> parseFunctionArgExpressions(String function, int offset) throws MdxParserException {
    // The name is matched case-insensitively.
    if ("LookupByKeys".equalsIgnoreCase(function)) { // case of lookup by keys
      return parseFunctionArgExpressionsLookupByKeys(offset);
    }
    List<MdxFunctionArgExpression> expressions = new ArrayList<>();
    expressions.add(parseFunctionArgExpression(offset));
    while (CdMdxTokenKind.COMMA == peekNextTokenKind()) {
      parseToken(CdMdxTokenKind.COMMA);
      expressions.add(parseFunctionArgExpression(offset + expressions.size()));      
    }
    return expressions;
  }
  
  /**
   * Packs runs of literal keys into one array argument. With offset 0, "LookupByKeys(obj, 'a',
   * 'b')" becomes [obj, strings(a, b)]. With offset 1, the keys from "obj.LookupByKeys('a','b')"
   * become [strings(a, b)].
   */
  private List<MdxFunctionArgExpression> parseFunctionArgExpressionsLookupByKeys(int offset) throws MdxParserException {
    List<MdxFunctionArgExpression> expressions = new ArrayList<>();
    expressions.add(parseFunctionArgExpression(offset));
    while (CdMdxTokenKind.COMMA == peekNextTokenKind()) {
      parseToken(CdMdxTokenKind.COMMA);
      expressions.add(parseFunctionArgExpression(offset + expressions.size()));      
    }
    
    boolean ignoreArg0 = offset == 0; // in regular notation arg0 is the looked-up object, not a key
    
    // count the string and long literals among the keys
    int stringCount = 0;
    int longCount = 0;
    // With offset 0, the first argument is skipped because it is the looked-up object.
    for (int ii = (ignoreArg0 ? 1 : 0); ii < expressions.size(); ii++) {
      MdxExpression arg = (expressions.get(ii)).getArg();
      if (arg instanceof MdxStringLiteralExpression) {
        stringCount++;
      } else if (arg instanceof MdxLongLiteralExpression) {
        longCount++;
      }
    }
    
    int expectedCount = ignoreArg0 ? expressions.size() - 1 : expressions.size();
    // Wrapping happens only when there are at least two keys and every key is a string literal. A
    // single key or mixed kinds are returned unchanged.
    if (stringCount > 1 && stringCount == expectedCount) { // array of string to wrap
      // The range starts at the first argument even when that is the looked-up object.
      CdMdxToken firstToken = expressions.getFirst().getArg().getFirstToken();
      CdMdxToken lastToken = expressions.getLast().getArg().getLastToken();
      List<String> args = new ArrayList<>();
      for (int ii = (ignoreArg0 ? 1 : 0); ii < expressions.size(); ii++) {
        MdxStringLiteralExpression arg = (MdxStringLiteralExpression)(expressions.get(ii)).getArg();
        // This is the literal's value, not its MDX text.
        args.add(arg.value());        
      }
      if (ignoreArg0) {
        return List.of(
            expressions.getFirst(), 
            new MdxFunctionStringArgArrayWrapperExpression(firstToken, lastToken, offset, args));
      }
      return List.of(new MdxFunctionStringArgArrayWrapperExpression(firstToken, lastToken, offset, args));
    } 
    
    // This follows the same rule as strings, but only when every key is a long literal.
    if (longCount > 1 && longCount == expectedCount) { // array of longs to wrap
      CdMdxToken firstToken = expressions.getFirst().getArg().getFirstToken();
      CdMdxToken lastToken = expressions.getLast().getArg().getLastToken();
      LongArrayList args = new LongArrayList();
      for (int ii = (ignoreArg0 ? 1 : 0); ii < expressions.size(); ii++) {
        MdxLongLiteralExpression arg = (MdxLongLiteralExpression)(expressions.get(ii)).getArg();
        args.add(arg.value());        
      }
      if (ignoreArg0) {
        return List.of(
            expressions.getFirst(), 
            new MdxFunctionLongArgArrayWrapperExpression(firstToken, lastToken, offset, args));
      }
      return List.of(new MdxFunctionLongArgArrayWrapperExpression(firstToken, lastToken, offset, args));
    }
        
    return expressions;
  }
  
  private MdxFunctionArgExpression parseFunctionArgExpression(int index) throws MdxParserException {
    MdxExpression expr;
    if (CdMdxTokenKind.COMMA == peekNextTokenKind()
        || CdMdxTokenKind.CLOSE_PAREN == peekNextTokenKind()) {
      // An empty slot between separators, such as "f(a,,b)", becomes a placeholder at the current
      // token. No token is consumed.
      expr = new MdxNoFunctionArgExpression(tokens.get(currentTokenIndex), index);      
    } else {
      expr = parseValueExpression();
    }
    return new MdxFunctionArgExpression(index, expr);
  }
  
  private boolean isParseableMemberPropertyNameForIdentifier(CdMdxIdentifierToken name) {
    return !name.isDelimited() && context.isParseableMemberPropertyName(name.getIdentifier());
  }
  
  private boolean isParseableMemberPropertyNameForFunctionCall(CdMdxIdentifierToken name) {
    return context.isParseableMemberPropertyName(name.getIdentifier());
  }
  
  /**
   * Returns the position of a one-part identifier among the current declared function's
   * parameters, or -1.
   */
  private int isDeclaredFunctionArgument(MdxExpression expr) {
    if (!(expr instanceof MdxIdentifierExpression id)) {
      return -1;
    }
    if (!id.isSimple()) {
      return -1;
    }
    String name = id.getLastPartAsString();    
    return isDeclaredFunctionArgument(name); 
  }
  
  /**
   * Matching is exact and case-sensitive, unlike function-name lookups. It returns -1 outside a
   * function declaration.
   */
  private int isDeclaredFunctionArgument (String name) {
    if (currentDeclaredFunctionArguments != null) {
      for (int ii = 0; ii < currentDeclaredFunctionArguments.size(); ii++) {
        MdxFunctionTypedArgExpression declaredFunctionParam = currentDeclaredFunctionArguments.get(ii);
        if (declaredFunctionParam.getName().equals(name)) {
          return ii;
        }
      }
    }
    return -1;
  }
  
  private boolean isPostFixedFunctionName(CdMdxIdentifierToken name) {
    return !name.isDelimited() && context.isPostFixedFunctionName(name.getIdentifier());
  }
  
  /**
   * ignoreForwardDeclaration lets callers skip functions that are only forward-declared.
   */
  private boolean isFunctionName(CdMdxIdentifierToken name, boolean ignoreForwardDeclaration) {
    return !name.isDelimited() && isFunctionNameX(name, ignoreForwardDeclaration);    
  }
  
  private boolean isFunctionNameX(CdMdxIdentifierToken name, boolean ignoreForwardDeclaration) {
    // inside a tidy post-processor, _ is always treated as a function name
    if (inTidyPostProcessor
        && "_".equalsIgnoreCase(name.getIdentifier())) {
      return true;
    }
    return context.isFunctionName(name.getIdentifier())
        || isFunctionDeclared(name.getIdentifier())
        || (!ignoreForwardDeclaration && isForwardDeclaredFunction(name.getIdentifier()));
  }
  
  /**
   * This is a linear case-insensitive scan, since the set itself compares case-sensitively.
   */
  private boolean isFunctionDeclared(String name) {
    for (String function : declaredFunctions) {
      if (function.equalsIgnoreCase(name)) {
        return true;
      }
    }      
    return false;
  }
  
  private boolean isForwardDeclaredFunction(String name) {
    for (String forwardFunctionName : forwardDeclaredFunctions) {
      if (forwardFunctionName.equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }
  
  private boolean isTidyPostProcessorName(CdMdxIdentifierToken name) {
    return context.isTidyPostProcessorName(name.getIdentifier());    
  }
  
  @Nullable
  private String asFunctionName(CdMdxIdentifierToken name) {
    if (name.isDelimited()) {
      return null;
    } else if (isFunctionNameX(name, false)) {
      return name.getIdentifier();
    } else if (isTidyPostProcessorName(name)) {
      return name.getIdentifier();
    } else {
      return null;
    }
  }
  
  /**
   * Chains method calls left to right: "a.m1().m2" nests m1 inside m2.
   */
  private MdxExpression parseMethodCall(@Nullable MdxExpression expr, CdMdxToken mcToken) throws MdxParserException {
    MdxMethodCallExpression mcExpr = doParseMethodCall(expr, mcToken);
    while (CdMdxTokenKind.OBJ_MC == peekNextTokenKind()) {
      mcToken = parseToken(CdMdxTokenKind.OBJ_MC);
      mcExpr = doParseMethodCall(mcExpr, mcToken);
    }
    return mcExpr;
  }
    
  private MdxMethodCallExpression doParseMethodCall(@Nullable MdxExpression object, CdMdxToken mcToken) throws MdxParserException {
    MdxMethodNameExpression name = parseMethodCallName();
    if (CdMdxTokenKind.OPEN_PAREN == peekNextTokenKind()) { // with parenthesis
      CdMdxToken openParen = parseToken(CdMdxTokenKind.OPEN_PAREN);
      List<MdxMethodArgExpression> args;
      if (CdMdxTokenKind.CLOSE_PAREN != peekNextTokenKind()) {
        args = doParseMethodCallArgs();
      } else {
        args = new ArrayList<>();
      }
      CdMdxToken closeParen = parseToken(CdMdxTokenKind.CLOSE_PAREN);
      return new MdxObjectMethodCallExpression(object, name, openParen, args, closeParen);
      
    } else { // no parenthesis -> only property / no method call
      // Without parentheses the method takes no argument list, so it is a property access.
      return new MdxObjectMethodCallExpression(object, name);
    }
  }
  
  /**
   * Reads any tokens joined by dots as the method name, for example "A.B.C". At least one token is
   * required.
   */
  private MdxMethodNameExpression parseMethodCallName() throws MdxParserException {
    List<CdMdxToken> tokens = new ArrayList<>();
    while (true) {
      CdMdxToken token = parseToken();
      if (token == null) {
        throw new MdxParserException(currentToken(), CdMdxErrorCode.PARSE_MISSING_IDENTIFIER);
      }
      tokens.add(token);
      if (peekNextTokenKind() != CdMdxTokenKind.DOT) {
        break;
      }
      tokens.add(parseToken(CdMdxTokenKind.DOT));
    }
    return new MdxMethodNameExpression(tokens);
  }
  
  private List<MdxMethodArgExpression> doParseMethodCallArgs() throws MdxParserException {
    List<MdxMethodArgExpression> expressions = new ArrayList<>();
    expressions.add(doParseMethodCallArg(expressions.size()));
    while (CdMdxTokenKind.COMMA == peekNextTokenKind()) {
      parseToken(CdMdxTokenKind.COMMA);
      expressions.add(doParseMethodCallArg(expressions.size()));      
    }
    return expressions;
  }
  
  /**
   * "name = value" at top level becomes a named argument, but only when the left side is an
   * identifier. Any other equality is kept as a positional argument.
   */
  private MdxMethodArgExpression doParseMethodCallArg(int argNo) throws MdxParserException {
    MdxExpression expr = parseValueExpression();
    // named args
    if (expr instanceof MdxBinaryOperatorCallExpression call
        && CdMdxTokenKind.EQ == call.getKind()) {
      List<MdxExpression> children = expr.getChildren();
      if (children.size() != 2) {
        throw new MdxParserException(expr.getFirstToken(), CdMdxErrorCode.PARSE_INVALID_METHOD_ARG, expr.asMdx());
      }
      MdxExpression nameExpr = children.get(0);
      if (nameExpr instanceof MdxIdentifierExpression) {
        return new MdxMethodNamedArgExpression(argNo, (MdxIdentifierExpression)nameExpr, children.get(1));
      }
    }
    return new MdxMethodArgExpression(argNo, expr);
  }
  
  @Nullable
  private MdxStatementExpression extractMdxStatement() throws CdMdxScannerException, MdxParserException {
    CdMdxToken select = null; 
    while ((select = parseToken()) != null && !CdMdxTokenKind.SELECT.equals(select.getKind())) {
      // looks for a SELECT statement
    }
    if (select == null) {
      return null;
    }
    unparseToken();
    MdxStatementExpression statement = parseSelect(false, true);
    return statement;
  }


}

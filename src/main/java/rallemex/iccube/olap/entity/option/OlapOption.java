/*
 * Represents a fixed set of named function options, each a singleton constant identified by its
 * lexeme, plus unregistered options made through the protected constructor. The private
 * constructor records every constant in a shared static map during class initialization, and
 * valueOf resolves a lexeme back to that same instance. Every rendering method returns the bare
 * lexeme, so an option prints in MDX and in the debugger exactly as it was registered.
 */
package rallemex.iccube.olap.entity.option;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.scalar.OlapOtherNonScalarAbstractEntity;
import rallemex.iccube.olap.entity.scalar.OlapTruncatedString;

import java.util.HashMap;
import java.util.Map;

public class OlapOption extends OlapOtherNonScalarAbstractEntity {

  /**
   * Must stay declared above the constants: static fields initialize in textual order, so each
   * constant's constructor needs this map to already exist when it calls put.
   */
  private static Map<String, OlapOption> allOptions = new HashMap<>();

  public static final OlapOption ADD_TO_RESULT = new OlapOption("ADD_TO_RESULT");
  public static final OlapOption AFTER = new OlapOption("AFTER");
  public static final OlapOption ALL = new OlapOption("ALL");
  public static final OlapOption ASC = new OlapOption("ASC");
  public static final OlapOption BASC = new OlapOption("BASC");
  public static final OlapOption BDESC = new OlapOption("BDESC");
  public static final OlapOption BEFORE = new OlapOption("BEFORE");
  public static final OlapOption BEFORE_AND_AFTER = new OlapOption("BEFORE_AND_AFTER");
  public static final OlapOption DESC = new OlapOption("DESC");
  public static final OlapOption CASE_SENSITIVE = new OlapOption("CASE_SENSITIVE");
  public static final OlapOption CASE_INSENSITIVE = new OlapOption("CASE_INSENSITIVE");
  public static final OlapOption CONSTRAINED = new OlapOption("CONSTRAINED");
  public static final OlapOption EXCLUDEEMPTY = new OlapOption("EXCLUDEEMPTY");
  public static final OlapOption INCLUDEEMPTY = new OlapOption("INCLUDEEMPTY");
  public static final OlapOption LEAVES = new OlapOption("LEAVES");
  public static final OlapOption POST = new OlapOption("POST");
  public static final OlapOption RECURSIVE = new OlapOption("RECURSIVE");
  public static final OlapOption SELF = new OlapOption("SELF");
  public static final OlapOption SELF_AND_AFTER = new OlapOption("SELF_AND_AFTER");
  public static final OlapOption SELF_AND_BEFORE = new OlapOption("SELF_AND_BEFORE");
  public static final OlapOption SELF_BEFORE_AFTER = new OlapOption("SELF_BEFORE_AFTER");
  public static final OlapOption STR_NUMBERS = new OlapOption("STR_NUMBERS");
  public static final OlapOption TYPED = new OlapOption("TYPED");


  private static final String FRIENDLY_NAME = "function option";

  private final String lexeme;

  /**
   * The flag is never read; the only effect is that this path skips registration, so valueOf can
   * never return such an instance.
   */
  protected OlapOption(String lexeme, boolean invalid) {
    this.lexeme = lexeme;
  }

  private OlapOption(String lexeme) {
    this.lexeme = lexeme;
    allOptions.put(lexeme, this);
  }

  public String getLexeme() {
    return lexeme;
  }

  @Override
  public String getFriendlyTypeName() {
    // For ASC this yields "function option(ASC)".
    return FRIENDLY_NAME + "(" + lexeme + ")";
  }

  /**
   * Lookup is exact and case-sensitive, so "asc" fails even though ASC exists.
   */
  public static OlapOption valueOf(String lexeme) {
    OlapOption option = allOptions.get(lexeme);
    if (option == null) {
      throw new IllegalArgumentException("No enum constant OlapOption [" + lexeme + "]");
    }
    return option;
  }

  @Override
  public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) throws OlapTruncatedString {
    // Truncation arguments are ignored; the lexeme is always returned whole.
    return lexeme;
  }

  @Override
  public String toStringForDebugger() {
    return lexeme;
  }

  @Override
  public String toStringForDebuggerAsValue() {
    return toStringForDebugger();
  }

  @Override
  public String toString() {
    return lexeme;
  }
}

/*
 * Every MDX token kind the scanner can produce. Each constant carries at most one category bit
 * from CdMdxTokenKinds, or 0, plus a text for error messages. The is* helpers test that bit,
 * except isKeyword, which asks CdMdxKeywordToken's keyword set. allOptions and allKeywords rebuild
 * lists from values() on every call.
 */
package rallemex.common.mdx.scanner;

import rallemex.common.mdx.scanner.token.CdMdxKeywordToken;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public enum CdMdxTokenKind {
	/**
	 * Constants built with only a text get category 0, so every bit test on them is false.
	 */
	ACTION("action"),
	ANNOTATION("annotation"),
	PARAMETER("parameter"),
	PREPROCESSOR("preprocessor"),

	/**
	 * The three identifier forms share the IDENTIFIER bit, so isIdentifier accepts each of them.
	 */
	REGULAR_IDENTIFIER(CdMdxTokenKinds.IDENTIFIER,"identifier"),
	DELIMITED_IDENTIFIER(CdMdxTokenKinds.IDENTIFIER,"delimited identifier"),
	AMP_DELIMITED_IDENTIFIER(CdMdxTokenKinds.IDENTIFIER,"key identifier"),
	STRING("string"),
	LONG("long"),
	DOUBLE("double"),
	NULL("NULL"),
	TRUE("TRUE"),
	FALSE("FALSE"),

	COMMA(","),
	DOT("."),
	OPEN_CURLY_BRACE("{"),
	CLOSE_CURLY_BRACE("}"),
	OPEN_PAREN("("),
	CLOSE_PAREN(")"),
	SEMI_COLON(";"),
	OBJ_MC("->"),

	/**
	 * Every comparison operator, from "==" through "<=", carries COMP_OPERATOR.
	 */
	EQEQ(CdMdxTokenKinds.COMP_OPERATOR, "=="),
	NEQEQ(CdMdxTokenKinds.COMP_OPERATOR,"!="),

	EQ(CdMdxTokenKinds.COMP_OPERATOR, "="),
	NE(CdMdxTokenKinds.COMP_OPERATOR,"<>"),

	GGT(CdMdxTokenKinds.COMP_OPERATOR,">>"),
	GGE(CdMdxTokenKinds.COMP_OPERATOR,">>="),

	LLT(CdMdxTokenKinds.COMP_OPERATOR,"<<"),
	LLE(CdMdxTokenKinds.COMP_OPERATOR,"<<="),

	GT(CdMdxTokenKinds.COMP_OPERATOR,">"),
	GE(CdMdxTokenKinds.COMP_OPERATOR,">="),

	LT(CdMdxTokenKinds.COMP_OPERATOR,"<"),
	LE(CdMdxTokenKinds.COMP_OPERATOR,"<="),

	PLUS("+"),
	MINUS("-"),
	DIVIDE("/"),
	MULTIPLY("*"),
	POWER("^"),
	RANGE(":"),

	AND("AND"),
	IS("IS"),
	IS_NOT("IS NOT"),
	NOT("NOT"),
	OR("OR"),
	XOR("XOR"),

	ALERT("ALERT"),
	AS("AS"),
	AXES("AXES"),
	AXIS("AXIS"),
	BEGIN("BEGIN"),
	BY("BY"),
	CALCULATED("CALCULATED"),
	CASE("CASE"),
	CATEGORY("CATEGORY"),
	CELL("CELL"),
	CHAPTERS("CHAPTERS"),
	COLUMNS("COLUMNS"),
	COMMIT("COMMIT"),
	CONST("CONST"),
	CREATE("CREATE"),
	CUBE("CUBE"),
	DEFINE_DEFAULT_MEMBER("DEFINE_DEFAULT_MEMBER"),
	DRILLTHROUGH("DRILLTHROUGH"),
	DROP("DROP"),
	DYNAMIC("DYNAMIC"),
	ELSE("ELSE"),
	EMPTY("EMPTY"),
	END("END"),
	EXISTING("EXISTING"),
	FILTERBY("FILTERBY"),
	FROM("FROM"),
	FUNCTION("FUNCTION"),
	IC3RUN("IC3RUN"),
	MAXROWS("MAXROWS"),
	MEMBER("MEMBER"),
	NATIVE("NATIVE"),
	NON("NON"),
	ON("ON"),
	PAGES("PAGES"),
	RETURN("RETURN"),
	ROLLBACK("ROLLBACK"),
	ROWS("ROWS"),
	SECTIONS("SECTIONS"),
	SELECT("SELECT"),
	SESSION("SESSION"),
	SET("SET"),
	STATIC("STATIC"),
	SET_TABLE_AGGREGATOR ("SET_TABLE_AGGREGATOR"),
	THEN("THEN"),
	TIDYPOSTPROCESSOR("TIDYPOSTPROCESSOR"),
	TRANSACTION("TRANSACTION"),
	UPDATE("UPDATE"),
	VISUAL("VISUAL"),
	WHEN("WHEN"),
	WHERE("WHERE"),
	WITH("WITH"),
	USE_EQUAL_ALLOCATION("USE_EQUAL_ALLOCATION"),
	USE_EQUAL_INCREMENT("USE_EQUAL_INCREMENT"),
	USE_WEIGHTED_ALLOCATION("USE_WEIGHTED_ALLOCATION"),
	USE_WEIGHTED_INCREMENT("USE_WEIGHTED_INCREMENT"),

	/**
	 * OPTION constants, 23 in all, make up the list returned by allOptions.
	 */
	ADD_TO_RESULT(CdMdxTokenKinds.OPTION, "ADD_TO_RESULT"),
	AFTER(CdMdxTokenKinds.OPTION, "AFTER"),
	ALL(CdMdxTokenKinds.OPTION,"ALL"),
	ASC(CdMdxTokenKinds.OPTION,"ASC"),
	BASC(CdMdxTokenKinds.OPTION,"BASC"),
	BDESC(CdMdxTokenKinds.OPTION,"BDESC"),
	BEFORE(CdMdxTokenKinds.OPTION,"BEFORE"),
	BEFORE_AND_AFTER(CdMdxTokenKinds.OPTION,"BEFORE_AND_AFTER"),
	CASE_SENSITIVE(CdMdxTokenKinds.OPTION,"CASE_SENSITIVE"),
	CASE_INSENSITIVE(CdMdxTokenKinds.OPTION,"CASE_INSENSITIVE"),
	CONSTRAINED(CdMdxTokenKinds.OPTION,"CONSTRAINED"),
	DESC(CdMdxTokenKinds.OPTION,"DESC"),
	EXCLUDEEMPTY(CdMdxTokenKinds.OPTION,"EXCLUDEEMPTY"),
	INCLUDEEMPTY(CdMdxTokenKinds.OPTION,"INCLUDEEMPTY"),
	LEAVES(CdMdxTokenKinds.OPTION,"LEAVES"),
	POST(CdMdxTokenKinds.OPTION,"POST"),
	RECURSIVE(CdMdxTokenKinds.OPTION,"RECURSIVE"),
	SELF(CdMdxTokenKinds.OPTION,"SELF"),
	SELF_AND_AFTER(CdMdxTokenKinds.OPTION,"SELF_AND_AFTER"),
	SELF_AND_BEFORE(CdMdxTokenKinds.OPTION,"SELF_AND_BEFORE"),
	SELF_BEFORE_AFTER(CdMdxTokenKinds.OPTION,"SELF_BEFORE_AFTER"),
	STR_NUMBERS(CdMdxTokenKinds.OPTION,"STR_NUMBERS"),
	TYPED(CdMdxTokenKinds.OPTION,"TYPED"),

	/**
	 * Hints tested by isIIfHint; DIMENSION and PROPERTIES below them have no category.
	 */
	EAGER(CdMdxTokenKinds.IIF_HINT,"EAGER"),
	HINT(CdMdxTokenKinds.IIF_HINT,"HINT"),
	LAZY(CdMdxTokenKinds.IIF_HINT,"LAZY"),
	STRICT(CdMdxTokenKinds.IIF_HINT,"STRICT"),
	DIMENSION("DIMENSION"),
	PROPERTIES("PROPERTIES"),

	/**
	 * INVISIBLE kinds, which CdMdxToken.isInvisible reports.
	 */
	COMMENT(CdMdxTokenKinds.INVISIBLE,"comment"),
	WHITE_SPACES(CdMdxTokenKinds.INVISIBLE, "white spaces"),
	EOL(CdMdxTokenKinds.INVISIBLE,"end of line"),

	MEASURE("MEASURE"),

	/**
	 * AGGR_TYPE kinds tested by isAggrType.
	 */
	AGGR_SUM(CdMdxTokenKinds.AGGR_TYPE,"AGGR_SUM"),
	AGGR_SUM_HIGH_PRECISION(CdMdxTokenKinds.AGGR_TYPE,"AGGR_SUM_HIGH_PRECISION"),
	AGGR_SUM_SQUARE(CdMdxTokenKinds.AGGR_TYPE,"AGGR_SUM_SQUARE"),
	AGGR_MIN(CdMdxTokenKinds.AGGR_TYPE,"AGGR_MIN"),
	AGGR_MAX(CdMdxTokenKinds.AGGR_TYPE,"AGGR_MAX"),
	/**
	 * Its error text is "AVG_LEAVES", without the AGGR_ prefix the other texts carry.
	 */
	AGGR_AVG_LEAVES(CdMdxTokenKinds.AGGR_TYPE,"AVG_LEAVES"),
	AGGR_COUNT(CdMdxTokenKinds.AGGR_TYPE,"AGGR_COUNT"),
	AGGR_DISTINCT_COUNT(CdMdxTokenKinds.AGGR_TYPE,"AGGR_DISTINCT_COUNT"),
	AGGR_NONE(CdMdxTokenKinds.AGGR_TYPE,"AGGR_NONE"),
	AGGR_NO_EMPTY(CdMdxTokenKinds.AGGR_TYPE,"AGGR_NO_EMPTY"),
	AGGR_VECTOR(CdMdxTokenKinds.AGGR_TYPE, "AGGR_VECTOR"),
	AGGR_VECTOR_SORTED(CdMdxTokenKinds.AGGR_TYPE, "AGGR_VECTOR_SORTED"),
	AGGR_VECTOR_UNIQUE(CdMdxTokenKinds.AGGR_TYPE, "AGGR_VECTOR_UNIQUE"),
	AGGR_VECTOR_ROW_NUMBER(CdMdxTokenKinds.AGGR_TYPE, "AGGR_VECTOR_ROW_NUMBER"),
	AGGR_NO_EMPTY_ROWS(CdMdxTokenKinds.AGGR_TYPE, "AGGR_NO_EMPTY_ROWS"),

	_LAST("_LAST");

	/**
	 * Category bit mask: 0, or one of the CdMdxTokenKinds constants.
	 */
	private final int kind;
	/**
	 * Literal spelling for keywords and punctuation; a description such as "identifier" or "long"
	 * for kinds that carry a value.
	 */
	private final String lexemeForError;

	/**
	 * @param lexemeForError lexeme for error.
	 */
	CdMdxTokenKind(String lexemeForError) {
		this(0, lexemeForError);
	}

	/**
	 * Constructor.
	 * @param kind kind.
	 * @param lexemeForError lexeme for error.
	 */
	CdMdxTokenKind(int kind, String lexemeForError) {
		this.kind = kind;
		this.lexemeForError = lexemeForError;
	}

	//---------------------------------- isKind helpers ----------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------

	public static boolean isIIfHint(@Nullable CdMdxTokenKind kind) {
		// Null gives false. GE has bit 4, and 4 & 1 is 0, so GE is no hint.
		return kind != null && (kind.kind & CdMdxTokenKinds.IIF_HINT) == CdMdxTokenKinds.IIF_HINT;
	}

	public static boolean isIdentifier(@Nullable CdMdxTokenKind kind) {
		return kind != null && (kind.kind & CdMdxTokenKinds.IDENTIFIER) == CdMdxTokenKinds.IDENTIFIER;
	}

	public static boolean isCompOperator(@Nullable CdMdxTokenKind kind) {
		// GE: 4 & 4 == 4, so true; PLUS has 0, so false.
		return kind != null && (kind.kind & CdMdxTokenKinds.COMP_OPERATOR) == CdMdxTokenKinds.COMP_OPERATOR;
	}

	public static boolean isOption(@Nullable CdMdxTokenKind kind) {
		return kind != null && (kind.kind & CdMdxTokenKinds.OPTION) == CdMdxTokenKinds.OPTION;
	}

	public static boolean isInvisible(@Nullable CdMdxTokenKind kind) {
		return kind != null && (kind.kind & CdMdxTokenKinds.INVISIBLE) == CdMdxTokenKinds.INVISIBLE;
	}

	public static boolean isAggrType(@Nullable CdMdxTokenKind kind) {
		return kind != null && (kind.kind & CdMdxTokenKinds.AGGR_TYPE) == CdMdxTokenKinds.AGGR_TYPE;
	}

	public static boolean isKeyword(@Nullable CdMdxTokenKind kind) {
		// Membership comes from CdMdxKeywordToken's keyword set, not from a category bit.
		return kind != null && CdMdxKeywordToken.getKeywords().contains(kind);
	}

	//---------------------------------- other helpers ----------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------

	public static List<CdMdxTokenKind> allOptions() {
		// Returns a new mutable list in declaration order.
		List<CdMdxTokenKind> options = new ArrayList<>();
		for (CdMdxTokenKind kind : CdMdxTokenKind.values()) {
			if (CdMdxTokenKind.isOption(kind)) {
				options.add(kind);
			}
		}
		return options;
	}

	public static List<CdMdxTokenKind> allKeywords() {
		// Results follow declaration order, not the keyword set's order.
		List<CdMdxTokenKind> options = new ArrayList<>();
		for (CdMdxTokenKind kind : CdMdxTokenKind.values()) {
			if (CdMdxTokenKind.isKeyword(kind)) {
				options.add(kind);
			}
		}
		return options;
	}

	public String getLexemeForError() {
		return this.lexemeForError;
	}
}

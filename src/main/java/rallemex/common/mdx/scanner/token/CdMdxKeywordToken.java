/*
 * Recognises MDX keywords. A static table maps each registered CdMdxTokenKind's lowercased enum
 * name to that kind. createKeyword looks up an identifier in the table and builds a keyword token
 * or returns null. The table is filled once in the static initializer, and nothing after that
 * changes it.
 */
package rallemex.common.mdx.scanner.token;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.CdMdxTokenLocation;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class CdMdxKeywordToken extends CdMdxToken {
	/**
	 * Keyed by lowercased enum constant names, for example AGGR_SUM stored as "aggr_sum".
	 * Multi-word kinds keep their underscores, so DEFINE_DEFAULT_MEMBER only matches the text
	 * "define_default_member" written as one identifier.
	 */
	private static final Map<String, CdMdxTokenKind> keywords = new HashMap<>();

	static {
		/* Aggregation methods */
		register(CdMdxTokenKind.AGGR_SUM);
		register(CdMdxTokenKind.AGGR_SUM_HIGH_PRECISION);
		register(CdMdxTokenKind.AGGR_SUM_SQUARE);
		register(CdMdxTokenKind.AGGR_MIN);
		register(CdMdxTokenKind.AGGR_MAX);
		register(CdMdxTokenKind.AGGR_AVG_LEAVES);
		register(CdMdxTokenKind.AGGR_COUNT);
		register(CdMdxTokenKind.AGGR_DISTINCT_COUNT);
		register(CdMdxTokenKind.AGGR_NONE);
		register(CdMdxTokenKind.AGGR_NO_EMPTY);
		register(CdMdxTokenKind.AGGR_VECTOR);
		register(CdMdxTokenKind.AGGR_VECTOR_ROW_NUMBER);
		register(CdMdxTokenKind.AGGR_VECTOR_SORTED);
		register(CdMdxTokenKind.AGGR_VECTOR_UNIQUE);
		register(CdMdxTokenKind.AGGR_NO_EMPTY_ROWS);

		register(CdMdxTokenKind.ACTION);
		register(CdMdxTokenKind.ALERT);
		register(CdMdxTokenKind.AND);
		register(CdMdxTokenKind.AS);
		register(CdMdxTokenKind.AXES);
		register(CdMdxTokenKind.AXIS);
		register(CdMdxTokenKind.BEGIN);
		register(CdMdxTokenKind.BY);
		register(CdMdxTokenKind.CALCULATED);
		register(CdMdxTokenKind.CASE);
		register(CdMdxTokenKind.CATEGORY);
		register(CdMdxTokenKind.CELL);
		register(CdMdxTokenKind.CHAPTERS);
		register(CdMdxTokenKind.COLUMNS);
		register(CdMdxTokenKind.COMMIT);
		register(CdMdxTokenKind.CONST);
		register(CdMdxTokenKind.CREATE);
		register(CdMdxTokenKind.CUBE);
		register(CdMdxTokenKind.DEFINE_DEFAULT_MEMBER);
		register(CdMdxTokenKind.DRILLTHROUGH);
		register(CdMdxTokenKind.DROP);
		register(CdMdxTokenKind.DYNAMIC);
		register(CdMdxTokenKind.ELSE);
		register(CdMdxTokenKind.EMPTY);
		register(CdMdxTokenKind.END);
		register(CdMdxTokenKind.EXISTING);
		register(CdMdxTokenKind.FILTERBY);
		register(CdMdxTokenKind.FROM);
		register(CdMdxTokenKind.FUNCTION);
		register(CdMdxTokenKind.IC3RUN);
		register(CdMdxTokenKind.IS);
		register(CdMdxTokenKind.MAXROWS);
		register(CdMdxTokenKind.MEASURE);
		register(CdMdxTokenKind.MEMBER);
		register(CdMdxTokenKind.NATIVE);
		register(CdMdxTokenKind.NON);
		register(CdMdxTokenKind.NOT);
		register(CdMdxTokenKind.ON);
		register(CdMdxTokenKind.OR);
		register(CdMdxTokenKind.PAGES);
		register(CdMdxTokenKind.RETURN);
		register(CdMdxTokenKind.ROLLBACK);
		register(CdMdxTokenKind.ROWS);
		register(CdMdxTokenKind.SECTIONS);
		register(CdMdxTokenKind.SELECT);
		register(CdMdxTokenKind.SESSION);
		register(CdMdxTokenKind.SET);
		register(CdMdxTokenKind.STATIC);
		register(CdMdxTokenKind.SET_TABLE_AGGREGATOR);
		register(CdMdxTokenKind.THEN);
		register(CdMdxTokenKind.TIDYPOSTPROCESSOR);
		register(CdMdxTokenKind.TRANSACTION);
		register(CdMdxTokenKind.UPDATE);
		register(CdMdxTokenKind.VISUAL);
		register(CdMdxTokenKind.WHEN);
		register(CdMdxTokenKind.WHERE);
		register(CdMdxTokenKind.WITH);
		register(CdMdxTokenKind.XOR);

		register(CdMdxTokenKind.ADD_TO_RESULT);
		register(CdMdxTokenKind.AFTER);
		register(CdMdxTokenKind.ALL);
		register(CdMdxTokenKind.ASC);
		register(CdMdxTokenKind.BASC);
		register(CdMdxTokenKind.BDESC);
		register(CdMdxTokenKind.BEFORE);
		register(CdMdxTokenKind.BEFORE_AND_AFTER);
		register(CdMdxTokenKind.CASE_SENSITIVE);
		register(CdMdxTokenKind.CASE_INSENSITIVE);
		register(CdMdxTokenKind.CONSTRAINED);
		register(CdMdxTokenKind.DESC);
		register(CdMdxTokenKind.EXCLUDEEMPTY);
		register(CdMdxTokenKind.INCLUDEEMPTY);
		register(CdMdxTokenKind.LEAVES);
		register(CdMdxTokenKind.POST);
		register(CdMdxTokenKind.RECURSIVE);
		register(CdMdxTokenKind.SELF);
		register(CdMdxTokenKind.SELF_AND_AFTER);
		register(CdMdxTokenKind.SELF_AND_BEFORE);
		register(CdMdxTokenKind.SELF_BEFORE_AFTER);
		register(CdMdxTokenKind.STR_NUMBERS);
		register(CdMdxTokenKind.TYPED);

		/* WITH MEMBER PROPERTIES */
		register(CdMdxTokenKind.EAGER);
		register(CdMdxTokenKind.HINT);
		register(CdMdxTokenKind.LAZY);
		register(CdMdxTokenKind.STRICT);
		register(CdMdxTokenKind.USE_EQUAL_ALLOCATION);
		register(CdMdxTokenKind.USE_EQUAL_INCREMENT);
		register(CdMdxTokenKind.USE_WEIGHTED_ALLOCATION);
		register(CdMdxTokenKind.USE_WEIGHTED_INCREMENT);
	}

	/**
	 * The keyword string becomes the lexeme, so it keeps the spelling of the source and not the
	 * lowercased table key.
	 */
	public CdMdxKeywordToken(final CdMdxTokenLocation where, final CdMdxTokenKind kind, final String keyword) {
		super(where, kind, keyword);
	}

	/**
	 * Uses put, so registering a kind twice just overwrites the same key with the same kind. A
	 * kind that is never registered here can never come out of createKeyword.
	 */
	private static void register(final CdMdxTokenKind kind) {
		keywords.put(kind.name().toLowerCase(), kind);
	}

	/**
	 * Returns the map's live values view in HashMap iteration order, which is unspecified, so
	 * callers should not rely on any ordering.
	 */
	public static Collection<CdMdxTokenKind> getKeywords() {
		return keywords.values();
	}

	/**
	 * The lookup ignores case, so "Select", "SELECT" and "select" all give a keyword token of kind
	 * SELECT whose lexeme is the text as written.
	 */
	@Nullable
	public static CdMdxKeywordToken createKeyword(final CdMdxTokenLocation where, final String identifier) {
		final CdMdxTokenKind kind = keywords.get(identifier.toLowerCase());

		// A null result means the identifier is not a keyword, and the caller decides how to treat
		// it instead.
		if (kind != null) {
			return new CdMdxKeywordToken(where, kind, identifier);
		} else {
			return null;
		}
	}
}

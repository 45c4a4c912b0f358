/*
 * Turns a dotted MDX identifier string into an OlapEntityIdentifier. The input first goes through
 * delimitParts, which wraps each unbracketed dot-separated part containing a space in square
 * brackets. It then goes to MdxParser.parseIdentifierExpression with a freshly built
 * MdxParsingContext, and MdxEntityCompiler compiles the resulting expression. The parseIdentifier
 * forms return null on blank input or on scanner and parser errors, while the parseIdentifierX
 * forms let those exceptions through. No state is kept between calls.
 */
package rallemex.iccube.mdx.parser;

import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.configuration.component.properties.OlapPropertyDescriptions;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.exception.MdxParserException;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberPropertyManager;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;
import rallemex.iccube.olap.schema.OlapSchemaFunctionRepository;

import java.util.Arrays;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public abstract class MdxParserIdentifierHelper
{
	/**
	 * Null or blank input returns null without parsing. Only CdMdxScannerException and
	 * MdxParserException are caught and turned into null, so any other runtime exception still
	 * reaches the caller.
	 */
	@Nullable(value = "cannot be parsed into an identifier for whatever reason")
	public static OlapEntityIdentifier parseIdentifier(boolean acceptSCAN_EMPTY_DELIMITED_ID, String mdx, String identifierKind)
	{
		if (CdStringUtils.isNullOrBlank(mdx))
			return null;

		try
		{
			return parseIdentifierX(acceptSCAN_EMPTY_DELIMITED_ID, mdx, identifierKind);
		}
		catch (CdMdxScannerException | MdxParserException ex)
		{
			return null;
		}
	}

	public static OlapEntityIdentifier parseIdentifierX(boolean acceptSCAN_EMPTY_DELIMITED_ID, String mdx, String identifierKind) throws MdxParserException, CdMdxScannerException
	{
		// A new random UUID serves as the hash on every call, so two parses of the same text never
		// share a hash value.
		String mdxHash = UUID.randomUUID().toString();

		// Each dotted part with spaces that is not already bracketed is wrapped as a single delimited token.
		// For example, "Sales Amount" becomes "[Sales Amount]", while "[A B]" stays unchanged.
		String token = delimitParts(mdx);
		MdxIdentifierExpression expression = parseIdentifierExpression(acceptSCAN_EMPTY_DELIMITED_ID, token, mdxHash, identifierKind);
		return MdxEntityCompiler.createOlapIdentifier(expression);
	}

	/**
	 * Same contract as the three-argument form, but it delegates to the two-argument
	 * parseIdentifierX.
	 */
	@Nullable(value = "cannot be parsed into an identifier for whatever reason")
	public static OlapEntityIdentifier parseIdentifier(String mdx, String identifierKind)
	{
		if (CdStringUtils.isNullOrBlank(mdx))
			return null;

		try
		{
			return parseIdentifierX(mdx, identifierKind);
		}
		catch (CdMdxScannerException | MdxParserException ex)
		{
			return null;
		}
	}

	/**
	 * Equivalent to the three-argument parseIdentifierX with acceptSCAN_EMPTY_DELIMITED_ID set to
	 * false.
	 */
	public static OlapEntityIdentifier parseIdentifierX(String mdx, String identifierKind) throws MdxParserException, CdMdxScannerException
	{
		String mdxHash = UUID.randomUUID().toString();

		String token = delimitParts(mdx);
		MdxIdentifierExpression expression = parseIdentifierExpression(false, token, mdxHash, identifierKind);
		return MdxEntityCompiler.createOlapIdentifier(expression);
	}

	/**
	 * Splits on dots only outside brackets, so "[a.b].c d" yields the parts "[a.b]" and "c d" and
	 * becomes "[a.b].[c d]"; each part goes through delimitPart.
	 */
	private static String delimitParts(String mdx)
	{
		StringBuilder token = new StringBuilder();
		int start = 0;
		boolean inBracket = false;
		for (int i = 0; i < mdx.length(); i++)
		{
			char c = mdx.charAt(i);
			if (inBracket)
			{
				// Inside a bracket, a doubled "]]" is an escaped bracket: the index skips the
				// second one so it cannot close the bracket, and only a single "]" ends it.
				if (c == ']')
				{
					if (i + 1 < mdx.length() && mdx.charAt(i + 1) == ']')
						i++;
					else
						inBracket = false;
				}
			}
			else if (c == '[')
				inBracket = true;
			else if (c == '.')
			{
				token.append(delimitPart(mdx.substring(start, i))).append('.');
				start = i + 1;
			}
		}
		// The loop never handles the text after the last dot, so it is delimited here; a trailing
		// dot gives an empty final part, which delimitPart leaves empty.
		return token.append(delimitPart(mdx.substring(start))).toString();
	}

	private static String delimitPart(String part)
	{
		// Parts with a space and no "[" are wrapped and have any "]" doubled, so "A]B C" becomes
		// "[A]]B C]"; parts with no space, or already holding a "[", pass through unchanged.
		return part.contains(" ") && !part.contains("[") ? "[" + part.replace("]", "]]") + "]" : part;
	}

	private static MdxIdentifierExpression parseIdentifierExpression(boolean acceptSCAN_EMPTY_DELIMITED_ID, String mdx, String mdxHash, String identifierKind) throws MdxParserException, CdMdxScannerException
	{
		// Every call builds new properties with excelFixDotMembers set to true, new repositories
		// and a new member property manager, and passes true for assertLastTokenParsed, so no
		// context is shared between calls.
		OlapProperties properties = new OlapProperties(Arrays.<OlapProperty>asList(OlapPropertyDescriptions.excelFixDotMembers.asProperty(true)));

		OlapFunctionRepository functionRepository = new OlapFunctionRepository(true);
		OlapSchemaFunctionRepository schemaFunctionRepository = new OlapSchemaFunctionRepository(functionRepository);
		OlapIntrinsicMemberPropertyManager memberPropertyManager = new OlapIntrinsicMemberPropertyManager(true);
		MdxParsingContext context = new MdxParsingContext(properties, functionRepository, schemaFunctionRepository.createSnapshot(), memberPropertyManager, true, acceptSCAN_EMPTY_DELIMITED_ID);

		return MdxParser.parseIdentifierExpression(context, mdx, mdxHash, identifierKind);
	}
}

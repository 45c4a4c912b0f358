/*
 * Reads an MDX script, either from a File decoded as UTF-8 or from any Reader, into one string and
 * passes it to MdxParser.parseMdxScript. The File form opens a reader and delegates to the Reader
 * form. File, encoding and read failures become MdxParserException with a matching error code.
 */
package rallemex.iccube.mdx.parser;

import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.iccube.mdx.parser.ast.expression.script.MdxScriptExpression;
import rallemex.iccube.mdx.parser.exception.MdxParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;

public abstract class MdxScriptParserHelper
{
	public static final String FILE_ENCODING = "UTF-8";

	public static MdxScriptExpression parse(MdxParsingContext context, File script, String scriptHash) throws CdMdxScannerException, MdxParserException
	{
		String charsetName = FILE_ENCODING;

		InputStreamReader reader = null;
		try
		{
			reader = new InputStreamReader(new FileInputStream(script), charsetName);

			// The file's short name, not its path, is passed on as the script filename; only the
			// not-found error reports the absolute path.
			return parse(context, script.getName(), reader, scriptHash);
		}
		catch (FileNotFoundException ex)
		{
			throw new MdxParserException(null, CdMdxErrorCode.PARSE_SCRIPT_FILE_NOT_FOUND, script.getAbsolutePath());
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new MdxParserException(null, CdMdxErrorCode.PARSE_SCRIPT_FILE_ENCODING_ERROR, charsetName);
		}
		finally
		{
			// Runs after the delegate has read the whole file or failed; closeQuietly accepts the
			// null reader left when opening fails and swallows close errors.
			IOUtils.closeQuietly(reader);
		}
	}

	/**
	 * Reads the Reader fully but does not close it; closing is left to the caller, as the File
	 * form does in its finally block.
	 */
	public static MdxScriptExpression parse(MdxParsingContext context, String filename, Reader script, String scriptHash) throws CdMdxScannerException, MdxParserException
	{
		try
		{
			String mdx = IOUtils.toString(script);

			return MdxParser.parseMdxScript(context, filename, mdx, scriptHash);
		}
		catch (IOException ex)
		{
			throw new MdxParserException(null, CdMdxErrorCode.PARSE_SCRIPT_FILE_IO_ERROR, filename, ex.getMessage());
		}
	}
}

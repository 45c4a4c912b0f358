package rallemex.iccube.mdx.parser;

import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.iccube.mdx.parser.ast.MdxEntity;
import rallemex.iccube.mdx.parser.exception.MdxParserException;

/**
 * Strategy for parsing a specific {@link MdxEntity}.
 */
public interface MdxParsingStrategy<ENTITY extends MdxEntity>
{
	/**
	 * Parse using the provided {@link MdxParser}.
	 * @param parser {@link MdxParser}
	 * @return {@link MdxEntity}
	 * @throws CdMdxScannerException
	 * @throws MdxParserException
	 */
	public ENTITY parse(MdxParser parser) throws CdMdxScannerException, MdxParserException;
}

/*
 * Parser error for a function defined twice; it reports PARSE_DUPLICATED_FUNCTION with the name as
 * its parameter and keeps the name for callers.
 */
package rallemex.iccube.mdx.parser.exception;

import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.CdMdxToken;

public class MdxDuplicatedFunctionParserException extends MdxParserException {

    private static final long serialVersionUID = -8764528747998924775L;
    private final String name;

    public MdxDuplicatedFunctionParserException(CdMdxToken token, String name) {
        super(token, CdMdxErrorCode.PARSE_DUPLICATED_FUNCTION, name);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

/*
 * Runtime exception with the fixed message "Truncated string".
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.exception.CdRuntimeException;

public class OlapTruncatedString extends CdRuntimeException {
	private static final long serialVersionUID = -3337153303435196504L;
	
	public OlapTruncatedString() {
		super("Truncated string");
	}
}

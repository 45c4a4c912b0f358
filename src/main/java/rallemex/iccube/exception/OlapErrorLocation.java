/*
 * Abstract base for OLAP error locations that adds nothing to CdErrorLocation.
 */
package rallemex.iccube.exception;

import rallemex.common.exception.CdErrorLocation;

public abstract class OlapErrorLocation extends CdErrorLocation {
}

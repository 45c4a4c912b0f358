/*
 * Marks MDX locations as error locations.
 */
package rallemex.common.mdx.error;

import rallemex.common.exception.CdErrorLocation;

/**
 * Abstract base that types MDX error locations; it adds nothing to CdErrorLocation.
 */
public abstract class CdMdxErrorLocation  extends CdErrorLocation {
}

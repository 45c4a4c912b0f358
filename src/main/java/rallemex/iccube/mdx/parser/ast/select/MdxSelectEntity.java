/*
 * Base type for parts of a select statement; it makes each subclass supply its own toString.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.iccube.mdx.parser.ast.MdxEntity;

public abstract class MdxSelectEntity extends MdxEntity
{
   @Override
   public abstract String toString();
}

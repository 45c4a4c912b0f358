/*
 * Empty interface with no members, usable only as a type.
 */
package rallemex.iccube.builder.common;

public interface OlapBuilderTypeUIXmlIdentifier
{
}

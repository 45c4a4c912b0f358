/*
 * Interface with a single boolean method, checkColumnSize, that implementing classes must supply.
 */
package rallemex.iccube.builder.common;

public interface IOlapBuilderLineReaderTable
{
    boolean checkColumnSize();
}

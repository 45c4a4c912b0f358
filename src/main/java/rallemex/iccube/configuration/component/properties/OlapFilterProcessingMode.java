/*
 * Three named filter processing modes; the enum holds no behavior beyond its constants.
 */
package rallemex.iccube.configuration.component.properties;

public enum OlapFilterProcessingMode
{
    LAMBDA,

    ITERATOR,

    ITERATOR_ST
}

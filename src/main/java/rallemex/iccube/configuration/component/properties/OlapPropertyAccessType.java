/*
 * Says whether a property can only be read or can also be changed.
 */
package rallemex.iccube.configuration.component.properties;

public enum OlapPropertyAccessType {
  READ,
  READ_WRITE
}

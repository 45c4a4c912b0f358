/*
 * Fixed set of request kinds a request returns from getKind.
 */
package rallemex.iccube.request.request;

public enum IcCubeRequestKind {
  LOAD,
  MDX,
  SQL,
  OTHER,
}

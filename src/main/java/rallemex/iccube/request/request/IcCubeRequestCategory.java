/*
 * Fixed set of values a request returns from getCategory.
 */
package rallemex.iccube.request.request;

public enum IcCubeRequestCategory {
    GWT,
    UX,
    GVI,
    XMLA,
    OTHER,
}

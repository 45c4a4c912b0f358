/*
 * Coarse request categories reported by XmlaQuery.getKind and its tracking text.
 */
package rallemex.xmla.model.message;

public enum XmlaQueryKind {
    LOAD,
    MDX,
    DMV,
    OTHER
}

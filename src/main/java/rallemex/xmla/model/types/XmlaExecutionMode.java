/*
 * Two modes, Execute and Prepare, with no numeric codes attached.
 */
package rallemex.xmla.model.types;

public enum  XmlaExecutionMode implements XmlaEnum {
    Execute,
    Prepare
}

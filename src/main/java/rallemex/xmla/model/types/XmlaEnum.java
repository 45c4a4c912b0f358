package rallemex.xmla.model.types;

/**
 * Marker for XML/A enumerations.
 * */
public interface XmlaEnum {
}

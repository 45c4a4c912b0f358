package rallemex.xmla.model.discover;

/**
 * Marker interface. Used for typing of discovered schemas.
 *
 * @see rallemex.xmla.model.annotation.XmlaAnDiscoverType
 */
public interface IXmlaDiscover {
}

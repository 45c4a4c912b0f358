package rallemex.iccube.ux;

/**
 * Marker for the objects that are sent as they are (serialized to JSON) to the web UI.
 */
public interface UxSerializable {
}

package rallemex.iccube.contextual;

/**
 * An item of a definition (schema, cube, role, user, ...) that errors can be attached to; while it
 * is pushed on an error manager, the errors reported name it through its visual id.
 */
public interface IOlapContextual {

    /**
     * The text that identifies this item in error messages, e.g. its name.
     */
    String getContextVisualId();

}

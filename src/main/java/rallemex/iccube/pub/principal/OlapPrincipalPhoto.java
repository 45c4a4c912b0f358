package rallemex.iccube.pub.principal;

/**
 * The picture of a user as returned by an authentication service: its bytes and their MIME type
 * (e.g. "image/png").
 */
public class OlapPrincipalPhoto {

    private final String mimeType;

    private final byte[] content;

    public OlapPrincipalPhoto(String mimeType, byte[] content) {
        this.mimeType = mimeType;
        // The array is kept as given, not copied, and getContent returns that same array, so
        // changes to it show through.
        this.content = content;
    }

    public String getMimeType() {
        return mimeType;
    }

    public byte[] getContent() {
        return content;
    }
}

/*
 * Immutable pairing of a local file with the name it is attached under.
 */
package rallemex.iccube.fs;

import java.io.File;

public class OlapAttachment {
    public final File file;
    public final String attachmentName;

    public OlapAttachment(final File file, final String attachmentName) {
        this.file = file;
        this.attachmentName = attachmentName;
    }
}

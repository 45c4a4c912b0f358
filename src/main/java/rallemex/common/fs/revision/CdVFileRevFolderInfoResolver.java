/*
 * Callback that derives optional info text from a name and a file, possibly failing with
 * IOException.
 */
package rallemex.common.fs.revision;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public interface CdVFileRevFolderInfoResolver {

    @Nullable
    String resolve(String name, File file) throws IOException;

}

/*
 * Immutable record pairing a CdVFileRevManagerKind with temporary-directory and repository File
 * values.
 */
package rallemex.common.fs.revision;

import java.io.File;

public record CdVFileRevHelperConf(CdVFileRevManagerKind kind, File tmpDirectory, File repository) {}

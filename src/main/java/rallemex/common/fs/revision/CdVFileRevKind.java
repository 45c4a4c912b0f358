/*
 * Classifies a CdVFileRev as BOOKMARK when hasBookmark is true, otherwise as OPERATION.
 */
package rallemex.common.fs.revision;

public enum CdVFileRevKind {
	BOOKMARK,
	OPERATION;
	
	public static CdVFileRevKind from(CdVFileRev revision) {
		return revision.hasBookmark() ? BOOKMARK : OPERATION;
	}
}

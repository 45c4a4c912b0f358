/*
 * Bookmark action: reports itself as a bookmark and writes its message under the bookmark key,
 * plus the author under the shared operationBy key only when it is non-blank.
 */
package rallemex.common.fs.revision;

import rallemex.common.utils.CdStringUtils;

import java.util.Properties;

import org.jetbrains.annotations.Nullable;

public class CdVFileRevActionBookmark extends CdVFileRevAction {

    public CdVFileRevActionBookmark(@Nullable String messageBy, String message) {
        super(messageBy, message);
    }

    @Override
    public boolean isBookmark() {
        return true;
    }

    @Override
    public void setupProperties(Properties properties) {
        if (CdStringUtils.isNotNullAndNotBlank(this.messageBy)) {
            properties.put(CdVFileRev.OPERATION_BY, this.messageBy);
        }
        properties.put(CdVFileRev.BOOKMARK, this.message);
    }

}

/*
 * Base type for an action recorded in a revision's properties, carrying a message and an optional
 * author. Subclasses report whether they are a bookmark or an operation and write themselves back
 * to properties. create rebuilds actions from loaded properties, so the keys it reads must match
 * what setupProperties writes.
 */
package rallemex.common.fs.revision;

import rallemex.common.utils.CdStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

public abstract class CdVFileRevAction {

    @Nullable
    protected final String messageBy;
    protected final String message;

    public CdVFileRevAction(
        @Nullable String messageBy,
        String message
    ) {
        this.messageBy = messageBy;
        this.message = message;
    }

    public boolean isBookmark() {
        return false;
    }

    public boolean isOperation() {
        return false;
    }

    public abstract void setupProperties(Properties properties);

    /**
     * Builds the operation first, then the bookmark, and returns null when neither key is
     * non-blank. Both kinds share the single operationBy key, so when both are present the author
     * goes to the operation and the bookmark gets null, which keeps one author from being attached
     * to two actions.
     */
    @Nullable
    public static List<CdVFileRevAction> create(Properties properties) {
        List<CdVFileRevAction> actions = null;
        final String operation = properties.getProperty(CdVFileRev.OPERATION);
        if (CdStringUtils.isNotNullAndNotBlank(operation)) {
            if (actions == null) {
                actions = new ArrayList<>();
            }
            final String operationBy = properties.getProperty(CdVFileRev.OPERATION_BY);
            actions.add(new CdVFileRevActionOperation(operationBy, operation));
        }
        final String bookmark = properties.getProperty(CdVFileRev.BOOKMARK);
        if (CdStringUtils.isNotNullAndNotBlank(bookmark)) {
            if (actions == null) {
                actions = new ArrayList<>();
            }
            if (CdStringUtils.isNotNullAndNotBlank(operation)) {
                actions.add(new CdVFileRevActionBookmark(null, bookmark));
            } else {
                final String operationBy = properties.getProperty(CdVFileRev.OPERATION_BY);
                actions.add(new CdVFileRevActionBookmark(operationBy, bookmark));
            }
        }
        return actions;
    }

    @Override
    public String toString() {
        return this.message;
    }

}

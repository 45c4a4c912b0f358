/*
 * Describes one stored revision of a main file: the revision file on disk, the actions read from
 * its properties, and optionally its text payload. The sort value comes from one of two naming
 * schemes: names like r12.zip give an integer number, and other names are parsed as a UTC
 * timestamp, with the file's last-modified time as a fallback. Bookmark, operation and author
 * queries each scan the action list and return the first match, or null when there is none.
 */
package rallemex.common.fs.revision;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.utils.CdStringUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class CdVFileRev {

    /**
     * The digit group cannot carry a sign, so a parsed number is never -1, which leaves -1 free to
     * mean "no number in the name".
     */
    private static final Pattern DEPRECATED_FILE_NUMBER_PATTERN = Pattern.compile("^r(\\d+)\\.zip$");

    public static final String BOOKMARK = "bookmark";
    public static final String OPERATION = "operation";
    public static final String OPERATION_BY = "operationBy";

    private final String mainFileName;
    private final File file;
    /**
     * Number taken from the file name, or -1 when the name does not match; r12.zip gives 12.
     */
    private final int number;
    private final List<CdVFileRevAction> actions;
    @Nullable
    private final String payload;

    public CdVFileRev(String mainFileName, File file, @Nullable List<CdVFileRevAction> actions, @Nullable String payload) {
        this.mainFileName = mainFileName;
        this.file = file;
        final Matcher matcher = DEPRECATED_FILE_NUMBER_PATTERN.matcher(file.getName());
        // A digit run beyond int range makes parseInt throw NumberFormatException out of the
        // constructor.
        if (matcher.find()) {
            this.number = Integer.parseInt(matcher.group(1));
        } else {
            this.number = -1;
        }
        this.actions = actions;
        this.payload = payload;
    }

    public String getMainFileName() {
        return mainFileName;
    }

    public File getFile() {
        return file;
    }

    public String getRevFileName() {
        return this.file.getName();
    }

    /**
     * Display name: the number as text (r7.zip shows as 7), otherwise the full file name.
     */
    public String getRevFileNameS() {
        return this.number != -1 ? String.valueOf(this.number) : this.file.getName();
    }

    /**
     * Sort key for ordering revisions newest first: the number when present, otherwise the name
     * parsed as a UTC date in milliseconds. SimpleDateFormat.parse reads from the start of the
     * name and ignores trailing text, so an extension after the timestamp does not stop the parse.
     */
    public long getRevFileNameS_value() {
        if (this.number != -1) {
            return this.number;
        }
        try {
            final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss SSS zzz");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            final Date date = df.parse(this.file.getName());
            return date.getTime();
        } catch (ParseException ex) {
            CdVFileSystem.LOGGER.error("[vfs] could not get the timestamp of the revision : " + this.file.getPath());
            // An unparsable name falls back to the last-modified time, which File reports as 0
            // when it cannot be read.
            return this.file.lastModified();
        }
    }

    /**
     * Age reference for auto-cleanup: the timestamp in the name when there is no number, otherwise
     * (or when parsing fails) the last-modified time. A last-modified of 0 is replaced by the
     * current time, which makes the revision look brand new, so the age rule keeps it.
     */
    public long getAutoCleanupCreationTimestamp() {
        if (this.number == -1) {
            try {
                final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss SSS zzz");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                final Date date = df.parse(this.file.getName());
                return date.getTime();
            } catch (ParseException ex) {
                CdVFileSystem.LOGGER.error("[vfs] auto-cleanup: could not get the creation timestamp of the revision : " + this.file.getPath(), ex);
            }
        }
        final long lastModified = this.file.lastModified();
        if (lastModified == 0) {
            CdVFileSystem.LOGGER.error("[vfs] auto-cleanup: could not get the creation timestamp of the revision : " + this.file.getPath());
            return new Date().getTime();
        }
        return lastModified;
    }

    @Nullable
    public String getLastModifiedS() {
        final long modified = this.file.lastModified();
        if (modified == 0) {
            CdVFileSystem.LOGGER.error("[vfs] could not retrieve the revision timestamp : " + this.file.getPath());
            return null;
        }
        final Date timestamp = new Date(modified);
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss SSS zzz");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(timestamp);
    }

    public boolean hasBookmark() {
        if (this.actions != null) {
            for (CdVFileRevAction action : this.actions) {
                if (action.isBookmark()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    public String getBookmark() {
        if (this.actions != null) {
            for (CdVFileRevAction action : this.actions) {
                if (action.isBookmark()) {
                    return action.message;
                }
            }
        }
        return null;
    }

    /**
     * Takes the first non-blank author of any action, not only of operations.
     */
    @Nullable
    public String getOperationBy() {
        if (this.actions != null) {
            for (CdVFileRevAction action : this.actions) {
                if (CdStringUtils.isNotNullAndNotBlank(action.messageBy)) {
                    return action.messageBy;
                }
            }
        }
        return null;
    }

    @Nullable
    public String getOperation() {
        if (this.actions != null) {
            for (CdVFileRevAction action : this.actions) {
                if (action.isOperation()) {
                    return action.message;
                }
            }
        }
        return null;
    }

    @Nullable
    public String getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        // A trailing * marks bookmarked revisions, e.g. r3.zip*.
        return this.file.getName() + (hasBookmark() ? "*" : "");
    }

}

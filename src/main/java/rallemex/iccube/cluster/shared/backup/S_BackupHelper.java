/*
 * Manages an on-disk backup tree laid out as backup root, then an encoded schema directory, then
 * one timestamp directory per backup, each of which may hold an activities subdirectory of
 * timestamped activity directories. The listing methods walk the first two levels, read each
 * schema's real name from the first line of its meta-info.txt, and treat the presence of
 * valid.icc-marker as validity; the results go into a list or to a consumer. The creation methods
 * build a timestamp directory with fixed nested subdirectories, version.txt and the schema
 * definition. The activity creators require that backup and its activities directory to exist
 * already. The lookup, export and delete methods resolve a schema and timestamp to a path and
 * check that it stays strictly inside the schema directory before acting.
 */
package rallemex.iccube.cluster.shared.backup;

import rallemex.common.fs.CdVFileSupplier;
import rallemex.common.fs.CdVFileSystem;
import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.common.fs.CdZipOptions;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.xml.CdXmlUtils;
import rallemex.iccube.builder.OlapBuilderMetaInformationRepository;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.iccube.cluster.master.backup.info.M_BackupActivityInfo;
import rallemex.iccube.cluster.master.backup.info.M_BackupActivityInfoUI;
import rallemex.iccube.cluster.master.backup.info.M_BackupDetailUI;
import rallemex.iccube.cluster.master.backup.info.M_BackupInfo;
import rallemex.iccube.cluster.master.backup.info.M_BackupInfoUI;
import rallemex.iccube.cluster.master.backup.save.M_DeleteBackupInfo;
import rallemex.iccube.cluster.master.backup.save.M_DeleteBackupInfos;
import rallemex.iccube.fs.OlapFile;
import rallemex.iccube.fs.OlapFileSystem;
import rallemex.iccube.olap.component.command.builtin.IOlapEngineLoadSchemaParams;
import rallemex.iccube.olap.component.schemas.OlapSchemaFactoryInfo;
import rallemex.iccube.olap.component.schemas.OlapSchemaFactoryInfoError;
import rallemex.iccube.olap.component.schemas.OlapSchemaFactoryInfoParser;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.JAXBException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Strings;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract with a private constructor and only static members, so it is used purely as a namespace
 * of helpers and no instance is ever created.
 */
public abstract class S_BackupHelper {
    
    /**
     * writeVersion stores this value in version.txt, and getBackupVersion reads it back.
     * getBackupVersion returns 0 when the file is absent, so a backup without the file is told
     * apart from a version-1 one.
     */
    public static int VERSION() {
        return 1;
    }

    /**
     * Consecutive integer tags, 0 through 7, each naming one kind of value.
     */
    public static final int TYPE_PAIRS = 0;
    public static final int TYPE_LOCAL_DATE_TIMES = 1;
    public static final int TYPE_LOCAL_DATES = 2;
    public static final int TYPE_DOUBLES = 3;
    public static final int TYPE_FLOATS = 4;
    public static final int TYPE_LONGS = 5;
    public static final int TYPE_INTEGERS = 6;
    public static final int TYPE_SHORTS = 7;

    /**
     * deleteBackups compares its timestamp argument with this word: an exact match switches it
     * from deleting one backup to the retention cleanup of the whole schema.
     */
    public static final String CLEANUP = "cleanup";

    /**
     * Name of the subdirectory inside a backup timestamp directory that holds one timestamped
     * directory per activity; activities() and the three activity creators all look it up under
     * this name.
     */
    public static final String ACTIVITIES = "activities";

    /**
     * Names of the nested directories made by the creation methods; whether each one also gets an
     * empty meta-info.txt is decided per call through createBackupDir's flag.
     */
    public static final String TABLES = "tables";
    public static final String FACTS = "facts";
    public static final String SAVE_POINTS = "save-points";
    public static final String M2M = "m2ms";
    public static final String BRIDGE = "bridges";
    public static final String CUBES_UNRESOLVED_ROWS = "unresolved-rows";
    /**
     * Base name of the .txt marker file whose first line DISCARD records that a backup keeps no
     * partition history.
     */
    public static final String LOAD_PARTITION_HISTORY = "load-partition-history";

    private S_BackupHelper() {
    }
    
    /**
     * Names made only of letters, digits, parentheses, spaces, hyphens and underscores are
     * returned unchanged; anything else becomes "_" followed by the Base32 text of the name's
     * UTF-8 bytes. Valid names may not start with '_', so an encoded name can never equal a plain
     * one; for example "Sales 2" stays as it is, while "a/b" is encoded.
     */
    public static String asFileName(String name) {
        if (isValidFileName(name)) {
            return name;
        } else {
            Base32 base32 = new Base32();
            // UTF-8 bytes are encoded, so every character of the name is kept and the result is
            // plain ASCII; for example the three bytes of "a/b" become eight Base32 characters,
            // three of them '=' padding, after the leading underscore.
            byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
            String filename = "_" + base32.encodeToString(bytes);
            return filename;
        }
    }

    /**
     * Both paths are made absolute and normalized before comparing, so ".." segments are resolved
     * first: a schema dir /b/s with timestamp "../t" normalizes to /b/t, which does not start with
     * /b/s and is rejected. Equality is excluded, so a timestamp "." that resolves to the schema
     * directory itself also fails. normalize does not follow symbolic links.
     */
    private static boolean isChildOf(File dir, File file) {
        Path base = dir.toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        return !target.equals(base) && target.startsWith(base);
    }

    /**
     * Character.isLetter and isDigit accept any Unicode letter or digit, not only ASCII, so
     * accented names pass through unencoded.
     */
    private static boolean isValidFileName(String name) {
        for (int idx = 0; idx < name.length(); idx++) {
            char cc = name.charAt(idx);
            // A leading underscore is refused so that prefix stays reserved for names produced by
            // the Base32 branch of asFileName.
            if (idx == 0 && cc == '_') {
                return false; //invalid char...
            }
            if (Character.isLetter(cc) || Character.isDigit(cc) || cc == '(' || cc == ')' || cc == ' ' || cc == '-' || cc == '_') {
                // continue on
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Defaults to true, meaning history is kept, when the marker is missing, empty, unreadable or
     * has any first line other than exactly DISCARD. Only a readable file whose first line is
     * DISCARD returns false; the comparison is exact, so "DISCARD " with a trailing space still
     * counts as history kept.
     */
    public static boolean isBackupWithPartitionHistory(File backupDir) {
        File file = new File(backupDir, LOAD_PARTITION_HISTORY + ".txt");
        if (!file.exists()) {
            return true;
        }
        try {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            if (lines.isEmpty()) {
                return true;
            }
            String line = lines.getFirst();
            if (!"DISCARD".equals(line)) {
                return true;
            }
            return false;
        } catch (IOException ex) {
            OlapLoggers.BACKUP.error("[backup] could not get backup history mode [" + backupDir.getAbsolutePath() + "]", ex);
            return true;
        }
    }

    /**
     * Any existing marker is deleted first because writeFile refuses to overwrite a file. The
     * result of delete is not checked, so if removal fails writeFile throws its "duplicated backup
     * file" IOException.
     */
    public static void setBackupWithNoPartitionHistory(File backupDir) throws IOException {
        File file = new File(backupDir, LOAD_PARTITION_HISTORY + ".txt");
        if (file.exists()) {
            file.delete();
        }
        writeFile(file, "DISCARD");
    }

    /**
     * Formats the current time in UTC to the millisecond, using hyphens instead of colons so the
     * text can serve as a directory name. The fields are fixed width and the zone text is
     * constant, so ordering these names as strings matches time order, which the string sorts and
     * comparisons on timestamps depend on. A fresh SimpleDateFormat per call is needed because
     * that class is not thread-safe.
     */
    public static String createTimestamp() {
        long nowMS = System.currentTimeMillis();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss SSS zzz");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(nowMS);
    }

    /**
     * After logging, falls back to the current time when the text does not parse. Callers
     * therefore always get a Date, but cannot tell a parse failure from a backup made just now.
     */
    public static Date getTimestamp(String timestamp) {
        try {
            return getTimestampX(timestamp);
        } catch (ParseException ex) {
            OlapLoggers.BACKUP.error("[backup] could not extract timestamp from [" + timestamp + "]", ex);
            return new Date();
        }
    }

    /**
     * Uses the same pattern and UTC zone as createTimestamp, so it reverses that method; text in
     * any other form raises ParseException to the caller.
     */
    public static Date getTimestampX(String timestamp) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss SSS zzz");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.parse(timestamp);
    }

    /**
     * Lists the backups whose schema contains schemaName case-insensitively, keeps only valid ones
     * whose schema equals it exactly, and returns the greatest timestamp string, or null when none
     * qualifies. The exact check is needed because the listing matches substrings: asking for
     * "Sales" also lists "Sales2". Comparing strings gives time order for names made by
     * createTimestamp.
     */
    @Nullable
    public static String getLatestValidBackup(CdVFileSystem vfs, File backupDirectory, String schemaName) {
        List<M_BackupInfo> backups = getBackupInfos(vfs, backupDirectory, schemaName);
        if (backups.isEmpty()) {
            return null;
        }
        M_BackupInfo latest = null;
        for (M_BackupInfo backup : backups) {
            if (backup.isValid() && backup.getSchema().equals(schemaName)) {
                if (latest == null) {
                    latest = backup;
                } else {
                    if (backup.getTimestamp().compareTo(latest.getTimestamp()) > 0) {
                        latest = backup;
                    }
                }
            }
        }
        if (latest == null) {
            return null;
        }
        return latest.getTimestamp();
    }

    /**
     * Each non-temporary direct subdirectory of the root is treated as a schema directory, and
     * getBackupsInfoForSchema appends to the shared list. An error while iterating the root is
     * logged and the backups gathered so far are returned, so callers may get a partial list but
     * never an IOException. A null or blank filter lists every schema.
     */
    public static List<M_BackupInfo> getBackupInfos(CdVFileSystem vfs, File backupDirectory, @Nullable String filter) {
        List<M_BackupInfo> backups = new ArrayList<>();
        final Path dir = backupDirectory.toPath();
        //level 1
        final DirectoryStream.Filter<? super Path> firstLevelFilter = (Path entry) ->
        {
            // The parent check keeps only direct children, and entries that
            // CdVFileSystem.isTemporary flags are skipped, so temporary directories are never
            // reported as schemas.
            return entry.getParent().equals(dir) && entry.toFile().isDirectory() && !CdVFileSystem.isTemporary(entry);
        };
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, firstLevelFilter))
        {
            for (Path file : stream) {
                getBackupsInfoForSchema(vfs, backups, filter, file);
            }
        } catch (IOException | DirectoryIteratorException ex) {
            OlapLoggers.BACKUP.error("[backup] could not get backup infos [" + backupDirectory.getAbsolutePath() + "]", ex);
        }
        return backups;
    }

    /**
     * The schema name is the first line of meta-info.txt with the "schema:" prefix cut off by
     * length; the prefix itself is not checked. A missing or unreadable meta file is logged and
     * that directory is skipped. An empty file makes getFirst throw NoSuchElementException, which
     * propagates to the caller.
     */
    private static void getBackupsInfoForSchema(CdVFileSystem vfs, List<M_BackupInfo> backups, @Nullable String filter, Path dir) {
        final File dirF = dir.toFile();
        try {
            File meta = new File(dir.toFile(), "meta-info.txt");
            List<String> lines = java.nio.file.Files.readAllLines(meta.toPath(), StandardCharsets.UTF_8);
            String schema = lines.getFirst().substring("schema:".length());
            // The filter is matched case-insensitively as a substring of the decoded schema name,
            // not of the encoded directory name, so "sal" matches a schema named "Sales".
            if (!CdStringUtils.isNullOrBlank(filter)) {
                if (!Strings.CI.contains(schema, filter)) {
                    return;
                }
            }
            //level 2
            final DirectoryStream.Filter<? super Path> timestampFilter = (Path entry) ->
            {
                return entry.getParent().equals(dir) && entry.toFile().isDirectory() && !CdVFileSystem.isTemporary(entry);
            };
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, timestampFilter))
            {
                for (Path file : stream) {
                    // Every timestamp directory yields one M_BackupInfo whether or not it is
                    // valid; filtering by validity is left to callers such as getLatestValidBackup
                    // and deleteBackups.
                    M_BackupInfo backup = getBackupInfoForSchema(vfs, schema, file);
                    backups.add(backup);
                }
            } catch (IOException | DirectoryIteratorException ex) {
                OlapLoggers.BACKUP.error("[backup] could not get schema [" + schema + "] backup infos [" + dirF.getName() + "]", ex);
            }
        } catch (IOException ex) {
            OlapLoggers.BACKUP.error("[backup] could not get backup info for [" + dirF.getName() + "]", ex);
        }
    }

    /**
     * The timestamp is the directory name itself, and validity is only the presence of
     * valid.icc-marker; the definition file is referenced without checking that it exists. Each
     * activity's kind is the first line of its own meta-info.txt, and stays "n/a" when that file
     * is missing, empty or unreadable.
     */
    private static M_BackupInfo getBackupInfoForSchema(CdVFileSystem vfs, String schema, Path dir) {
        File dirF = dir.toFile();
        File definition = new File(dirF, "definition.icc-schema");
        String timestamp = dirF.getName();
        boolean valid = new File(dirF, "valid.icc-marker").exists();
        //check activities....
        List<M_BackupActivityInfo> activities = new ArrayList<>();
        // validOnly is false, so invalid activities are reported with their flag instead of being
        // skipped.
        File[] activitiesF = activities(vfs, dirF, false);
        for (File activityF : activitiesF) {
            boolean activityValid = new File(activityF, "valid.icc-marker").exists();
            String activityKind = "n/a";
            File meta = new File(activityF, "meta-info.txt");
            if (meta.exists()) {
                try {
                    List<String> lines = java.nio.file.Files.readAllLines(meta.toPath(), StandardCharsets.UTF_8);
                    if (!lines.isEmpty()) {
                        activityKind = lines.getFirst();
                    }
                } catch (IOException ex) {
                    OlapLoggers.BACKUP.error("[backup] could not get backup info for activity [" + activityF.getName() + "]", ex);
                }
            }
            String activityTimestamp = activityF.getName();
            activities.add(new M_BackupActivityInfo(activityValid, activityKind, activityTimestamp));
        }
        // Orders the activities by their timestamp text, which is oldest first for names made by
        // createTimestamp.
        activities.sort(Comparator.comparing(M_BackupActivityInfo::getTimestamp));
        M_BackupInfo backup = new M_BackupInfo(schema, timestamp, definition, valid, activities);
        return backup;
    }

    //Used to get infos...
    public static void forEachBackupName(CdVFileSystem vfs, File backupDirectory, Consumer<String> action) {
        // Passes the decoded name of each schema directory to the consumer, one call per readable
        // meta-info.txt, without looking at the timestamp directories; cleanAllBackups uses it to
        // visit every schema. The order follows the directory stream, which is unspecified.
        final Path dir = backupDirectory.toPath();
        //level 1
        final DirectoryStream.Filter<? super Path> firstLevelFilter = (Path entry) ->
        {
            return entry.getParent().equals(dir) && entry.toFile().isDirectory() && !CdVFileSystem.isTemporary(entry);
        };
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, firstLevelFilter))
        {
            for (Path file : stream) {
                forEachBackupNameForSchemaUI(vfs, file, action);
            }
        } catch (IOException | DirectoryIteratorException ex) {
            OlapLoggers.BACKUP.error("[backup] could not get backup names [" + backupDirectory.getAbsolutePath() + "]", ex);
        }
    }

    //Used to get infos...
    public static void forEachBackupInfoUI(CdVFileSystem vfs, File backupDirectory, Consumer<M_BackupInfoUI> action) {
        // Same two-level walk as getBackupInfos, but without a filter: each UI record goes to the
        // consumer as soon as it is built, so the consumer runs while both directory streams are
        // still open.
        final Path dir = backupDirectory.toPath();
        //level 1
        final DirectoryStream.Filter<? super Path> firstLevelFilter = (Path entry) ->
        {
            return entry.getParent().equals(dir) && entry.toFile().isDirectory() && !CdVFileSystem.isTemporary(entry);
        };
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, firstLevelFilter))
        {
            for (Path file : stream) {
                forEachBackupInfoForSchemaUI(vfs, file, action);
            }
            
        } catch (IOException | DirectoryIteratorException ex) {
            OlapLoggers.BACKUP.error("[backup] could not get backup infos [" + backupDirectory.getAbsolutePath() + "]", ex);
        }
    }

    /**
     * Only the first line of meta-info.txt is read; a read failure is logged and that schema is
     * never passed to the consumer.
     */
    private static void forEachBackupNameForSchemaUI(CdVFileSystem vfs, Path dir, Consumer<String> action) {
        File dirF = dir.toFile();
        try {
            File meta = new File(dir.toFile(), "meta-info.txt");
            List<String> lines = java.nio.file.Files.readAllLines(meta.toPath(), StandardCharsets.UTF_8);
            String schema = lines.getFirst().substring("schema:".length());
            action.accept(schema);
        } catch (IOException ex) {
            OlapLoggers.BACKUP.error("[backup] could not get backup info for [" + dirF.getName() + "]", ex);
        }
    }

    /**
     * Mirrors getBackupsInfoForSchema for UI records, with no name filter and a consumer in place
     * of a result list.
     */
    private static void forEachBackupInfoForSchemaUI(CdVFileSystem vfs, Path dir, Consumer<M_BackupInfoUI> action) {
        File dirF = dir.toFile();
        try {
            File meta = new File(dir.toFile(), "meta-info.txt");
            List<String> lines = java.nio.file.Files.readAllLines(meta.toPath(), StandardCharsets.UTF_8);
            String schema = lines.getFirst().substring("schema:".length());
            final DirectoryStream.Filter<? super Path> timestampFilter = (Path entry) ->
            {
                return entry.getParent().equals(dir) && entry.toFile().isDirectory() && !CdVFileSystem.isTemporary(entry);
            };
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, timestampFilter))
            {
                for (Path file : stream) {
                    M_BackupInfoUI backup = getBackupInfoForSchemaUI(vfs, schema, file);
                    action.accept(backup);
                }
            } catch (IOException | DirectoryIteratorException ex) {
                OlapLoggers.BACKUP.error("[backup] could not get schema [" + schema + "] backup infos [" + dirF.getName() + "]", ex);
            }
        } catch (IOException ex) {
            OlapLoggers.BACKUP.error("[backup] could not get backup info for [" + dirF.getName() + "]", ex);
        }
    }

    /**
     * Unlike getBackupInfoForSchema, this also parses definition.icc-schema to report the schema's
     * group. It does not sort the activities, so they keep the name order that activities()
     * returns.
     */
    private static M_BackupInfoUI getBackupInfoForSchemaUI(CdVFileSystem vfs, String schema, Path dir) {
        File dirF = dir.toFile();
        File definition = new File(dirF, "definition.icc-schema");
        String timestamp = dirF.getName();
        boolean valid = new File(dirF, "valid.icc-marker").exists();
        //check activities....
        List<M_BackupActivityInfoUI> activities = new ArrayList<>();
        File[] activitiesF = activities(vfs, dirF, false);
        for (File activityF : activitiesF) {
            boolean activityValid = new File(activityF, "valid.icc-marker").exists();
            String activityKind = "n/a";
            File meta = new File(activityF, "meta-info.txt");
            if (meta.exists()) {
                try {
                    List<String> lines = java.nio.file.Files.readAllLines(meta.toPath(), StandardCharsets.UTF_8);
                    if (!lines.isEmpty()) {
                        activityKind = lines.getFirst();
                    }
                } catch (IOException ex) {
                    OlapLoggers.BACKUP.error("[backup] could not get backup info for activity [" + activityF.getName() + "]", ex);
                }
            }
            String activityTimestamp = activityF.getName();
            activities.add(new M_BackupActivityInfoUI(activityValid, activityKind, activityTimestamp));
        }
        // group stays null when parsing fails with OlapSchemaFactoryInfoError; the error is
        // swallowed so that a damaged definition still yields a listing entry.
        String group = null;
        try {
            OlapSchemaFactoryInfo info = OlapSchemaFactoryInfoParser.parse(definition);
            group = info.getGroup();
        } catch (OlapSchemaFactoryInfoError ignored) {
        }
        M_BackupInfoUI backup = new M_BackupInfoUI(schema, group, timestamp, definition, valid, activities);
        return backup;
    }

    /**
     * Resolves schema and timestamp to the backup root, then the encoded schema directory, then
     * the timestamp directory. It proceeds only when that is an existing directory strictly inside
     * the schema directory, which rejects timestamps such as ".." that would escape it; otherwise
     * it returns null. The detail adds the total size reported by vfs.getSize and the text of
     * error.txt, with each line followed by "\n".
     */
    public static M_BackupDetailUI getBackupDetailUI(CdVFileSystem vfs, File backupDirectory, String schema, String timestamp) {
        OlapFileSystem backups = OlapFileSystem.createFileSystem(vfs, backupDirectory);
        OlapFile schemaDir = backups.create(asFileName(schema));
        OlapFile schemaBackupDir = backups.create(schemaDir, timestamp);
        if (schemaBackupDir.exists() && schemaBackupDir.isDirectory() && isChildOf(schemaDir.__getUnderlying(), schemaBackupDir.__getUnderlying())) {
            File schemaBackupDirFile = schemaBackupDir.__getUnderlying();
            final long size = vfs.getSize(schemaBackupDirFile);
            String errors = null;
            try {
                File errFile = new File(schemaBackupDirFile, "error.txt");
                if (errFile.exists()) {
                    // Reading error.txt is best effort: an IOException is logged and errors stays
                    // null, the same result as when no error file exists.
                    List<String> lines = java.nio.file.Files.readAllLines(errFile.toPath(), StandardCharsets.UTF_8);
                    StringBuilder sb = new StringBuilder();
                    for (String line : lines) {
                        sb.append(line).append("\n");
                    }
                    errors = sb.toString();
                }
            } catch (IOException ex) {
                OlapLoggers.BACKUP.error("[backup] could not extract error information from schema backup [" + schemaBackupDir.getPath() + "]");
            }
            // The caller's schema name, not its encoded form, is what the returned record carries.
            M_BackupInfoUI backup = getBackupInfoForSchemaUI(vfs, schema, schemaBackupDirFile.toPath());
            return new M_BackupDetailUI(backup, size, errors);
        }
        return null;
    }

    /**
     * Applies the same existence, directory and containment checks as getBackupDetailUI, then
     * returns a handle to definition.icc-schema inside that backup, or null. The definition file
     * itself is not checked for existence.
     */
    public static OlapFile getBackupFactoryFile(CdVFileSystem vfs, File backupDirectory, String schema, String timestamp) {
        OlapFileSystem backups = OlapFileSystem.createFileSystem(vfs, backupDirectory);
        OlapFile schemaDir = backups.create(asFileName(schema));
        OlapFile schemaBackupDir = backups.create(schemaDir, timestamp);
        if (schemaBackupDir.exists() && schemaBackupDir.isDirectory() && isChildOf(schemaDir.__getUnderlying(), schemaBackupDir.__getUnderlying())) {
            return backups.create(schemaBackupDir, "definition.icc-schema");
        }
        return null;
    }

    /**
     * After the containment check, the whole timestamp directory is removed through vfs, so a
     * timestamp such as "../other" cannot delete anything outside the schema directory. Returns
     * false both when the backup is not found and when vfs.delete fails; only an actual delete
     * attempt is logged.
     */
    public static boolean deleteBackup(CdVFileSystem vfs, File backupDirectory, String schema, String timestamp) {
        OlapFileSystem backups = OlapFileSystem.createFileSystem(vfs, backupDirectory);
        OlapFile schemaDir = backups.create(asFileName(schema));
        OlapFile schemaBackupDir = backups.create(schemaDir, timestamp);
        if (schemaBackupDir.exists() && schemaBackupDir.isDirectory() && isChildOf(schemaDir.__getUnderlying(), schemaBackupDir.__getUnderlying())) {
            File schemaBackupDirFile = schemaBackupDir.__getUnderlying();
            boolean deleted = vfs.delete(schemaBackupDirFile);
            OlapLoggers.BACKUP.info("[backup] delete schema backup [" + schema + "] [" + timestamp + "] [" + deleted + "] [" + schemaBackupDir.getPath() + "]");
            return deleted;
        }
        return false;
    }

    //Deletes the given backup or, on cleanup, the invalid backups and all valid ones but the two most recent...
    public static M_DeleteBackupInfos deleteBackups(CdVFileSystem vfs, File backupDirectory, String schema, String timestamp) {
        // Every backup considered yields one M_DeleteBackupInfo, and kept ones are recorded with
        // deleted set to false, so the result lists each backup of the schema that was examined.
        List<M_DeleteBackupInfo> infos = new ArrayList<>();
        if (!CLEANUP.equals(timestamp)) {
            boolean deleted = deleteBackup(vfs, backupDirectory, schema, timestamp);
            infos.add(new M_DeleteBackupInfo(schema, timestamp, deleted));
        } else {    //cleanup
            // The listing matches substrings, so backups of other schemas whose names contain this
            // one come back too; the equals check below skips them, so cleanup never deletes
            // another schema's backups.
            List<M_BackupInfo> backups = getBackupInfos(vfs, backupDirectory, schema);
            //sort most recent first
            backups.sort((o1, o2) -> -o1.getTimestamp().compareTo(o2.getTimestamp()));
            // keptCount counts the valid backups kept. With the list sorted newest first, the two
            // most recent valid ones survive: for t5 valid, t4 invalid, t3 valid and t2 valid, t4
            // is deleted as invalid, t5 and t3 are kept, and t2 is deleted.
            int keptCount = 0;
            for (M_BackupInfo backup : backups) {
                if (!backup.getSchema().equals(schema)) {
                    continue;
                }
                if (!backup.isValid()) {
                    boolean deleted = deleteBackup(vfs, backupDirectory, schema, backup.getTimestamp());
                    infos.add(new M_DeleteBackupInfo(schema, backup.getTimestamp(), deleted));
                    continue;
                } else if (keptCount < 2) {
                    keptCount++;
                    infos.add(new M_DeleteBackupInfo(schema, backup.getTimestamp(), false));
                    continue;
                } else {
                    boolean deleted = deleteBackup(vfs, backupDirectory, schema, backup.getTimestamp());
                    infos.add(new M_DeleteBackupInfo(schema, backup.getTimestamp(), deleted));
                }
            }
        }
        return new M_DeleteBackupInfos(infos);
    }

    /**
     * Runs the cleanup mode of deleteBackups once for each schema name found under the root and
     * merges all results into one list. The deletions happen while forEachBackupName's stream over
     * the root is still open.
     */
    public static M_DeleteBackupInfos cleanAllBackups(CdVFileSystem vfs, File backupDirectory) {
        List<M_DeleteBackupInfo> infos = new ArrayList<>();
        forEachBackupName(vfs, backupDirectory, schema ->
        {
            M_DeleteBackupInfos deleted = deleteBackups(vfs, backupDirectory, schema, CLEANUP);
            infos.addAll(deleted.getInfos());
        });
        return new M_DeleteBackupInfos(infos);
    }

    /**
     * Zips the schema's meta-info.txt, taken from the schema directory one level above the backup,
     * together with the timestamp directory, so the archive carries the schema name that
     * importBackup reads back. Throws FileNotFoundException when the backup lies outside the
     * schema directory or is missing, or when the meta file is absent. On a zip failure the
     * partial file is deleted before rethrowing, so callers receive a file only when zipping
     * succeeded.
     */
    public static File exportBackup(CdVFileSystem vfs, File tmpDirectory, File backupDirectory, String schema, String timestamp) throws IOException {
        String schemaFile = asFileName(schema);
        File schemaDir = new File(backupDirectory, schemaFile);
        File schemaBackupDir = new File(schemaDir, timestamp);
        // Containment is checked before existence, and unlike the lookup methods a plain file with
        // the timestamp's name would pass this test.
        if (!isChildOf(schemaDir, schemaBackupDir) || !schemaBackupDir.exists()) {
            throw new FileNotFoundException("schema backup not found [" + schemaBackupDir.getPath() + "]");
        }
        File meta = new File(schemaBackupDir.getParentFile(), "meta-info.txt");
        if (!meta.exists()) {
            throw new FileNotFoundException("schema backup meta not found [" + meta.getPath() + "]");
        }
        File out = vfs.createTmpFileForDownload(tmpDirectory, "zip");
        try {
            vfs.zip(CdZipOptions.withRoot(), out, meta, schemaBackupDir);
            return out;
        } catch (IOException ex) {
            vfs.delete(out);
            throw ex;
        }
    }

    /**
     * Unpacks the uploaded zip into a temporary directory, which must hold meta-info.txt plus
     * exactly one other entry named by the timestamp. It reads the schema name from the meta file
     * and moves that entry to the backup root, then the encoded schema directory, then the
     * timestamp. An existing backup with the same timestamp is never overwritten, and the
     * temporary directory is deleted in finally whatever the outcome.
     */
    public static void importBackup(CdVFileSystem vfs, File backupDirectory, String fileName, CdVFileSupplier<InputStream> zip) throws IOException {
        File unzipDir = vfs.createSchemaBackupTmpDirectoryForUpload(backupDirectory, fileName);
        try {
            //just in case: cleanup is not complete!!
            CdVFileSystemUtils.deleteDirectory(unzipDir);
            vfs.uploadZip(unzipDir, zip);
            File meta = new File(unzipDir, "meta-info.txt");
            if (!meta.exists()) {
                throw new IOException("invalid schema backup (missing meta-info.txt)");
            }
            List<String> lines = java.nio.file.Files.readAllLines(meta.toPath(), StandardCharsets.UTF_8);
            // The schema comes from the archive's meta file, not from fileName, so the upload name
            // has no bearing on where the backup lands.
            String schema = lines.get(0).substring("schema:".length());
            // listFiles returns null when unzipDir is not a directory or cannot be read, which is
            // reported as inconsistent. Any count other than one entry besides the meta file also
            // fails; for example, two timestamp directories give "(2)".
            File[] unzipFiles = unzipDir.listFiles(pathname -> !pathname.getName().equals("meta-info.txt"));
            if (unzipFiles == null) {
                throw new IOException("inconsistent schema backup");
            }
            if (unzipFiles.length != 1) {
                throw new IOException("inconsistent schema backup (" + unzipFiles.length + ")");
            }
            String schemaFileName = asFileName(schema);
            // The returned directory is the schema level; the single timestamp entry from the
            // archive is then moved into it.
            File schemaBackupDir = vfs.createSchemaBackupDirectory(backupDirectory, schema, schemaFileName);
            String timestamp = unzipFiles[0].getName();
            File toSchemaBackupDir = new File(schemaBackupDir, timestamp);
            if (toSchemaBackupDir.exists()) {
                throw new IOException("existing schema [" + schema + "] backup [" + timestamp + "] (delete first the existing backup to import the new backup)");
            }
            File fromSchemaBackupDir = new File(unzipDir, timestamp);
            vfs.moveDirectory(fromSchemaBackupDir, toSchemaBackupDir);
        } finally {
            vfs.delete(unzipDir);
        }
    }

    /**
     * vfs creates the timestamp directory under the encoded schema directory, naming it with
     * createTimestamp. This method then checks that it exists and adds seven nested directories,
     * version.txt and the schema definition; only tables and facts get an empty meta-info.txt. If
     * any step fails, an IOException is thrown and this method leaves the partly built directory
     * in place.
     */
    public static File createSchemaBackupDirectory(CdVFileSystem vfs, File backupDirectory, String schema, IOlapBuilderSchemaDefFactory schemaDefinition, OlapBuilderMetaInformationRepository metaInfo) throws IOException {
        File backupDir = vfs.createSchemaBackupDirectory(backupDirectory, schema, asFileName(schema), S_BackupHelper::createTimestamp);
        if (!backupDir.exists()) {
            throw new IOException("could not create the schema [" + schema + "] backup directory [" + backupDir.getAbsolutePath() + "]");
        }
        //create nested directories...
        createBackupDir(backupDir, TABLES, true);
        createBackupDir(backupDir, FACTS, true);
        createBackupDir(backupDir, M2M, false);
        createBackupDir(backupDir, BRIDGE, false);
        createBackupDir(backupDir, CUBES_UNRESOLVED_ROWS, false);
        createBackupDir(backupDir, SAVE_POINTS, false);
        createBackupDir(backupDir, ACTIVITIES, false);
        writeVersion(backupDir);
        writeSchemaDefinition(backupDir, schemaDefinition, metaInfo);
        return backupDir;
    }

    /**
     * Requires the backup's root and its activities directory to exist already. It creates one
     * activity directory named by a fresh timestamp, holding a facts directory, the params saved
     * as meta-info.txt, and command.txt. command.txt holds "# " plus the mode name, a newline,
     * then the XMLA statement, or "n/a" when that is blank. Listing later reads the first line of
     * meta-info.txt as the activity kind.
     */
    public static File createSchemaBackupDirectoryForUnloadPartitions(String schema, File rootBackup, S_BackupMode mode, IOlapEngineLoadSchemaParams params) throws IOException {
        if (!rootBackup.exists()) {
            throw new IOException("missing backup directory [" + rootBackup.getAbsolutePath() + "] for schema [" + schema + "]");
        }
        File activityDir = new File(rootBackup, ACTIVITIES);
        if (!activityDir.exists()) {
            throw new IOException("missing backup activities directory [" + activityDir.getAbsolutePath() + "] for schema [" + schema + "]");
        }
        String timestamp = createTimestamp();
        File dir = new File(activityDir, timestamp);
        // Two calls within the same millisecond produce the same name; this check and the mkdir
        // result turn that into an IOException instead of mixing two activities in one directory.
        if (dir.exists()) {
            throw new IOException("existing backup directory [" + dir.getAbsolutePath() + "] for schema [" + schema + "]");
        }
        if (!dir.mkdir()) {
            throw new IOException("could not create the schema [" + schema + "] backup directory [" + dir.getAbsolutePath() + "]");
        }
        createBackupDir(dir, FACTS, true);
        params.save(new File(dir, "meta-info.txt"));
        String xmlaStatement = params.getXmlaStatement();
        if (CdStringUtils.isNullOrBlank(xmlaStatement)) {
            xmlaStatement = "n/a";
        }
        writeFile(new File(dir, "command.txt"), "# " + mode.name() + "\n" + xmlaStatement);
        return dir;
    }

    /**
     * Same steps as the unload variant, but it also prepares unresolved-rows and save-points
     * directories, neither of which gets a meta file.
     */
    public static File createSchemaBackupDirectoryForLoadPartitions(String schema, File rootBackup, S_BackupMode mode, IOlapEngineLoadSchemaParams params) throws IOException {
        if (!rootBackup.exists()) {
            throw new IOException("missing backup directory [" + rootBackup.getAbsolutePath() + "] for schema [" + schema + "]");
        }
        File activityDir = new File(rootBackup, ACTIVITIES);
        if (!activityDir.exists()) {
            throw new IOException("missing backup activities directory [" + activityDir.getAbsolutePath() + "] for schema [" + schema + "]");
        }
        String timestamp = createTimestamp();
        File dir = new File(activityDir, timestamp);
        if (dir.exists()) {
            throw new IOException("existing backup directory [" + dir.getAbsolutePath() + "] for schema [" + schema + "]");
        }
        if (!dir.mkdir()) {
            throw new IOException("could not create the schema [" + schema + "] backup directory [" + dir.getAbsolutePath() + "]");
        }
        createBackupDir(dir, FACTS, true);
        createBackupDir(dir, CUBES_UNRESOLVED_ROWS, false);
        createBackupDir(dir, SAVE_POINTS, false);
        params.save(new File(dir, "meta-info.txt"));
        String xmlaStatement = params.getXmlaStatement();
        if (CdStringUtils.isNullOrBlank(xmlaStatement)) {
            xmlaStatement = "n/a";
        }
        writeFile(new File(dir, "command.txt"), "# " + mode.name() + "\n" + xmlaStatement);
        return dir;
    }

    /**
     * Unlike the activity creators, the directory comes from
     * vfs.createSchemaBackupTmpDirectoryForIncrLoad, named with createTimestamp, instead of from
     * an existing backup's activities. It holds tables with a meta file, m2ms and bridges, the
     * saved params, and a fixed "# LOAD_INCR" command line. The schema is used only through its
     * encoded file name.
     */
    public static File createSchemaBackupDirectoryForIncrLoad(CdVFileSystem vfs, File backupDirectory, String schema, IOlapEngineLoadSchemaParams params) throws IOException {
        String schemaFileName = asFileName(schema);
        File dir = vfs.createSchemaBackupTmpDirectoryForIncrLoad(backupDirectory, schemaFileName, S_BackupHelper::createTimestamp);
        createBackupDir(dir, TABLES, true);
        createBackupDir(dir, M2M, false);
        createBackupDir(dir, BRIDGE, false);
        params.save(new File(dir, "meta-info.txt"));
        writeFile(new File(dir, "command.txt"), "# LOAD_INCR\n");
        return dir;
    }

    /**
     * An activity with no nested directories: both files contain the script. meta-info.txt starts
     * with the line EXECUTE_SCRIPT, which listing reports as this activity's kind.
     */
    public static File createSchemaBackupDirectoryForExecScript(String schema, File rootBackup, String script) throws IOException {
        if (!rootBackup.exists()) {
            throw new IOException("missing backup directory [" + rootBackup.getAbsolutePath() + "] for schema [" + schema + "]");
        }
        File activityDir = new File(rootBackup, ACTIVITIES);
        if (!activityDir.exists()) {
            throw new IOException("missing backup activities directory [" + activityDir.getAbsolutePath() + "] for schema [" + schema + "]");
        }
        String timestamp = createTimestamp();
        File dir = new File(activityDir, timestamp);
        if (dir.exists()) {
            throw new IOException("existing backup directory [" + dir.getAbsolutePath() + "] for schema [" + schema + "]");
        }
        if (!dir.mkdir()) {
            throw new IOException("could not create the schema [" + schema + "] backup directory [" + dir.getAbsolutePath() + "]");
        }
        writeFile(new File(dir, "meta-info.txt"), "EXECUTE_SCRIPT\n" + script);
        writeFile(new File(dir, "command.txt"), "# SCRIPT\n" + script);
        return dir;
    }

    /**
     * mkdir fails when the directory already exists or its parent is missing, so each nested name
     * can be created only once per backup. When meta is true, an empty meta-info.txt is written
     * inside.
     */
    private static void createBackupDir(File dir, String name, boolean meta) throws IOException {
        File nestedDir = new File(dir, name);
        if (!nestedDir.mkdir()) {
            throw new IOException("could not create the backup directory [" + nestedDir.getAbsolutePath() + "]");
        }
        if (meta) {
            writeFile(new File(nestedDir, "meta-info.txt"), "");
        }
    }

    /**
     * Builds the path only; unlike the lookup methods it checks neither existence nor containment.
     */
    public static File getSchemaBackupDirectory(File backupDirectory, String schema, String timestamp) {
        String schemaFileName = asFileName(schema);
        File schemaDir = new File(backupDirectory, schemaFileName);
        File dir = new File(schemaDir, timestamp);
        return dir;
    }

    /**
     * Refuses to overwrite, so writing the same backup file twice fails with "duplicated backup
     * file". Content is written as UTF-8, and any IOException is rethrown with the file's path.
     */
    public static void writeFile(File file, String content) throws IOException {
        if (file.exists()) {
            throw new IOException("duplicated backup file [" + file.getAbsolutePath() + "]");
        }
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter oWriter = new OutputStreamWriter(fOut, StandardCharsets.UTF_8);
            Writer writer = new BufferedWriter(oWriter);
            writer.write(content);
            writer.flush();
            // The flush above must come first: until then the bytes sit in the writers' buffers
            // and have not reached the descriptor that sync forces to the device, so once this
            // returns the file contents are on disk.
            fOut.getFD().sync();
            writer.close();
        } catch (IOException ex) {
            throw new IOException("could not write to backup file [" + file.getAbsolutePath() + "]", ex);
        }
    }

    /**
     * Counterpart of writeFile that requires the file to exist; it opens the file in append mode
     * and flushes and syncs the same way.
     */
    public static void appendToFile(File file, String content) throws IOException {
        if (!file.exists()) {
            throw new IOException("missing backup file [" + file.getAbsolutePath() + "]");
        }
        try {
            FileOutputStream fOut = new FileOutputStream(file, true);
            OutputStreamWriter oWriter = new OutputStreamWriter(fOut, StandardCharsets.UTF_8);
            Writer writer = new BufferedWriter(oWriter);
            writer.write(content);
            writer.flush();
            fOut.getFD().sync();
            writer.close();
        } catch (IOException ex) {
            throw new IOException("could not write to backup file [" + file.getAbsolutePath() + "]", ex);
        }
    }

    public static void writeVersion(File dir) throws IOException {
        writeFile(new File(dir, "version.txt"), String.valueOf(VERSION()));
    }

    /**
     * Returns 0 when version.txt is absent; otherwise the first line is trimmed and parsed as an
     * int. An IOException becomes an OlapBuilderErrorException with IO_ERROR. A non-numeric line
     * throws NumberFormatException, and an empty file makes readLine return null, so trim throws
     * NullPointerException.
     */
    public static int getBackupVersion(File root) {
        File versionF = new File(root, "version.txt");
        if (!versionF.exists()) {
            return 0;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(versionF), StandardCharsets.UTF_8));
            String value = reader.readLine().trim();
            int version = Integer.parseInt(value);
            return version;
        } catch (IOException ex) {
            throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.IO_ERROR, new Serializable[]{"could not restore version [" + root.getAbsolutePath() + "]", ex});
        } finally {
            if (reader != null) {
                IOUtils.closeQuietly(reader);
            }
        }
    }

    /**
     * A definition that came from an XML file is copied byte for byte to definition.icc-schema and
     * synced. Otherwise it is marshalled with JAXB. Either way, the target is the file that the
     * listing methods and getBackupFactoryFile later read.
     */
    public static void writeSchemaDefinition(File dir, IOlapBuilderSchemaDefFactory definition, OlapBuilderMetaInformationRepository metaInfo) throws IOException {
        try {
            File fromFile = definition.getXmlFile();
            if (fromFile == null) {
                //JAXB
                writeSchemaDefinitionWithJAXB(dir, definition, metaInfo);
                return;
            }
            File toFile = new File(dir, "definition.icc-schema");
            FileInputStream fromIn = new FileInputStream(fromFile);
            BufferedInputStream fromInB = new BufferedInputStream(fromIn);
            FileOutputStream toOut = new FileOutputStream(toFile);
            BufferedOutputStream toOutB = new BufferedOutputStream(toOut);
            IOUtils.copy(fromInB, toOutB);
            toOutB.flush();
            toOut.getFD().sync();
            fromInB.close();
            toOutB.close();
        } catch (IOException ex) {
            throw new IOException("could not write the schema definition [" + definition.getName() + "]", ex);
        }
    }

    /**
     * Marshals with CdXmlUtils, using the repository's persistent classes, then flushes and syncs.
     * JAXBException is rewrapped as IOException so callers handle a single exception type.
     */
    private static void writeSchemaDefinitionWithJAXB(File dir, IOlapBuilderSchemaDefFactory definition, OlapBuilderMetaInformationRepository metaInfo) throws IOException {
        try {
            File file = new File(dir, "definition.icc-schema");
            FileOutputStream fOut = new FileOutputStream(file, true);
            OutputStreamWriter oWriter = new OutputStreamWriter(fOut, StandardCharsets.UTF_8);
            Writer writer = new BufferedWriter(oWriter);
            CdXmlUtils.marshall(writer, definition, metaInfo.getPersistentClasses());
            writer.flush();
            fOut.getFD().sync();
            writer.close();
        } catch (JAXBException | IOException ex) {
            throw new IOException("could not write the schema definition [" + definition.getName() + "]", ex);
        }
    }

    /**
     * Lists the non-temporary subdirectories of backupDir/activities through the vfs stream; when
     * validOnly is set it drops those lacking valid.icc-marker. The result is sorted by name,
     * which is chronological for names made by createTimestamp. A missing activities directory
     * yields an empty array. So does an I/O error, after logging, because the list is cleared
     * rather than returned partially.
     */
    public static File[] activities(CdVFileSystem vfs, File backupDir, final boolean validOnly) {
        File dir = new File(backupDir, ACTIVITIES);
        List<File> activities = new ArrayList<>();
        if (dir.exists()) {
            DirectoryStream<Path> stream = null;
            try {
                stream = vfs.createDirectoryStream(dir, entry -> {
                    if (Files.isDirectory(entry) && !CdVFileSystem.isTemporary(entry)) {
                        boolean valid = new File(entry.toFile(), "valid.icc-marker").exists();
                        if (validOnly && !valid) {
                            OlapLoggers.BACKUP.debug("[backup] ignoring invalid activity " + entry);
                            return false;
                        }
                        return true;
                    } else {
                        return false;
                    }
                });
                for (Path path : stream) {
                    activities.add(path.toFile());
                }
            } catch (IOException ex) {
                OlapLoggers.BACKUP.error("[backup] could not retrieve the activities", ex);
                activities.clear();
            } finally {
                IOUtils.closeQuietly(stream);
            }
        }
        activities.sort((o1, o2) ->
        {
            String n1 = o1.getName();
            String n2 = o2.getName();
            return n1.compareTo(n2);
        });
        return activities.toArray(new File[0]);
    }

    /**
     * Returns the entries of the schema directory whose names sort before timestamp as strings,
     * which are the earlier backups when the names come from createTimestamp. Files and
     * directories alike are included, the array is unsorted, and a missing schema directory gives
     * an empty array.
     */
    public static File[] prevBackups(File backupDirectory, String schema, String timestamp) {
        String schemaFileName = asFileName(schema);
        File schemaDir = new File(backupDirectory, schemaFileName);
        File[] backups = schemaDir.listFiles((File dir, String name) ->
        {
            return name.compareTo(timestamp) < 0;
        });
        if (backups == null) {
            return new File[0];
        } else {
            return backups;
        }
    }

    /**
     * A null or already missing directory counts as success; otherwise deleteQuietly's result is
     * returned. A RuntimeException from it becomes a warning and false, so callers always get a
     * boolean and never an exception.
     */
    public static boolean deleteForContinueBackupOnLoadPartitionsOnError(@Nullable File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        } else {
            try {
                return CdVFileSystemUtils.deleteQuietly(dir);
            } catch (RuntimeException ex) {
                OlapLoggers.BACKUP.warn("[backup] could not delete the directory [" + dir.getAbsolutePath() + "]", ex);
                return false;
            }
        }
    }
}

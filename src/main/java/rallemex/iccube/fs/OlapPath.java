/*
 * Holds an ordered list of named entries that stand for a location, and converts it to and from
 * URL, UUID, simple-path, raw-array, zip and file-name string forms. Each factory splits its input
 * on "/", drops blank segments, decodes each segment with its own codec, and funnels the list
 * through create(List), which discards entries whose trimmed name is blank or "/". Each to...
 * method encodes names with the codec of the matching factory and joins them with leading slashes.
 * Derived paths such as parent, append and subPath are new instances, but replace and getEntries
 * work on this instance's own list.
 */
package rallemex.iccube.fs;

import rallemex.common.utils.CdPathEscapeUtils;
import rallemex.common.utils.CdStringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"WeakerAccess", "unused"})
public class OlapPath
{
    // The root is the empty path, and several factories return this shared instance for empty
    // input, so changing it through replace or getEntries would alter every path that uses it.
    public static final OlapPath ROOT = create();

    private final List<OlapPathEntry> entries;

    private OlapPath(List<OlapPathEntry> entries)
    {
        this.entries = entries;
    }

    // Copies into a fresh list and keeps each accepted entry object as it is, because the trim is
    // only used for the test: " a " stays " a ", while " " and "/" are dropped. A null list yields
    // the empty path.
    public static OlapPath create(List<OlapPathEntry> entries)
    {
        List<OlapPathEntry> path = new ArrayList<>();
        if (entries != null) {
            for (OlapPathEntry entry : entries) {
                String name = entry.getName().trim();
                if (!CdStringUtils.isNullOrBlank(name) && !name.equals("/")) {
                    path.add(entry);
                }
            }
        }
        return new OlapPath(path);
    }

    // Delegates to create(List) so the varargs form applies the same blank and "/" filter; calling
    // it with no arguments builds the empty path used for ROOT.
    public static OlapPath create(OlapPathEntry...entries)
    {
        List<OlapPathEntry> path = new ArrayList<>();
        if (entries != null) {
            for (OlapPathEntry entry : entries) {
                path.add(entry);
            }
        }
        return create(path);
    }

    // URL to Path
    public static OlapPath createFromUrl(String url)
    {
        // Empty segments from leading, trailing or doubled slashes are skipped, so "/a%20b//c"
        // gives entries "a b" and "c". URLDecoder also turns "+" into a space, which matches the
        // "+" that toURL emits for spaces.
        try {
            String[] parts = url.split("/");
            List<OlapPathEntry> entries = new ArrayList<>();
            for (int ii = 0; ii < parts.length; ii++) {
                String part = parts[ii];
                if (!CdStringUtils.isNullOrBlank(part)) {
                    String entry = URLDecoder.decode(part, "UTF-8");
                    entries.add(OlapPathEntry.create(entry));
                }
            }
            return create(entries);
        }
        catch (UnsupportedEncodingException ex) {
            throw new RuntimeException("unexpected missing UTF-8 encoding", ex);
        }
    }

    // Path to URL
    public String toURL()
    {
        // The root yields an empty string rather than "/". Otherwise each name is form-encoded by
        // URLEncoder, so "a b" becomes "/a+b".
        if (entries.isEmpty()) {
            return "";
        }
        try {
            StringBuilder sb = new StringBuilder();
            for (OlapPathEntry entry : entries) {
                String name = entry.getName();
                String encodedName = URLEncoder.encode(name, "UTF-8");
                sb.append("/")
                    .append(encodedName);
            }
            String url = sb.toString();
            return url;
        }
        catch (UnsupportedEncodingException ex) {
            throw new RuntimeException("UTF-8 not supported", ex);
        }
    }

    // Unlike createFromSimplePath, a blank input gives null here instead of ROOT, so callers get
    // null for both null and blank strings.
    @Nullable
    public static OlapPath createFromUUID(@Nullable String uuid)
    {
        if (CdStringUtils.isNullOrBlank(uuid)) {
            return null;
        }
        String[] parts = uuid.split("/");
        List<OlapPathEntry> entries = new ArrayList<>();
        for (int ii = 0; ii < parts.length; ii++) {
            String part = parts[ii];
            if (!CdStringUtils.isNullOrBlank(part)) {
                String name = CdPathEscapeUtils.unescapeUuidName(part);
                entries.add(OlapPathEntry.create(name));
            }
        }
        return create(entries);
    }

    // Path to UUID
    public String toUUID()
    {
        if (entries.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (OlapPathEntry entry : entries) {
            String name = entry.getName();
            String escapedName = CdPathEscapeUtils.escapeUuidName(name);
            sb.append("/")
                .append(escapedName);
        }
        return sb.toString();
    }

    // Builds the prefix up to and including index pos, so pos 1 on entries a, b, c joins the
    // escaped forms of a and b. A pos at or past size throws IndexOutOfBoundsException from the
    // list, and a negative pos on a non-empty path gives an empty string.
    public String toUUID(int pos)
    {
        if (entries.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int ii = 0; ii <= pos; ii++) {
            OlapPathEntry entry = entries.get(ii);
            String name = entry.getName();
            String escapedName = CdPathEscapeUtils.escapeUuidName(name);
            sb.append("/")
                .append(escapedName);
        }
        return sb.toString();
    }

    // An empty array returns ROOT directly; otherwise blank names are skipped before create
    // applies its own filter.
    public static OlapPath createFromRawPath(String[] path)
    {
        if (path.length == 0) {
            return ROOT;
        }
        List<OlapPathEntry> entries = new ArrayList<>();
        for (String name : path) {
            if (!CdStringUtils.isNullOrBlank(name)) {
                entries.add(OlapPathEntry.create(name));
            }
        }
        return create(entries);
    }

    // Returns a new array of the raw names with no escaping, the counterpart of createFromRawPath.
    public String[] toRawPath()
    {
        if (entries.isEmpty()) {
            return new String[0];
        }
        String[] raw = new String[entries.size()];
        for (int ii = 0; ii < entries.size(); ii++) {
            OlapPathEntry entry = entries.get(ii);
            String name = entry.getName();
            raw[ii] = name;
        }
        return raw;
    }

    // Null input gives null while a blank string gives ROOT. Segments are unescaped with the
    // simple-path codec that toSimplePath escapes with.
    @Nullable
    public static OlapPath createFromSimplePath(@Nullable String path)
    {
        if (path == null) {
            return null;
        }
        if (CdStringUtils.isNullOrBlank(path)) {
            return ROOT;
        }
        String[] parts = path.split("/");
        List<OlapPathEntry> entries = new ArrayList<>();
        for (int ii = 0; ii < parts.length; ii++) {
            String part = parts[ii];
            if (!CdStringUtils.isNullOrBlank(part)) {
                String name = CdPathEscapeUtils.unescapeSimplePathName(part);
                entries.add(OlapPathEntry.create(name));
            }
        }
        return create(entries);
    }

    public String toSimplePath()
    {
        if (entries.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (OlapPathEntry entry : entries) {
            String name = entry.getName();
            String escapedName = CdPathEscapeUtils.escapeSimplePathName(name);
            sb.append("/")
                .append(escapedName);
        }
        return sb.toString();
    }

    // FilenameUtils normalizes the entry name to forward slashes and resolves "." and ".."
    // segments, and a leading slash is stripped before the name is parsed like any zip path
    // string.
    public static OlapPath createFromZipPath(ZipFile zip, ZipEntry entry)
    {
        String entryName = entry.getName();
        entryName = FilenameUtils.normalize(entryName, true);
        if (entryName.startsWith("/")) {
            entryName = entryName.substring(1);
        }
        return createFromZipPath(entryName);
    }

    public static OlapPath createFromZipPath(String path)
    {
        if (CdStringUtils.isNullOrBlank(path)) {
            return ROOT;
        }
        String[] parts = path.split("/");
        List<OlapPathEntry> entries = new ArrayList<>();
        for (int ii = 0; ii < parts.length; ii++) {
            String part = parts[ii];
            if (!CdStringUtils.isNullOrBlank(part)) {
                String name = CdPathEscapeUtils.unescapeFileName(part);
                entries.add(OlapPathEntry.create(name));
            }
        }
        return create(entries);
    }

    // Names are escaped with the file-name codec and the leading slash is removed, so entries a
    // and b give a/b, or a/b/ when isDirectory is true (each name escaped). For the root with
    // isDirectory true the result is just "/".
    public String toZipPath(boolean isDirectory)
    {
        StringBuilder sb = new StringBuilder();
        for (OlapPathEntry entry : entries) {
            String name = entry.getName();
            String escapedName = CdPathEscapeUtils.escapeFileName(name);
            sb.append("/")
                .append(escapedName);
        }
        String path = sb.toString();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (isDirectory && !path.endsWith("/")) {
            path = path + "/";
        }
        return path;
    }

    // Starts from the simple-path form without its leading slash and, when a separator is passed,
    // swaps each "/" for it; then it escapes the whole string with the file-name codec. With "_",
    // entries a and b become the escaped form of "a_b"; with null, the slashes are left for
    // escapeFileName to handle.
    public String toFileName(@Nullable String slash)
    {
        String path = toSimplePath();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (slash != null) {
            path = path.replace("/", slash);
        }
        path = CdPathEscapeUtils.escapeFileName(path);
        return path;
    }

    // Goes through create, so a blank or "/" entry passed here is dropped and the result has the
    // same entries as this path.
    public OlapPath prepend(OlapPathEntry entry)
    {
        List<OlapPathEntry> path = new ArrayList<>();
        path.add(entry);
        path.addAll(entries);
        return create(path);
    }

    // Blank names are skipped here and again by create, which also drops "/" entries; a null array
    // appends nothing.
    public OlapPath append(OlapPathEntry... entries)
    {
        List<OlapPathEntry> path = new ArrayList<>();
        path.addAll(this.entries);
        if (entries != null) {
            for (OlapPathEntry entry : entries) {
                if (!CdStringUtils.isNullOrBlank(entry.getName())) {
                    path.add(entry);
                }
            }
        }
        return create(path);
    }

    public OlapPath append(OlapPath other)
    {
        List<OlapPathEntry> path = new ArrayList<>();
        path.addAll(entries);
        for (OlapPathEntry entry : other.entries) {
            if (CdStringUtils.isNullOrBlank(entry.getName())) {
                continue;
            }
            path.add(entry);
        }
        return create(path);
    }

    // Builds a new entry from the last name plus value, so "cube" with ".bak" gives "cube.bak".
    // Earlier entries are reused as they are, and the empty path stays empty.
    public OlapPath addToLast(String value)
    {
        List<OlapPathEntry> path = new ArrayList<>();
        for (int ii = 0; ii < entries.size(); ii++) {
            OlapPathEntry entry = entries.get(ii);
            if (ii == entries.size() - 1) {
                path.add(OlapPathEntry.create(entry.getName() + value));
            }
            else {
                path.add(entry);
            }
        }
        return create(path);
    }

    // Uses the constructor directly because the kept entries already passed the create filter. On
    // the empty path the loop bound is -1, so the result is again empty.
    public OlapPath removeLast()
    {
        List<OlapPathEntry> kept = new ArrayList<>();
        for (int ii = 0; ii < entries.size() - 1; ii++) {
            kept.add(entries.get(ii));
        }
        return new OlapPath(kept);
    }

    // Changes this path's own list in place and returns this, so every holder of the instance sees
    // the change and its equals and hashCode results shift. Only names that match exactly are
    // swapped.
    public OlapPath replace(String from, String to)
    {
        for (int ii = 0; ii < entries.size(); ii++) {
            OlapPathEntry entry = entries.get(ii);
            if (entry.getName().equals(from)) {
                entries.set(ii, OlapPathEntry.create(to));
            }
        }
        return this;
    }

    // Needs more than one entry and at least one name that is neither blank nor "/". Entries built
    // through create always pass the name test, so it matters only for names set later by replace.
    public boolean hasParent()
    {
        if (entries.size() <= 1) {
            return false;
        }
        for (int ii = 0; ii < entries.size(); ii++) {
            OlapPathEntry entry = entries.get(ii);
            String name = entry.getName();
            if (CdStringUtils.isNotNullAndNotBlank(name) && !name.equals("/")) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty()
    {
        return entries.isEmpty();
    }

    // Returns the last entry, or a fresh entry with an empty name for the root.
    public OlapPathEntry getName()
    {
        if (entries.size() > 0) {
            return entries.get(entries.size() -1);
        }
        return OlapPathEntry.create("");
    }

    public OlapPathEntry getName(int pos)
    {
        return entries.get(pos);
    }

    // A single-entry path has no parent here and yields null, whereas getParentOrRoot returns ROOT
    // for it. create copies the subList view, so the parent does not share storage with this path.
    @Nullable
    public OlapPath getParent()
    {
        if (entries.size() > 1) {
            return create(entries.subList(0, entries.size() - 1));
        }
        return null;
    }

    public OlapPath getParentOrRoot()
    {
        if (entries.size() > 1) {
            return create(entries.subList(0, entries.size() - 1));
        }
        return ROOT;
    }

    // pos may range from 0 to size; passing size gives the empty path, and create copies the view.
    public OlapPath subPath(int pos)
    {
        return create(entries.subList(pos, entries.size()));
    }

    public OlapPath subPath(int from, int to)
    {
        return create(entries.subList(from, to));
    }

    // Returns the internal list itself, so changes made through it alter this path and its equals
    // and hashCode.
    public List<OlapPathEntry> getEntries()
    {
        return entries;
    }

    public int size() {
        return this.entries.size();
    }

    // Compares the last other.size() entries using OlapPathEntry.equals. An empty other always
    // matches, and a longer other gives false.
    public boolean endsWith(OlapPath other)
    {
        int offset = entries.size() - other.entries.size();
        if (offset >= 0) {
            for (int ii = 0; ii < other.entries.size(); ii++) {
                OlapPathEntry otherEntry = other.entries.get(ii);
                OlapPathEntry thisEntry = this.entries.get(offset + ii);
                if (!otherEntry.equals(thisEntry)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    // Tests the prefix entry by entry with OlapPathEntry.equals; an empty other, including ROOT,
    // matches any path.
    public boolean startsWith(OlapPath other)
    {
        if (entries.size() >= other.entries.size()) {
            for (int ii = 0; ii < other.entries.size(); ii++) {
                OlapPathEntry otherEntry = other.entries.get(ii);
                OlapPathEntry thisEntry = entries.get(ii);
                if (!otherEntry.equals(thisEntry)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    // Strips the other path as a prefix, so a/b/c relative to a gives b/c. When other is not a
    // prefix, this same instance comes back unchanged rather than null or an error.
    public OlapPath relativeTo(OlapPath other)
    {
        if (startsWith(other)) {
            List<OlapPathEntry> entries = new ArrayList<>();
            for (int ii = other.entries.size(); ii < this.entries.size(); ii++) {
                entries.add(this.entries.get(ii));
            }
            return create(entries);
        }
        else {
            return this;
        }
    }

    // The root is rendered as "/" here, unlike the other string forms, which give an empty string;
    // each entry supplies its own error text.
    public String toErrorPath()
    {
        if (entries.isEmpty()) {
            return "/";
        }
        StringBuilder sb = new StringBuilder();
        for (OlapPathEntry entry : entries) {
            sb.append("/").append(entry.toErrorPath());
        }
        return sb.toString();
    }

    // Equality compares the entry lists element by element and requires exactly the same class.
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OlapPath olapPath = (OlapPath) o;

        return entries.equals(olapPath.entries);
    }

    @Override
    public int hashCode()
    {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return toErrorPath();
    }
}

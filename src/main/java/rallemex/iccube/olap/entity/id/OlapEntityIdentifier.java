/*
 * Represents an OLAP entity path as an ordered array of parts, each a name or a key, optionally
 * paired with the parsed MDX identifier expression it came from. Callers read parts by position,
 * test whether the path is a single "all" name or holds a key, and slice it with subIdentifier or
 * prefix, which slice the MDX expression in step when there is one. Text output prefers the MDX
 * form and otherwise joins the parts with dots. equals and hashCode throw, so instances can't be
 * compared with equals or used as hash keys.
 */
package rallemex.iccube.olap.entity.id;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import org.jetbrains.annotations.Nullable;

public class OlapEntityIdentifier {
    @Nullable
    private final MdxIdentifierExpression mdx;
    private final OlapEntityIdentifierPart[] parts;

    /**
     * Every name becomes a delimited name part and no MDX expression is kept, so asMdxString gives
     * null here; ("Time", "Year") gives two parts and asString "Time.Year".
     */
    public OlapEntityIdentifier(String... names) {
        this.mdx = null;
        this.parts = new OlapEntityIdentifierPart[names.length];

        for (int idx = 0; idx < names.length; idx++) {
            this.parts[idx] = new OlapEntityIdentifierNamePart(true, names[idx]);
        }
    }

    /**
     * The parts array is stored as passed, not copied.
     */
    public OlapEntityIdentifier(OlapEntityIdentifierPart... parts) {
        this(null, parts);
    }

    public OlapEntityIdentifier(@Nullable MdxIdentifierExpression mdx, OlapEntityIdentifierPart... parts) {
        this.mdx = mdx;
        this.parts = parts;
    }

    /**
     * Calls Object's identity hash through super because this class's own hashCode throws, giving
     * a per-instance hex tag.
     */
    public String debug() {
        return Integer.toHexString(super.hashCode());
    }

    /**
     * True only for exactly one part that reports itself as "all"; a longer path ending in an all
     * part gives false.
     */
    public boolean isAll() {
        return this.parts.length == 1 && this.parts[0].isAll();
    }

    /**
     * True if any part is a key part; an empty identifier gives false.
     */
    public boolean isKey() {
        for (int idx = 0; idx < this.parts.length; idx++) {
            if (this.parts[idx].isKey()) {
                return true;
            }
        }

        return false;
    }

    public int getPartCount() {
        return this.parts.length;
    }

    /**
     * Throws on an empty identifier instead of an array index error; getLastPart does the same.
     */
    public OlapEntityIdentifierPart getFirstPart() {
        if (this.parts.length == 0) {
            throw new CdProgrammingException("Inconsistent getFirstPart usage!");
        }

        return this.parts[0];
    }

    /**
     * No bounds check, so an out-of-range index raises ArrayIndexOutOfBoundsException.
     */
    public OlapEntityIdentifierPart getPart(int idx) {
        return this.parts[idx];
    }

    public OlapEntityIdentifierPart getLastPart() {
        if (this.parts.length == 0) {
            throw new CdProgrammingException("Inconsistent getLastPart usage!");
        }

        return this.parts[this.parts.length - 1];
    }

    /**
     * The three as-name accessors throw when the chosen part is a key part rather than a name
     * part.
     */
    public String getFirstPartAsName() {
        OlapEntityIdentifierPart firstPart = this.getFirstPart();

        if (!(firstPart instanceof OlapEntityIdentifierNamePart)) {
            throw new CdProgrammingException("Inconsistent getFirstPartAsName usage!");
        }

        return ((OlapEntityIdentifierNamePart) firstPart).getName();
    }

    public String getPartAsName(int idx) {
        OlapEntityIdentifierPart part = this.parts[idx];

        if (!(part instanceof OlapEntityIdentifierNamePart)) {
            throw new CdProgrammingException("Inconsistent getPartAsName usage!");
        }

        return ((OlapEntityIdentifierNamePart) part).getName();
    }

    public String getLastPartAsName() {
        OlapEntityIdentifierPart lastPart = this.getLastPart();

        if (!(lastPart instanceof OlapEntityIdentifierNamePart)) {
            throw new CdProgrammingException("Inconsistent getLastPartAsName usage!");
        }

        return ((OlapEntityIdentifierNamePart) lastPart).getName();
    }

    /**
     * Drops the last part, so a three-part path gives its first two parts; one part or none gives
     * null.
     */
    @Nullable
    public OlapEntityIdentifier prefix() {
        if (this.parts.length > 1) {
            return this.subIdentifier(0, this.parts.length - 1);
        }

        return null;
    }

    public OlapEntityIdentifier subIdentifier(int from) {
        return this.subIdentifier(from, this.parts.length);
    }

    /**
     * from is inclusive and to exclusive; from must lie in [0, length) and to in [from, length].
     * With three parts, (1, 1) gives an empty identifier, while (3, 3) throws because from equals
     * the length, so subIdentifier(length) always throws.
     */
    public OlapEntityIdentifier subIdentifier(int from, int to) {
        if (from > to) {
            throw new CdProgrammingException(
                "MDX identifier expression inconsistency [from:" + from + "] [to:" + to + "] [len:" + this.parts.length + "]"
            );
        }

        if (from < 0) {
            throw new CdProgrammingException("MDX identifier expression inconsistency [from:" + from + "] [len:" + this.parts.length + "]");
        }

        if (from >= this.parts.length) {
            throw new CdProgrammingException("MDX identifier expression inconsistency [from:" + from + "] [len:" + this.parts.length + "]");
        }

        if (to > this.parts.length) {
            throw new CdProgrammingException("MDX identifier expression inconsistency [to:" + to + "] [len:" + this.parts.length + "]");
        }

        // The full range returns this same instance rather than a copy.
        if (from == 0 && to == this.parts.length) {
            return this;
        }

        OlapEntityIdentifierPart[] sub = new OlapEntityIdentifierPart[to - from];
        System.arraycopy(this.parts, from, sub, 0, sub.length);

        // The MDX expression is cut with the same bounds so asString of the slice matches its
        // parts.
        MdxIdentifierExpression subMdx = null;
        if (this.mdx != null) {
            subMdx = this.mdx.subIdentifier(from, to);
        }

        return new OlapEntityIdentifier(subMdx, sub);
    }

    /**
     * Gives the name only when the identifier is exactly one name part, delimited or not; anything
     * else gives null.
     */
    @Nullable
    public String asSingleRegularName() {
        if (!this.isKey() && this.getPartCount() == 1) {
            OlapEntityIdentifierPart firstPart = this.getFirstPart();

            if (firstPart instanceof OlapEntityIdentifierNamePart) {
                OlapEntityIdentifierNamePart firstNamePart = (OlapEntityIdentifierNamePart) firstPart;

                String xname = firstNamePart.getName();

                return xname;
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * Like asSingleRegularName but also requires the part to be non-delimited; identifiers built
     * from plain strings have only delimited parts, so they always give null here.
     */
    @Nullable
    public String asSingleNonDelimitedRegularName() {
        if (!this.isKey() && this.getPartCount() == 1) {
            OlapEntityIdentifierPart firstPart = this.getFirstPart();

            if (firstPart instanceof OlapEntityIdentifierNamePart) {
                OlapEntityIdentifierNamePart firstNamePart = (OlapEntityIdentifierNamePart) firstPart;

                if (!firstNamePart.isDelimited()) {
                    String xname = firstNamePart.getName();

                    return xname;
                }
            }

            return null;
        }

        return null;
    }

    @Nullable
    public String asMdxString() {
        return this.mdx != null ? this.mdx.asMdx() : null;
    }

    /**
     * Without MDX, each part's toString is joined with dots: a name part "All" then a key part
     * with key "1" give "All(all).&[1]".
     */
    public String asString() {
        if (this.mdx != null) {
            return this.mdx.asMdx();
        } else {
            StringBuilder sb = new StringBuilder();

            for (int idx = 0; idx < this.parts.length; idx++) {
                String part = this.parts[idx].toString();

                if (idx > 0) {
                    sb.append(".");
                }

                sb.append(part);
            }

            return sb.toString();
        }
    }

    /**
     * Both methods throw unconditionally, so any equals call, HashMap or HashSet use on an
     * identifier fails at runtime.
     */
    @Override
    public final boolean equals(Object o) {
        throw new CdProgrammingException();
    }

    @Override
    public final int hashCode() {
        throw new CdProgrammingException();
    }

    @Override
    public String toString() {
        return this.asString();
    }
}

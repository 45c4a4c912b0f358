/*
 * Represents a dotted MDX identifier as an ordered list of identifier tokens and answers
 * structural questions about it: how many parts it has, whether any part is delimited, and whether
 * the last part is a key. It also builds text forms from the tokens. The node is a leaf, so its
 * token range comes straight from the first and last parts. subIdentifier slices the list into new
 * nodes, and extractMeasures recognizes a two-part identifier whose first part is Measures.
 */
package rallemex.iccube.mdx.parser.ast.expression.id;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxIdentifierExpression extends MdxExpression {

    /**
     * Kept as passed in, not copied; getFirstToken and doGetLastToken assume it holds at least one
     * token, since List.get throws on an empty list.
     */
    private final List<CdMdxIdentifierToken> parts;

    public MdxIdentifierExpression(CdMdxIdentifierToken part) {
        this(Arrays.asList(part));
    }

    public MdxIdentifierExpression(
            List<CdMdxIdentifierToken> parts
    ) {
        this.parts = parts;
    }

    @Override
    public List<MdxExpression> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public CdMdxIdentifierToken getFirstToken() {
        return parts.get(0);
    }

    @Override
    protected CdMdxIdentifierToken doGetLastToken() {
        return parts.get(parts.size() - 1);
    }

    public boolean isSimple() {
        // True only for a lone plain name such as Sales; a second part, any delimited part or a
        // key last part each make it false.
        return getPartCount() == 1
                && !isDelimited()
                && !isLastPartDefinedAsKey();
    }

    public boolean isLastPartDefinedAsKey() {
        // An empty part list yields false here, whereas getLastPartAsString throws for the same
        // case.
        if(parts.isEmpty()) {
            return false;
        }
        var token = parts.get(parts.size() - 1);
        return token.isKey();
    }

    public boolean isDelimited() {
        for(var part : parts) {
            if(part.isDelimited()) {
                return true;
            }
        }
        return false;
    }

    public int getPartCount() {
        return parts.size();
    }

    public CdMdxIdentifierToken getPart(int pos) {
        return parts.get(pos);
    }

    public List<CdMdxIdentifierToken> getParts() {
        return Collections.unmodifiableList(parts);
    }

    public String getLastPartAsString() {
        if(parts.isEmpty()) {
            throw new CdProgrammingException("MDX identifier expression inconsistency.");
        }

        var token = parts.get(parts.size() - 1);
        return token.getIdentifier();
    }

    public MdxIdentifierExpression subIdentifier(int from, int to) {
        // The three checks keep 0 <= from <= to <= size, so subList never sees reversed or
        // out-of-range bounds.
        if(from < 0) {
            throw new CdProgrammingException("MDX identifier expression inconsistency [from:" + from + "]");
        }
        if(to > parts.size()) {
            throw new CdProgrammingException("MDX identifier expression inconsistency [to:" + to + "]");
        }
        if(from > to) {
            throw new CdProgrammingException("MDX identifier expression inconsistency [from:" + from + "][to:" + to + "]");
        }
        // subList is a view over this list, so the new node shares its tokens with this one. For
        // parts A.B.C, (1, 3) gives B.C, while from equal to to gives an empty identifier whose
        // first and last tokens cannot be read.
        return new MdxIdentifierExpression(parts.subList(from, to));
    }


    public String asParsedString() {
        return asParsedString(0);
    }

    public String asParsedString(int from) {
        StringBuilder sb = new StringBuilder();
        for(int idx = from; idx < parts.size(); idx++) {
            var token = parts.get(idx);
            // The separator goes only between parts, so lexemes Measures and [Sales] give
            // Measures.[Sales]; a from at or past the end gives an empty string.
            if(idx > from) {
                sb.append(".");
            }
            sb.append(token.getLexeme());
        }
        return sb.toString();
    }

    @Override
    @Nullable
    public List<String> extractMeasures() {
        // Measures.[Measures] or Measures.Measures

        if(isLastPartDefinedAsKey()) {
            // A key last part, or any part count other than two, rules out a measure reference.
            // For Measures.Sales the first part matches case-insensitively, and the node's own MDX
            // text is returned as the single entry.
            return null;
        }
        if(getPartCount() != 2) {
            return null;
        }

        CdMdxIdentifierToken tk = getFirstToken();
        String lexeme = tk.getIdentifier();
        if("Measures".equalsIgnoreCase(lexeme)) {
            return List.of(asMdx());
        }
        return null;
    }

    @Override
    public String toString() {
        return asParsedString();
    }
}

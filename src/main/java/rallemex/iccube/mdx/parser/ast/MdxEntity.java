package rallemex.iccube.mdx.parser.ast;

import rallemex.common.mdx.scanner.CdMdxToken;

public abstract class MdxEntity {
    
    public abstract CdMdxToken getFirstToken();
    public abstract CdMdxToken getLastToken();
    
    /**
     * 
     * Returns the part of the source MDX spanning from the first token to the end of the last token.
     * 
     */
    public String asMdx() {
        CdMdxToken ftoken = getFirstToken();
        int begin = ftoken.getLocation().offset();
        
        CdMdxToken ltoken = getLastToken();
        // The end offset is exclusive: a last token at offset 10 with lexeme "abc" gives end 13,
        // so the substring keeps all three characters.
        int end = ltoken.getLocation().offset() + ltoken.getLexeme().length();
        
        // Only the first token's source text is sliced, so both tokens must come from the same MDX
        // string.
        String fullMdx = ftoken.getMdx();
        String mdx = fullMdx.substring(begin, end);
        
        return mdx;
    }

}

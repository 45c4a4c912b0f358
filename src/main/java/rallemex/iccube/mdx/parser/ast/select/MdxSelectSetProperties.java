/*
 * Stores the optional properties of a named set as raw tokens, together with the token that ends
 * the property list, which MdxSelectNamedSet uses as its last token.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;

import org.jetbrains.annotations.Nullable;

public class MdxSelectSetProperties {

  private final CdMdxToken lastToken;

  @Nullable
  private final CdMdxToken displayFolder;

  @Nullable
  private final CdMdxToken description;

  public MdxSelectSetProperties(CdMdxToken lastToken, @Nullable CdMdxToken displayFolder,
                                @Nullable CdMdxToken description) {
    this.lastToken = lastToken;
    this.displayFolder = displayFolder;
    this.description = description;
  }

  public CdMdxToken getLastToken() {
    return lastToken;
  }

  @Nullable
  public String getDisplayFolder() {
    if (displayFolder == null) {
      return null;
    }
    // A string token yields its parsed value and any other token kind yields its lexeme as
    // written. Null means the property was absent, and getDescription follows the same rule.
    if (displayFolder instanceof CdMdxStringToken) {
      return ((CdMdxStringToken) displayFolder).getValue();
    }
    return displayFolder.getLexeme();
  }

  @Nullable
  public String getDescription() {
    if (description == null) {
      return null;
    }
    if (description instanceof CdMdxStringToken) {
      return ((CdMdxStringToken) description).getValue();
    }

    return description.getLexeme();
  }
}

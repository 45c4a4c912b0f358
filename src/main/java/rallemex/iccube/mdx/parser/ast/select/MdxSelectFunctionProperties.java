/*
 * Carries the optional properties of a WITH function, each as its parsed token and its value: a
 * cube name and a cached flag. Any of them may be null, and MdxSelectFunction reads a null cached
 * value as the default.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;

import org.jetbrains.annotations.Nullable;

public class MdxSelectFunctionProperties {

  @Nullable
  private final CdMdxToken cubeNameTk;
  @Nullable
  private final String cubeName;

  @Nullable
  private final CdMdxToken cachedTk;
  /**
   * Boxed so that null can mean the property was not given.
   */
  @Nullable
  private final Boolean cached;

  public MdxSelectFunctionProperties(@Nullable CdMdxToken cubeNameTk,
                                     @Nullable String cubeName,
                                     @Nullable CdMdxToken cachedTk,
                                     @Nullable Boolean cached) {
    this.cubeNameTk = cubeNameTk;
    this.cubeName = cubeName;
    this.cachedTk = cachedTk;
    this.cached = cached;
  }

  @Nullable
  public CdMdxToken getCubeNameTk() {
    return cubeNameTk;
  }

  @Nullable
  public String getCubeName() {
    return cubeName;
  }

  @Nullable
  public CdMdxToken getCachedTk() {
    return cachedTk;
  }

  @Nullable
  public Boolean getCached() {
    return cached;
  }
}

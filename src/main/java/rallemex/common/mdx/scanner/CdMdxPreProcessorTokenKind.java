/*
 * Lists five preprocessor token kinds: IF, ELSE, ENDIF, FOREACH and ENDFOREACH.
 */
package rallemex.common.mdx.scanner;

public enum CdMdxPreProcessorTokenKind {
  IF,
  ELSE,
  ENDIF,
  FOREACH,
  ENDFOREACH;
}

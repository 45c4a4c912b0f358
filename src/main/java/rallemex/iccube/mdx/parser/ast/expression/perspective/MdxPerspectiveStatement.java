package rallemex.iccube.mdx.parser.ast.expression.perspective;

import rallemex.iccube.mdx.parser.ast.MdxEntity;

/**
 * One statement of a perspective definition: a visibility line, a rename or a default member.
 */
public abstract class MdxPerspectiveStatement extends MdxEntity {
}

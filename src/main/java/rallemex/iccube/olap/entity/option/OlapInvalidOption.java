/*
 * Wraps an unrecognized option lexeme as an option kept out of the lookup registry.
 */
package rallemex.iccube.olap.entity.option;

public class OlapInvalidOption extends OlapOption {

  public OlapInvalidOption(String lexeme) {
    super(lexeme, true);
  }
}

/*
 * Checked exception with no message or fields; its type alone signals the condition.
 */
package rallemex.iccube.builder.errors;

public class OlapBuilderIncrLoadNotAuthException extends Exception {
    private static final long serialVersionUID = -5216365349493898663L;
}

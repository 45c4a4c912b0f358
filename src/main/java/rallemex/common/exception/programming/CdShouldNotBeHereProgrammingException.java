package rallemex.common.exception.programming;

import org.jetbrains.annotations.Nullable;

/**
 * Thrown from a branch that the code never expects to reach.
 */
public class CdShouldNotBeHereProgrammingException extends CdProgrammingException {

    private static final long serialVersionUID = 1L;

    public CdShouldNotBeHereProgrammingException() {
        super("should not be here");
    }

    public CdShouldNotBeHereProgrammingException(@Nullable String message) {
        // A null message shows as "should not be here: null".
        super("should not be here: " + message);
    }
}

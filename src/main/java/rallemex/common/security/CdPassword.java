package rallemex.common.security;

import org.jetbrains.annotations.Nullable;

public class CdPassword {
    public final String clear;

    /**
     * This is mutable and may stay null. toString then prints null inside the brackets.
     */
    @Nullable
    public String encrypted;

    /**
     * Constructor
     *
     * @param clear password in clear
     * @param encrypted encrypted password
     */
    public CdPassword(String clear, @Nullable String encrypted) {
	this.clear     = clear;
	this.encrypted = encrypted;
    }

    /**
     * To string
     *
     * @return string
     */
    @Override
    public String toString() {
	// Output contains both the clear and the encrypted form.
	return clear + " [" + encrypted + ']';
    }
}

/*
 * Checks CdPasswordXmlAdapter. Written passwords get a prefixed encoded form that differs on each
 * write, and a password that was read keeps its written form. Plain text and the older prefixed
 * format are read in clear, and a ${...} reference is resolved from a system property but written
 * back as the reference.
 */
package rallemex.common.xml;

import rallemex.common.security.CdPassword;
import rallemex.common.utils.CdPasswordUtils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CdPasswordXmlAdapterTest {

    private final CdPasswordXmlAdapter adapter = new CdPasswordXmlAdapter();

    @Test
    void writesObfuscatedAndReadsBackInClear() {
        final String written = adapter.marshal(new CdPassword("s3cr\u00e9t", null));
        assertTrue(written.startsWith(CdPasswordUtils.__OBFUSCATE));
        // Two writes of the same clear text differ, so the written form is not a fixed function of
        // the password.
        assertNotEquals(written, adapter.marshal(new CdPassword("s3cr\u00e9t", null)));

        final CdPassword read = adapter.unmarshal(written);
        assertEquals("s3cr\u00e9t", read.clear);
        // The password read back is written as the exact text it was read from, not encoded again.
        assertEquals(written, adapter.marshal(read));
    }

    @Test
    void readsClearOldFormatAndParameterValues() {
        assertEquals("plain", adapter.unmarshal("plain").clear);
        // Text without a prefix is taken as the clear password and written back unchanged.
        assertEquals("plain", adapter.marshal(adapter.unmarshal("plain")));
        // the previous obfuscation, as found in older configuration files
        assertEquals("password", adapter.unmarshal("OBF:1v2j1uum1xtv1zej1zer1xtn1uvk1v1v").clear);

        // The property holds an encoded value, and the adapter decodes it after resolving the
        // reference.
        System.setProperty("cd.test.password", CdPasswordUtils.obfuscate("fromProperty"));
        try {
            final CdPassword read = adapter.unmarshal("${cd.test.password}");
            assertEquals("fromProperty", read.clear);
            assertEquals("${cd.test.password}", adapter.marshal(read));
        } finally {
            // The property is cleared in finally so it does not leak into other tests run in the
            // same JVM.
            System.clearProperty("cd.test.password");
        }
    }
}

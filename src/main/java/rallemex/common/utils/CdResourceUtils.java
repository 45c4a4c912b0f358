/*
 * Loads classpath resources as streams, URLs or UTF-8 text. A name without a leading slash is
 * resolved against the package of the given class, and a leading slash is stripped. Lookup tries
 * the class's own loader first, then the system loader, and throws when neither finds the
 * resource.
 */
package rallemex.common.utils;

import rallemex.common.exception.CdResourceNotFoundRuntimeException;
import rallemex.common.exception.CdRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public abstract class CdResourceUtils {

    public static String getResourceAsString(Class clazz, String resource) {
        InputStream in = getResourceAsStream(clazz, resource);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int c;
            // Bytes are copied one at a time into memory, and the whole buffer is then decoded as
            // UTF-8, so multi-byte characters are never split.
            while ((c = in.read()) != -1) {
                out.write(c);
            }
            out.flush();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new CdRuntimeException(ex, "Could not read the resource [" + resource + "]");
        }
    }

    public static InputStream getResourceAsStream(Class clazz, String resource) {
        String name = findFileName(clazz, resource);
        InputStream stream = null;
        ClassLoader classLoader = clazz.getClassLoader();
        // getClassLoader returns null for classes loaded by the bootstrap loader, so the system
        // loader serves as the fallback.
        if (classLoader != null) {
            stream = classLoader.getResourceAsStream(name);
        }
        if (stream == null) {
            stream = ClassLoader.getSystemResourceAsStream(name);
        }
        if (stream == null) {
            throw new CdRuntimeException("Resource [" + resource + "][" + name + "] not found");
        }
        return stream;
    }

    // relative resource names are resolved against the package of the class
    private static String findFileName(Class clazz, String resource) {
        // Example: for a class in package a.b, "x.txt" becomes "a/b/x.txt" and "/x.txt" becomes
        // "x.txt".
        return !resource.startsWith("/") ? (clazz.getPackage().getName().replace(".", "/") + '/' + resource) : resource.substring(1);
    }

    public static URL getResourceAsURL(Class clazz, String resource) throws CdResourceNotFoundRuntimeException {
        URL url = null;
        String name = findFileName(clazz, resource);
        ClassLoader classLoader = clazz.getClassLoader();
        if (classLoader != null) {
            url = classLoader.getResource(name);
        }
        if (url == null) {
            url = ClassLoader.getSystemResource(name);
        }

        // Unlike the stream lookup, a miss here raises CdResourceNotFoundRuntimeException carrying
        // both the given and the resolved names.
        if (url == null)
            throw new CdResourceNotFoundRuntimeException(resource, name);

        return url;
    }
}

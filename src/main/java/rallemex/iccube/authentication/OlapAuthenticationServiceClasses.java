/*
 * Keeps an ordered registry of classes that rejects duplicates and finds a registered class by its
 * fully qualified name.
 */
package rallemex.iccube.authentication;

import rallemex.iccube.de.schlichtherle.util.ObfuscatedString;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapAuthenticationServiceClasses {

    private final List<Class<?>> classes = new ArrayList<>();

    public void add(Class<?> clazz) {
        // A class already in the list makes add throw a RuntimeException whose message ends with
        // the class, so each class is registered at most once.
        if (classes.contains(clazz)) {
            throw new RuntimeException(new ObfuscatedString(new long[]{2965068078191241219L, -9056551453239629488L, 536450996030038152L}).toString() + clazz);
        }
        classes.add(clazz);
    }

    @Nullable
    public Class<?> get(String name) {
        // A linear scan in insertion order compares Class.getName(), for example
        // "java.lang.String", and returns null when no entry matches.
        for (Class<?> clazz : classes) {
            if (clazz.getName().equals(name)) {
                return clazz;
            }
        }
        return null;
    }

}

/*
 * Follows the same scheme as the filter loader, but over real locations and the content's
 * getByteCode lookup. Delegation runs parent first and then this loader's findClass. There the
 * content's bytecode takes priority, and super.findClass searches the jars and folders only when
 * the content is null or holds nothing for the name. Names defined from content go into the loaded
 * set that isLoaded reads.
 */
package rallemex.iccube.plugin;

import rallemex.iccube.de.schlichtherle.util.ObfuscatedString;
import rallemex.iccube.info.OlapLixContent;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Class loader over the plugin locations (jars and exploded folders) that also defines plugin
 * classes from the bytecode held in the given content; the standard lookup comes first.
 */
public class OlapPluginClassLoader extends URLClassLoader {

  @Nullable
  private final OlapLixContent classes;
  /**
   * Names of classes defined from content bytecode; classes found in the locations are not
   * recorded here.
   */
  private final Set<String> loaded;

  public OlapPluginClassLoader(@Nullable OlapLixContent classes, URL... locations) {
    super(locations);
    this.classes = classes;
    this.loaded = new HashSet<String>();
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    OlapLoggers.PLUGINS.debug("[plugins] loadClass( " + name + ", " + resolve + " )");
    return super.loadClass(name, resolve);
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    OlapLoggers.PLUGINS.debug("[plugins] findClass( " + name + " )");

    if (classes != null) {
      byte[] bytes = classes.getByteCode(name);
      if (bytes != null) {
        OlapLoggers.PLUGINS.debug("[plugins] [x] findClass( " + name + " )");

        // A null protection domain makes the class get the loader's default domain.
        Class<?> clazz = defineClass(name, bytes, 0, bytes.length, (ProtectionDomain) null);

        // A name already recorded ends in a RuntimeException whose message ends with the name,
        // after the define call has already run.
        if (loaded.contains(name)) {
          throw new RuntimeException(new ObfuscatedString(new long[]{-3630234047122927780L,-8527603447682214898L,-5025692237892140428L,1388576154529918102L}).toString() + name);
        }

        loaded.add(name);

        return clazz;
      }
    }

    return super.findClass(name);
  }

  /**
   * True only for classes this loader defined from content bytecode.
   */
  public boolean isLoaded(String name) {
    return loaded.contains(name);
  }

}

/*
 * Gives engine code access to the cluster configuration, to user-defined string properties and to
 * a keyed user-data store. V is inferred at each call site, so nothing at compile time ties a
 * stored value's type to the type read back.
 */
package rallemex.iccube.pub.context;

import rallemex.iccube.directories.OlapClusterConfiguration;

import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public interface IOlapEngineApplicationContext {
  OlapClusterConfiguration getClusterConfiguration();

  @Nullable
  String getUserDefinedProperty(String key);

  <V, K> V computeUserDataIfAbsent(K key, Function<? super K, ? extends V> mappingFunction);

  <V, K> V removeUserData(K key);
}

package rallemex.iccube.directories;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * <code>&lt;cluster&gt;</code> Configuration : whether the server runs as part of a cluster (it
 * runs standalone by default).
 *
 * @deprecated the server runs its cluster in-process.
 */
@Deprecated
@XmlRootElement(name = "cluster")
public class OlapClusterConfiguration {

  /**
   * False when the attribute is absent: the server then runs standalone.
   */
  @XmlAttribute(name = "active", required = false)
  private boolean active;

  public boolean isActive() {
    return active;
  }
}

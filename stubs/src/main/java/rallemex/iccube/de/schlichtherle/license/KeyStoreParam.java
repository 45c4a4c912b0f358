// Stand-in for the outside licence library's key store parameters.
package rallemex.iccube.de.schlichtherle.license;

import java.io.IOException;
import java.io.InputStream;

public interface KeyStoreParam {

    InputStream getStream() throws IOException;

    String getAlias();

    String getStorePwd();

    String getKeyPwd();
}

// Stand-in for the outside licence library's cipher parameters.
package rallemex.iccube.de.schlichtherle.license;

public interface CipherParam {

    String getKeyPwd();
}

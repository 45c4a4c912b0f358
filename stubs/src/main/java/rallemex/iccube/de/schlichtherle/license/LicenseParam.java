// Stand-in for the outside licence library's licence parameters.
package rallemex.iccube.de.schlichtherle.license;

public interface LicenseParam {
}

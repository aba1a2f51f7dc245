// Stand-in for the store's licence check: no licence server is reachable, so it always refuses.
package unnamed;

public class LicenseChecker {

    public static boolean isLicensed() {
        return false;
    }
}

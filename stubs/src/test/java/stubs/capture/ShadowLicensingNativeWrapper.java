// Stand-in for the native licence verifier (libLicenseVerifier), which does not exist here: a
// Robolectric shadow of LicensingNativeWrapper's native methods. It always refuses: no feature is
// licensed and every licence reads as expired.
package stubs.capture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.lanlazo.misnap.core.internal.LicensingNativeWrapper", isInAndroidSdk = false)
public class ShadowLicensingNativeWrapper {

    @Implementation
    protected boolean checkIsExpired(String license) {
        return true;
    }

    @Implementation
    protected boolean checkLicense(String license, String featureName) {
        return false;
    }
}

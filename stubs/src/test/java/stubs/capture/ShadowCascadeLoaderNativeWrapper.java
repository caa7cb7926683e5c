// Stand-in for the native cascade loader (libcascadesJni), which does not exist here: a Robolectric
// shadow of CascadeLoaderNativeWrapper.loadCascade. A "cascade" is the description of the MRZ
// band that ShadowHaarCascadeNativeWrapper looks for: how many lines, and which part of them.
package stubs.capture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.lanlazo.misnap.detector.internal.CascadeLoaderNativeWrapper", isInAndroidSdk = false)
public class ShadowCascadeLoaderNativeWrapper {

    /** Cascades by MrzLineLayout ordinal: 3-line top, 3-line bottom, 1-line. */
    private static final String[] CASCADES = {"lines=3;part=top", "lines=3;part=bottom", "lines=1;part=all"};

    @Implementation
    protected static String loadCascade(int cascadeId) {
        if (cascadeId < 0 || cascadeId >= CASCADES.length) {
            throw new IllegalArgumentException("No cascade " + cascadeId);
        }
        return CASCADES[cascadeId];
    }
}

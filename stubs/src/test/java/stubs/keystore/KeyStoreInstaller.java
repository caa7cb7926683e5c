// Robolectric lifecycle hook (listed in src/test/resources/META-INF/services): installs the
// in-memory AndroidKeyStore stand-in before every Robolectric test, each run starting empty.
package stubs.keystore;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public final class KeyStoreInstaller implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        InMemoryAndroidKeyStore.install();
    }
}

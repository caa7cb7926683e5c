/*
 * Robolectric tests for IXAFactor's key handling and device checks, and for IXATools. A factor is
 * keyed by a name and a password. The tests authenticate against a recording handler and check
 * four things: a challenge is signed with a verifiable key, each missing input fails with exactly
 * one code, EC keys sign but cannot encrypt, and removal deletes the keys. Further tests read
 * device state set through shadows (build tags, signatures, the ADB setting, the keyguard). They
 * also check the IXATools encrypt/decrypt round trip and the rules of generatePassword.
 */
package com.qualevik.sdk.device;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.util.Base64;

import com.qualevik.sdk.device.crypto.CryptoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IXAFactorTest {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Object> results = new ArrayList<>();

    /**
     * onAuthenticationComplete stores the raw signature array so that a test can verify it.
     */
    IXAAuthenticationHandler recorder() {
        return new IXAAuthenticationHandler() {
            public void onAuthenticationAttempt(int i) { results.add("attempt " + i); }
            public void onAuthenticationComplete(byte[] signature) { results.add(signature); }
            public void onAuthenticationFailed(int i, CharSequence text) { results.add(i + " " + text); }
            public void onAuthenticationInfo(int i, CharSequence text) { results.add("info " + i); }
        };
    }

    @Test
    public void signsChallengeWithNewRsaKeyAndDecryptsWhatIsEncrypted() throws Exception {
        IXAFactor factor = new IXAFactor(app, "user", "pw");
        // The first factor under a name creates its keys. A later factor with the same name and
        // password finds them, so isNewKeys is false for it.
        assertTrue(factor.isNewKeys());
        byte[] challenge = "challenge".getBytes();
        factor.setChallenge(challenge);
        factor.authenticate(recorder());
        assertEquals(1, results.size());
        // The signature is verified with the standard JCA classes against the factor's
        // X.509-encoded public key. It must therefore be a SHA256withRSA signature over the raw
        // challenge.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(java.security.KeyFactory.getInstance("RSA").generatePublic(
                new java.security.spec.X509EncodedKeySpec(factor.getEncodedPublicKey())));
        verifier.update(challenge);
        assertTrue(verifier.verify((byte[]) results.get(0)));
        // encrypt and decrypt use the same key pair, so a round trip gives back the plaintext.
        assertEquals("secret", new String(factor.decrypt(factor.encrypt("secret".getBytes()))));
        assertFalse(new IXAFactor(app, "user", "pw").isNewKeys());
    }

    @Test
    public void failsWithExactlyOneCodeForEachMissingPart() throws Exception {
        IXAFactor factor = new IXAFactor(app, "user", "pw");
        // No challenge was set, so authenticate fails with 1004 before signing anything.
        factor.authenticate(recorder());
        // OPTION_ONLY_USE_EXISTING_KEYS stops key creation, so a name with nothing stored gives
        // 1005.
        IXAFactor none = new IXAFactor(app, "none", "pw", IXAFactor.OPTION_ONLY_USE_EXISTING_KEYS);
        none.setChallenge(new byte[] {1});
        none.authenticate(recorder());
        // A stored public key whose private half is gone.
        CryptoUtils.encryptToStream(factor.getEncodedPublicKey(), "pw", app.openFileOutput("half.public", 0));
        IXAFactor half = new IXAFactor(app, "half", "pw", IXAFactor.OPTION_ONLY_USE_EXISTING_KEYS);
        half.setChallenge(new byte[] {1});
        half.authenticate(recorder());
        // A key bound to user authentication signs nothing before a biometric capture.
        IXAFactor locked = new IXAFactor(app, "locked", "pw", IXAFactor.OPTION_USER_AUTHENTICATION_REQUIRED);
        locked.setChallenge(new byte[] {1});
        locked.authenticate(recorder());
        // Results must hold exactly one entry per factor, in call order.
        assertEquals(List.of("1004 No challenge to sign", "1005 No keys found", "1003 No private key found",
                "1007 The keys have been invalidated"), results);
    }

    @Test
    public void ecKeysSignButDoNotEncryptAndAreRemoved() throws Exception {
        IXAFactor factor = new IXAFactor(app, "ec", "pw", IXAFactor.OPTION_ALGORITHM_ECDSA);
        factor.setChallenge(new byte[] {1});
        factor.authenticate(recorder());
        assertTrue(results.get(0) instanceof byte[]);
        // EC keys cannot encrypt, so encrypt throws NoSuchAlgorithmException.
        assertThrows(NoSuchAlgorithmException.class, () -> factor.encrypt(new byte[] {1}));
        assertTrue(IXAFactor.hasKey(app, "ec", "pw"));
        assertNotNull(factor.getKeyDate());
        // removeKeys returns true. Afterwards both the instance check and the static hasKey report
        // no keys.
        assertTrue(factor.removeKeys());
        assertFalse(factor.hasKeys());
        assertFalse(IXAFactor.hasKey(app, "ec", "pw"));
    }

    @Test
    public void postureChecksReadTheDevice() throws Exception {
        IXAFactor factor = new IXAFactor(app, "user", "pw");
        // The build tag "test-keys" makes isRooted true.
        ShadowBuild.setTags("test-keys");
        assertTrue(factor.isRooted());
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // With an empty signature array and ADB off, isDebugging is false. Turning ADB on makes it
        // true.
        info.signatures = new android.content.pm.Signature[0];
        assertFalse(factor.isDebugging());
        // As on a device, the Secure name of this setting stands for the Global one.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertTrue(factor.isDebugging());
        // Without a secure keyguard the lock screen check is false, and setting one through the
        // shadow makes it true.
        assertFalse(IXAFactor.isLockScreenEnabled(app));
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        assertTrue(IXAFactor.isLockScreenEnabled(app));
    }

    @Test
    public void toolsEncryptWithPasswordAndGeneratePasswordsByTheRules() throws Exception {
        String encrypted = IXATools.encrypt("hello", "key");
        // The Base64-decoded output is 16 + 32 + 16 = 64 bytes for the five bytes of "hello".
        assertEquals(16 + 32 + 16, Base64.decode(encrypted, Base64.DEFAULT).length);
        assertEquals("hello", IXATools.decrypt(encrypted, "key"));
        String wrong;
        // A wrong key may either throw or return other text. Either way the result must not be
        // "hello".
        try {
            wrong = IXATools.decrypt(encrypted, "other");
        } catch (Exception e) {
            wrong = null;
        }
        assertNotEquals("hello", wrong);
        // An empty input decrypts to null instead of throwing.
        assertNull(IXATools.decrypt("", "key"));
        // The arguments give the minimum and maximum length, then the exact counts of upper-case
        // letters, digits and other characters. Here that means a length of 8 to 12, with 2, 3 and
        // 1 of each.
        String password = IXATools.generatePassword(8, 12, 2, 3, 1);
        assertTrue(password.length() >= 8 && password.length() <= 12);
        assertEquals(2, password.replaceAll("[^A-Z]", "").length());
        assertEquals(3, password.replaceAll("[^0-9]", "").length());
        assertEquals(1, password.replaceAll("[A-Za-z0-9]", "").length());
        // A maximum below the minimum is rejected, and so is a minimum of 4 combined with 2, 2 and
        // 1 required characters.
        assertThrows(IllegalArgumentException.class, () -> IXATools.generatePassword(8, 4, 0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> IXATools.generatePassword(4, 8, 2, 2, 1));
    }
}

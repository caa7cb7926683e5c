package com.qualevik.sdk.device;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IXAFactorTest {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Object> results = new ArrayList<>();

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
        assertTrue(factor.isNewKeys());
        byte[] challenge = "challenge".getBytes();
        factor.setChallenge(challenge);
        factor.authenticate(recorder());
        assertEquals(1, results.size());
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(java.security.KeyFactory.getInstance("RSA").generatePublic(
                new java.security.spec.X509EncodedKeySpec(factor.getEncodedPublicKey())));
        verifier.update(challenge);
        assertTrue(verifier.verify((byte[]) results.get(0)));
        assertEquals("secret", new String(factor.decrypt(factor.encrypt("secret".getBytes()))));
        assertFalse(new IXAFactor(app, "user", "pw").isNewKeys());
    }
}

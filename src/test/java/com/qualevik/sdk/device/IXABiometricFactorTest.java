/*
 * Robolectric tests for IXABiometricFactor, which signs a challenge after a biometric capture and
 * reports through an IXAAuthenticationHandler. Each handler call is logged as a string in results,
 * so a test can check the whole sequence of attempts, signatures (by length) and failures with
 * their codes. Robolectric shadows of the biometric, fingerprint and keyguard services set the
 * device state. The prompt path uses BiometricPrompt, while fragmentDevice sets a manufacturer and
 * SDK 28 so that an IXAFingerprintCaptureFragment is used instead. Tests drive the sensor through
 * shadow calls or its pending callback, and idle the main looper so posted results reach the
 * handler.
 */
package com.qualevik.sdk.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IXABiometricFactorTest {
    /**
     * JUnit makes a new test instance per test, so each test gets a new activity and an empty
     * results list.
     */
    final Activity activity = Robolectric.setupActivity(Activity.class);
    final List<Object> results = new ArrayList<>();
    /**
     * Each callback records a string. onAuthenticationComplete logs only the signature's length,
     * and onAuthenticationInfo drops its text.
     */
    final IXAAuthenticationHandler recorder = new IXAAuthenticationHandler() {
        public void onAuthenticationAttempt(int i) { results.add("attempt " + i); }
        public void onAuthenticationComplete(byte[] signature) { results.add("signed " + signature.length); }
        public void onAuthenticationFailed(int i, CharSequence text) { results.add(i + " " + text); }
        public void onAuthenticationInfo(int i, CharSequence text) { results.add("info " + i); }
    };

    ShadowBiometricManager biometricManager() {
        return Shadow.extract(activity.getApplicationContext().getSystemService(BiometricManager.class));
    }

    /**
     * Marks biometrics as available, sets a challenge and starts authentication, leaving a
     * BiometricPrompt session open for the test to finish.
     */
    IXABiometricFactor promptFactor() throws Exception {
        biometricManager().setCanAuthenticate(true);
        IXABiometricFactor factor = new IXABiometricFactor(activity, "bio", "pw");
        factor.setChallenge("challenge".getBytes());
        factor.authenticate(recorder);
        return factor;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void promptCaptureUnlocksTheSignature() throws Exception {
        promptFactor();
        // The failed try is reported as "attempt 1", and the successful capture after it yields a
        // 256-byte signature, with nothing logged in between.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        biometricManager().setLastAuthenticationTime(SystemClock.elapsedRealtime());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(List.of("attempt 1", "signed 256"), results);
    }

    @Test
    public void promptErrorAndCancelFailWithTheirCodes() throws Exception {
        promptFactor();
        // An error from the prompt reaches the handler with its code and text unchanged.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
        idle();
        // A second factor writes to the same results list, so its cancel entry follows the first
        // error.
        IXABiometricFactor factor = promptFactor();
        assertTrue(factor.isAuthenticating());
        // cancel(true) ends the open session and reports code 5 with the canceled text.
        factor.cancel(true);
        idle();
        assertEquals(List.of("7 Too many attempts", "5 Fingerprint capture canceled"), results);
    }

    @Test
    public void enrollingAnotherFingerInvalidatesTheKeys() throws Exception {
        biometricManager().setCanAuthenticate(true);
        fingerprints().setDefaultFingerprints(1);
        // The option ties the keys to the enrolled prints. One print exists at creation and a
        // second is enrolled before authenticate, which then reports 1007 without any attempt.
        IXABiometricFactor factor = new IXABiometricFactor(activity, "bio", "pw", IXAFactor.OPTION_INVALIDATE_BY_ENROLLMENT);
        fingerprints().setDefaultFingerprints(2);
        factor.authenticate(recorder);
        idle();
        assertEquals(List.of("1007 The keys have been invalidated"), results);
    }

    /** A Samsung device on Android P has no BiometricPrompt, so the capture fragment shows. */
    void fragmentDevice(boolean lockScreen, int prints) {
        ShadowBuild.setManufacturer("samsung");
        // Setting the static SDK_INT field changes the version the code under test sees for the
        // rest of the test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(lockScreen);
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setDefaultFingerprints(prints);
    }

    /**
     * Builds a fragment-path factor from the given lock screen state, print count, options and max
     * attempts (0 in most tests). It then starts the factor and idles, so the capture dialog shows
     * or an early failure is reported.
     */
    IXABiometricFactor fragmentFactor(boolean lockScreen, int prints, int options, int maxAttempts) throws Exception {
        fragmentDevice(lockScreen, prints);
        IXABiometricFactor factor = new IXABiometricFactor(activity, "fp", "pw", options);
        factor.setChallenge("challenge".getBytes());
        factor.setMaxAttempts(maxAttempts);
        factor.authenticate(recorder);
        idle();
        return factor;
    }

    ShadowFingerprintManager fingerprints() {
        return Shadow.extract(activity.getApplicationContext().getSystemService(FingerprintManager.class));
    }

    <T extends android.view.View> T fragmentView(int id) {
        // The capture fragment is found by its tag and its dialog is searched, so this works only
        // while the fragment shows as a dialog.
        return ((IXAFingerprintCaptureFragment) activity.getFragmentManager().findFragmentByTag("ixa.dialog.fingerprint")).getDialog().findViewById(id);
    }

    void click(int id) {
        fragmentView(id).performClick();
        idle();
    }

    @Test
    public void fragmentCaptureUnlocksTheSignature() throws Exception {
        fragmentFactor(true, 1, 0, 0);
        fingerprints().authenticationFails();
        // A vendor help code comes without text: the fragment shows its default text.
        FingerprintManager.AuthenticationCallback sensor = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        sensor.onAuthenticationHelp(1001, null);
        idle();
        // Null help text leaves the fragment's default "Touch sensor" text in the info view.
        assertEquals("Touch sensor", this.<android.widget.TextView>fragmentView(R.id.fingerprint_info).getText().toString());
        biometricManager().setLastAuthenticationTime(SystemClock.elapsedRealtime());
        fingerprints().authenticationSucceeds();
        // Two seconds of idling let the fragment's delayed work run before the signature is
        // reported.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(List.of("attempt 1", "signed 256"), results);
    }

    @Test
    public void fragmentReportsAWaitingErrorWhenClosedDuringItsDelay() throws Exception {
        IXABiometricFactor factor = fragmentFactor(true, 1, 0, 0);
        FingerprintManager.AuthenticationCallback sensor = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        // The sensor error is reported after a delay. cancel(true) during that delay must still
        // yield the timeout code and text, and no cancel entry.
        sensor.onAuthenticationError(3, "Timed out");
        idle();
        factor.cancel(true);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(List.of("3 Fingerprint capture timed out"), results);
    }

    @Test
    public void inScreenSensorCaptureIsAuthenticating() throws Exception {
        // With this model string set, no capture fragment is added, yet the factor reports that it
        // is authenticating.
        ShadowBuild.setModel("SM-G973F");
        IXABiometricFactor factor = fragmentFactor(true, 1, 0, 0);
        assertNull(activity.getFragmentManager().findFragmentByTag("ixa.dialog.fingerprint"));
        assertTrue(factor.isAuthenticating());
    }

    @Test
    public void beforeAndroidMAcceptingToRegisterReportsNoPrints() throws Exception {
        fragmentDevice(true, 0);
        // SDK_INT is lowered to 22 after fragmentDevice. With no prints an alert dialog appears,
        // and pressing its positive button reports 1001.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        IXABiometricFactor factor = new IXABiometricFactor(activity, "fp", "pw");
        factor.setChallenge("challenge".getBytes());
        factor.authenticate(recorder);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("1001 No fingerprints registered"), results);
    }

    @Test
    public void fragmentInAContainerCancels() throws Exception {
        fragmentDevice(true, 1);
        IXABiometricFactor factor = new IXABiometricFactor(activity, "fp", "pw");
        // With a container id the fragment is placed inside android.R.id.content, so its icon is
        // found in the activity's own views.
        factor.setFragmentContainerId(android.R.id.content);
        factor.setChallenge("challenge".getBytes());
        factor.authenticate(recorder);
        idle();
        assertTrue(factor.isAuthenticating());
        assertNotNull(activity.findViewById(R.id.fingerprint_icon));
        // cancel(false) also reports code 5, and afterwards the factor is no longer
        // authenticating.
        factor.cancel(false);
        idle();
        assertFalse(factor.isAuthenticating());
        assertEquals(List.of("5 Fingerprint capture canceled"), results);
    }

    @Test
    public void fragmentStopsAtMaxAttempts() throws Exception {
        // With maxAttempts 2, each of the two failed tries is reported, and then the capture fails
        // with code 7 and empty text.
        fragmentFactor(true, 1, 0, 2);
        fingerprints().authenticationFails();
        fingerprints().authenticationFails();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(List.of("attempt 1", "attempt 2", "7 "), results);
    }

    @Test
    public void fragmentReportsMissingLockScreenPrintsCancelAndPassword() throws Exception {
        // Four factors in a row log to the same results. No lock screen gives 1002 and no prints
        // gives 1001. The cancel button gives 5, and the password button, with
        // OPTION_ENABLE_ALT_AUTH set, gives 1010.
        fragmentFactor(false, 1, 0, 0);
        fragmentFactor(true, 0, 0, 0);
        fragmentFactor(true, 1, 0, 0);
        click(R.id.cancel_button);
        fragmentFactor(true, 1, IXAFactor.OPTION_ENABLE_ALT_AUTH, 0);
        click(R.id.password_button);
        assertEquals(List.of("1002 No secure lock screen is set", "1001 No fingerprints registered",
                "5 Fingerprint capture canceled", "1010 Alternative authentication chosen"), results);
    }
}

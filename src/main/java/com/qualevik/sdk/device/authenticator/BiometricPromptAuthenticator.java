/*
 * Runs captures through the platform's BiometricPrompt and asks only about strong-class
 * biometrics, both for support and for enrollment. startCapture builds the dialog from the extras,
 * with a default title. It passes each platform callback to the base class's onError, onInfo,
 * onSucceeded or onFailed, which track whether a capture is running and call the listener. When a
 * signature is set, the capture is bound to it as a crypto object.
 */
package com.qualevik.sdk.device.authenticator;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;

import com.qualevik.sdk.device.IXAErrorCodes;
import com.qualevik.sdk.device.IXAFactor;
import com.qualevik.sdk.device.R;

import java.security.Signature;

/**
 * Captures through the platform's BiometricPrompt dialog (Android P and later).
 */
public class BiometricPromptAuthenticator extends Authenticator {
    /**
     * Strong-class biometrics are the class a CryptoObject capture needs, so weaker sensors are
     * not counted here.
     */
    private static final int STRONG = BiometricManager.Authenticators.BIOMETRIC_STRONG;

    public BiometricPromptAuthenticator(Context context) {
        super(context);
    }

    private int canAuthenticate() {
        // A missing BiometricManager service is treated as no hardware, which makes isSupported
        // and hasEnrolledFingerprints both false.
        BiometricManager manager = context.getSystemService(BiometricManager.class);
        return manager == null ? BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE : manager.canAuthenticate(STRONG);
    }

    @Override
    public String getApi() {
        return "biometricprompt";
    }

    @Override
    public boolean isSupported() {
        int result = canAuthenticate();
        // Only absent or unavailable hardware counts as unsupported. A device with nothing
        // enrolled is still supported, and hasEnrolledFingerprints tells the two cases apart.
        return result != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE && result != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
    }

    @Override
    public boolean hasEnrolledFingerprints() {
        // Any other result, such as BIOMETRIC_ERROR_NONE_ENROLLED, gives false.
        return canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    @Override
    public boolean hasSystemDialog() {
        return true;
    }

    @Override
    protected void startCapture(Signature signature, Bundle extras) {
        // The negative button is the alternative (password) button when OPTION_ENABLE_ALT_AUTH is set.
        final boolean altAuth = (options & IXAFactor.OPTION_ENABLE_ALT_AUTH) != 0;
        BiometricPrompt prompt = new BiometricPrompt.Builder(context)
                .setTitle(extras.getString("title", context.getString(R.string.fingerprint_title)))
                .setSubtitle(extras.getString("subtitle"))
                .setDescription(extras.getString("description"))
                .setNegativeButton(context.getString(altAuth ? R.string.password_button : R.string.cancel_button),
                        context.getMainExecutor(), (dialog, which) -> {
                            if (altAuth) {
                                // The platform capture is cancelled first, and then
                                // ERROR_ALT_BUTTON is reported. onError clears the authenticating
                                // flag, so the platform's own cancel error that follows is
                                // dropped.
                                cancellationSignal.cancel();
                                onError(IXAErrorCodes.ERROR_ALT_BUTTON, context.getString(R.string.error_alt_button));
                            } else {
                                // The base cancel posts ERROR_CANCELED to the listener after this
                                // call returns, and the platform's own cancel error that follows
                                // is ignored.
                                cancel();
                            }
                        })
                .build();
        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                onError(errorCode, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                onInfo(helpCode, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                onSucceeded();
            }

            @Override
            public void onAuthenticationFailed() {
                // onFailed counts each failed attempt. With maxAttempts 3, the third failure
                // cancels the capture and reports ERROR_LOCKOUT.
                onFailed();
            }
        };
        // With a signature, a successful capture authorizes that Signature for use; without one,
        // the capture is a plain biometric check.
        if (signature != null) {
            prompt.authenticate(new BiometricPrompt.CryptoObject(signature), cancellationSignal, context.getMainExecutor(), callback);
        } else {
            prompt.authenticate(cancellationSignal, context.getMainExecutor(), callback);
        }
    }
}

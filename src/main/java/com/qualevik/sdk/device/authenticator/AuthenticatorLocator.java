package com.qualevik.sdk.device.authenticator;

import android.content.Context;

import com.qualevik.sdk.device.util.DeviceInfo;

/**
 * Finds the authenticator for this device: BiometricPrompt where the platform supports it,
 * FingerprintManager otherwise. The same instance is returned for every call in one application.
 */
public class AuthenticatorLocator {
    private static Authenticator instance;

    /**
     * Returns null when the device has no biometric hardware. The options are kept for the next
     * capture.
     */
    public static synchronized Authenticator getAuthenticator(Context context, int options) {
        if (context == null) {
            return null;
        }
        Context application = context.getApplicationContext();
        // Rebuilt only for another application context. Otherwise every caller shares one
        // instance, along with its listener and signature.
        if (instance == null || instance.context != application) {
            instance = DeviceInfo.supportsBiometricPrompt()
                    ? new BiometricPromptAuthenticator(application)
                    : new FingerprintManagerAuthenticator(application);
        }
        // The instance is kept even when the sensor is unsupported; only the return value is null.
        if (!instance.isSupported()) {
            return null;
        }
        // Replaces the options for every holder of the shared instance. startCapture reads them.
        instance.options = options;
        return instance;
    }
}

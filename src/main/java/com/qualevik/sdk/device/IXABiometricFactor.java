package com.qualevik.sdk.device;

import android.app.Activity;

/**
 * Adds nothing over IXAFingerprintFactor; every constructor passes its arguments straight to the
 * superclass.
 */
public class IXABiometricFactor extends IXAFingerprintFactor {
    public IXABiometricFactor(Activity activity, String FingerprintAlias, String Password) throws Exception {
        super(activity, FingerprintAlias, Password);
    }

    public IXABiometricFactor(Activity activity, String fingerprintAlias, String password, int options) throws Exception {
        super(activity, fingerprintAlias, password, options);
    }
}

/*
 * Subclass of the fingerprint factor that adds nothing of its own: both constructors pass the
 * activity, alias, password and, optionally, option bits straight to the parent.
 */
package com.qualevik.sdk.device;

import android.app.Activity;

public class IXABiometricFactor extends IXAFingerprintFactor {
    public IXABiometricFactor(Activity activity, String fingerprintAlias, String password) throws Exception {
        super(activity, fingerprintAlias, password);
    }

    public IXABiometricFactor(Activity activity, String fingerprintAlias, String password, int options) throws Exception {
        super(activity, fingerprintAlias, password, options);
    }
}

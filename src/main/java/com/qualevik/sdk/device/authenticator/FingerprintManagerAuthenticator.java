/*
 * Runs fingerprint capture through the platform FingerprintManager on top of the base
 * Authenticator, which supplies the context, the cancellationSignal and the onError, onInfo,
 * onSucceeded and onFailed reporting methods. The support checks are chained: there must be a
 * manager, then detected hardware, then enrolled fingerprints. startCapture starts one
 * authentication and turns each framework callback into the matching base-class call.
 */
package com.qualevik.sdk.device.authenticator;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;

import java.security.Signature;

/**
 * Captures through FingerprintManager, which has no dialog of its own, so the capture fragment
 * shows the progress.
 */
public class FingerprintManagerAuthenticator extends Authenticator {

    public FingerprintManagerAuthenticator(Context context) {
        super(context);
    }

    private FingerprintManager manager() {
        return context.getSystemService(FingerprintManager.class);
    }

    @Override
    public String getApi() {
        return "fingerprint";
    }

    @Override
    public boolean isSupported() {
        // getSystemService can return null on a device without the fingerprint feature, so null is
        // checked before hardware is queried.
        return manager() != null && manager().isHardwareDetected();
    }

    @Override
    public boolean hasEnrolledFingerprints() {
        // isSupported runs first, so manager() is known to be non-null when its enrollment is
        // read.
        return isSupported() && manager().hasEnrolledFingerprints();
    }

    @Override
    public boolean hasSystemDialog() {
        return false;
    }

    @Override
    protected void startCapture(Signature signature, Bundle extras) {
        // A null signature starts an authentication with no CryptoObject. The base class's
        // cancellationSignal lets it stop the scan, and no handler is passed, so the framework
        // chooses the callback thread.
        manager().authenticate(signature != null ? new FingerprintManager.CryptoObject(signature) : null, cancellationSignal, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // Errors end the attempt, and the framework's code and text are passed on
                        // unchanged.
                        onError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        // Help codes are recoverable hints during a scan, reported as info rather
                        // than as errors.
                        onInfo(helpCode, helpString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        // The result is dropped; a Signature passed in was wrapped in the
                        // CryptoObject, and it is the object the framework authorizes, which the
                        // caller still holds.
                        onSucceeded();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A finger that was not recognized leaves the sensor listening, unlike
                        // onAuthenticationError.
                        onFailed();
                    }
                }, null);
    }
}

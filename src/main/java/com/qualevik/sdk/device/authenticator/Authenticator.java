package com.qualevik.sdk.device.authenticator;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.qualevik.sdk.device.IXAErrorCodes;
import com.qualevik.sdk.device.R;

import java.security.Signature;

/**
 * A biometric capture on the device's sensor. Each capture ends with exactly one of
 * onAuthenticationSucceeded or onAuthenticationError; cancel ends it with ERROR_CANCELED.
 */
public abstract class Authenticator {
    protected final Context context;
    protected AuthenticationListener listener;
    protected Signature signature;
    protected CancellationSignal cancellationSignal;
    protected int options;
    /**
     * 0 by default, which means no limit.
     */
    private int maxAttempts;
    private int failedAttempts;
    /**
     * True from authenticate until the capture's single outcome. Callbacks that arrive while it is
     * false are dropped.
     */
    private boolean authenticating;

    protected Authenticator(Context context) {
        this.context = context;
    }

    public abstract String getApi();

    /** True when the device has the sensor this authenticator drives. */
    public abstract boolean isSupported();

    public abstract boolean hasEnrolledFingerprints();

    /** True when the platform shows its own capture dialog. */
    public abstract boolean hasSystemDialog();

    /** Starts a capture bound to the signature; extras may hold "title", "subtitle" and "description". */
    protected abstract void startCapture(Signature signature, Bundle extras);

    public boolean isVendorUi() {
        return false;
    }

    public void setAuthenticationListener(AuthenticationListener listener) {
        this.listener = listener;
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }

    /** Zero or less means no limit. */
    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public boolean isAuthenticating() {
        return authenticating;
    }

    public void authenticate(Signature signature, Bundle extras) {
        // A null signature keeps the one from setSignature or from the previous capture.
        if (signature != null) {
            this.signature = signature;
        }
        failedAttempts = 0;
        // A new signal for each capture, because a CancellationSignal stays cancelled once it has
        // been cancelled.
        cancellationSignal = new CancellationSignal();
        authenticating = true;
        // An empty Bundle, so startCapture never has to check extras for null.
        startCapture(this.signature, extras != null ? extras : new Bundle());
    }

    public void cancel() {
        if (authenticating) {
            // Cleared first, so the error the platform reports for the cancelled capture is
            // dropped and only the posted ERROR_CANCELED is heard.
            authenticating = false;
            cancellationSignal.cancel();
            // As on the platform, the cancellation reaches the capture's listener after this call returns.
            final AuthenticationListener target = listener;
            final String message = context.getString(R.string.error_cancel);
            new Handler(Looper.getMainLooper()).post(() -> {
                // The target is the listener set when cancel was called. A listener set afterwards
                // is not told.
                if (target != null) {
                    target.onAuthenticationError(IXAErrorCodes.ERROR_CANCELED, message);
                }
            });
        }
    }

    /**
     * Only the first outcome counts. Later errors from the same capture are dropped.
     */
    protected void onError(int code, CharSequence message) {
        if (authenticating) {
            authenticating = false;
            if (listener != null) {
                listener.onAuthenticationError(code, message);
            }
        }
    }

    protected void onFailed() {
        if (authenticating) {
            failedAttempts++;
            if (listener != null) {
                listener.onAuthenticationFailed(failedAttempts);
            }
            // With maxAttempts 3, the third rejection reports onAuthenticationFailed(3) and then
            // ERROR_LOCKOUT. The platform capture is cancelled before onError reports.
            if (maxAttempts > 0 && failedAttempts >= maxAttempts) {
                cancellationSignal.cancel();
                onError(IXAErrorCodes.ERROR_LOCKOUT, context.getString(R.string.fingerprint_failed));
            }
        }
    }

    /**
     * Info does not end the capture or change authenticating.
     */
    protected void onInfo(int code, CharSequence message) {
        if (authenticating && listener != null) {
            listener.onAuthenticationInfo(code, message);
        }
    }

    protected void onSucceeded() {
        if (authenticating) {
            authenticating = false;
            if (listener != null) {
                listener.onAuthenticationSucceeded();
            }
        }
    }
}

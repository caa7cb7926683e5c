package com.qualevik.sdk.device;

/**
 * Receives the outcome of IXAFactor.authenticate; error codes come from IXAErrorCodes.
 */
public interface IXAAuthenticationHandler {
    void onAuthenticationAttempt(int i);

    void onAuthenticationComplete(byte[] signature);

    void onAuthenticationFailed(int i, CharSequence charSequence);

    void onAuthenticationInfo(int i, CharSequence charSequence);
}

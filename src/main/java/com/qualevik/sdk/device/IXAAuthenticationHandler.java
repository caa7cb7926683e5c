/*
 * Callbacks that report an authentication's failed attempts, its resulting signature bytes, a
 * coded failure, or coded help text.
 */
package com.qualevik.sdk.device;

public interface IXAAuthenticationHandler {
    void onAuthenticationAttempt(int failedAttempts);

    void onAuthenticationComplete(byte[] signature);

    void onAuthenticationFailed(int errorCode, CharSequence errorString);

    void onAuthenticationInfo(int helpCode, CharSequence helpString);
}

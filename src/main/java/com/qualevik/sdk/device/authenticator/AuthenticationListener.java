package com.qualevik.sdk.device.authenticator;

/**
 * Receives the outcome of one Authenticator capture.
 */
public interface AuthenticationListener {
    void onAuthenticationError(int code, CharSequence message);

    /**
     * failedAttempts counts rejections since authenticate began, starting at 1.
     */
    void onAuthenticationFailed(int failedAttempts);

    /**
     * Guidance only; the capture goes on.
     */
    void onAuthenticationInfo(int code, CharSequence message);

    void onAuthenticationSucceeded();
}

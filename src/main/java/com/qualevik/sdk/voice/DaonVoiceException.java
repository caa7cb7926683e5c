package com.qualevik.sdk.voice;

/**
 * Thrown by the voice calls that return a value; the code is one of DaonVoiceBase's ERROR_* or
 * FAILED_* codes.
 */
public class DaonVoiceException extends Exception {
    private final int errorCode;

    /**
     * The code is kept apart from the message. The exception carries no cause.
     */
    public DaonVoiceException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

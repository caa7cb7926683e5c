/*
 * Integer error codes handed to failure callbacks, with values 1 to 7 and 1001 to 1011.
 * ERROR_NO_BIOMETRICS and ERROR_NO_PRINTS share 1001, so a receiver cannot tell those two apart.
 */
package com.qualevik.sdk.device;

public interface IXAErrorCodes {
    int ERROR_ACTIVITY_REQUIRED = 1011;
    int ERROR_ALT_BUTTON = 1010;
    int ERROR_CANCELED = 5;
    int ERROR_DEVICE_LOCK_DISABLED = 1002;
    int ERROR_HW_UNAVAILABLE = 1;
    int ERROR_KEYS_INVALIDATED = 1007;
    int ERROR_LOCKOUT = 7;
    int ERROR_NO_BIOMETRICS = 1001;
    int ERROR_NO_CHALLENGE = 1004;
    int ERROR_NO_KEYS = 1005;
    int ERROR_NO_PRINTS = 1001;
    int ERROR_NO_PRIVATE_KEY = 1003;
    int ERROR_NO_SPACE = 4;
    int ERROR_PERMISSION_DENIED = 1009;
    int ERROR_SIGN = 1006;
    int ERROR_TIMEOUT = 3;
    int ERROR_UNABLE_TO_PROCESS = 2;
    int ERROR_USER_NOT_AUTHENTICATED = 1008;
}

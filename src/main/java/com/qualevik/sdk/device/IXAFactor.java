/*
 * Wraps one key pair managed by KeyPairManager and signs a caller-supplied challenge with it,
 * reporting the outcome through an IXAAuthenticationHandler. The constructor reads option bits to
 * pick EC or RSA keys. Unless told to use only existing keys, it also makes sure a key pair
 * exists, using a temporary-key path on one manufacturer's devices. setChallenge must be called
 * before authenticate. On API M and later, signing uses the protected signature field; earlier
 * versions sign with the key pair directly. The class also exposes encryption, key metadata, and
 * debug, root and lock-screen checks.
 */
package com.qualevik.sdk.device;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Debug;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Log;

import com.qualevik.sdk.device.crypto.DeviceSecurityChecks;
import com.qualevik.sdk.device.crypto.KeyPairManager;
import com.qualevik.sdk.device.authenticator.Authenticator;
import com.qualevik.sdk.device.authenticator.AuthenticatorLocator;
import com.qualevik.sdk.device.util.DeviceInfo;

import java.security.Signature;
import java.util.Date;
import java.util.UUID;

public class IXAFactor implements IXAErrorCodes {
    /**
     * Option values are distinct powers of two meant to be OR-ed together; for example 4 | 64 = 68
     * asks for a key that needs user authentication and is invalidated when enrollment changes.
     */
    public static final int OPTION_ALGORITHM_ECDSA = 16;
    public static final int OPTION_ALLOW_LEGACY_ANDROID_KEYSTORE = 8;
    public static final int OPTION_DEFAULT = 0;
    public static final int OPTION_ENABLE_ALT_AUTH = 128;
    public static final int OPTION_INVALIDATE_BY_ENROLLMENT = 64;
    public static final int OPTION_ONLY_USE_EXISTING_KEYS = 2;
    public static final int OPTION_PLATFORM_API_ONLY = 32;
    public static final int OPTION_USER_AUTHENTICATION_REQUIRED = 4;
    public static final int OPTION_VENDOR_UI = 1;
    /**
     * Bytes to be signed; null or empty makes authenticate fail with ERROR_NO_CHALLENGE (1004).
     */
    private byte[] challenge;
    protected Context context;
    protected KeyPairManager keyPairManager;
    private int options;
    /**
     * Used for signing only on API M and later; it is protected, and this class itself never
     * assigns it.
     */
    protected Signature signature;

    /**
     * Lookup-only constructor: null alias plus OPTION_ONLY_USE_EXISTING_KEYS, so the constructor
     * skips key creation; used by the static hasKey.
     */
    IXAFactor(Context context, String password) throws Exception {
        this(context, null, password, OPTION_ONLY_USE_EXISTING_KEYS);
    }

    // Creates a temporary key pair, hands its signature to the authenticator,
    // then replaces it with the real key pair.
    private void applyHuaweiPatch(String keyName) throws Exception {
        Log.i("DAON", "HUAWEI Patch.");
        String temporaryKeyName = UUID.randomUUID().toString();
        this.keyPairManager.createKeyPair(temporaryKeyName, true, false, true);
        // Any failure in finding the authenticator or giving it a signature is swallowed, so the
        // temporary key is still deleted and the real key still created.
        try {
            Authenticator authenticator = AuthenticatorLocator.getAuthenticator(this.context, getOptions());
            if (authenticator != null) {
                authenticator.setSignature(this.keyPairManager.initSignature());
            }
        } catch (Exception e) {
        }
        this.keyPairManager.deleteKeyPair(temporaryKeyName);
        // The real key is created under the constructor's alias, replacing the temporary one that
        // was just deleted.
        this.keyPairManager.createKeyPair(keyName, true, false, true);
    }

    /**
     * Turns on a process-wide flag that makes authenticate validate key pairs first; nothing in
     * this class turns it off.
     */
    public static void enableDebugLogging() {
        DeviceInfo.debug = true;
    }

    /**
     * Returns false when the keyguard service is unavailable, otherwise whether the keyguard is
     * secured.
     */
    public static boolean isLockScreenEnabled(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null ? keyguardManager.isKeyguardSecure() : false;
    }

    /**
     * Checks run in order (challenge, public key, private key, then signing), and each call
     * reaches the handler at most once, on the calling thread. A sign call that returns null
     * without throwing produces no callback at all.
     */
    public void authenticate(IXAAuthenticationHandler authenticationListener) {
        if (DeviceInfo.debug) {
            this.keyPairManager.validateKeyPairs();
        }
        byte[] signatureBytes = null;
        if (this.challenge == null || this.challenge.length == 0) {
            authenticationListener.onAuthenticationFailed(IXAErrorCodes.ERROR_NO_CHALLENGE, getString(R.string.error_no_challenge));
            return;
        }
        boolean hasKeys = true;
        if (this.keyPairManager.getPublicKey() == null) {
            authenticationListener.onAuthenticationFailed(IXAErrorCodes.ERROR_NO_KEYS, getString(R.string.error_no_keys));
            hasKeys = false;
        }
        if (hasKeys && this.keyPairManager.getPrivateKey() == null) {
            authenticationListener.onAuthenticationFailed(IXAErrorCodes.ERROR_NO_PRIVATE_KEY, getString(R.string.error_no_private_key));
            hasKeys = false;
        }
        if (hasKeys) {
            // On API M and later the prepared Signature signs, and the exception type chooses the
            // reported code.
            if (DeviceInfo.isAPIVersionM()) {
                try {
                    signatureBytes = this.keyPairManager.signWithSignature(this.signature, this.challenge);
                } catch (Exception e) {
                    DeviceInfo.log("Sign: " + e.getMessage());
                    // KeyPermanentlyInvalidatedException maps to 1007 and
                    // UserNotAuthenticatedException to 1008. Any other exception whose message
                    // contains "user not authenticated" is reported as 1007, not 1008, and all the
                    // rest as ERROR_SIGN (1006).
                    if (e instanceof KeyPermanentlyInvalidatedException) {
                        authenticationListener.onAuthenticationFailed(IXAErrorCodes.ERROR_KEYS_INVALIDATED, getString(R.string.error_keys_invalidated));
                    } else if (e instanceof UserNotAuthenticatedException) {
                        authenticationListener.onAuthenticationFailed(IXAErrorCodes.ERROR_USER_NOT_AUTHENTICATED, getString(R.string.error_user_not_authenticated));
                    } else if (e.getMessage() != null && e.getMessage().contains("user not authenticated")) {
                        authenticationListener.onAuthenticationFailed(IXAErrorCodes.ERROR_KEYS_INVALIDATED, getString(R.string.error_keys_invalidated));
                    } else {
                        authenticationListener.onAuthenticationFailed(IXAErrorCodes.ERROR_SIGN, getString(R.string.error_sign));
                    }
                }
            } else {
                try {
                    // Before API M the key pair signs the challenge directly, and every failure is
                    // reported as ERROR_SIGN.
                    signatureBytes = this.keyPairManager.sign(this.challenge);
                } catch (Exception e) {
                    DeviceInfo.log("Sign: " + e.getMessage());
                    authenticationListener.onAuthenticationFailed(IXAErrorCodes.ERROR_SIGN, getString(R.string.error_sign));
                }
            }
            if (signatureBytes != null) {
                authenticationListener.onAuthenticationComplete(signatureBytes);
            }
        }
    }

    /**
     * Delegates to the key pair; exceptions propagate to the caller.
     */
    public byte[] decrypt(byte[] encryptedData) throws Exception {
        return this.keyPairManager.decrypt(encryptedData);
    }

    public byte[] encrypt(byte[] dataToEncrypt) throws Exception {
        return this.keyPairManager.encrypt(dataToEncrypt);
    }

    public byte[] getChallenge() {
        return this.challenge;
    }

    public byte[] getEncodedPublicKey() throws Exception {
        return this.keyPairManager.getPublicKeyEncoded();
    }

    public Date getKeyDate() {
        return this.keyPairManager.getCreationDate();
    }

    public String getKeyName() {
        return this.keyPairManager.getAlias();
    }

    public int getOptions() {
        return this.options;
    }

    protected String getString(int resourceId) {
        return this.context.getResources().getString(resourceId);
    }

    public boolean hasKey(String alias) throws Exception {
        return this.keyPairManager.hasKeyPair(alias);
    }

    /**
     * True only when both the private and public key are present.
     */
    public boolean hasKeys() {
        return (this.keyPairManager.getPrivateKey() == null || this.keyPairManager.getPublicKey() == null) ? false : true;
    }

    /**
     * Returns true at once for a debug-signed app, without logging. Otherwise it returns true,
     * after logging both states, if ADB is enabled or a debugger is attached.
     */
    public boolean isDebugging() {
        if (DeviceSecurityChecks.isDebugSigned(this.context)) {
            return true;
        }
        if (!DeviceSecurityChecks.isAdbEnabled(this.context)) {
            if (!Debug.isDebuggerConnected()) {
                return false;
            }
        }
        DeviceInfo.log("Debugging: " + DeviceSecurityChecks.isAdbEnabled(this.context));
        DeviceInfo.log("Debugger connected: " + Debug.isDebuggerConnected());
        return true;
    }

    public boolean isNewKeys() {
        return this.keyPairManager.isKeyPairGenerated();
    }

    public boolean isRooted() {
        return DeviceSecurityChecks.isDeviceRooted();
    }

    public boolean removeKeys() {
        return this.keyPairManager.deleteCurrentKeyPair();
    }

    public void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }

    /**
     * Uses OPTION_DEFAULT (0), so the key is RSA and is ensured without user authentication,
     * legacy keystore or enrollment invalidation.
     */
    public IXAFactor(Context context, String factorAlias, String password) throws Exception {
        this(context, factorAlias, password, OPTION_DEFAULT);
    }

    /**
     * Builds a lookup-only factor, which skips key creation, and asks whether the alias exists.
     */
    public static boolean hasKey(Context context, String alias, String password) throws Exception {
        return new IXAFactor(context, password).hasKey(alias);
    }

    /**
     * Example: options 68 (4 | 64) on a matching manufacturer take the temporary-key path. The
     * same options elsewhere call ensureKeyPair(true, false, true), and options 4 alone on that
     * manufacturer call ensureKeyPair(true, false, false).
     */
    public IXAFactor(Context context, String factorAlias, String password, int options) throws Exception {
        this.context = context;
        this.options = options;
        if (factorAlias != null) {
            // The alias is logged only when given, with options in hex, so 68 prints as 0x44.
            DeviceInfo.log("Key pair: " + factorAlias + ": Options: 0x" + Integer.toHexString(options));
        }
        // OPTION_ALGORITHM_ECDSA (16) selects EC keys; otherwise RSA.
        this.keyPairManager = new KeyPairManager(context, (options & OPTION_ALGORITHM_ECDSA) != 0 ? "EC" : "RSA", factorAlias, password);
        // With OPTION_ONLY_USE_EXISTING_KEYS (2) set, no key pair is ensured or created.
        if ((options & OPTION_ONLY_USE_EXISTING_KEYS) == 0) {
            boolean isUserAuthReqd = (options & OPTION_USER_AUTHENTICATION_REQUIRED) != 0;
            boolean isAllowLegacyKeyManager = (options & OPTION_ALLOW_LEGACY_ANDROID_KEYSTORE) != 0;
            boolean isInvalidateKeysOnEnrollmentChange = (options & OPTION_INVALIDATE_BY_ENROLLMENT) != 0;
            // The temporary-key path runs only when all three hold: the lowercased manufacturer
            // matches, user authentication is required, and enrollment change invalidates keys.
            // The legacy-keystore bit is then ignored.
            if (!DeviceInfo.getManufacturer().toLowerCase().contains("huawei") || !isUserAuthReqd || !isInvalidateKeysOnEnrollmentChange) {
                this.keyPairManager.ensureKeyPair(isUserAuthReqd, isAllowLegacyKeyManager, isInvalidateKeysOnEnrollmentChange);
            } else {
                applyHuaweiPatch(factorAlias);
            }
        }
    }

    /**
     * Always true in this class; subclasses may override it.
     */
    public boolean isSupported() {
        return true;
    }
}

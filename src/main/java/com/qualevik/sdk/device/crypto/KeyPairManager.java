package com.qualevik.sdk.device.crypto;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.qualevik.sdk.device.util.DeviceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

/**
 * Key pair handling
 */
public class KeyPairManager {

    private String alias;
    private String password;
    private Context context;
    private String algorithm;
    private boolean keysGenerated = false;

    // Android key store provider
    final static String PROVIDER = "AndroidKeyStore";

    /**
     * Constructor
     *
     * @param context   Context
     * @param algorithm Key algorithm
     * @param alias     Key pair alias
     * @param password  Password protecting the locally stored keys
     */
    public KeyPairManager(Context context, String algorithm, String alias, String password) throws IllegalArgumentException {
        this.context = context;
        this.algorithm = algorithm;
        this.alias = alias;
        this.password = password;

        if (password == null) {
            throw new IllegalArgumentException("Password is null");
        }

    }

    /**
     * Get the key size based to the algorithm
     *
     * @return Key size
     */
    private int getKeySize() {
        return "EC".equals(algorithm) ? 521 : 2048;
    }

    /**
     * Ensure the key pair exists.
     * If one doesn't exist, create it.
     *
     * @param authenticationRequired Authentication required
     * @return True if a new key pair was created
     * @throws Exception Thrown is errors occur
     */
    public boolean ensureKeyPair(boolean authenticationRequired, boolean fallBackToSoftwareKeyStore, boolean invalidateKeyOnEnrollment) throws Exception {

        // Cleared on every call so isKeyPairGenerated reports only the outcome of the latest call,
        // not an earlier one.
        keysGenerated = false;

        // Get the public key. If this is null, generate new key pair
        if (getPublicKey() == null) {

            DeviceInfo.log("Key pair: " + alias + ": No keys found. Generating keys");

            createKeyPair(alias, authenticationRequired, fallBackToSoftwareKeyStore, invalidateKeyOnEnrollment);

            // Set only once creation has succeeded, so it stays false when createKeyPair throws.
            keysGenerated = true;
        }

        return keysGenerated;
    }

    /**
     * Return the key pair alias
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Retrieve the key pair creation date from local file
     * store or key store.
     *
     * @return Creation date
     */
    public Date getCreationDate() {

        try {

            // A local key file takes precedence; its last-modified time is used as the creation
            // date, so rewriting the file moves the date.
            Date fileCreationDate = getKeyFileModified(alias, "public");

            if (fileCreationDate != null) {
                return fileCreationDate;
            }

            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // The Android key store needs load(null) before any entry can be read.
            ks.load(null);

            // Returns null when no entry exists under the alias.
            return ks.getCreationDate(alias);

        } catch (Exception ex) {

            DeviceInfo.log(ex.getMessage());

        }

        return null;
    }

    /**
     * Retrieve encoded public key
     * Load from local file store or key store.
     *
     * @return Encoded public key
     */
    public byte[] getPublicKeyEncoded() {

        PublicKey publicKey = getPublicKey();

        return publicKey == null ? null : publicKey.getEncoded();
    }

    /**
     * Retrieve private key
     * Load from local file store or key store.
     *
     * @return Private key
     */
    public PrivateKey getPrivateKey() {

        // Try loading from file store
        PrivateKey privateKey = loadPrivateKey(alias);

        // The file store is checked first, so a file-backed key under the same alias hides any key
        // store entry.
        if (privateKey != null) {

            DeviceInfo.log("Private key " + alias + " found in local key store");

            return privateKey;
        }

        try {
            // Load from key store
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // A key store key carries no password, so null is passed; a non-private entry under
            // the alias makes the cast throw, and the catch turns that into null.
            return (PrivateKey)keyStore.getKey(alias, null);

        } catch (Exception ex) {

            DeviceInfo.log(ex.getMessage());
        }

        return null;
    }

    /**
     * Retrieve public key
     * Load from local file store or key store.
     *
     * @return Public key
     */
    public PublicKey getPublicKey() {

        // Try loading from file store
        PublicKey publicKey = loadPublicKey(alias);

        // The order matches getPrivateKey, so both halves of a pair come from the same store.
        if (publicKey != null) {

            DeviceInfo.log("Public key " + alias + " found in local key store");

            return publicKey;
        }

        try {
            // Load from key store
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Certificate certificate = keyStore.getCertificate(alias);
            // A key store entry without a certificate counts as no public key, and ensureKeyPair
            // will then generate a new pair.
            if (certificate != null) {
                return certificate.getPublicKey();
            }

        } catch (Exception ex) {

            DeviceInfo.log(ex.getMessage());
        }

        return null;
    }

    /**
     * Initialise signature
     * @return Initialised signature
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    public Signature initSignature() throws InvalidKeyException, NoSuchAlgorithmException{

        PrivateKey key = getPrivateKey();

        // A missing key yields null rather than an exception, so callers must check the result.
        if (key == null) {
            return null;
        }

        Signature signature = Signature.getInstance(getSignatureAlgorithm());
        // Initialising here picks the key; callers still have to add the data and sign, as
        // signWithSignature does.
        signature.initSign(key, new SecureRandom());

        return signature;

    }

    /**
     * Get the signature algorithm based on algorithm
     * @return Signature algorithm
     */
    public String getSignatureAlgorithm() {

        // Every algorithm other than "EC" is treated as RSA.
        return "EC".equals(algorithm) ? "SHA256withECDSA" : "SHA256withRSA";
    }

    /**
     * Return true if a new key pair was generated
     *
     * @return True if a new key pair was generated
     */
    public boolean isKeyPairGenerated() {
        return keysGenerated;
    }

    /**
     * Delete the existing key pair
     *
     * @return True if the key pair was deleted
     */
    public boolean deleteCurrentKeyPair() {

        return deleteKeyPair(alias);
    }

    /**
     * Open file for writing
     *
     * @param context Context
     * @param alias Key name
     * @param type Private or public
     * @return File output stream
     * @throws Exception
     */
    private static FileOutputStream openKeyFileForWrite(Context context, String alias, String type) throws Exception {
        // MODE_PRIVATE overwrites an existing file of the same name, so storing a pair again
        // replaces the old files.
        return context.openFileOutput(alias + "." + type, Context.MODE_PRIVATE);
    }

    /**
     * Encrypt using RSA and PKCS1
     *
     * @param bytesToEncrypt Data to encrypt
     * @return Encrypted data
     */
    public byte[] encrypt(byte[] bytesToEncrypt) throws Exception {

        // Only RSA keys can encrypt here; EC keys are turned away before any key lookup.
        if (!"RSA".equals(algorithm)) {
            throw new NoSuchAlgorithmException();
        }

        return CryptoUtils.encryptRsa(bytesToEncrypt, getPublicKey(), "RSA/ECB/PKCS1Padding");
    }

    /**
     * Load public key
     *
     * @param alias Key name
     * @return Public key
     */
    private PublicKey loadPublicKey(String alias) {

        if (alias != null) {
            try {
                FileInputStream publicKeyFis;
                // A missing file gives a null stream, which is read as no stored key rather than
                // as an error.
                if ((publicKeyFis = KeyPairManager.openKeyFileForRead(context, alias, "public")) != null) {

                    // A wrong password or a damaged file is expected to give null here, which is
                    // treated as absent.
                    byte[] keybytes = CryptoUtils.decryptFromStream(password, publicKeyFis);

                    if (keybytes == null) {
                        return null;
                    }

                    // Convert to public key
                    KeyFactory kf = KeyFactory.getInstance(algorithm);
                    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keybytes);

                    return kf.generatePublic(keySpec);
                }

            } catch (Exception ex) {
                DeviceInfo.log(ex.getMessage());
            }
        }

        return null;
    }

    /**
     * Delete the key pair
     *
     * @param alias Key pair alias
     * @return False if the key pair was not deleted
     */
    public boolean deleteKeyPair(String alias) {

        // Once the private file is deleted, the result depends only on the public file, and the
        // key store is not touched. When no private file exists, the key store entry is deleted
        // instead.
        if (context.deleteFile(alias + ".private")) {
            return context.deleteFile(alias + ".public");
        }

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(alias);

            // Reports true even when no entry exists under the alias.
            return true;

        } catch (Exception ex) {

            DeviceInfo.log(ex.getMessage());

            return false;
        }

    }

    /**
     * Create the key pair
     *
     * @param alias                     Key pair alias
     * @param authenticationRequired    Authentication required
     * @param fallBackToSoftwareKeyStore Fallback to software key store
     * @param invalidateKeyOnEnrollment Invalidate key on enrollment
     * @throws Exception
     */
    public void createKeyPair(String alias, boolean authenticationRequired, boolean fallBackToSoftwareKeyStore, boolean invalidateKeyOnEnrollment) throws Exception {

        KeyPair keyPair = null;

        DeviceInfo.log("Key pair: " + alias + ": " + algorithm);
        DeviceInfo.log("Key pair: " + alias + ": Size: " + getKeySize());
        DeviceInfo.log("Key pair: " + alias + ": Authentication required: " + authenticationRequired);

        // On M and later the pair is created inside the Android key store; no local files are
        // written.
        if (DeviceInfo.isAPIVersionM()) {

            DeviceInfo.log("Key pair: " + alias + ": " + PROVIDER);

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm, PROVIDER);

            // Key usable for signing and decryption
            KeyGenParameterSpec.Builder keyGenParameterSpecBuilder = new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256);

            keyGenParameterSpecBuilder.setKeySize(getKeySize());
            // Both RSA paddings are set regardless of algorithm; the key size comes from
            // getKeySize, so an EC key is 521 bits.
            keyGenParameterSpecBuilder.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1);
            keyGenParameterSpecBuilder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);
            keyGenParameterSpecBuilder.setUserAuthenticationRequired(authenticationRequired);

            // The biometric-enrollment flag needs API 24, so on API 23 it is ignored.
            if (DeviceInfo.isAPIVersionN()) {
                keyGenParameterSpecBuilder.setInvalidatedByBiometricEnrollment(invalidateKeyOnEnrollment);
            }

            KeyGenParameterSpec keyGenParameterSpec = keyGenParameterSpecBuilder.build();

            keyPairGenerator.initialize(keyGenParameterSpec);

            keyPair = keyPairGenerator.generateKeyPair();

        } else if (fallBackToSoftwareKeyStore && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            DeviceInfo.log("Key pair: " + alias + ": API 18+");

            Calendar startDate = Calendar.getInstance();
            Date startDateDate = startDate.getTime();

            Calendar endDate = Calendar.getInstance();
            // The self-signed certificate runs 25 years from now. For example, a key created in
            // year N is valid until year N+25.
            endDate.add(Calendar.YEAR, 25);
            Date endDateDate = endDate.getTime();


            String userName = alias;
            String packageName = context.getPackageName();

            // For example, alias "k1" in package "p" gives the subject "CN=k1, OU=p".
            String principalString = String.format("CN=%s, OU=%s", userName, packageName);

            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, PROVIDER);
            // setEncryptionRequired needs the device to have a secure lock screen. Without one,
            // generation is expected to fail.
            generator.initialize(new KeyPairGeneratorSpec.Builder(context.getApplicationContext()).setAlias(alias).setStartDate(startDateDate).setEndDate(endDateDate).setEncryptionRequired().setSerialNumber(BigInteger.valueOf(1)).setSubject(new X500Principal(principalString)).build());

            keyPair = generator.generateKeyPair();

        } else {

            // This is the last fallback: a software pair encrypted with the password and kept in
            // app-private files.
            DeviceInfo.log("Key pair: " + alias + ": Local key store");

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm);
            keyPairGenerator.initialize(getKeySize());

            keyPair = keyPairGenerator.generateKeyPair();

            storeKeyPair(keyPair, alias, password);
        }

        // These checks only log; failure is never reported to the caller from here.
        if (DeviceInfo.debug) {

            if (keyPair == null) {

                DeviceInfo.log("Key pair: " + alias + ": Failed to create key pair");

            } else {

                if (keyPair.getPublic() != null) {

                    DeviceInfo.log("Key pair: " + alias + ": Public key created successfully");

                } else {

                    DeviceInfo.log("Key pair: " + alias + ": Public key NOT created");
                }

                if (keyPair.getPrivate() != null) {

                    DeviceInfo.log("Key pair: " + alias + ": Private key created successfully");

                } else {

                    DeviceInfo.log("Key pair: " + alias + ": Private key NOT created");
                }
            }
        }
    }

    /**
     * Load private key
     *
     * @param alias Key pair alias
     * @return Private key
     */
    private PrivateKey loadPrivateKey(String alias) {

        if (alias != null) {
            try {
                FileInputStream privateKeyFis;
                if ((privateKeyFis = KeyPairManager.openKeyFileForRead(context, alias, "private")) != null) {

                    byte[] keybytes = CryptoUtils.decryptFromStream(password, privateKeyFis);

                    if (keybytes == null) {
                        return null;
                    }

                    KeyFactory kf = KeyFactory.getInstance(algorithm);
                    PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keybytes);

                    return kf.generatePrivate(keySpec);
                }

            } catch (Exception ex) {
                DeviceInfo.log(ex.getMessage());
            }
        }

        return null;
    }

    /**
     * Sign data
     *
     * @param dataToSignBytes Data to sign
     * @return Signed data
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws SignatureException
     */
    public byte[] sign(byte[] dataToSignBytes) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {

        PrivateKey key = getPrivateKey();

        if (key == null) {

            return null;
        }

        Signature signature = Signature.getInstance(getSignatureAlgorithm());
        signature.initSign(key, new SecureRandom());
        signature.update(dataToSignBytes);

        return signature.sign();
    }

    /**
     * Store the key pair
     *
     * @param keyPair Key pair
     * @param alias Key pair alias
     * @param password Password
     * @throws Exception
     */
    private void storeKeyPair(KeyPair keyPair, String alias, String password) throws Exception {

        // Public and private halves go to separate files. If the second write fails, only the
        // public file remains.
        if (keyPair == null) {
            return;
        }

        // Store the key pair encrypted with the password
        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();

        // Both encodings are re-wrapped from getEncoded, so the bytes stored are the standard
        // X.509 and PKCS#8 forms that the loaders expect.
        X509EncodedKeySpec x509enc = new X509EncodedKeySpec(publicKey.getEncoded());
        FileOutputStream publicKeyFos = KeyPairManager.openKeyFileForWrite(context, alias, "public");
        CryptoUtils.encryptToStream(x509enc.getEncoded(), password, publicKeyFos);

        PKCS8EncodedKeySpec pkcs8enc = new PKCS8EncodedKeySpec(privateKey.getEncoded());
        FileOutputStream privateKeyFos = KeyPairManager.openKeyFileForWrite(context, alias, "private");
        CryptoUtils.encryptToStream(pkcs8enc.getEncoded(), password, privateKeyFos);
    }

    /**
     * Open file for reading
     *
     * @param context Context
     * @param alias Key name
     * @param type Private or public
     * @return File input stream
     */
    private static FileInputStream openKeyFileForRead(Context context, String alias, String type) {

        try {
            return context.openFileInput(alias + "." + type);

        } catch (Exception ex) {

            return null;
        }
    }

    /**
     * Get key created date
     *
     * @param alias Key name
     * @param type Private or public
     * @return Created date
     */
    private Date getKeyFileModified(String alias, String type) {

        File file = new File(context.getFilesDir(), alias + "." + type);

        // A missing file gives null, and the caller then falls back to the key store date.
        if (file.exists()) {

            long timeModified = file.lastModified();

            return new Date(timeModified);
        }

        return null;
    }

    public byte[] signWithSignature(Signature signature, byte[] dataToSignBytes) throws SignatureException, NoSuchAlgorithmException, InvalidKeyException {

        // With no prepared signature, this falls back to a fresh one from the stored private key.
        if (signature == null) {

            return sign(dataToSignBytes);
        }

        // The signature must already be initialised for signing, for example by initSignature.
        signature.update(dataToSignBytes);

        return signature.sign();
    }

    public byte[] decrypt(byte[] bytesToDecrypt) throws Exception {

        if (!"RSA".equals(algorithm)) {
            throw new NoSuchAlgorithmException();
        }

        // A missing private key is passed through as null to decryptRsa.
        return CryptoUtils.decryptRsa(bytesToDecrypt, getPrivateKey(), "RSA/ECB/PKCS1Padding");
    }

    /**
     * Has the key pair been created ?
     * @param alias Key pair name
     * @return True if the key pair exists
     * @throws Exception
     */
    public boolean hasKeyPair(String alias) throws Exception {

        // Can't fail after construction, because the constructor already rejects a null password.
        if (password == null) {
            throw new IllegalArgumentException("Password is null");
        }

        // File store
        PrivateKey privateKey = loadPrivateKey(alias);

        if (privateKey != null) {
            return true;
        }

        try {
            // Key store
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Enumeration<String> aliases = keyStore.aliases();

            while (aliases.hasMoreElements()) {
                String keyPairAlias = aliases.nextElement();
                // A null alias throws here; it is caught, logged, and false is returned.
                if (alias.equals(keyPairAlias)) {
                    privateKey = (PrivateKey) keyStore.getKey(keyPairAlias, null);
                    // An alias present without a usable private key counts as no key pair.
                    return !(privateKey == null);
                }
            }
        } catch (Exception ex) {

            DeviceInfo.log(ex.getMessage());
        }

        return false;
    }

    /**
     * Validate existing key pairs
     */
    public void validateKeyPairs() {

        DeviceInfo.logDeviceInfo();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Every alias in the key store is counted, not just the ones this class made.
            int keyCount = 0;
            Enumeration<String> aliases = keyStore.aliases();

            while (aliases.hasMoreElements()) {

                keyCount++;

                String keyPairAlias = aliases.nextElement();

                try {

                    Certificate certificate = keyStore.getCertificate(keyPairAlias);

                    if (certificate != null) {

                        PublicKey publicKey = certificate.getPublicKey();

                        if (publicKey != null) {
                            DeviceInfo.log("Key pair: " + keyPairAlias + ": Has public key (" + publicKey.getAlgorithm() + ")");
                        }
                    } else {
                        DeviceInfo.log("Key pair: " + keyPairAlias + ": No public key certificate");
                    }

                    PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyPairAlias, null);

                    if (privateKey != null) {

                        DeviceInfo.log("Key pair: " + keyPairAlias + ": Has private key (" + privateKey.getAlgorithm() + ")");

                        // This shadows the field, so the signature algorithm follows each entry's
                        // own key, not the manager's setting.
                        String algorithm = privateKey.getAlgorithm();
                        String signatureAlgorithm = algorithm.equals("EC") ? "SHA256withECDSA" : "SHA256withRSA";
                        Signature signature = Signature.getInstance(signatureAlgorithm);
                        signature.initSign(privateKey, new SecureRandom());

                        String signTest = "TEST";
                        signature.update(signTest.getBytes());

                        if (signature.sign() != null) {

                            DeviceInfo.log("Key pair: " + keyPairAlias + ": Sign OK");

                        } else {

                            DeviceInfo.log("Key pair: " + keyPairAlias + ": Sign failed");
                        }

                    }
                } catch (Exception ex) {

                    // getMessage may return null, which is logged as any other exception.
                    if (ex.getMessage() != null && ex.getMessage().contains("Key user not authenticated")) {

                        DeviceInfo.log("Key pair: " + keyPairAlias + ": Sign: This key requires authentication.");

                    } else {
                        DeviceInfo.log("Key pair: " + keyPairAlias + ": Exception: " + ex.getMessage());
                    }
                }
            }

            DeviceInfo.log("Key pair count: " + keyCount);

        } catch (Exception ex) {

            DeviceInfo.log("Key pair validation failed: " + ex.getMessage());
        }

    }
}

// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: an in-memory JCA provider
// named "AndroidKeyStore". Key pairs are generated from a KeyGenParameterSpec by the JDK's own
// providers and kept in memory; the private key is an opaque handle that only this provider's
// Signature and Cipher accept. Keys that require user authentication sign or decrypt only after
// the device reports a strong biometric authentication since the operation began
// (BiometricManager.getLastAuthenticationTime); keys invalidated by enrollment fail with
// KeyPermanentlyInvalidatedException once the enrolled fingerprints change.
package stubs.keystore;

import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.Fingerprint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;

import javax.crypto.*;

public final class InMemoryAndroidKeyStore extends Provider {
    static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    public InMemoryAndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "In-memory AndroidKeyStore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        // Only RSA and EC key pair generators are registered, unlike Android's AndroidKeyStore,
        // which also offers KeyGenerator for AES and HMAC keys; asking this provider for those
        // fails with NoSuchAlgorithmException.
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
    }

    /**
     * Signature and Cipher for the store's private keys, ahead of the JDK's providers but taking
     * only those keys, so that other keys go to the JDK's providers as before.
     */
    static final class Operations extends Provider {
        Operations() {
            super("AndroidKeyStoreOperations", "1.0", "AndroidKeyStore key operations");
            // Only these three transformations take the store's keys here, while Android's
            // AndroidKeyStore also signs with other digests such as SHA-512 and decrypts with OAEP
            // padding.
            for (String[] service : new String[][] {{"Signature.SHA256withRSA", RsaSignature.class.getName()},
                    {"Signature.SHA256withECDSA", EcSignature.class.getName()}, {"Cipher.RSA/ECB/PKCS1Padding", RsaCipher.class.getName()}}) {
                put(service[0], service[1]);
                put(service[0] + " SupportedKeyClasses", Handle.class.getName());
            }
        }
    }

    /** Installs the providers once and forgets every key of the previous run. */
    public static synchronized void install() {
        ENTRIES.clear();
        // A provider left by another sandbox's class loader is replaced by this one's.
        if (!(Security.getProvider("AndroidKeyStore") instanceof InMemoryAndroidKeyStore)) {
            Security.removeProvider("AndroidKeyStore");
            Security.removeProvider("AndroidKeyStoreOperations");
            Security.addProvider(new InMemoryAndroidKeyStore());
            Security.insertProviderAt(new Operations(), 1);
        }
    }

    static String enrolledFingerprints() {
        FingerprintManager manager = RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class);
        StringBuilder ids = new StringBuilder();
        for (Fingerprint fingerprint : manager.getEnrolledFingerprints()) {
            ids.append(fingerprint.getBiometricId()).append(',');
        }
        return ids.toString();
    }

    static final class Entry {
        final KeyPair pair;
        final Date created = new Date();
        final boolean authRequired;
        final String enrolled;
        final Handle handle = new Handle(this);
        final Certificate certificate;

        /**
         * The spec's purposes, digests and paddings are not kept, so any key signs or decrypts
         * here, unlike Android, which rejects an operation outside the key's authorized purposes.
         */
        Entry(KeyPair pair, KeyGenParameterSpec spec) {
            this.pair = pair;
            this.authRequired = spec.isUserAuthenticationRequired();
            this.enrolled = authRequired && spec.isInvalidatedByBiometricEnrollment() ? enrolledFingerprints() : null;
            // This certificate only wraps the public key: its encoding is the public key's own
            // encoding and verify throws, unlike Android, which returns a real X.509 certificate
            // for the key.
            this.certificate = new Certificate("X.509") {
                @Override public byte[] getEncoded() { return pair.getPublic().getEncoded(); }
                @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
                @Override public void verify(PublicKey key, String provider) { throw new UnsupportedOperationException(); }
                @Override public String toString() { return "AndroidKeyStore certificate " + pair.getPublic(); }
                @Override public PublicKey getPublicKey() { return pair.getPublic(); }
            };
        }

        /** Begins an operation: returns its start time, or throws when the key is invalidated. */
        long begin() throws KeyPermanentlyInvalidatedException {
            if (enrolled != null && !enrolled.equals(enrolledFingerprints())) {
                throw new KeyPermanentlyInvalidatedException();
            }
            return SystemClock.elapsedRealtime();
        }

        /**
         * The spec's authentication validity duration is ignored: an auth-bound key needs a strong
         * biometric authentication after each operation begins, while on Android a key with a
         * positive duration works for that many seconds after any authentication.
         */
        boolean authorized(long operationStart) {
            BiometricManager manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
            return !authRequired || manager.getLastAuthenticationTime(BiometricManager.Authenticators.BIOMETRIC_STRONG) >= operationStart;
        }
    }

    /** The opaque private key: its material never leaves the store. */
    static final class Handle implements PrivateKey {
        final Entry entry;

        Handle(Entry entry) { this.entry = entry; }

        @Override public String getAlgorithm() { return entry.pair.getPrivate().getAlgorithm(); }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    static Entry entryOf(Key key) throws InvalidKeyException {
        if (!(key instanceof Handle)) {
            throw new InvalidKeyException("Not an AndroidKeyStore key");
        }
        return ((Handle) key).entry;
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.handle;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.certificate;
        }
        @Override public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.created;
        }
        /**
         * Importing keys and certificates is refused here, unlike Android's AndroidKeyStore, which
         * accepts key and certificate entries.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(ENTRIES.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        /**
         * There are never certificate-only entries and no lookup by certificate, unlike Android,
         * where getCertificateAlias finds the alias of a matching certificate.
         */
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    public abstract static class Generator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;

        Generator(String algorithm) { this.algorithm = algorithm; }

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) params;
        }
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                // Only the key size is read from the spec; its algorithm parameters, such as an EC
                // curve or RSA public exponent, are ignored, unlike Android, which generates with
                // them.
                generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : "EC".equals(algorithm) ? 256 : 2048);
                Entry entry = new Entry(generator.generateKeyPair(), spec);
                ENTRIES.put(spec.getKeystoreAlias(), entry);
                return new KeyPair(entry.pair.getPublic(), entry.handle);
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
    }

    public static final class RsaGenerator extends Generator { public RsaGenerator() { super("RSA"); } }

    public static final class EcGenerator extends Generator { public EcGenerator() { super("EC"); } }

    /** Signs with the stored private key once the operation is authorized. */
    public abstract static class StoreSignature extends SignatureSpi {
        private final Signature delegate;
        private Entry entry;
        private long operationStart;

        StoreSignature(String algorithm) {
            try {
                delegate = Signature.getInstance(algorithm);
            } catch (NoSuchAlgorithmException e) {
                throw new ProviderException(e);
            }
        }

        @Override protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
            entry = entryOf(key);
            operationStart = entry.begin();
            delegate.initSign(entry.pair.getPrivate());
        }
        @Override protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
            throw new InvalidKeyException("Verify with the public key's own provider");
        }
        @Override protected void engineUpdate(byte b) throws SignatureException { delegate.update(b); }
        @Override protected void engineUpdate(byte[] b, int off, int len) throws SignatureException { delegate.update(b, off, len); }
        @Override protected byte[] engineSign() throws SignatureException {
            if (!entry.authorized(operationStart)) {
                throw new SignatureException(new KeyStoreException("Key user not authenticated"));
            }
            // The next signature is a new operation that needs its own authentication.
            operationStart = SystemClock.elapsedRealtime() + 1;
            return delegate.sign();
        }
        @Override protected boolean engineVerify(byte[] sigBytes) { throw new UnsupportedOperationException(); }
        @Override protected void engineSetParameter(String param, Object value) { throw new UnsupportedOperationException(); }
        @Override protected Object engineGetParameter(String param) { throw new UnsupportedOperationException(); }
    }

    public static final class RsaSignature extends StoreSignature { public RsaSignature() { super("SHA256withRSA"); } }

    public static final class EcSignature extends StoreSignature { public EcSignature() { super("SHA256withECDSA"); } }

    /** Decrypts with the stored RSA private key once the operation is authorized. */
    public static final class RsaCipher extends CipherSpi {
        private final Cipher delegate;
        private Entry entry;
        private long operationStart;

        public RsaCipher() throws GeneralSecurityException {
            delegate = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        }

        @Override protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            if (opmode != Cipher.DECRYPT_MODE) {
                throw new InvalidKeyException("Encrypt with the public key's own provider");
            }
            entry = entryOf(key);
            operationStart = entry.begin();
            delegate.init(opmode, entry.pair.getPrivate(), random);
        }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
            engineInit(opmode, key, random);
        }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
            engineInit(opmode, key, random);
        }
        @Override protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
            if (!entry.authorized(operationStart)) {
                throw new BadPaddingException("Key user not authenticated");
            }
            return delegate.doFinal(input, offset, len);
        }
        @Override protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset) throws IllegalBlockSizeException, BadPaddingException {
            byte[] result = engineDoFinal(input, offset, len);
            System.arraycopy(result, 0, output, outOffset, result.length);
            return result.length;
        }
        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) { return delegate.update(input, offset, len); }
        @Override protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset) throws ShortBufferException {
            return delegate.update(input, offset, len, output, outOffset);
        }
        @Override protected void engineSetMode(String mode) {}
        @Override protected void engineSetPadding(String padding) {}
        @Override protected int engineGetBlockSize() { return 0; }
        @Override protected int engineGetOutputSize(int inputLen) { return delegate.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return null; }
        @Override protected AlgorithmParameters engineGetParameters() { return null; }
    }
}

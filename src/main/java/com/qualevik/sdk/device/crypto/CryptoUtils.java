package com.qualevik.sdk.device.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /**
     * Derives a secret key from the password using PBKDF2WithHmacSHA1
     */
    public static SecretKey deriveKey(String key, byte[] salt, int derivationIterationCount, int keySize) throws Exception{
        PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt, derivationIterationCount, keySize);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

        return factory.generateSecret(spec);
    }

    /**
     * Derives the raw bytes of a 256 bit AES key from the password
     */
    private static byte[] deriveAesKey(String key, byte[] salt) throws Exception {

        // 1000 iterations and 256 bits give a 32 byte key; encryption and decryption must use the
        // same values.
        SecretKey aesKey = deriveKey(key, salt, 1000, 256);

        return aesKey.getEncoded();
    }

    /**
     * Encrypts bytes onto an output stream using the AES algorithm and returns the SHA-256 digest of the written data.
     * The output stream is closed afterwards.
     */
    public static byte[] encryptToStream(byte[] input, String password, OutputStream output) throws Exception  {

        byte[] digest = null;

        try {

            // Setup a secure random source
            SecureRandom random = new SecureRandom();

            // Generate random salt
            byte[] salt = new byte[32];
            random.nextBytes(salt);

            // Derive the key (convert the password into bytes for hashing)
            byte[] keyBytes = deriveAesKey(password, salt);
            SecretKey key = new SecretKeySpec(keyBytes, "AES");

            // Generate random init vectors
            byte[] iv = new byte[16];
            random.nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(
                    Cipher.ENCRYPT_MODE,
                    key,
                    new IvParameterSpec(iv));

            // Wrap the input with the encryption cipher
            CipherInputStream encryptStream = new CipherInputStream(new ByteArrayInputStream(input), cipher);

            // Add the digest which will contain the digest of the output
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The output is a 16 byte IV, then a 32 byte salt, then the ciphertext, and the digest
            // covers all three. For example, a 5 byte input gives 48 + 16 = 64 bytes.
            DigestOutputStream digestStream = new DigestOutputStream(output, md);

            // Write the init vector and the salt
            digestStream.write(iv, 0, 16);
            digestStream.write(salt, 0, 32);

            // Write the file to the output
            copyStream(encryptStream, digestStream);

            // Taken after the copy, so the digest includes the ciphertext.
            digest = digestStream.getMessageDigest().digest();

        } finally {
            // The output is closed even on failure, so callers cannot write more to it afterwards.
            if (output != null) {
                 output.close();
             }
        }

        return digest;
    }

    /**
     * Copies data from a cipher input stream to an output stream
     */
    private static void copyStream(CipherInputStream input, OutputStream output) throws Exception {
        int readBytes;
        byte[] buffer = new byte[1024];

        while ((readBytes = input.read(buffer)) != -1) {
            output.write(buffer, 0, readBytes);
        }
        output.flush();
    }

    /**
     * Decrypt input stream using the AES algorithm
     */
    public static byte[] decryptFromStream(String password, InputStream inputStream) throws Exception {

        ByteArrayOutputStream outputStream = null;
        byte[] data;

        try {

            outputStream = new ByteArrayOutputStream();

            // Read in the iv
            byte[] iv = new byte[16];
            // A single read must return all 16 bytes; a short read is treated as an error with no
            // message.
            int ivLength = inputStream.read(iv, 0, 16);
            if (ivLength != 16) {
                throw new Exception();
            }

            // Read the salt
            byte[] salt = new byte[32];
            int saltLength = inputStream.read(salt, 0, 32);
            if (saltLength != 32) {
                throw new Exception();
            }

            // Derive the key
            byte[] keyBytes = deriveAesKey(password, salt);
            SecretKey key = new SecretKeySpec(keyBytes, "AES");

            // Get the Cypher ready
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    key,
                    new IvParameterSpec(iv));

            // Wrap the input with the decryption cipher
            CipherInputStream decryptStream = new CipherInputStream(inputStream, cipher);

            // Write the file to the output
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            DigestOutputStream digestStream = new DigestOutputStream(outputStream, md);
            copyStream(decryptStream, digestStream);
            // Padding has already been removed by the cipher, so these are the plain bytes only.
            data = outputStream.toByteArray();

        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }

        return data;
    }

    /**
     * Encrypt clear text into an array of bytes using the AES algorithm
     */
    public static byte[] encryptBytes(String clearText, String key) throws Exception {

        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        // Uses the platform default charset; decryptString decodes with the same default.
        encryptToStream(clearText.getBytes(), key, ostream);

        return ostream.toByteArray();
    }

    /**
     * Returns the decrypted string using the AES algorithm
     */
    public static String decryptString(byte[] data, String key) throws Exception {

        String clearText = null;

        ByteArrayInputStream istream = new ByteArrayInputStream(data);
        byte[] decrypted = decryptFromStream(key, istream);
        if (decrypted != null) {
            clearText = new String(decrypted);
        }

        return clearText;
    }

    /**
     * The algorithm string is chosen by the caller, and doFinal encrypts everything in one call,
     * so data must fit within the limit of the key and padding.
     */
    public static byte[] encryptRsa(byte[] data, PublicKey key, String algorithm) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, key);

        return cipher.doFinal(data);
    }

    public static byte[] decryptRsa(byte[] data, PrivateKey key, String algorithm) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, key);

        return cipher.doFinal(data);
    }
}

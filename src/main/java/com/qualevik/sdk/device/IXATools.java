/*
 * Provides static helpers for Base64-wrapped string encryption and decryption over CryptoUtils,
 * random password generation, and password-based key derivation. A password is built by dropping
 * each required uppercase letter, digit and special character into a random empty slot, then
 * filling the remaining slots with lowercase letters. Empty slots are recognised by the '\0' that
 * a new char array holds.
 */
package com.qualevik.sdk.device;

import android.util.Base64;

import com.qualevik.sdk.device.crypto.CryptoUtils;

import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.SecretKey;

public class IXATools {

    /**
     * Retries until it lands on a slot still holding '\0'. It ends because generatePassword keeps
     * the required count at or below the length.
     */
    private static int pickUnusedIndex(Random rnd, int length, char[] pwd) {
        int selected;
        do {
            selected = rnd.nextInt(length);
        } while (pwd[selected] != '\0');

        return selected;
    }

    public static String decrypt(String encrypted, String key) throws Exception {

        String clearText = null;

        // Null or empty input returns null without decoding.
        if (encrypted != null && encrypted.length() > 0) {
            byte[] encryptedBytes = Base64.decode(encrypted, Base64.DEFAULT);
            clearText = CryptoUtils.decryptString(encryptedBytes, key);
        }

        return clearText;
    }

    public static String encrypt(String clearText, String key) throws Exception {

        String encrypted = null;

        // Null input returns null, but an empty string is still encrypted. NO_WRAP yields a single
        // line, which decrypt's DEFAULT decoding accepts.
        if (clearText != null) {
            byte[] encryptedBytes = CryptoUtils.encryptBytes(clearText, key);
            encrypted = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
        }

        return encrypted;
    }

    public static String generatePassword(int minlen, int maxlen, int caplen, int digitsLen, int sclen)
    {
        if (minlen > maxlen) {
            throw new IllegalArgumentException("Min length > Max length!");
        }
        // The required characters must fit within the shortest possible length, or pickUnusedIndex
        // could loop forever.
        if ((caplen + digitsLen + sclen) > minlen) {
            throw new IllegalArgumentException("Min length should be atleast sum of (CAPS, DIGITS, SPL CHARS) length!");
        }

        SecureRandom rnd = new SecureRandom();
        // Example: minlen 8 and maxlen 12 give nextInt(5), so len is 8 to 12.
        int len = rnd.nextInt(maxlen - minlen + 1) + minlen;
        char[] pwd = new char[len];
        int index = 0;
        for (int i = 0; i < caplen; i++) {
            index = pickUnusedIndex(rnd, len, pwd);
            pwd[index] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(rnd.nextInt(26));
        }
        for (int i = 0; i < digitsLen; i++) {
            index = pickUnusedIndex(rnd, len, pwd);
            pwd[index] = "0123456789".charAt(rnd
                    .nextInt(10));
        }
        for (int i = 0; i < sclen; i++) {
            index = pickUnusedIndex(rnd, len, pwd);
            pwd[index] = "!@#$%^&*_=+-/".charAt(rnd
                    .nextInt(13));
        }
        // With len 10 and 2+2+1 required characters, five slots are left and filled with lowercase
        // letters.
        for (int i = 0; i < pwd.length; i++) {
            if (pwd[i] == '\0') {
                pwd[i] = "abcdefghijklmnopqrstuvwxyz".charAt(rnd
                        .nextInt(26));
            }
        }
        return new String(pwd);
    }

    /**
     * Returns a Secret Key derived from a password
     */
    public static SecretKey getEncryptionKey(String password, byte[] salt, int derivationIterationCount, int keySize) throws Exception {
        return CryptoUtils.deriveKey(password, salt, derivationIterationCount, keySize);
    }
}

/*
 * Singleton that joins a list of Pair signals into first,second; entries and encrypts them with
 * AES-CBC. The 256-bit key is generated at construction and replaced whenever encryptKeyN runs.
 * buildN returns Base64 of a random 16-byte IV followed by the cipher text, and remembers that
 * output with the key used. This lets decryptN decrypt the last build even after the key has been
 * replaced. All three methods share one lock.
 */
package com.lormeto.cyfsecurity;

import android.util.Base64;
import android.util.Pair;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import behavior.sensor.Logger;
import behavior.sensor.StringDecoder;

/**
 * Joins the signals into one string and encrypts it with the current AES key (Base64 of IV and cipher text).
 * There is no native library: the building is done here in Java.
 */
public class SensorDataBuilder {
    static boolean isLoadLibraryFailure = false;
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final SensorDataBuilder instance = new SensorDataBuilder();
    private SecretKey key;
    private SecretKey lastKey;
    private String lastBuilt;

    private SensorDataBuilder() {
        encryptKeyN();
    }

    public static SensorDataBuilder getInstance() {
        return instance;
    }

    /**
     * Every element must be an android.util.Pair, or the cast throws. An empty list still encrypts
     * the empty string: one 16-byte padding block after the IV gives 32 bytes, which is 44 Base64
     * characters.
     */
    public synchronized String buildN(ArrayList signals) {
        StringBuilder joined = new StringBuilder();
        for (Object signal : signals) {
            Pair pair = (Pair) signal;
            joined.append(pair.first).append(',').append(pair.second).append(';');
        }
        try {
            // A fresh IV per call makes equal signal lists encrypt differently each time. decryptN
            // reads the IV back from the first 16 bytes.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(joined.toString().getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            lastBuilt = Base64.encodeToString(out, Base64.NO_WRAP);
            // Saving the key beside the output keeps the last build decryptable after encryptKeyN
            // swaps key.
            lastKey = key;
            return lastBuilt;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void encryptKeyN() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            key = generator.generateKey();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void decryptN() {
        // Before any build there is nothing to decrypt, so the method returns quietly.
        if (lastBuilt == null) {
            return;
        }
        try {
            byte[] in = Base64.decode(lastBuilt, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, lastKey, new IvParameterSpec(in, 0, 16));
            String plain = new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
            Logger.d(StringDecoder.decode(""), plain);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

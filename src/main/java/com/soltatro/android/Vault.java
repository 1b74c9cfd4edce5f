/*
 * Keeps string values in private SharedPreferences named "vault", encrypted with an AES-GCM key
 * held in the Android Keystore under the alias kaa.v1. key creates that key on first use and loads
 * it on later calls. put stores base64(IV):base64(ciphertext), get splits and decrypts that form,
 * and remove deletes the entry. All three are synchronized on the instance, and a failed commit is
 * raised as an exception.
 */
package com.soltatro.android;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class Vault {
    private final Context ctx;

    Vault(Context c) { ctx = c.getApplicationContext(); }

    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded before it can be queried; it takes no stream or
        // password.
        keyStore.load(null);
        if (!keyStore.containsAlias("kaa.v1")) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("kaa.v1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey("kaa.v1", null);
    }

    synchronized void put(String name, String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher generates one, and it is saved in front of the
        // ciphertext for get.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String encrypted = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
                Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)),
                        Base64.NO_WRAP);
        if (!ctx.getSharedPreferences("vault", Context.MODE_PRIVATE)
                .edit().putString(name, encrypted).commit()) {
            throw new IOException("Protected storage write failed");
        }
    }

    synchronized String get(String name) throws Exception {
        String encrypted = ctx.getSharedPreferences("vault", Context.MODE_PRIVATE)
                .getString(name, "");
        // A missing name returns an empty string. A stored empty value still decrypts, because its
        // stored form is not empty.
        if (encrypted.isEmpty()) return "";
        String[] parts = encrypted.split(":", 2);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // If the tag does not match, because the data was altered or the key changed, doFinal
        // throws AEADBadTagException.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                Base64.decode(parts[0], Base64.DEFAULT)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.DEFAULT)),
                StandardCharsets.UTF_8);
    }

    synchronized void remove(String name) {
        if (!ctx.getSharedPreferences("vault", Context.MODE_PRIVATE)
                .edit().remove(name).commit()) {
            throw new IllegalStateException("Protected storage removal failed");
        }
    }
}

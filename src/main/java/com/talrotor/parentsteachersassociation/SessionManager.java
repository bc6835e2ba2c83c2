/*
 * Wraps one private SharedPreferences file. Each instance points the static pref at it, and other
 * classes also read keys from pref directly. setLoginDetails stores every detail in one batch,
 * encrypting the password with an AES/GCM key generated on first use. getPassword reverses that
 * and returns "" on any failure.
 */
package com.talrotor.parentsteachersassociation;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps the login state and the logged-in staff member's details in shared preferences. The
 * password, kept for the remembered account's login, is stored encrypted with a key that the
 * Android Keystore holds, so the preferences file does not show it.
 */
public class SessionManager {
    private static final String PREF_NAME = "ParentsTeachersAssociation";
    private static final String KEY_ALIAS = "password";
    /**
     * Static, and reassigned by every construction; all instances read and write the same file.
     */
    public static SharedPreferences pref;
    Context context;

    private SessionManager(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static SessionManager NewInstance(Context context) {
        return new SessionManager(context);
    }

    public boolean isLogin() {
        return pref.getBoolean("login", false);
    }

    public void setLogin(boolean login) {
        pref.edit().putBoolean("login", login).apply();
    }

    public boolean isRemember() {
        return pref.getBoolean("remember", false);
    }

    public void setRemember(boolean remember) {
        pref.edit().putBoolean("remember", remember).apply();
    }

    /**
     * Everything that can throw runs before the edit, so a failure leaves the previous details
     * untouched.
     */
    public void setLoginDetails(String userid, String password, String fname, String fcode, String schoolname,
                                String schoolcode, String udise, String lowestclass, String highestclass)
            throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Initialised without parameters, so the cipher generates a fresh random IV for each
        // encryption.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
        // Stored as IV, then ciphertext with its 16-byte tag. A 5-byte password gives 12 + 5 + 16
        // = 33 bytes, or 44 Base64 characters.
        byte[] stored = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
        // apply updates the in-memory values at once and writes the file in the background.
        pref.edit().putString("userid", userid)
                .putString("password", Base64.encodeToString(stored, Base64.NO_WRAP))
                .putString("fname", fname)
                .putString("fcode", fcode)
                .putString("schoolname", schoolname)
                .putString("schoolcode", schoolcode)
                .putString("udise", udise)
                .putString("lowestclass", lowestclass)
                .putString("highestclass", highestclass)
                .apply();
    }

    /** The stored password, or "" when none is stored or it can't be decrypted. */
    public String getPassword() {
        try {
            // A missing, shortened or corrupted value throws somewhere in these steps and ends in
            // the catch.
            byte[] stored = Base64.decode(pref.getString("password", ""), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV written by setLoginDetails, and 128 is the tag length
            // in bits.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, stored, 0, 12));
            // doFinal checks the tag, so altered bytes or a different key throw rather than return
            // wrong text.
            return new String(cipher.doFinal(stored, 12, stored.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** The app's AES key in the Android Keystore, made the first time it is needed. */
    private static SecretKey key() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before any lookup. The Android Keystore takes no stream or
        // password.
        keyStore.load(null);
        // Reuses the key under this alias, so passwords stored in earlier runs still decrypt.
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is limited to GCM without padding, matching the "AES/GCM/NoPadding" cipher used
        // by both methods.
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    public boolean isConnectingToInternet() {
        return Constants.isConnectingToInternet(context);
    }
}

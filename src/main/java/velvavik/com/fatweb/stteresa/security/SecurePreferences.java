/*
 * Stores string preferences encrypted at rest: put maps the name through toKey, encrypts the value
 * and writes it, and getString maps the name the same way, reads it and decrypts. The constructor
 * derives both keys once from secureKey, so every instance built with the same secureKey and
 * preferenceName reads what another wrote. encrypt and decrypt share one stored layout; toKey must
 * be deterministic or lookups would miss.
 */
package velvavik.com.fatweb.stteresa.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
    SharedPreferences whose values (and keys, when encryptKeys) are stored encrypted.
    Values: AES/CBC/PKCS5Padding with a random IV, stored as Base64(iv + ciphertext).
    Keys: HMAC-SHA256 of the key name (the same name always maps to the same stored key).
    The AES key is the SHA-256 of secureKey.
*/
public class SecurePreferences {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_MAC = "HmacSHA256";
    /**
     * Equals the AES block size; decrypt relies on it to split the IV from the ciphertext.
     */
    private static final int IV_LENGTH = 16;

    private final SharedPreferences preferences;
    private final boolean encryptKeys;
    private final SecretKeySpec valueKey;
    private final SecretKeySpec nameKey;
    private final SecureRandom random = new SecureRandom();

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;

        // SHA-256 yields 32 bytes, so valueKey is a 256-bit AES key whatever the length of
        // secureKey.
        byte[] keyBytes = sha256(secureKey.getBytes(StandardCharsets.UTF_8));
        this.valueKey = new SecretKeySpec(keyBytes, "AES");
        // a separate key for the key names, derived from the value key
        this.nameKey = new SecretKeySpec(sha256(keyBytes), KEY_MAC);
    }

    public void put(String key, String value) {
        if (value == null) {
            // A null value removes the entry, so a later getString returns null; commit writes
            // synchronously.
            preferences.edit().remove(toKey(key)).commit();
        } else {
            preferences.edit().putString(toKey(key), encrypt(value)).commit();
        }
    }

    public String getString(String key) {
        String stored = preferences.getString(toKey(key), null);
        if (stored == null) {
            return null;
        }
        return decrypt(stored);
    }

    private String toKey(String key) {
        if (!encryptKeys) {
            // With encryptKeys off, names are stored as given and only values are hidden.
            return key;
        }
        try {
            Mac mac = Mac.getInstance(KEY_MAC);
            mac.init(nameKey);
            byte[] name = mac.doFinal(key.getBytes(StandardCharsets.UTF_8));
            // The 32-byte MAC becomes 43 URL-safe characters without padding.
            return Base64.encodeToString(name, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt preference key", e);
        }
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV per call makes two writes of the same value store different text.
            random.nextBytes(iv);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, valueKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));

            // Example: a 5-byte value pads to one 16-byte block, giving 32 bytes with the IV and
            // 44 Base64 characters.
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt preference value", e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            // Data no longer than the IV holds no ciphertext block, so it is reported as absent.
            if (in.length <= IV_LENGTH) {
                return null;
            }

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, valueKey, new IvParameterSpec(Arrays.copyOfRange(in, 0, IV_LENGTH)));
            // Decrypts only the bytes after the IV; a wrong key usually fails the padding check
            // and lands in the catch.
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            // written with another key, or not by this class: treat as absent
            Log.w("SecurePreferences", "Cannot decrypt a stored value", e);
            // IllegalArgumentException covers text that is not valid Base64.
            return null;
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            // SHA-256 is an algorithm every Java platform must provide, so this exception is not
            // expected.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

}

/*
 * Derives one AES key in create and reuses it with the stored IV for every encrypt and decrypt
 * call, so a string encrypted here decrypts only with the same password, salt and IV. Each call
 * builds its own Cipher, so the object keeps no cipher state between calls.
 */
package encryption;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based string encryption: an AES key derived from password and salt (PBKDF2), AES/CBC
 * with the given IV (shorter IVs are padded with zeros to 16 bytes); the result is Base64.
 */
public final class StringEncryptor {

    private static final int ITERATIONS = 1000;
    private final SecretKey key;
    private final byte[] iv;

    private StringEncryptor(SecretKey key, byte[] iv) {
        this.key = key;
        this.iv = iv;
    }

    public static StringEncryptor create(String password, String salt, byte[] iv) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // 1000 PBKDF2 rounds over the UTF-8 salt yield 128 bits, which is a 16-byte AES key.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, 128);
            SecretKey key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
            // Arrays.copyOf also cuts an IV longer than 16 bytes. For example, an 8-byte IV
            // becomes 16 bytes with eight trailing zeros.
            return new StringEncryptor(key, Arrays.copyOf(iv, 16));
        } catch (GeneralSecurityException e) {
            // Turns a missing algorithm or a bad key spec into an unchecked exception, so callers
            // of create need no try block.
            throw new IllegalStateException(e);
        }
    }

    public String encrypt(String plainText) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public String decrypt(String encrypted) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        // A wrong key or damaged input usually fails the padding check and throws a
        // GeneralSecurityException rather than returning text.
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}

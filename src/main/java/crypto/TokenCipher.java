/*
 * Encrypts and decrypts a string with two separate keys: an AES key for the cipher text and an
 * HMAC key for a tag over the IV and the cipher text. encrypt builds a CipherText, toString turns
 * it into text for storage, and the String constructor reads that text back for decryptString. The
 * same Keys object must be used for both directions.
 */
package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts the API token: AES/CBC with a random IV, then an HMAC-SHA256 over IV and cipher text
 * (encrypt-then-MAC). The text form of a {@link CipherText} is "iv:mac:cipherText", each Base64.
 */
public final class TokenCipher {

    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String HMAC = "HmacSHA256";
    private static final int BASE64_FLAGS = Base64.NO_WRAP;

    private TokenCipher() {
    }

    /** A confidentiality (AES) key and an integrity (HMAC) key. */
    public static final class Keys {
        private final SecretKey firstKey;
        private final SecretKey secondKey;

        public Keys(SecretKey firstKey, SecretKey secondKey) {
            this.firstKey = firstKey;
            this.secondKey = secondKey;
        }

        public SecretKey getFirstKey() {
            return firstKey;
        }

        public SecretKey getSecondKey() {
            return secondKey;
        }
    }

    /** IV, MAC and cipher text of one encrypted string. */
    public static final class CipherText {
        private final byte[] iv;
        private final byte[] mac;
        private final byte[] cipherText;

        CipherText(byte[] cipherText, byte[] iv, byte[] mac) {
            this.cipherText = cipherText;
            this.iv = iv;
            this.mac = mac;
        }

        /** Parses the form written by {@link #toString()}. */
        public CipherText(String text) {
            // Standard Base64 has no colon, so a well-formed value splits into exactly three
            // parts. Any other count is rejected.
            String[] parts = text.split(":");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Cannot parse iv:mac:cipherText");
            }
            iv = Base64.decode(parts[0], BASE64_FLAGS);
            mac = Base64.decode(parts[1], BASE64_FLAGS);
            cipherText = Base64.decode(parts[2], BASE64_FLAGS);
        }

        @Override
        public String toString() {
            return Base64.encodeToString(iv, BASE64_FLAGS) + ":" + Base64.encodeToString(mac, BASE64_FLAGS)
                    + ":" + Base64.encodeToString(cipherText, BASE64_FLAGS);
        }
    }

    public static Keys generateKeys() throws GeneralSecurityException {
        KeyGenerator aes = KeyGenerator.getInstance("AES");
        // Gives a 128-bit AES key. The HMAC key keeps its generator's default size.
        aes.init(128);
        KeyGenerator hmac = KeyGenerator.getInstance(HMAC);
        return new Keys(aes.generateKey(), hmac.generateKey());
    }

    public static CipherText encrypt(String plainText, Keys keys) throws GeneralSecurityException {
        // The IV is one AES block of 16 bytes, newly random for each call. Encrypting the same
        // string twice therefore gives different output.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, keys.getFirstKey(), new IvParameterSpec(iv));
        // PKCS5 padding rounds up to whole blocks. A 20-byte UTF-8 token, for example, becomes 32
        // bytes of cipher text.
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return new CipherText(cipherText, iv, mac(iv, cipherText, keys.getSecondKey()));
    }

    public static String decryptString(CipherText text, Keys keys) throws GeneralSecurityException {
        // The MAC is checked before anything is decrypted, and the comparison does not stop at the
        // first differing byte. A wrong key or a changed part fails here, so the cipher never runs
        // on it.
        if (!MessageDigest.isEqual(mac(text.iv, text.cipherText, keys.getSecondKey()), text.mac)) {
            throw new GeneralSecurityException("MAC does not match");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, keys.getFirstKey(), new IvParameterSpec(text.iv));
        return new String(cipher.doFinal(text.cipherText), StandardCharsets.UTF_8);
    }

    private static byte[] mac(byte[] iv, byte[] cipherText, SecretKey key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC);
        mac.init(key);
        // The MAC input is the IV followed by the cipher text. For example, a 16-byte IV and 32
        // bytes of cipher text give 48 bytes.
        byte[] both = Arrays.copyOf(iv, iv.length + cipherText.length);
        System.arraycopy(cipherText, 0, both, iv.length, cipherText.length);
        return mac.doFinal(both);
    }
}

/*
 * Encrypts a string with a fresh random AES key on each call. The key, masked by XOR with the
 * bytes of the salt's MD5 string, is appended to the ciphertext, and the whole is Base64-encoded.
 * decrypt reverses the steps: it splits off the last 32 bytes, unmasks them with the same salt's
 * MD5 and AES-decrypts the rest. Both calls must get the same salt.
 */
package com.prinono.dentalstation.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    public static String encrypt(String content, String salt) {
        byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
        // A UUID without dashes is 32 hex characters, so the key is 32 bytes and AES runs with a
        // 256-bit key.
        byte[] keyBytes = UUID.randomUUID().toString().replace("-", "").getBytes(StandardCharsets.UTF_8);
        byte[] resultBytes = aesEncode(contentBytes, keyBytes);
        // xorArrays throws unless these bytes number 32, the key's length.
        byte[] saltBytes = MathUtil.md5(salt).getBytes(StandardCharsets.UTF_8);
        byte[] xorKeyBytes = xorArrays(keyBytes, saltBytes);
        // The layout is ciphertext followed by the 32 masked key bytes; decrypt depends on this
        // order and on the fixed trailing length.
        byte[] finalBytes = new byte[resultBytes.length + xorKeyBytes.length];
        System.arraycopy(resultBytes, 0, finalBytes, 0, resultBytes.length);
        System.arraycopy(xorKeyBytes, 0, finalBytes, resultBytes.length, xorKeyBytes.length);
        return Base64.getEncoder().encodeToString(finalBytes);
    }

    public static String decrypt(String content, String salt) {
        byte[] finalBytes = Base64.getDecoder().decode(content);
        // Input that decodes to fewer than 32 bytes makes this size negative and throws
        // NegativeArraySizeException.
        byte[] secretBytes = new byte[finalBytes.length - 32];
        byte[] keyBytes = new byte[32];
        byte[] saltBytes = MathUtil.md5(salt).getBytes(StandardCharsets.UTF_8);
        System.arraycopy(finalBytes, 0, secretBytes, 0, secretBytes.length);
        System.arraycopy(finalBytes, secretBytes.length, keyBytes, 0, keyBytes.length);
        byte[] xorKeyBytes = xorArrays(keyBytes, saltBytes);
        // A different salt yields a different key, which normally fails the padding check and
        // surfaces as a RuntimeException from aesDecode.
        byte[] decryptedBytes = aesDecode(secretBytes, xorKeyBytes);
        return new String(decryptedBytes, StandardCharsets.UTF_8);
    }

    private static byte[] aesEncode(byte[] content, byte[] key) {
        try {
            // PKCS5 padding fills to 16-byte blocks, so a 17-byte plaintext gives 32 bytes of
            // ciphertext and a 16-byte one also gives 32.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec aes = new SecretKeySpec(key, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, aes);
            return cipher.doFinal(content);
        } catch (Exception e) {
            // Checked JCE exceptions, including bad padding and invalid key, are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    private static byte[] aesDecode(byte[] secret, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec aes = new SecretKeySpec(key, "AES");
            cipher.init(Cipher.DECRYPT_MODE, aes);
            return cipher.doFinal(secret);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] xorArrays(byte[] arr1, byte[] arr2) {
        if (arr1.length != arr2.length) {
            throw new IllegalArgumentException("Arrays must be of equal length");
        }
        byte[] result = new byte[arr1.length];
        for (int i = 0; i < arr1.length; i++) {
            result[i] = (byte) (arr1[i] ^ arr2[i]);
        }
        return result;
    }

    /**
     * Round-trips a sample JSON string using a loopback address as salt and prints the plaintext,
     * ciphertext and decrypted text.
     */
    public static void main(String[] args) {
        String data = "{\"number\": 123456}";
        String ip = "127.0.0.1";
        String encrypt = encrypt(data, ip);
        String decrypt = decrypt(encrypt, ip);
        System.out.println("明文：" + data);
        System.out.println("密文：" + encrypt);
        System.out.println("解密：" + decrypt);
    }

}

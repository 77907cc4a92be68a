/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a fixed 16-byte IV,
 * and carries the ciphertext as Base64_2 text. Both methods need a 16-character key. When the key
 * is null or of another length, they log through Candy and return null. Decrypt also turns every
 * failure into a null result, so its callers never see an exception from it.
 */
package com.android.travelorange.utils.security;

import com.android.travelorange.Candy;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密解密类
 */
public class AES {
    /**
     * 加密
     *
     * @param sSrc 加密原始数据
     * @param sKey 对应key
     * @return 操作结果
     */
    public static String encrypt(String sSrc, String sKey) throws Exception {
        String encryptResult = null;
        if (sKey == null) {
            Candy.INSTANCE.loge("AES Encrypt Key为空null Key为空null");
            return null;
        }
        // 判断Key是否为16位
        if (sKey.length() != 16) {
            Candy.INSTANCE.loge("AES Encrypt Key长度不是16位 Key长度不是16位");
            return null;
        }
        // The length check counts characters, so a 16-character ASCII key gives the 16 bytes of an
        // AES-128 key.
        byte[] raw = sKey.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");//"算法/模式/补码方式"
        // Decrypt must use exactly these IV bytes, or the first decrypted block comes out
        // different from the plaintext.
        IvParameterSpec iv = new IvParameterSpec("1234567890123456".getBytes());//使用CBC模式，需要一个向量iv
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        // PKCS5 padding rounds the output up to the next 16-byte block: a 5-byte input gives 16
        // bytes and a 16-byte input gives 32, before Base64 enlarges it again.
        byte[] encrypted = cipher.doFinal(sSrc.getBytes());
        encryptResult = Base64_2.encode(encrypted);//此处使用BASE64做转码。
        return encryptResult;
    }

    /**
     * 解密
     *
     * @param sSrc 解密原始数据
     * @param sKey 对应key
     * @return 操作结果
     */
    public static String decrypt(String sSrc, String sKey) throws Exception {
        try {
            // 判断Key是否正确
            if (sKey == null) {
                Candy.INSTANCE.loge("AES Decrypt Key Key为空null");
                return null;
            }
            // 判断Key是否为16位
            if (sKey.length() != 16) {
                Candy.INSTANCE.loge("AES Decrypt Key长度不是16位");
                return null;
            }
            byte[] raw = sKey.getBytes("ASCII");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec("1234567890123456".getBytes());
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            // The input must be the Base64_2 text that encrypt produced, decoded back to raw
            // cipher bytes before doFinal.
            byte[] encrypted1 = Base64_2.decode(sSrc);//先用base64解密
            try {
                // A wrong key or damaged data usually fails the padding check here, and the method
                // returns null.
                byte[] original = cipher.doFinal(encrypted1);
                String originalString = new String(original);
                return originalString;
            } catch (Exception e) {
                System.out.println(e.toString());
                return null;
            }
        } catch (Exception ex) {
            System.out.println(ex.toString());
            return null;
        }
    }
}

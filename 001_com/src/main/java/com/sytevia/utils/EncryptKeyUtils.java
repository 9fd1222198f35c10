/*
 * Encrypts a string's characters with DES and decrypts them again, printing intermediate bytes to
 * standard output. getEncryptKey and getDecryptKey each rebuild the same key through genKey, so
 * bytes from one can be reversed by the other. encryptToDES and decryptByDES return null when the
 * cipher fails. byteArrayToString and printByteArray format bytes as a brace-enclosed,
 * comma-separated list.
 */
package com.sytevia.utils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptKeyUtils {

    static byte[] getEncryptKey(String key){
        int i,len;
        len = key.length();

        // Each char is cast to a byte, keeping only its low 8 bits, so characters above 255 lose
        // information; e.g. 'A' becomes 65.
        byte byteMsg[] = new byte[len];
        for (i=0; i < len ; i ++) {
            byteMsg[i] = (byte)key.charAt(i);
        }

        SecretKey sk = EncryptKeyUtils.genKey();
        byte[] keyEncrypt = EncryptKeyUtils.encryptToDES(sk, byteMsg);
        System.out.println("Encrypted Key:" + EncryptKeyUtils.byteArrayToString(keyEncrypt));

        return keyEncrypt;
    }


    static String getDecryptKey(byte[] encryptedHey){
        byte[] byteMsg = encryptedHey;

        System.out.println("Key in byte  :" + EncryptKeyUtils.byteArrayToString(byteMsg));

        SecretKey sk = EncryptKeyUtils.genKey();
        byte[] key = EncryptKeyUtils.decryptByDES(sk,byteMsg);

        // The bytes are decoded with the platform default charset. A null from decryptByDES makes
        // this constructor throw NullPointerException.
        String keyStr = new String(key);
        return keyStr;
    }

    /**
     * Uses the same format as byteArrayToString but ends with "};" and also prints the result;
     * e.g. {1,-2} gives "{1,-2};".
     */
    public static String printByteArray(byte []ba) {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        for(int i=0;i<ba.length;i++) {
            if (i == 0){
                sb.append(""+ba[i]);
            }else{
                sb.append("," + ba[i]);
            }
        }
        sb.append("};");

        System.out.println(sb.toString());

        return sb.toString();
    }

    public static String byteArrayToString(byte []ba) {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        for(int i=0;i<ba.length;i++) {
            if (i == 0){
                sb.append(""+ba[i]);
            }else{
                sb.append("," + ba[i]);
            }
        }
        sb.append("}");

        return sb.toString();
    }

    private static SecretKey genKey(){

        byte[] key = { (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0 };

        SecretKeySpec sks = new SecretKeySpec(key, "DES");

        return sks;
    }

    public static byte[] encryptToDES(SecretKey key, byte[] info){
        String Algorithm = "DES"; //定义加密算法,可用 DES,DESede,Blowfish

        SecureRandom sr = new SecureRandom();
        byte[] cipherByte = null;
        try {
            // "DES" with no mode or padding uses the provider's default transformation for that
            // algorithm.
            Cipher c1 = Cipher.getInstance(Algorithm);
            c1.init(Cipher.ENCRYPT_MODE, key, sr);
            // Any failure is printed and null is returned, so callers must check the result.
            cipherByte = c1.doFinal(info);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cipherByte;
    }

    public static byte[] decryptByDES(SecretKey key, byte[] sInfo){

        String Algorithm = "DES"; //定义加密算法,可用 DES,DESede,Blowfish

        SecureRandom sr = new SecureRandom();
        byte[] cipherByte = null;
        try {
            Cipher c1 = Cipher.getInstance(Algorithm);
            c1.init(Cipher.DECRYPT_MODE, key, sr);
            cipherByte = c1.doFinal(sInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cipherByte;
    }

    /**
     * Runs one encrypt-then-decrypt round trip on the alphabet. The decrypted string is discarded;
     * only the printed byte lists show the outcome.
     */
    public static void EncryptTest(){

        byte[] encryptedKeyByte = getEncryptKey("ABCDEFGHIJKLMNOPQRSTUVWXYZ");

        System.out.println("---------------------------------------------");

        getDecryptKey(encryptedKeyByte);

    }

}

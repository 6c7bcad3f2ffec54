package me.lanlalin.ppme.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public final class CryptoUtils {
    public static final class Digest {
        public static String md5Hex(String value) throws UnsupportedEncodingException, NoSuchAlgorithmException {
            return BytesUtils.bytesToHex(md5(value.getBytes("UTF-8"))).toLowerCase();
        }

        public static byte[] md5(byte[] bytes) throws NoSuchAlgorithmException {
            return digest("MD5", bytes);
        }

        public static byte[] digest(String algorithm, byte[] bytes) throws NoSuchAlgorithmException {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(bytes);
            return md.digest();
        }
    }

    public static final class DesEde {
        public static Key desedeKey(String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
            return SecretKeyFactory.getInstance("desede").generateSecret(new DESedeKeySpec(key.getBytes("UTF-8")));
        }

        public static byte[] desedeEncrypt(Key key, byte[] bytes) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            Cipher cipher = Cipher.getInstance("DESEDE/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new SecureRandom());
            return cipher.doFinal(bytes);
        }

        public static String desedeEncryptString(String keyText, String content) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            return BinaryCodec.encode(desedeEncrypt(desedeKey(keyText), content.getBytes("UTF-8")));
        }
    }

    public static final class Rsa {
        public static Key rsaPublicKey(String keyText) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(BinaryCodec.decode(keyText)));
        }

        public static byte[] rsaEncrypt(Key key, byte[] bytes) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new SecureRandom());
            return cipher.doFinal(bytes);
        }

        public static String rsaEncryptString(String keyText, String content) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            return BinaryCodec.encode(rsaEncrypt(rsaPublicKey(keyText), content.getBytes("UTF-8")));
        }
    }
}

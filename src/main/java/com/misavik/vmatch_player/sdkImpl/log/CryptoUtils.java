/*
 * Decrypts server replies with the key from SdkConfig and records in a static flag whether the
 * last call succeeded.
 */
package com.misavik.vmatch_player.sdkImpl.log;

import android.content.Context;
import android.util.Base64;

import com.misavik.vmatch_player.sdkImpl.SdkConfig;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 服务器应答的加密协议：Base64 编码的 AES/ECB/PKCS5Padding 密文，密钥为 SdkConfig.appKey
 */
public class CryptoUtils {
    // 最近一次调用是否解密成功
    public static boolean decrypted = false;

    /**
     * 解密失败(如服务器返回的明文错误应答)时原样返回，decrypted 为 false
     */
    public static String decryptWithConfigKey(String text, Context context) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key must be 16, 24 or 32 UTF-8 bytes for AES. Any other length makes init throw,
            // and the text comes back unchanged.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SdkConfig.appKey.getBytes(StandardCharsets.UTF_8), "AES"));
            String plain = new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
            // Set only after doFinal returns, so a throw at any step leaves it false.
            decrypted = true;
            return plain;
        } catch (Throwable t) {
            decrypted = false;
            return text;
        }
    }
}

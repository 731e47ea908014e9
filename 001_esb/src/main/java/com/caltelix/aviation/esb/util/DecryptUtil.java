/*
 * Decrypts a Base64 ciphertext with a key derived from the app id and a fixed constant; any
 * failure, bad Base64 or padding included, is logged and turned into E_1003.
 */
package com.caltelix.aviation.esb.util;

import com.caltelix.aviation.esb.constants.EsbConstant;
import com.caltelix.aviation.esb.esbEnum.ErrorCodeEnum;
import com.caltelix.aviation.esb.exception.EsbRuntimeException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ESB管理工程下发的配置值解密：DESede，密钥由appID与secreStr循环填满24字节，密文为Base64。
 */
public class DecryptUtil {

    private static Logger logger = LoggerFactory.getLogger(DecryptUtil.class);

    /**
     * 解密
     * @param appID 应用标识，用于生成密钥
     * @param text  Base64密文
     * @return 明文
     */
    public static String decryptMode(String appID, String text) {
        try {
            byte[] seed = (appID + EsbConstant.secreStr).getBytes(StandardCharsets.UTF_8);
            byte[] key = new byte[24];
            // The seed repeats to fill all 24 bytes: with a 10-byte seed, key bytes 0–9 and 10–19
            // take seed bytes 0–9 and bytes 20–23 take seed bytes 0–3; a longer seed is cut to its
            // first 24 bytes.
            for (int i = 0; i < key.length; i++) {
                key[i] = seed[i % seed.length];
            }
            Cipher cipher = Cipher.getInstance(EsbConstant.algorithm);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, EsbConstant.algorithm));
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), EsbConstant.DEFAULT_URL_ENCODING);
        } catch (Exception e) {
            logger.error("decrypt failed: " + text, e);
            throw new EsbRuntimeException(ErrorCodeEnum.E_1003);
        }
    }
}

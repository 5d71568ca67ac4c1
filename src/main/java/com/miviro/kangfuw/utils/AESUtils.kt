/*
 * Decrypts Base64 text with the fixed key and returns it as UTF-8; null or empty input gives an
 * empty string.
 */
package com.miviro.kangfuw.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * 题库题干为 AES 加密数据（AES/ECB/PKCS5Padding，Base64），显示前解密
 */
object AESUtils {
    private const val KEY = "kfw0question0key"

    fun decode(content: String?): String {
        if (content.isNullOrEmpty()) return ""
        // A new Cipher is made on each call, because Cipher instances are not thread-safe.
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(KEY.toByteArray(), "AES"))
        return String(cipher.doFinal(Base64.decode(content, Base64.NO_WRAP)), Charsets.UTF_8)
    }
}

package com.talmeria.xlib.service

import com.talmeria.xlib.util.codec.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * AES (ECB, PKCS5 padding) with the SDK's key, as Base64 text: the stored raw values, the upload
 * payloads and the configuration carried in the secret.
 */
object AesUtil {
    private val key = SecretKeySpec("xlib-sdk-aes-key".toByteArray(Charsets.US_ASCII), "AES")

    fun encrypt(data: ByteArray): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return Base64.encodeBase64String(cipher.doFinal(data))!!
    }

    fun decrypt(text: String?): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key)
        return String(cipher.doFinal(Base64.decodeBase64(text)), Charsets.UTF_8)
    }
}

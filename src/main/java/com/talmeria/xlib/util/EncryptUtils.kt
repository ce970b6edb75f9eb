package com.talmeria.xlib.util

import com.talmeria.xlib.util.codec.Base64
import java.security.MessageDigest

object EncryptUtils {
    /** Lower-case hex MD5 of the text's UTF-8 bytes. */
    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    fun decodeBase64(text: String?): ByteArray? = Base64.decodeBase64(text)
}

package com.talmeria.xlib.util.codec

/**
 * Standard Base64 with padding; null passes through as null.
 */
object Base64 {
    fun encodeBase64String(data: ByteArray?): String? = data?.let { java.util.Base64.getEncoder().encodeToString(it) }

    fun decodeBase64(text: String?): ByteArray? = text?.let { java.util.Base64.getDecoder().decode(it) }
}

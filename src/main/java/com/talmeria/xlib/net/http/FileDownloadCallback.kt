/*
 * Suspending callbacks reporting a downloaded File or a nullable failure message.
 */
package com.talmeria.xlib.net.http

import java.io.File

interface FileDownloadCallback {
    suspend fun onSuccess(result: File)
    suspend fun onFailure(throwable: String?)
}

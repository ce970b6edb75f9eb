/*
 * Wraps HttpURLConnection in suspending helpers for a JSON POST, a query-string GET and a file
 * download, each doing its blocking work on Dispatchers.IO. The POST and GET requests add an
 * sdk-token header from SharedPreferencesUtils key "author.token" when that stored value is
 * non-empty. Network and I/O exceptions in these three helpers are caught and logged, so failures
 * reach callers as an empty string, null or a null File. postAsync and getAsync turn those results
 * into RequestCallback onSuccess or onFailure calls.
 */
package com.talmeria.xlib.net.http

import com.talmeria.xlib.util.LogUtil
import com.talmeria.xlib.util.sp.SharedPreferencesUtils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Holds no fields; each call opens and configures its own connection.
 */
object HttpUtil {
    /**
     * Returns the response lines joined with no separator, so line breaks in the body are lost; if
     * anything throws, it returns what was read so far, which is "" when the failure comes before
     * reading.
     */
    suspend fun doPost(url: String, param: String): String {
        return withContext(Dispatchers.IO) {
            var result = ""
            var reader: BufferedReader? = null
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.setRequestProperty("accept", "*/*")
                conn.setRequestProperty("connection", "close")
                conn.requestMethod = "POST"
                // The token is read once for the check and again for the value; the header is only
                // sent when the stored token is non-empty.
                if (SharedPreferencesUtils.instance().getStringParam("author.token", "").isNotEmpty()) {
                    conn.setRequestProperty("sdk-token", SharedPreferencesUtils.instance().getStringParam("author.token"))
                }
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("charset", "utf-8")
                conn.useCaches = false
                // doOutput must be true before outputStream is requested at the next write, or the
                // body cannot be sent.
                conn.doOutput = true
                conn.doInput = true
                conn.readTimeout = 30000
                conn.connectTimeout = 30000
                val os = conn.outputStream
                os.write(param.toByteArray(charset("utf-8")))
                // Fetching inputStream completes the request; for an error status (400 or above)
                // it throws, which ends in the catch and leaves result empty.
                reader = BufferedReader(InputStreamReader(conn.inputStream))
                var thisLine: String?
                while (reader.readLine().also { thisLine = it } != null) {
                    result += thisLine
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    reader?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return@withContext result
        }
    }

    /**
     * Logging happens only after doPost has finished.
     */
    suspend fun postAsync(url: String, param: String, callback: RequestCallback) {
        val result = doPost(url, param)
        LogUtil.d("Request | $url --> $param")
        // result is a non-null String, so this is an empty check that covers both a failed request
        // and an empty response body.
        if (result.isNullOrEmpty()) {
            callback.onFailure(0, "response is null")
        } else {
            LogUtil.d("Response | $result")
            callback.onSuccess(result)
        }
    }

    /**
     * Returns the body only for a 200 response; any other status, or any exception, gives null.
     */
    suspend fun doGet(url: String, param: HashMap<String, Any>? = null): String? {
        return withContext(Dispatchers.IO) {
            var conn: HttpURLConnection? = null
            var inputStream: InputStream? = null
            var outputStream: ByteArrayOutputStream? = null
            var result: String? = null
            try {
                // Parameters are appended to the URL as a query string
                val urlStrBuilder = StringBuilder()
                val realUrl = if (param == null || param.isEmpty()) URL(url) else {
                    param.forEach {
                        if (urlStrBuilder.isEmpty()) {
                            // The first pair starts the query with '?' and later pairs use '&';
                            // only values are URL-encoded, and keys are inserted as given.
                            urlStrBuilder.append(url).append("?${it.key}=${URLEncoder.encode(it.value.toString(), "UTF-8")}")
                        } else {
                            urlStrBuilder.append("&${it.key}=${URLEncoder.encode(it.value.toString(), "UTF-8")}")
                        }
                    }
                    URL(urlStrBuilder.toString())
                }
                conn = realUrl.openConnection() as HttpURLConnection
                conn.readTimeout = 30000
                conn.connectTimeout = 30000
                conn.requestMethod = "GET" //请求方式
                conn.setRequestProperty("accept", "*/*") //设置获取请求代码的类型
                val token = SharedPreferencesUtils.instance().getStringParam("author.token", "")
                if (token.isNotEmpty()) {
                    conn.setRequestProperty("sdk-token", token)
                }
                conn.setRequestProperty("sdk", "*/*")
                conn.setRequestProperty("connection", "close")
                // Reading responseCode sends the request; only HTTP_OK passes, so other 2xx codes
                // such as 204 also return null.
                val responseCode = conn.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    LogUtil.d("$url, response code:$responseCode ${conn.responseMessage}")
                } else {
                    inputStream = conn.inputStream
                    outputStream = ByteArrayOutputStream()
                    var count = 0
                    val buffer = ByteArray(128)
                    while (inputStream.read(buffer).also { count = it } != -1) {
                        outputStream.write(buffer, 0, count)
                    }
                    outputStream.flush()
                    // Bytes are decoded with the platform default charset.
                    result = outputStream.toString()
                }
            } catch (e: Exception) {
                LogUtil.d("$url, error message:${e.message}")
            } finally {
                try {
                    inputStream?.close()
                    outputStream?.close()
                    conn?.disconnect()
                } catch (e: IOException) {
                    LogUtil.d("$url, error message:${e.message}")
                }
            }
            LogUtil.d("| Response result, $result")
            return@withContext result
        }
    }

    /**
     * If onSuccess itself throws, the catch below also reports the same request through onFailure.
     */
    suspend fun getAsync(url: String, callback: RequestCallback, map: HashMap<String, Any>? = null) {
        try {
            LogUtil.d("| Request $url, param : $map")
            val result = doGet(url, map)
            if (result != null) {
                callback.onSuccess(result)
                LogUtil.d("| Response $url, $result")
            } else {
                LogUtil.d("| Response is null")
                callback.onFailure(0, "response is null")
            }
        } catch (e: Exception) {
            LogUtil.d("| Request fail ${e.message}")
            callback.onFailure(0, e.message)
        }
    }

    /**
     * Returns the written File, or null if opening, reading or writing failed.
     */
    suspend fun downloadFile(url: String, basePath: String, fileName: String): File? {
        return withContext(Dispatchers.IO) {
            var bis: BufferedInputStream? = null
            var bos: BufferedOutputStream? = null
            var result: File? = null
            try {
                val conn: URLConnection = URL(url).openConnection()
                val inputStream: InputStream = conn.getInputStream()
                bis = BufferedInputStream(inputStream)
                val buffer = ByteArray(1024)
                val localFile = File(basePath, fileName)
                // Deleting first means the append-mode stream below starts from an empty file, not
                // one with old contents.
                if (localFile.exists()) localFile.delete()
                bos = BufferedOutputStream(FileOutputStream(localFile, true))
                do {
                    val size: Int = bis.read(buffer)
                    if (size == -1) break
                    bos.write(buffer, 0, size)
                } while (true)
                // Waits 500 ms after the last write, before the streams are closed in finally.
                delay(500)
                result = localFile
            } catch (e: java.lang.Exception) {
                LogUtil.d("下载$fileName 文件异常：${e.message}")
                e.printStackTrace()
            } finally {
                try {
                    bis?.close()
                    bos?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                    // A failure while closing discards the File result even though its bytes were
                    // already written.
                    result = null
                }
            }
            return@withContext result
        }
    }
}

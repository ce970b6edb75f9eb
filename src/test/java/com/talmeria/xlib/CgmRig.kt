/*
 * Builds the environment the CGM SDK runs against under Robolectric. The constructor starts an
 * HTTP server on a free port, points the SDK at it through the xlib.server system property, grants
 * the Bluetooth permissions, enables the adapter and resets CGMManager's context and
 * TransmitterManager, so each rig starts from an empty state. Frames go straight into
 * AidexBleAdapter.onReceiveData and advertisements into the shadow scanner's callbacks, so the
 * adapter instance must exist before transmitter or streamReadings is called. await and settle
 * advance the main looper while real threads work, and stop releases the port.
 */
package com.talmeria.xlib

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.os.Looper
import com.microtechmd.blecomm.constant.AidexXOperation
import com.sun.net.httpserver.HttpServer
import com.talmeria.xlib.ble.AidexBleAdapter
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.ble.device.TransmitterModel
import com.talmeria.xlib.service.AesUtil
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The CGM SDK's surroundings in tests: its server on 127.0.0.1 and a made-up transmitter that
 * advertises and answers in the blecomm stand-in's byte layout.
 */
class CgmRig {
    val app = RuntimeEnvironment.getApplication()
    /**
     * Each request as (path with query, body) in arrival order. The list is thread-safe because
     * the handler runs on server threads while tests read it.
     */
    val requests = CopyOnWriteArrayList<Pair<String, String>>()
    /**
     * Placed as the inner code of the authorization reply; tests set it to make init fail.
     */
    var authCode = 200
    /**
     * Seven hours before now, in seconds, so readings at minute offsets 1..400 (about 6.7 hours)
     * all lie in the past.
     */
    val startSeconds = System.currentTimeMillis() / 1000 - 7 * 3600
    /**
     * Port 0 lets the system choose a free port, which is read back when building the xlib.server
     * URL.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val bluetooth: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.toString()
            val body = exchange.requestBody.readBytes().decodeToString()
            requests += path to body
            // Every reply wraps data in an outer object whose code is 1; for authorization the
            // inner code comes from authCode, and for other paths it is 200.
            val data: Any = when {
                path.contains("/authorization") -> JSONObject().put("code", authCode).put("data", "token-1")
                // Decrypts each uploaded entry and echoes its frontRecordId with cgmRecordId c0,
                // c1, … in list order.
                path.contains("/saveCgmRecordData") -> JSONObject().put("code", 200).put("data", JSONArray(
                    (0 until JSONObject(body).getJSONArray("list").length()).map { i ->
                        val record = JSONObject(AesUtil.decrypt(JSONObject(body).getJSONArray("list").getJSONObject(i).getString("data")))
                        JSONObject().put("frontRecordId", record.getString("frontRecordId")).put("cgmRecordId", "c$i")
                    }))
                else -> JSONObject().put("code", 200)
            }
            val reply = JSONObject().put("code", 1).put("data", data).toString().toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        System.setProperty("xlib.server", "http://127.0.0.1:${server.address.port}/")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(bluetooth).setEnabled(true)
        // These singletons outlive a single test, so clearing them keeps one test's pairing from
        // leaking into the next.
        CGMManager.applicationContext = null
        TransmitterManager.instance().clear()
    }

    fun stop() = server.stop(0)

    fun await(what: String, condition: () -> Boolean) {
        // Ten-second deadline. Each round advances the main looper by 20 ms of simulated time and
        // then sleeps 5 ms of real time so background threads progress; a timeout throws with the
        // waited-for step's name.
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** Lets init finish loading the stored transmitter in the background. */
    fun settle() = repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10) }

    /**
     * Little-endian, keeping the low 16 bits: u16(400) gives bytes 0x90, 0x01.
     */
    fun u16(vararg values: Int) = values.flatMap { listOf(it.toByte(), (it shr 8).toByte()) }.toByteArray()

    /**
     * One history record: offset and glucose as 16-bit values, then the status byte and a 1.
     */
    private fun history(offset: Int, glucose: Int, status: Int = 0) = u16(offset, glucose) + byteArrayOf(status.toByte(), 1)

    /**
     * Offset, three zero bytes and a zero 16-bit value.
     */
    private fun state(timeOffset: Int) = u16(timeOffset) + byteArrayOf(0, 0, 0) + u16(0)

    /** A frame the transmitter notifies: operation, success, message state 0, payload. */
    fun transmitter(operation: Int, payload: ByteArray = byteArrayOf(), success: Boolean = true) =
        AidexBleAdapter.instance!!.onReceiveData(u16(operation) + byteArrayOf(if (success) 1 else 0, 0) + payload)

    /** The transmitter's advertisement, as the running scan reports it. */
    fun advertise() {
        // parseFromBytes is not public API, so it is reached by reflection.
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java)
            .invoke(null, byteArrayOf(4, 0) + SN.toByteArray() + state(0) + byteArrayOf(0)) as ScanRecord
        shadowOf(bluetooth.bluetoothLeScanner).scanCallbacks.forEach {
            // Every registered scan callback receives the same result for MAC with RSSI -60.
            it.onScanResult(1, ScanResult(bluetooth.getRemoteDevice(MAC), record, -60, 0))
        }
    }

    /** Start time 7 h ago, a pushed reading at offset 400, then readings 1..400 (200 invalid) and their raw records. */
    fun streamReadings(model: TransmitterModel) {
        // Start time as four little-endian bytes of startSeconds.
        transmitter(AidexXOperation.GET_START_TIME, byteArrayOf(startSeconds.toByte(), (startSeconds shr 8).toByte(), (startSeconds shr 16).toByte(), (startSeconds shr 24).toByte()))
        await("start time") { model.entity.sensorStartTime != null }
        transmitter(AidexXOperation.AUTO_UPDATE_FULL_HISTORY, state(400) + history(400, 120))
        // The range is answered only after the model asks to sync type 1.
        await("range request") { model.dataTypeNeedSync == 1 }
        transmitter(AidexXOperation.GET_HISTORY_RANGE, u16(1, 1, 400))
        // Four hundred records at glucose 120, with offset 200 given status 1.
        transmitter(AidexXOperation.GET_HISTORIES, (1..400).fold(byteArrayOf()) { a, i -> a + history(i, 120, if (i == 200) 1 else 0) })
        await("brief saved") { model.nextEventIndex == 401 }
        // Raw records: four 16-bit values (the offset, then 150, 250, 100) and a trailing 1 each.
        transmitter(AidexXOperation.GET_HISTORIES_RAW, (1..400).fold(byteArrayOf()) { a, i -> a + u16(i, 150, 250, 100) + byteArrayOf(1) })
        await("raw saved") { model.nextFullEventIndex == 401 }
    }

    companion object {
        const val SECRET = "0123456789abcdef0123456789abcdef"
        const val SN = "X123456789"
        const val MAC = "00:11:22:33:44:55"

        /**
         * The secret followed by the AES-encrypted config {"network":1}, the form that init takes.
         */
        fun secretWithConfig() = SECRET + AesUtil.encrypt("""{"network":1}""".toByteArray())
    }
}

/*
 * Keeps the current transmitter model in one shared instance. set stores it and calls each
 * listener registered through the companion, in the order they were added, on the caller's thread.
 * loadTransmitter rebuilds the model from the paired database row and starts its message handling.
 */
package com.talmeria.xlib.ble.device

import com.talmeria.xlib.ble.MessageDistributor
import com.talmeria.xlib.db.TransmitterDAO
import com.talmeria.xlib.entity.SensorEntity
import com.microtechmd.blecomm.controller.AidexXController

/**
 * Holds the paired transmitter (the default) and tells the change listeners when one is chosen.
 */
class TransmitterManager private constructor() {
    var default: DeviceModel? = null
        private set

    fun set(model: DeviceModel) {
        default = model
        changeListeners.forEach { it(model) }
    }

    /** Restores the paired transmitter stored in the database, if any. */
    suspend fun loadTransmitter() {
        val entity = TransmitterDAO.getPairedTransmitter(TransmitterDAO.TYPE_INNER)
        // A paired row without a device key is treated the same as no row.
        if (entity == null || entity.deviceKey == null) {
            removeDefault()
            return
        }
        val controller = AidexXController(null)
        val model = TransmitterModel.instance(entity, controller)
        set(model)
        // The status is set up and the model starts observing messages before the controller is
        // registered.
        DeviceInitializationTool.initDeviceStatus(model)
        model.observerMessage()
        controller.register()
    }

    suspend fun queryTransmitter(): SensorEntity? = TransmitterDAO.getPairedTransmitter(TransmitterDAO.TYPE_INNER)

    fun removeDefault() {
        // Listeners are not told when the default is cleared.
        default = null
    }

    /** Drops the default transmitter and every message observer. */
    fun clear() {
        removeDefault()
        MessageDistributor.instance().clear()
    }

    suspend fun removeDb(callback: (Boolean) -> Unit) {
        // Only the stored rows are removed; default stays as it is.
        callback(TransmitterDAO.removeAllTransmitter())
    }

    companion object {
        private val instance = TransmitterManager()
        /**
         * Listeners are removed only all at once, by clearOnTransmitterChangeListener.
         */
        private val changeListeners = mutableListOf<(DeviceModel) -> Unit>()

        fun instance() = instance

        fun setOnTransmitterChangeListener(listener: (DeviceModel) -> Unit) {
            changeListeners.add(listener)
        }

        fun clearOnTransmitterChangeListener() {
            changeListeners.clear()
        }
    }
}

package com.talmeria.xlib.ble

import com.microtechmd.blecomm.entity.BleMessage

/**
 * Hands each transmitter message to the observers in the order they were added. An operation
 * (pairing, activation, calibration) adds its own observer and removes it, the latest one, when done.
 */
class MessageDistributor private constructor() {
    private val observers = mutableListOf<MessageObserver>()

    @Synchronized
    fun observer(observer: MessageObserver) {
        observers.add(observer)
    }

    @Synchronized
    fun removeObserver() {
        observers.removeLastOrNull()
    }

    @Synchronized
    fun clear() {
        observers.clear()
    }

    fun send(message: BleMessage) {
        synchronized(this) { observers.toList() }.forEach { it.onMessage(message) }
    }

    companion object {
        private val instance = MessageDistributor()

        fun instance() = instance
    }
}

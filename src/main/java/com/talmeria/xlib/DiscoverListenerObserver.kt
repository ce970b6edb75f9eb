package com.talmeria.xlib

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.talmeria.xlib.ble.AidexBleAdapter

/**
 * Clears the discover listener on destroy; skipped when no adapter instance exists.
 */
internal class DiscoverListenerObserver : LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        AidexBleAdapter.getInstance()?.apply {
            setOnDeviceDiscover(null)
        }
    }
}

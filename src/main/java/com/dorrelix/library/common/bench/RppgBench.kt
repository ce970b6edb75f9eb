package com.dorrelix.library.common.bench

object RppgBench {

    object Event {
        const val CAMERA_ON_FRAME: Int = 0

        const val PROCESS_START: Int = 5
        const val PROCESS_END: Int = 6
    }

    private val listeners = mutableListOf<BenchEventListener>()

    /**
     * Listeners run in insertion order on the caller's thread, and a listener added twice gets
     * each event twice.
     */
    fun log(event: Int, timestamp: Long = System.currentTimeMillis()) {
        listeners.forEach { listener -> listener.onEvent(event, timestamp) }
    }

    /**
     * Add new listener.
     * @param[listener] will be _added_ to the listeners list, even if an equal listener is already there.
     * @return `true` once the listener was added.
     * */
    @Suppress("BooleanMethodIsAlwaysInverted")
    fun addListener(listener: BenchEventListener): Boolean {
        return listeners.add(listener)
    }

    @Suppress("BooleanMethodIsAlwaysInverted")
    fun removeListener(listener: BenchEventListener): Boolean {
        // Removes only the first equal entry, so a listener added twice stays registered once.
        return listeners.remove(listener)
    }

    fun clearAllListeners() {
        listeners.clear()
    }
}

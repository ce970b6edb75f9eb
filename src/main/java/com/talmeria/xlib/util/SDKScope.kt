/*
 * Supplies one lazily created, process-wide coroutine scope that runs on the Default dispatcher
 * under a single Job shared by every coroutine launched from it.
 */
package com.talmeria.xlib.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

class SDKScope : CoroutineScope {

    companion object {

        private var scope: SDKScope? = null
            get() = field ?: SDKScope().also { field = it }

        fun instance() = scope!!
    }

    private val job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + job

}

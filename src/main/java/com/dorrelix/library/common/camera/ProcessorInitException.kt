/*
 * One shared exception instance reporting an uninitialised image processor.
 */
package com.dorrelix.library.common.camera

internal object ProcessorInitException: IllegalStateException("Image processor wasn't initialized")

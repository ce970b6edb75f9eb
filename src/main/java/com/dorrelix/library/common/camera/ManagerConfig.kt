/*
 * Enum with two constants, CALLBACK and COROUTINES, for manager configuration.
 */
package com.dorrelix.library.common.camera

internal enum class ManagerConfig {
    CALLBACK, COROUTINES
}

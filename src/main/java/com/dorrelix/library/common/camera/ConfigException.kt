/*
 * Thrown when a callback is passed to a manager created with another config.
 */
package com.dorrelix.library.common.camera

internal class ConfigException(config: ManagerConfig) :
        IllegalStateException("To pass callback you have to use ${config.name}-config while manager creating")

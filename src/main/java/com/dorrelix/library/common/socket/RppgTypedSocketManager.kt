/*
 * Declares an empty class with no members or behavior.
 */
package com.dorrelix.library.common.socket

class RppgTypedSocketManager

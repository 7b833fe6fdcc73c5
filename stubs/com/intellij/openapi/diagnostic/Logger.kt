// Stand-in for the IntelliJ Platform API (no registry serves it).
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(private val logger: java.util.logging.Logger) {
    fun debug(message: String) = logger.fine(message)

    fun warn(message: String, t: Throwable?) = logger.log(Level.WARNING, message, t)

    companion object {
        fun getInstance(name: String) = Logger(java.util.logging.Logger.getLogger(name))
    }
}
